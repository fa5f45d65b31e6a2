/*
 * Immutable view of one class for display, built from raw values that the constructor bounds. Text
 * is cut to fixed lengths, numbers are clamped to display ranges, and item stacks are copied so
 * later changes to the source stacks do not reach the snapshot. The card also carries the
 * occupancy and limit counts, the selectable flag and reason, team data, and icons for the
 * weapons, armor and extra items.
 */
package com.fenvanex.zero.playerclass;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record ClassCardSnapshot(
        String id,
        String displayName,
        String description,
        String role,
        String primaryWeaponId,
        String secondaryWeaponId,
        int primaryMagazineAmmo,
        int primaryReserveAmmo,
        int secondaryMagazineAmmo,
        int secondaryReserveAmmo,
        int primarySlot,
        int secondarySlot,
        float armorWeight,
        int movementPenaltyPercent,
        int effectiveSpeedPercent,
        int protection,
        int mobility,
        int firepower,
        int range,
        String accent,
        int occupied,
        int limit,
        boolean selectable,
        String unavailableReason,
        String parkourProfile,
        boolean teamVariant,
        String team,
        ItemStack primaryIcon,
        ItemStack secondaryIcon,
        List<ItemStack> armorIcons,
        List<ItemStack> extraIcons) {

    public ClassCardSnapshot {
        id = safe(id, 40);
        displayName = safe(displayName, 80);
        description = safe(description, 240);
        role = safe(role, 120);
        primaryWeaponId = safe(primaryWeaponId, 120);
        secondaryWeaponId = safe(secondaryWeaponId, 120);
        primaryMagazineAmmo = Math.max(0, primaryMagazineAmmo);
        primaryReserveAmmo = Math.max(0, primaryReserveAmmo);
        secondaryMagazineAmmo = Math.max(0, secondaryMagazineAmmo);
        secondaryReserveAmmo = Math.max(0, secondaryReserveAmmo);
        // Slot indexes are held to 0–8, so a configured 12 shows as slot 8.
        primarySlot = Math.max(0, Math.min(8, primarySlot));
        secondarySlot = Math.max(0, Math.min(8, secondarySlot));
        armorWeight = Math.max(0.0F, armorWeight);
        // A 45 percent penalty is shown as 30, and a speed of 150 as 130.
        movementPenaltyPercent = Math.max(0, Math.min(30, movementPenaltyPercent));
        effectiveSpeedPercent = Math.max(0, Math.min(130, effectiveSpeedPercent));
        // Ratings are held to 1–5, so an unset rating of 0 still shows as 1.
        protection = clampRating(protection);
        mobility = clampRating(mobility);
        firepower = clampRating(firepower);
        range = clampRating(range);
        accent = safe(accent, 20);
        occupied = Math.max(0, occupied);
        limit = Math.max(0, limit);
        unavailableReason = safe(unavailableReason, 180);
        parkourProfile = safe(parkourProfile, 20);
        team = safe(team, 20);
        // A null icon is replaced by the shared ItemStack.f_41583_ constant; any other icon is
        // copied rather than stored by reference.
        primaryIcon = primaryIcon == null ? ItemStack.f_41583_ : primaryIcon.m_41777_();
        secondaryIcon = secondaryIcon == null ? ItemStack.f_41583_ : secondaryIcon.m_41777_();
        // At most four armor icons and eight extra icons are kept.
        armorIcons = copyIcons(armorIcons, 4);
        extraIcons = copyIcons(extraIcons, 8);
    }

    /**
     * A limit of zero counts as no limit.
     */
    public boolean limited() {
        return this.limit > 0;
    }

    /**
     * Null entries and stacks for which m_41619_ is true are removed before the cap is applied, so
     * the cap counts only kept stacks; a null list gives an empty list.
     */
    private static List<ItemStack> copyIcons(List<ItemStack> source, int limit) {
        return source == null ? List.of() : source.stream()
                .filter(stack -> stack != null && !stack.m_41619_())
                .limit(limit)
                .map(ItemStack::m_41777_)
                .toList();
    }

    private static int clampRating(int value) {
        return Math.max(1, Math.min(5, value));
    }

    /**
     * Cuts by character count without trimming, so a 250-character description keeps its first 240
     * characters.
     */
    private static String safe(String value, int maximum) {
        String safe = value == null ? "" : value;
        return safe.length() <= maximum ? safe : safe.substring(0, maximum);
    }
}
