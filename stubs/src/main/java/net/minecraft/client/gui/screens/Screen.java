// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: only the members that the mod calls.
package net.minecraft.client.gui.screens;

public abstract class Screen {
}
