// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity: a chest's block entity,
// which here keeps no slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity {
    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}
