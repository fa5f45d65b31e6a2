/*
 * Holds chunk columns for a task and undoes only what it did itself. When a packed position is
 * absent from the level's m_8902_ set, it calls m_8602_ with true and records the position in
 * added; release calls m_8602_ with false for exactly those positions. acquire and
 * acquirePositions do nothing while a lease is held. acquireChunk instead replaces the current
 * lease, so release must be called when the work ends.
 */
package com.fenvanex.zero.map.task;

import com.fenvanex.zero.map.selection.SelectionBounds;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

final class ChunkForceLease {
	private final Set<Long> added = new HashSet<>();
	private boolean acquired;
	private Long activeChunk;
	private LevelChunk loadedChunk;

	/** Loads and leases one column at a time, releasing columns that this operation did not originally force. */
	LevelChunk acquireChunk(ServerLevel level, int chunkX, int chunkZ) {
		long packed = ChunkPos.m_45589_(chunkX, chunkZ);
		// Asking again for the column already held returns the cached chunk without releasing and
		// re-taking it.
		if (acquired && activeChunk != null && activeChunk == packed && loadedChunk != null)
			return loadedChunk;

		// Releasing first means this path holds one column at a time; calling it after a bulk
		// acquire also drops that whole area.
		release(level);
		if (!level.m_8902_().contains(packed)) {
			level.m_8602_(chunkX, chunkZ, true);
			added.add(packed);
		}

		loadedChunk = level.m_6325_(chunkX, chunkZ);
		acquired = true;
		activeChunk = packed;
		return loadedChunk;
	}

	void acquire(ServerLevel level, SelectionBounds bounds) {
		if (acquired)
			return;

		// Shifting right by 4 floors toward negative infinity, so x = -1 maps to chunk -1 rather
		// than 0.
		int minChunkX = bounds.min().m_123341_() >> 4;
		int maxChunkX = bounds.max().m_123341_() >> 4;
		int minChunkZ = bounds.min().m_123343_() >> 4;
		int maxChunkZ = bounds.max().m_123343_() >> 4;

		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				long packed = ChunkPos.m_45589_(chunkX, chunkZ);
				if (!level.m_8902_().contains(packed)) {
					level.m_8602_(chunkX, chunkZ, true);
					added.add(packed);
				}
				// The returned chunk is discarded; the call is only made so each column is loaded
				// now.
				level.m_6325_(chunkX, chunkZ);
			}
		}

		acquired = true;
		// Bulk leases leave activeChunk null, so a later acquireChunk never takes the cached
		// return and releases this area first.
		activeChunk = null;
		loadedChunk = null;
	}

	void acquirePositions(ServerLevel level, Iterable<BlockPos> positions) {
		if (acquired)
			return;

		// Collected into a set so each column is handled once, however many positions fall in it.
		Set<Long> required = new HashSet<>();
		for (BlockPos position : positions) {
			required.add(ChunkPos.m_45589_(position.m_123341_() >> 4, position.m_123343_() >> 4));
		}

		for (long packed : required) {
			int chunkX = ChunkPos.m_45592_(packed);
			int chunkZ = ChunkPos.m_45602_(packed);
			if (!level.m_8902_().contains(packed)) {
				level.m_8602_(chunkX, chunkZ, true);
				added.add(packed);
			}
			level.m_6325_(chunkX, chunkZ);
		}

		acquired = true;
		activeChunk = null;
		loadedChunk = null;
	}

	void release(ServerLevel level) {
		if (!acquired)
			return;

		for (long packed : added) {
			level.m_8602_(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed), false);
		}

		// Resetting all state lets the same lease object be acquired again.
		added.clear();
		acquired = false;
		activeChunk = null;
		loadedChunk = null;
	}
}
