// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: only the members that the mod calls.
package net.minecraft.client.gui;

public class GuiGraphics {
}
