// Stand-in for Minecraft's net.minecraft.world.entity.Display: only the members that the mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public static class ItemDisplay extends Display {
        private ItemStack item = ItemStack.f_41583_;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        /**
         * Only the item is read; Minecraft also loads transform and display settings.
         */
        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            if (tag.m_128441_("item")) item = ItemStack.m_41712_(tag.m_128469_("item"));
        }
    }
}
