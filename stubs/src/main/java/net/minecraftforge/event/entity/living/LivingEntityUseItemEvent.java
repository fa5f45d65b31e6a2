// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingEntityUseItemEvent: an entity starts or
// lets go of using an item (eating, a bomb being planted, a grenade held before the throw ...).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public abstract class LivingEntityUseItemEvent extends LivingEvent {
    private final ItemStack item;

    protected LivingEntityUseItemEvent(LivingEntity entity, ItemStack item) {
        super(entity);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    // The use begins; cancelled, it does not.
    public static class Start extends LivingEntityUseItemEvent {
        public Start(LivingEntity entity, ItemStack item) {
            super(entity, item);
        }
    }

    // The use key is let go before the use is done; cancelled, the item's release does not run.
    public static class Stop extends LivingEntityUseItemEvent {
        public Stop(LivingEntity entity, ItemStack item) {
            super(entity, item);
        }
    }
}
