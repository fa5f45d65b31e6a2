package com.fenvanex.zero.match;

/**
 * Pure holder-selection policy for match participants. A player may retain an empty slot, but
 * only while the whole hotbar has no occupied slot; any item makes empty selections retreat to a
 * populated slot.
 */
public final class MatchHotbarSelectionRules {
    public static final int HOTBAR_SIZE = 9;

    public static boolean hasOccupiedSlot(boolean[] occupied) {
        if (occupied == null) return false;
        // Arrays of any length are accepted; only the first HOTBAR_SIZE entries count.
        int limit = Math.min(HOTBAR_SIZE, occupied.length);
        for (int slot = 0; slot < limit; slot++) {
            if (occupied[slot]) return true;
        }
        return false;
    }

    public static int retainOrFallback(int requestedSlot, int rememberedSlot, boolean[] occupied) {
        int requested = clampSlot(requestedSlot);
        if (!hasOccupiedSlot(occupied)) return requested;
        if (isOccupied(occupied, requested)) return requested;

        int lastValid = clampSlot(rememberedSlot);
        // The memory is used only when it is non-negative. -1 means none, and clamping alone would
        // turn it into slot 0.
        if (rememberedSlot >= 0 && isOccupied(occupied, lastValid)) return lastValid;
        // Searches outward, left before right at each distance, wrapping around. Example:
        // requested 0 with slots 2 and 8 occupied returns 8.
        for (int distance = 1; distance < HOTBAR_SIZE; distance++) {
            int left = positiveModulo(requested - distance, HOTBAR_SIZE);
            if (isOccupied(occupied, left)) return left;
            int right = positiveModulo(requested + distance, HOTBAR_SIZE);
            if (isOccupied(occupied, right)) return right;
        }
        return requested;
    }

    /** Cycles through occupied slots only; a negative direction goes to the previous slot, otherwise the next. */
    public static int cycleOccupied(int currentSlot, int direction, boolean[] occupied) {
        int current = clampSlot(currentSlot);
        if (!hasOccupiedSlot(occupied)) return current;
        int step = direction < 0 ? -1 : 1;
        // Distance reaches HOTBAR_SIZE, so the current slot is returned last when it is the only
        // occupied one.
        for (int distance = 1; distance <= HOTBAR_SIZE; distance++) {
            int candidate = positiveModulo(current + step * distance, HOTBAR_SIZE);
            if (isOccupied(occupied, candidate)) return candidate;
        }
        return current;
    }

    public static boolean isOccupied(boolean[] occupied, int slot) {
        return occupied != null && slot >= 0 && slot < occupied.length && slot < HOTBAR_SIZE
                && occupied[slot];
    }

    public static int clampSlot(int slot) {
        return Math.max(0, Math.min(HOTBAR_SIZE - 1, slot));
    }

    private static int positiveModulo(int value, int divisor) {
        // Java's % keeps the dividend's sign. Example: -1 % 9 is -1, corrected here to 8.
        int result = value % divisor;
        return result < 0 ? result + divisor : result;
    }

    private MatchHotbarSelectionRules() {}
}
