/*
 * Splits a box into per-chunk column records and per-16-block-high section records. Each record is
 * clipped to the part of the box inside that chunk or section; sections hold offsets from
 * bounds.min and an empty bitset sized to their volume for changes. Within each column, sections
 * are listed from the highest down. linearIndexTopDown likewise walks a section from its top layer
 * and maps offsets into the x + sizeX*(z + sizeZ*y) layout.
 */
package com.fenvanex.zero.map.task;

import com.fenvanex.zero.map.selection.SelectionBounds;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/** Bounded clear plan grouped by chunk-section, with a per-section bitset of changed positions. */
record ClearSectionPlan(List<ClearSectionPlan.ChunkColumn> chunks, List<ClearSectionPlan.Section> sections) {
	static ClearSectionPlan create(SelectionBounds bounds) {
		List<ChunkColumn> chunks = new ArrayList<>();
		List<Section> sections = new ArrayList<>();
		int minChunkX = bounds.min().m_123341_() >> 4;
		int maxChunkX = bounds.max().m_123341_() >> 4;
		int minChunkZ = bounds.min().m_123343_() >> 4;
		int maxChunkZ = bounds.max().m_123343_() >> 4;
		int minSectionY = bounds.min().m_123342_() >> 4;
		int maxSectionY = bounds.max().m_123342_() >> 4;
		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				// Example: min x 20 with sizeX 30 spans 20..49. Chunk 1 (16..31) gives offsets
				// 0..11, chunk 2 gives 12..27 and chunk 3 gives 28..29.
				int minX = Math.max(0, (chunkX << 4) - bounds.min().m_123341_());
				int maxX = Math.min(bounds.sizeX() - 1, ((chunkX << 4) + 15) - bounds.min().m_123341_());
				int minZ = Math.max(0, (chunkZ << 4) - bounds.min().m_123343_());
				int maxZ = Math.min(bounds.sizeZ() - 1, ((chunkZ << 4) + 15) - bounds.min().m_123343_());
				// ChunkColumn stores absolute world coordinates, unlike Section, which stores
				// offsets from the box minimum.
				chunks.add(new ChunkColumn(chunkX, chunkZ, bounds.min().m_123341_() + minX, bounds.min().m_123341_() + maxX, bounds.min().m_123343_() + minZ, bounds.min().m_123343_() + maxZ));
				for (int sectionY = maxSectionY; sectionY >= minSectionY; sectionY--) {
					int minY = Math.max(0, (sectionY << 4) - bounds.min().m_123342_());
					int maxY = Math.min(bounds.sizeY() - 1, ((sectionY << 4) + 15) - bounds.min().m_123342_());
					int volume = (maxX - minX + 1) * (maxZ - minZ + 1) * (maxY - minY + 1);
					sections.add(new Section(chunkX, chunkZ, sectionY, minX, maxX, minY, maxY, minZ, maxZ, volume, new BitSet(volume)));
				}
			}
		}
		return new ClearSectionPlan(List.copyOf(chunks), List.copyOf(sections));
	}

	record ChunkColumn(int chunkX, int chunkZ, int minX, int maxX, int minZ, int maxZ) {}

	record Section(int chunkX, int chunkZ, int sectionY, int minX, int maxX, int minY, int maxY, int minZ, int maxZ, int volume, java.util.BitSet changed) {
		/** Maps a section-local offset to a linear index, walking from the top layer down. */
		int linearIndexTopDown(int offset, int sizeX, int sizeZ) {
			int width = maxX - minX + 1;
			int depth = maxZ - minZ + 1;
			int x = minX + (offset % width);
			int remainder = offset / width;
			int z = minZ + (remainder % depth);
			int y = maxY - (remainder / depth);
			return x + sizeX * (z + sizeZ * y);
		}
	}
}
