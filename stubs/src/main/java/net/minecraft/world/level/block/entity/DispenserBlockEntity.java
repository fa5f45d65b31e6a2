// Stand-in for Minecraft's net.minecraft.world.level.block.entity.DispenserBlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Nine slots. */
public class DispenserBlockEntity extends BaseContainerBlockEntity {
    public DispenserBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 9);
    }
}
