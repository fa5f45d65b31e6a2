// Stand-in for Minecraft's net.minecraft.world.level.block.DispenserBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class DispenserBlock extends Block implements EntityBlock {
    public static final DirectionProperty f_52659_ = new DirectionProperty("facing", List.of(Direction.values()));

    public DispenserBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_52659_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder builder) {
        // Minecraft's dispenser also has a triggered property; here facing is the only one.
        builder.m_61104_(f_52659_);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DispenserBlockEntity(pos, state);
    }
}
