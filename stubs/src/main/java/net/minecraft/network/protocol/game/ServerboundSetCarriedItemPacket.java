// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ServerboundSetCarriedItemPacket implements net.minecraft.network.protocol.Packet {
}
