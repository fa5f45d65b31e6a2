// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: only the members that the mod calls.
package net.minecraft.client.player;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
}
