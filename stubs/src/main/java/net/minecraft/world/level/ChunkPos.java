// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: only the members that the mod calls.
package net.minecraft.world.level;

public class ChunkPos {
}
