/*
 * Holds one player's in-progress region selection: a dimension, two corner positions, an optional
 * anchor and an outline flag. Setting either corner with a different dimension first wipes the
 * whole selection. After each corner change, an anchor that no longer lies inside the box from
 * bounds() is dropped. As a result, readyToSave only turns true once both corners and an in-box
 * anchor exist for the same dimension.
 */
package com.fenvanex.zero.map.selection;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Mutable selection model stored in one slot per player. The anchor is only kept while it lies inside the
 * currently defined bounds.
 */
public final class MapSelection {
	private ResourceKey<Level> dimension;
	private BlockPos first;
	private BlockPos second;
	private BlockPos anchor;
	private boolean outlineVisible = true;

	public ResourceKey<Level> dimension() { return dimension; }
	public BlockPos first() { return first; }
	public BlockPos second() { return second; }
	public BlockPos anchor() { return anchor; }
	public boolean outlineVisible() { return outlineVisible; }
	public void setOutlineVisible(boolean outlineVisible) { this.outlineVisible = outlineVisible; }

	/**
	 * The dimension check runs before the corner is stored, so a corner from another dimension
	 * never pairs with an old one; clear() also resets outlineVisible to true.
	 */
	public void setFirst(ResourceKey<Level> candidateDimension, BlockPos position) {
		if (dimension != null && !dimension.equals(candidateDimension))
			clear();

		dimension = candidateDimension;
		first = position.m_7949_();

		// Moving a corner can shrink the box, so an anchor that now falls outside it is discarded
		// rather than kept out of range.
		if (anchor != null && bounds().filter(candidate -> candidate.contains(anchor)).isEmpty())
			anchor = null;
	}

	public void setSecond(ResourceKey<Level> candidateDimension, BlockPos position) {
		if (dimension != null && !dimension.equals(candidateDimension))
			clear();

		dimension = candidateDimension;
		second = position.m_7949_();

		if (anchor != null && bounds().filter(candidate -> candidate.contains(anchor)).isEmpty())
			anchor = null;
	}

	/**
	 * Returns false and keeps any previous anchor when no box exists yet (one corner unset) or the
	 * position lies outside the box.
	 */
	public boolean setAnchor(BlockPos position) {
		Optional<SelectionBounds> currentBounds = bounds();
		if (currentBounds.isEmpty() || !currentBounds.get().contains(position))
			return false;

		anchor = position.m_7949_();
		return true;
	}

	public void clearAnchor() {
		anchor = null;
	}

	public Optional<SelectionBounds> bounds() {
		if (first == null || second == null)
			return Optional.empty();

		return Optional.of(SelectionBounds.between(first, second));
	}

	public boolean complete() { return dimension != null && first != null && second != null; }

	/**
	 * Containment is checked again here, on top of the corner setters dropping out-of-box anchors.
	 */
	public boolean readyToSave() {
		return complete() && anchor != null && bounds()
			.map(currentBounds -> currentBounds.contains(anchor))
			.orElse(false);
	}

	/**
	 * Besides emptying the selection, this turns the outline back on, so a reset selection always
	 * starts visible.
	 */
	public void clear() {
		dimension = null;
		first = null;
		second = null;
		anchor = null;
		outlineVisible = true;
	}
}
