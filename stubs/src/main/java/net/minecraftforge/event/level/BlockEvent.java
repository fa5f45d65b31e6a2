// Stand-in for Forge's net.minecraftforge.event.level.BlockEvent: events about a block position in a level.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BlockEvent extends net.minecraftforge.eventbus.api.Event {
    private final Level level;
    private final BlockPos pos;

    public BlockEvent(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    // A player is about to break the block; cancelling keeps it.
    public static class BreakEvent extends BlockEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, Player player) {
            super(level, pos);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }

    // An entity (a player, usually) placed a block; cancelling removes it again.
    public static class EntityPlaceEvent extends BlockEvent {
        private final Entity entity;

        public EntityPlaceEvent(Level level, BlockPos pos, Entity entity) {
            super(level, pos);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }

    public static class FarmlandTrampleEvent extends BlockEvent {
        public FarmlandTrampleEvent(Level level, BlockPos pos) {
            super(level, pos);
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }

    // A fluid is about to change the block at the position.
    public static class FluidPlaceBlockEvent extends BlockEvent {
        public FluidPlaceBlockEvent(Level level, BlockPos pos) {
            super(level, pos);
        }
    }
}
