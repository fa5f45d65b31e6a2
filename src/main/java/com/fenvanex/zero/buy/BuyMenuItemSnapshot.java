/*
 * Describes one shop entry as shown in the buy menu, with pricing, ownership, weapon stats and an
 * icon. The compact constructor bounds every field: text is cut to a per-field length, counts are
 * clamped to their ranges, and a null icon becomes ItemStack.f_41583_.
 */
package com.fenvanex.zero.buy;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record BuyMenuItemSnapshot(
        String id,
        String displayName,
        String type,
        String category,
        String sourceId,
        int price,
        int killReward,
        int owned,
        int limit,
        int defaultAmmo,
        int reserveAmmo,
        int count,
        String equipmentSlot,
        List<String> tags,
        String actionLabel,
        float weight,
        int movementPenaltyPercent,
        boolean parkourBlocked,
        int power,
        int control,
        int mobility,
        int magazineSize,
        boolean selectable,
        String unavailableReason,
        ItemStack icon
) {
    public BuyMenuItemSnapshot {
        id = safe(id, 48);
        displayName = safe(displayName, 96);
        type = safe(type, 32);
        category = safe(category, 32);
        sourceId = safe(sourceId, 160);
        price = Math.max(0, price);
        killReward = Math.max(0, killReward);
        owned = Math.max(0, owned);
        limit = Math.max(0, limit);
        defaultAmmo = Math.max(0, defaultAmmo);
        reserveAmmo = Math.max(0, reserveAmmo);
        count = Math.max(1, count);
        equipmentSlot = safe(equipmentSlot, 24);
        // Keeps at most 12 tags, cuts each to 32 characters, and turns a null tag into an empty
        // string.
        tags = tags == null ? List.of() : List.copyOf(tags.stream().limit(12).map(value -> safe(value, 32)).toList());
        actionLabel = safe(actionLabel, 32);
        weight = Math.max(0F, weight);
        // This is clamped to 0..100. The three stats below go through metric and are clamped to
        // 0..8, so a power of 11 is stored as 8.
        movementPenaltyPercent = Math.max(0, Math.min(100, movementPenaltyPercent));
        power = metric(power);
        control = metric(control);
        mobility = metric(mobility);
        magazineSize = Math.max(0, magazineSize);
        unavailableReason = safe(unavailableReason, 180);
        icon = icon == null ? ItemStack.f_41583_ : icon.m_41777_();
    }

    /**
     * Returns false when limit is 0, and negative inputs are also stored as 0.
     */
    public boolean limited() {
        return limit > 0;
    }

    /**
     * Cuts by character count, so a 50-character id keeps its first 48.
     */
    private static String safe(String value, int maxLength) {
        String safeValue = value == null ? "" : value;
        return safeValue.length() <= maxLength ? safeValue : safeValue.substring(0, maxLength);
    }

    private static int metric(int value) {
        return Math.max(0, Math.min(8, value));
    }
}
