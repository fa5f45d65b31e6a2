// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: only the members that the mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
