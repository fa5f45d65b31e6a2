/*
 * Axis-aligned box with inclusive min and max corners. between() builds it from two arbitrary
 * corners by taking the per-axis minimum and maximum, so the order of the corners never matters.
 */
package com.fenvanex.zero.map.selection;

import net.minecraft.core.BlockPos;

/**
 * Immutable inclusive AABB.
 */
public record SelectionBounds(BlockPos min, BlockPos max) {
	/**
	 * Sizes are inclusive: corners at 3 and 5 on an axis give a size of 3, and equal corners give
	 * 1.
	 */
	public int sizeX() { return max.m_123341_() - min.m_123341_() + 1; }
	public int sizeY() { return max.m_123342_() - min.m_123342_() + 1; }
	public int sizeZ() { return max.m_123343_() - min.m_123343_() + 1; }

	public long volume() {
		// The first size is widened to long before multiplying, so large boxes do not overflow
		// int.
		return (long) sizeX() * sizeY() * sizeZ();
	}

	public boolean contains(BlockPos position) {
		return position.m_123341_() >= min.m_123341_() && position.m_123341_() <= max.m_123341_()
			&& position.m_123342_() >= min.m_123342_() && position.m_123342_() <= max.m_123342_()
			&& position.m_123343_() >= min.m_123343_() && position.m_123343_() <= max.m_123343_();
	}

	public BlockPos relative(BlockPos absolute) {
		return absolute.m_121996_(min);
	}

	public static SelectionBounds between(BlockPos first, BlockPos second) {
		return new SelectionBounds(
			new BlockPos(Math.min(first.m_123341_(), second.m_123341_()), Math.min(first.m_123342_(), second.m_123342_()), Math.min(first.m_123343_(), second.m_123343_())),
			new BlockPos(Math.max(first.m_123341_(), second.m_123341_()), Math.max(first.m_123342_(), second.m_123342_()), Math.max(first.m_123343_(), second.m_123343_()))
		);
	}
}
