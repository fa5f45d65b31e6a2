/*
 * Holds the stacks one purchase hands out, each with a preferred inventory slot, an optional
 * equipment slot and a type label. The list is copied, and null inputs become ItemStack.f_41583_
 * or the "equipment" label.
 */
package com.fenvanex.zero.buy;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

record BuyGrantPlan(List<BuyGrantPlan.BuyGrant> grants) {
    BuyGrantPlan {
        grants = List.copyOf(grants == null ? List.of() : grants);
    }

    record BuyGrant(ItemStack stack, int preferredSlot, EquipmentSlot equipmentSlot, String equipmentType) {
        BuyGrant {
            stack = stack == null ? ItemStack.f_41583_ : stack;
            equipmentType = equipmentType == null || equipmentType.isBlank() ? "equipment" : equipmentType;
        }
    }
}
