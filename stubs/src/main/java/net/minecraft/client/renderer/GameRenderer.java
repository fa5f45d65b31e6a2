// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: only the members that the mod calls.
package net.minecraft.client.renderer;

public class GameRenderer {
}
