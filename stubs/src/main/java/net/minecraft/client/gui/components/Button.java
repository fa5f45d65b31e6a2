// Stand-in for Minecraft's net.minecraft.client.gui.components.Button: only the members that the mod calls.
package net.minecraft.client.gui.components;

public class Button extends AbstractWidget {
}
