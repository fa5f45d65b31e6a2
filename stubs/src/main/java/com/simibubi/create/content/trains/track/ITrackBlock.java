// Stand-in for Create's com.simibubi.create.content.trains.track.ITrackBlock: a block that trains run on.
package com.simibubi.create.content.trains.track;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public interface ITrackBlock {
    // The unit vectors along which the track at this position runs.
    List<Vec3> getTrackAxes(Level level, BlockPos pos, BlockState state);
}
