/*
 * Undecoded snapshot: its info plus the NBT root that LoadedMapSnapshot.decode checks and unpacks.
 */
package com.fenvanex.zero.map.snapshot;

import net.minecraft.nbt.CompoundTag;

public record RawMapSnapshot(MapSnapshotInfo info, CompoundTag root) {
}
