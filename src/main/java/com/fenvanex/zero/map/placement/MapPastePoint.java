/*
 * Pairs a dimension key with a block position, which the compact constructor passes through
 * m_7949_.
 */
package com.fenvanex.zero.map.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record MapPastePoint(ResourceKey<Level> dimension, BlockPos position) {
    public MapPastePoint {
        position = position.m_7949_();
    }
}
