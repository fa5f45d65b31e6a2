// Stand-in for Forge's net.minecraftforge.network.NetworkEvent: only the members that the mod calls.
package net.minecraftforge.network;

public class NetworkEvent extends net.minecraftforge.eventbus.api.Event {
    public static class Context { }
}
