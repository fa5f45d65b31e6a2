// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only the members that the mod calls.
package net.minecraft.server.level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
}
