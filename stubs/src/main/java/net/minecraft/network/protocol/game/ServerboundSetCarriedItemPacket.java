// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

// Tells the server which hotbar slot the client selected.
public class ServerboundSetCarriedItemPacket implements net.minecraft.network.protocol.Packet {
    private final int slot;

    public ServerboundSetCarriedItemPacket(int slot) {
        this.slot = slot;
    }

    public int slot() { return slot; }
}
