// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: only the members that the mod calls.
package net.minecraft.network.protocol;

public interface Packet {
}
