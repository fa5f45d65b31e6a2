// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: only the members that the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

// A view of one 16x16x16 cube of its level's blocks.
public class LevelChunkSection {
    private final Level level;
    private final int sectionX;
    private final int sectionY;
    private final int sectionZ;

    public LevelChunkSection(Level level, int sectionX, int sectionY, int sectionZ) {
        this.level = level;
        this.sectionX = sectionX;
        this.sectionY = sectionY;
        this.sectionZ = sectionZ;
    }

    public boolean m_188008_() {
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockPos pos = new BlockPos((sectionX << 4) + x, (sectionY << 4) + y, (sectionZ << 4) + z);
                    if (!level.m_8055_(pos).m_60795_()) return false;
                }
            }
        }
        return true;
    }
}
