// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BaseContainerBlockEntity: a block entity
// with slots (a dispenser).
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Its slots, saved as "Items": a list of stacks, each with its "Slot". */
public abstract class BaseContainerBlockEntity extends BlockEntity {
    private final ItemStack[] items;

    protected BaseContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.f_41583_);
    }

    public int m_6643_() {
        return items.length;
    }

    public void m_6836_(int slot, ItemStack stack) {
        // Minecraft's dispenser also caps the stack at the slot limit and marks the block entity
        // changed; here the stack is only stored.
        items[slot] = stack;
    }

    public void m_6211_() {
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override
    protected void m_142466_(CompoundTag tag) {
        // Minecraft also loads the lock, custom name and loot table here; this stub loads only the
        // slots.
        m_6211_();
        ListTag saved = tag.m_128437_("Items", 10);
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag entry = saved.m_128728_(i);
            int slot = entry.m_128451_("Slot") & 255;
            if (slot < items.length) items[slot] = ItemStack.m_41712_(entry);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        ListTag saved = new ListTag();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot].m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128365_("Slot", new ByteTag((byte) slot));
            saved.add(items[slot].m_41739_(entry));
        }
        tag.m_128365_("Items", saved);
    }
}
