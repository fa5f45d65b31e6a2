/*
 * Keeps a set of chunks force-loaded through Forge under one owner position and the mod id
 * "lozariszero". acquire records the chunk keys and forces each one, and refresh re-forces them on
 * a fixed interval. loadedCount reports how many of them are loaded, and release un-forces them
 * and resets the lease so that acquire can run again.
 */
package com.fenvanex.zero.mode.convoy.map;

import java.util.Collection;
import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.world.ForgeChunkManager;

final class ConvoyMaterializationChunkLease {
    private static final int REFRESH_INTERVAL_TICKS = 40;

    private final BlockPos owner;
    /**
     * Chunk keys in insertion order, with duplicates dropped; release un-forces exactly these
     * keys.
     */
    private final LinkedHashSet<Long> required = new LinkedHashSet<>();
    private boolean acquired;
    private int lastRefreshTick = Integer.MIN_VALUE;

    ConvoyMaterializationChunkLease(BlockPos owner) {
        this.owner = owner.m_7949_();
    }

    /**
     * Does nothing while the lease is already acquired, so a second call with a different chunk
     * set is ignored until release.
     */
    void acquire(ServerLevel level, Collection<Long> chunks, int tick) {
        if (acquired) {
            return;
        }
        required.clear();
        required.addAll(chunks);
        for (long packed : required) {
            force(level, packed, true);
        }
        acquired = true;
        lastRefreshTick = tick;
    }

    void refresh(ServerLevel level, int tick) {
        // With acquire at tick 100, calls at ticks 101 to 139 return early and the call at tick
        // 140 re-forces every chunk. The MIN_VALUE start is never subtracted, because the
        // unacquired case returns first.
        if (!acquired || tick - lastRefreshTick < REFRESH_INTERVAL_TICKS) {
            return;
        }
        for (long packed : required) {
            force(level, packed, true);
        }
        lastRefreshTick = tick;
    }

    int loadedCount(ServerLevel level) {
        int loaded = 0;
        int y = Math.max(level.m_141937_(), 0);
        for (long packed : required) {
            int chunkX = ChunkPos.m_45592_(packed);
            int chunkZ = ChunkPos.m_45602_(packed);
            // Probes the middle block of each chunk at a y no lower than 0; chunk (2, -1) gives
            // probe x 40, z -8.
            BlockPos probe = new BlockPos((chunkX << 4) + 8, y, (chunkZ << 4) + 8);
            if (level.m_46805_(probe)) {
                loaded++;
            }
        }
        return loaded;
    }

    int requiredCount() {
        return required.size();
    }

    boolean acquired() {
        return acquired;
    }

    BlockPos owner() {
        return owner;
    }

    void release(ServerLevel level) {
        if (!acquired) {
            return;
        }
        for (long packed : required) {
            force(level, packed, false);
        }
        required.clear();
        acquired = false;
        lastRefreshTick = Integer.MIN_VALUE;
    }

    /**
     * With add true this registers the ticket and also loads the chunk. With add false it only
     * removes the ticket. Ticking is passed as true in both cases.
     */
    private void force(ServerLevel level,
                       long packed,
                       boolean add) {
        int chunkX = ChunkPos.m_45592_(packed);
        int chunkZ = ChunkPos.m_45602_(packed);
        ForgeChunkManager.forceChunk(level, "lozariszero", owner, chunkX, chunkZ, add, true);
        if (add) {
            // Load the chunk right away as well.
            level.m_6325_(chunkX, chunkZ);
        }
    }
}
