// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitleTextPacket implements net.minecraft.network.protocol.Packet {
}
