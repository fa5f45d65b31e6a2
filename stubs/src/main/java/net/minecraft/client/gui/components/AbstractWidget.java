// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: only the members that the mod calls.
package net.minecraft.client.gui.components;

public abstract class AbstractWidget {
}
