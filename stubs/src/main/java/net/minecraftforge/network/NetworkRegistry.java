// Stand-in for Forge's net.minecraftforge.network.NetworkRegistry: only the members that the mod calls.
package net.minecraftforge.network;

public class NetworkRegistry {
    public static class ChannelBuilder { }
}
