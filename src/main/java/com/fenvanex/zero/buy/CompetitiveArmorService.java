/*
 * Recognizes purchased armor by a profile string in the stack's tag, and only two profiles count
 * as valid: "vest" worn on the chest and "helmet" worn on the head. sanitizeLegacyPurchasedArmor
 * strips every other purchased armor from inventory slots and from the four armor equipment slots.
 * hasVest and hasHelmet check the worn pieces, and items without the profile tag are never
 * touched.
 */
package com.fenvanex.zero.buy;

import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** Enforces the vest and helmet profiles for player-purchased armor. */
public final class CompetitiveArmorService {
    public static final String VEST_PROFILE = "vest";
    public static final String HELMET_PROFILE = "helmet";

    /**
     * Removes purchased armor whose profile is neither vest nor helmet, and purchased armor
     * worn in a slot that does not match its profile. Returns the number of removed stacks.
     */
    public static int sanitizeLegacyPurchasedArmor(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        int removed = 0;
        // First pass: an inventory slot holding purchased armor with an unknown profile is
        // emptied. A valid vest or helmet stays wherever it sits.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (isPurchasedArmor(stack) && !isCurrentProfile(profile(stack))) {
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                removed++;
            }
        }
        // Second pass: a worn piece stays only in its matching slot. A vest on the head, a helmet
        // on the chest, or any purchased armor on legs or feet is removed.
        for (EquipmentSlot slot : List.of(
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            ItemStack stack = player.m_6844_(slot);
            if (!isPurchasedArmor(stack)) {
                continue;
            }
            String profile = profile(stack);
            boolean valid = (slot == EquipmentSlot.HEAD && HELMET_PROFILE.equals(profile))
                    || (slot == EquipmentSlot.CHEST && VEST_PROFILE.equals(profile));
            if (valid) {
                continue;
            }
            player.m_8061_(slot, ItemStack.f_41583_);
            removed++;
        }
        return removed;
    }

    public static boolean isCurrentProfile(String value) {
        // The value is trimmed and lowercased, so " Vest " counts as valid while null and blank do
        // not.
        String profile = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return VEST_PROFILE.equals(profile) || HELMET_PROFILE.equals(profile);
    }

    public static boolean hasVest(ServerPlayer player) {
        // profile returns "" for anything that is not purchased armor, so an unpurchased chest
        // item never counts as a vest.
        return player != null && VEST_PROFILE.equals(profile(player.m_6844_(EquipmentSlot.CHEST)));
    }

    public static boolean hasHelmet(ServerPlayer player) {
        return player != null && HELMET_PROFILE.equals(profile(player.m_6844_(EquipmentSlot.HEAD)));
    }

    /**
     * Purchased armor is recognized solely by a non-blank FenvanexZeroArmorProfile tag. Items
     * without that tag never match.
     */
    public static boolean isPurchasedArmor(ItemStack stack) {
        return stack != null
                && !stack.m_41619_()
                && stack.m_41782_()
                && stack.m_41783_() != null
                && !stack.m_41783_().m_128461_(BuyManager.BUY_ARMOR_PROFILE_TAG).isBlank();
    }

    public static String profile(ItemStack stack) {
        // Returns "" for non-purchased stacks; otherwise the profile tag value is trimmed and
        // lowercased.
        if (!isPurchasedArmor(stack) || stack.m_41783_() == null) {
            return "";
        }
        return stack.m_41783_().m_128461_(BuyManager.BUY_ARMOR_PROFILE_TAG).trim()
                .toLowerCase(Locale.ROOT);
    }

    private CompetitiveArmorService() {
    }
}
