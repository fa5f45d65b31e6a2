// Stand-in for Forge's net.minecraftforge.event.level.PistonEvent: a piston at a position moves blocks along its direction.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public abstract class PistonEvent extends BlockEvent {
    private final Direction direction;

    protected PistonEvent(Level level, BlockPos pos, Direction direction) {
        super(level, pos);
        this.direction = direction;
    }

    public Direction getDirection() {
        return direction;
    }

    // Before the piston moves; cancelling stops it.
    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, Direction direction) {
            super(level, pos, direction);
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }
}
