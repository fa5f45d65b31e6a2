/*
 * Immutable HUD view of a player's class abilities: label keys, cooldowns, resource, charges and
 * the enabled and held flags. Every value is normalised at construction, so readers always get
 * non-null, trimmed, length-capped strings and non-negative counters. hidden() returns the
 * invisible snapshot with everything empty or zero.
 */
package com.fenvanex.zero.mode.convoy.classrole;

public record ConvoyAbilityHudSnapshot(boolean visible, String classId, String primaryLabelKey, String alternateLabelKey,
        int primaryCooldownTicks, int primaryCooldownTotalTicks, int alternateCooldownTicks,
        int alternateCooldownTotalTicks, int resourceCurrent, int resourceMaximum, int chargesCurrent,
        int chargesMaximum, boolean primaryEnabled, boolean alternateEnabled, boolean primaryHeld,
        boolean alternateHeld, String stateKey) {
    /**
     * Reassigning the parameters changes what the fields store: a classId of "  scout  " becomes
     * "scout", null becomes the empty string, and a cooldown of -5 becomes 0.
     */
    public ConvoyAbilityHudSnapshot {
        classId = safe(classId, 40);
        primaryLabelKey = safe(primaryLabelKey, 120);
        alternateLabelKey = safe(alternateLabelKey, 120);
        stateKey = safe(stateKey, 120);
        primaryCooldownTicks = nonNegative(primaryCooldownTicks);
        primaryCooldownTotalTicks = nonNegative(primaryCooldownTotalTicks);
        alternateCooldownTicks = nonNegative(alternateCooldownTicks);
        alternateCooldownTotalTicks = nonNegative(alternateCooldownTotalTicks);
        resourceCurrent = nonNegative(resourceCurrent);
        resourceMaximum = nonNegative(resourceMaximum);
        chargesCurrent = nonNegative(chargesCurrent);
        chargesMaximum = nonNegative(chargesMaximum);
    }

    public static ConvoyAbilityHudSnapshot hidden() {
        return new ConvoyAbilityHudSnapshot(false, "", "", "", 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, "");
    }

    private static int nonNegative(int value) {
        return Math.max(0, value);
    }

    /**
     * Trims before truncating, so the cap applies to the trimmed text: with maxLength 120, a key
     * that is 125 characters after trimming keeps its first 120.
     */
    private static String safe(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        return trimmed.length() <= maxLength ? trimmed : trimmed.substring(0, maxLength);
    }
}
