// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetCarriedItemPacket implements net.minecraft.network.protocol.Packet {
}
