/*
 * Turns a raw NBT snapshot into a palette list and a block index array, throwing
 * IllegalArgumentException when the checks fail. It rejects a Size that differs from the
 * manifest's three sizes, an empty palette, a Blocks length that differs from the manifest volume,
 * or any block pointing past the palette.
 */
package com.fenvanex.zero.map.snapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.state.BlockState;

/** Snapshot decoded from raw NBT after structural checks against its manifest. */
public record LoadedMapSnapshot(
	MapSnapshotInfo info,
	List<BlockState> palette,
	int[] blocks,
	ListTag blockEntities
) {
	public static LoadedMapSnapshot decode(RawMapSnapshot raw) {
		CompoundTag root = raw.root();
		MapSnapshotManifest manifest = raw.info().manifest();
		int[] size = root.m_128465_("Size");
		if (size.length != 3 || size[0] != manifest.sizeX || size[1] != manifest.sizeY || size[2] != manifest.sizeZ)
			throw new IllegalArgumentException("Snapshot dimensions do not match its manifest");

		ListTag paletteTag = root.m_128437_("Palette", 10);
		if (paletteTag.isEmpty())
			throw new IllegalArgumentException("Snapshot palette is empty");

		List<BlockState> palette = new ArrayList<>(paletteTag.size());
		for (int index = 0; index < paletteTag.size(); index++) {
			palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), paletteTag.m_128728_(index)));
		}

		int[] blocks = root.m_128465_("Blocks");
		// The length is compared with manifest.volume, not with the product of the three sizes.
		if (blocks.length != manifest.volume)
			throw new IllegalArgumentException("Snapshot block count does not match its volume");

		// Checking every index here lets later code call palette().get(blocks[i]) without its own
		// range checks.
		for (int paletteIndex : blocks) {
			if (paletteIndex < 0 || paletteIndex >= palette.size())
				throw new IllegalArgumentException("Snapshot contains an invalid palette index");
		}

		ListTag blockEntities = root.m_128437_("BlockEntities", 10).m_6426_();
		// The palette is copied into an unmodifiable list; the blocks array is passed as is.
		return new LoadedMapSnapshot(raw.info(), List.copyOf(palette), blocks, blockEntities);
	}
}
