/*
 * Converts between a snapshot's local grid and world coordinates.
 */
package com.fenvanex.zero.map.placement;

import com.fenvanex.zero.map.selection.SelectionBounds;
import com.fenvanex.zero.map.snapshot.MapSnapshotManifest;

import net.minecraft.core.BlockPos;

public final class SnapshotPlacement {
    private SnapshotPlacement() {}

    /**
     * Shifts the target back by the manifest anchor to get min, then spans size minus one; e.g.
     * target (10,64,10), anchor (2,0,3) and size 5x4x6 give min (8,64,7) and max (12,67,12).
     */
    public static SelectionBounds boundsAtAnchor(MapSnapshotManifest manifest, BlockPos targetAnchor) {
        BlockPos min = targetAnchor.m_7918_(-manifest.anchorX, -manifest.anchorY, -manifest.anchorZ);
        BlockPos max = min.m_7918_(manifest.sizeX - 1, manifest.sizeY - 1, manifest.sizeZ - 1);
        return new SelectionBounds(min, max);
    }

    public static BlockPos absolutePosition(SelectionBounds bounds, int localX, int localY, int localZ) {
        return bounds.min().m_7918_(localX, localY, localZ);
    }

    /**
     * Y-major order: with sizeX 5 and sizeZ 6, (1,2,3) maps to 1+5*(3+6*2)=76.
     */
    public static int linearIndex(int localX, int localY, int localZ, int sizeX, int sizeZ) {
        return localX + sizeX * (localZ + sizeZ * localY);
    }
}
