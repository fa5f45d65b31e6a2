// Stand-in for Forge's net.minecraftforge.network.PacketDistributor: only the members that the mod calls.
package net.minecraftforge.network;

public class PacketDistributor<T> {
}
