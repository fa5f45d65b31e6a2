/*
 * Splits the snapshot's box into per-chunk, per-section regions like the clear plan, but with
 * sections ordered from the bottom up. Each section carries a nonAir bitset and an empty changed
 * bitset. Indices come from bounds.sizeX and sizeZ and read snapshot.blocks() directly, so the
 * bounds must match the snapshot's dimensions. linearIndex uses the same x, then z, then y order
 * that fills nonAir, so bit i of nonAir describes linearIndex(i, ...).
 */
package com.fenvanex.zero.map.task;

import com.fenvanex.zero.map.selection.SelectionBounds;
import com.fenvanex.zero.map.snapshot.LoadedMapSnapshot;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/** Chunk/section-aware plan with per-section non-air and changed bitsets. */
record DeploymentPlan(LoadedMapSnapshot snapshot, List<DeploymentPlan.Section> sections) {
	/**
	 * With indexNonAir false, every nonAir bitset stays empty and the pass over the snapshot is
	 * skipped.
	 */
	static DeploymentPlan create(LoadedMapSnapshot snapshot, SelectionBounds bounds, boolean indexNonAir) {
		List<Section> sections = new ArrayList<>();
		int sizeX = bounds.sizeX();
		int sizeZ = bounds.sizeZ();
		int minChunkX = bounds.min().m_123341_() >> 4;
		int maxChunkX = bounds.max().m_123341_() >> 4;
		int minChunkZ = bounds.min().m_123343_() >> 4;
		int maxChunkZ = bounds.max().m_123343_() >> 4;
		int minSectionY = bounds.min().m_123342_() >> 4;
		int maxSectionY = bounds.max().m_123342_() >> 4;

		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
					int minX = Math.max(0, (chunkX << 4) - bounds.min().m_123341_());
					int maxX = Math.min(bounds.sizeX() - 1, ((chunkX << 4) + 15) - bounds.min().m_123341_());
					int minZ = Math.max(0, (chunkZ << 4) - bounds.min().m_123343_());
					int maxZ = Math.min(bounds.sizeZ() - 1, ((chunkZ << 4) + 15) - bounds.min().m_123343_());
					int minY = Math.max(0, (sectionY << 4) - bounds.min().m_123342_());
					int maxY = Math.min(bounds.sizeY() - 1, ((sectionY << 4) + 15) - bounds.min().m_123342_());
					// Example: a section clipped to 12 by 16 by 4 has volume 768, which sizes both
					// bitsets.
					int volume = (maxX - minX + 1) * (maxZ - minZ + 1) * (maxY - minY + 1);
					BitSet nonAir = new BitSet(volume);
					if (indexNonAir) {
						int localIndex = 0;
						for (int y = minY; y <= maxY; y++) {
							for (int z = minZ; z <= maxZ; z++) {
								for (int x = minX; x <= maxX; x++) {
									// localIndex counts in the x, z, y nesting order, so it is the
									// same offset that linearIndex decodes back to this index.
									int index = x + sizeX * (z + sizeZ * y);
									BlockState state = snapshot.palette().get(snapshot.blocks()[index]);
									// A bit is set when the state's m_60795_ returns false,
									// matching the existing non-air wording.
									if (!state.m_60795_())
										nonAir.set(localIndex);
									localIndex++;
								}
							}
						}
					}
					sections.add(new Section(chunkX, chunkZ, minX, maxX, minY, maxY, minZ, maxZ, volume, nonAir, new BitSet(volume)));
				}
			}
		}

		return new DeploymentPlan(snapshot, List.copyOf(sections));
	}

	record Section(int chunkX, int chunkZ, int minX, int maxX, int minY, int maxY, int minZ, int maxZ, int volume, BitSet nonAir, BitSet changed) {
		/** Maps a section-local offset to a linear index, walking from the bottom layer up. */
		int linearIndex(int offset, int sizeX, int sizeZ) {
			int width = maxX - minX + 1;
			int depth = maxZ - minZ + 1;
			int x = minX + (offset % width);
			int remainder = offset / width;
			int z = minZ + (remainder % depth);
			// Example: a section 4 wide and 2 deep sends offset 9 to x = minX+1, z = minZ, y =
			// minY+1.
			int y = minY + (remainder / depth);
			return x + sizeX * (z + sizeZ * y);
		}
	}
}
