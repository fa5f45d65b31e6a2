// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

// Tells the client which hotbar slot is selected.
public class ClientboundSetCarriedItemPacket implements net.minecraft.network.protocol.Packet {
    private final int slot;

    public ClientboundSetCarriedItemPacket(int slot) {
        this.slot = slot;
    }

    public int slot() { return slot; }
}
