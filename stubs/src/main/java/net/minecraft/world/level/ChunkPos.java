// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: only the members that the mod calls.
package net.minecraft.world.level;

public class ChunkPos {
    /** Chunk x in the low 32 bits, chunk z in the high 32 bits. */
    public static long m_45589_(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public static int m_45592_(long packed) {
        return (int) (packed & 0xFFFFFFFFL);
    }

    public static int m_45602_(long packed) {
        return (int) (packed >>> 32 & 0xFFFFFFFFL);
    }
}
