// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: only the members that the mod calls.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    // Sends changed slots to the client; in the stand-in the client reads the same slots, so there
    // is nothing to send.
    public void m_38946_() { }
}
