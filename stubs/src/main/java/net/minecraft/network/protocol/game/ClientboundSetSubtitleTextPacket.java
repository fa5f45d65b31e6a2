// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetSubtitleTextPacket implements net.minecraft.network.protocol.Packet {
}
