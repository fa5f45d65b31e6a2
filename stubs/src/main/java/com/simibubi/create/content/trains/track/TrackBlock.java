// Stand-in for Create's com.simibubi.create.content.trains.track.TrackBlock (create:track): straight, flat track.
package com.simibubi.create.content.trains.track;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class TrackBlock extends Block implements ITrackBlock, EntityBlock {
    public TrackBlock(Properties properties) {
        super(properties);
    }

    // A placed piece has no facing of its own: it runs along X and/or Z toward the track beside
    // it, and a piece with no track beside it runs nowhere yet.
    @Override
    public List<Vec3> getTrackAxes(Level level, BlockPos pos, BlockState state) {
        List<Vec3> axes = new ArrayList<>();
        if (TrackPropagator.isTrack(level, pos.m_121945_(Direction.EAST)) || TrackPropagator.isTrack(level, pos.m_121945_(Direction.WEST))) {
            axes.add(new Vec3(1.0D, 0.0D, 0.0D));
        }
        if (TrackPropagator.isTrack(level, pos.m_121945_(Direction.SOUTH)) || TrackPropagator.isTrack(level, pos.m_121945_(Direction.NORTH))) {
            axes.add(new Vec3(0.0D, 0.0D, 1.0D));
        }
        return axes;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TrackBlockEntity(pos, state);
    }
}
