// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.PlayerRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.entity.player;

public class PlayerRenderer {
}
