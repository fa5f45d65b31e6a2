// Stand-in for Forge's net.minecraftforge.client.gui.overlay.IGuiOverlay: only the members that the mod calls.
package net.minecraftforge.client.gui.overlay;

public interface IGuiOverlay {
}
