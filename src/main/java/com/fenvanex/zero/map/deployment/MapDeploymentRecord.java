package com.fenvanex.zero.map.deployment;

import com.fenvanex.zero.map.placement.MapPlacementMode;
import com.fenvanex.zero.map.selection.SelectionBounds;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Immutable description of one deployed map. It holds its own deployment id, the map id, the
 * dimension, the anchor position, the bounds it occupies, its placement mode and a deployedAt time
 * value.
 */
public record MapDeploymentRecord(
        String id,
        String mapId,
        ResourceKey<Level> dimension,
        BlockPos anchor,
        SelectionBounds bounds,
        MapPlacementMode mode,
        long deployedAt
) {
}
