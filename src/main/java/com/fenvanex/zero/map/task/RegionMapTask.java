/*
 * A map task that also reports its dimension and bounds, which the task manager compares for
 * region overlap.
 */
package com.fenvanex.zero.map.task;

import com.fenvanex.zero.map.selection.SelectionBounds;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface RegionMapTask extends MapTask {
    ResourceKey<Level> dimension();
    SelectionBounds bounds();
}
