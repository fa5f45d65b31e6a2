// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: only the members that the mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

// Slots 0-8 are the hotbar, 9-35 the main storage, 36-39 armour (feet, legs, chest, head), 40 the
// offhand.
public class Inventory {
    private static final int MAIN_SIZE = 36;
    private static final int OFFHAND_SLOT = 40;

    private final List<ItemStack> slots = new ArrayList<>(Collections.nCopies(41, ItemStack.f_41583_));
    public int f_35977_;

    public int m_6643_() { return slots.size(); }

    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : ItemStack.f_41583_;
    }

    public void m_6836_(int slot, ItemStack stack) {
        slots.set(slot, stack);
        m_6596_();
    }

    public void m_6211_() {
        Collections.fill(slots, ItemStack.f_41583_);
        m_6596_();
    }

    // Nothing watches for changes: the menus and the client read the slots directly.
    public void m_6596_() { }

    ItemStack getEquipment(EquipmentSlot slot) { return slots.get(index(slot)); }

    void setEquipment(EquipmentSlot slot, ItemStack stack) { m_6836_(index(slot), stack); }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> f_35977_;
            case OFFHAND -> OFFHAND_SLOT;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }

    // Puts as much of the stack in as fits: first onto stacks of the same item (selected slot,
    // offhand, then 0-35), then into empty slots 0-35. The stack keeps what did not fit; true when
    // anything went in.
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        List<Integer> order = new ArrayList<>();
        order.add(f_35977_);
        order.add(OFFHAND_SLOT);
        for (int slot = 0; slot < MAIN_SIZE; slot++) order.add(slot);
        for (int slot : order) {
            ItemStack current = slots.get(slot);
            if (stack.m_41619_()) break;
            if (current.m_41619_() || !ItemStack.m_150942_(current, stack)) continue;
            int moved = Math.min(stack.m_41613_(), current.m_41741_() - current.m_41613_());
            if (moved <= 0) continue;
            current.m_41769_(moved);
            stack.m_41774_(moved);
        }
        for (int slot = 0; slot < MAIN_SIZE && !stack.m_41619_(); slot++) {
            if (!slots.get(slot).m_41619_()) continue;
            ItemStack placed = stack.m_41777_();
            placed.m_41764_(Math.min(stack.m_41613_(), stack.m_41741_()));
            stack.m_41774_(placed.m_41613_());
            slots.set(slot, placed);
        }
        if (stack.m_41613_() == before) return false;
        m_6596_();
        return true;
    }

    public ListTag m_36026_(ListTag list) {
        for (int slot = 0; slot < slots.size(); slot++) {
            if (slots.get(slot).m_41619_()) continue;
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Slot", slot);
            slots.get(slot).m_41739_(tag);
            list.add(tag);
        }
        return list;
    }

    public void m_36035_(ListTag list) {
        Collections.fill(slots, ItemStack.f_41583_);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.m_128451_("Slot");
            if (slot >= 0 && slot < slots.size()) slots.set(slot, ItemStack.m_41712_(tag));
        }
        m_6596_();
    }
}
