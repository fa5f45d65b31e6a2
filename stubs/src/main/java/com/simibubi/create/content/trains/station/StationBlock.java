// Stand-in for Create's com.simibubi.create.content.trains.station.StationBlock (create:track_station): a station
// placed beside track.
package com.simibubi.create.content.trains.station;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Using it opens nothing here; Create's station opens its screen.
 */
public class StationBlock extends Block implements EntityBlock {
    public StationBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new StationBlockEntity(pos, state);
    }
}
