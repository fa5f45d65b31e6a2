// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: only the members that the mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    // use: a right-click on the block; by default nothing happens and the held item gets the click
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean requiresCorrectToolForDrops;
        boolean isAir;
        boolean replaceable;
        boolean hasCollision = true;

        public static Properties of() {
            return new Properties();
        }

        /** A copy of another block's properties. */
        public static Properties m_60926_(BlockBehaviour block) {
            // Minecraft's copy carries many more settings, such as sound and map colour; this stub
            // has only these six.
            Properties source = block.properties;
            Properties copy = new Properties();
            copy.destroyTime = source.destroyTime;
            copy.explosionResistance = source.explosionResistance;
            copy.requiresCorrectToolForDrops = source.requiresCorrectToolForDrops;
            copy.isAir = source.isAir;
            copy.replaceable = source.replaceable;
            copy.hasCollision = source.hasCollision;
            return copy;
        }

        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties m_60999_() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        /** Air: replaceable and without collision. */
        public Properties air() {
            // In Minecraft air() only sets the air flag; here it also makes the block replaceable
            // and without collision.
            this.isAir = true;
            return replaceable().noCollission();
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            return this;
        }
    }
}
