// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: only the members that the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

// A view of one 16x16 column of its level's blocks.
public class LevelChunk {
    private final Level level;
    private final int chunkX;
    private final int chunkZ;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public BlockState m_8055_(BlockPos pos) {
        return level.m_8055_(pos);
    }

    // Sections are indexed from the bottom of the world (see Level.m_151566_).
    public LevelChunkSection m_183278_(int index) {
        return new LevelChunkSection(level, chunkX, (level.m_141937_() >> 4) + index, chunkZ);
    }
}
