/*
 * Carries the full menu state for one client. The compact constructor bounds every field: strings
 * are cut to fixed lengths, counts are clamped at zero and lists are capped, with null lists
 * becoming empty.
 */
package com.fenvanex.zero.buy;

import java.util.List;

/** Complete purchase-menu state sent to a client. */
public record BuyMenuSnapshot(
        String matchId,
        String phase,
        String team,
        String role,
        int roundNumber,
        int balance,
        int lossStreak,
        int nextLossReward,
        int remainingTicks,
        boolean canBuy,
        boolean canRefund,
        String lockReason,
        List<String> categories,
        List<BuyMenuItemSnapshot> items
) {
    public BuyMenuSnapshot {
        // Null strings become empty, and a 50-character match id keeps only its first 40
        // characters.
        matchId = safe(matchId, 40);
        phase = safe(phase, 24);
        team = safe(team, 24);
        role = safe(role, 24);
        roundNumber = Math.max(0, roundNumber);
        balance = Math.max(0, balance);
        lossStreak = Math.max(0, lossStreak);
        nextLossReward = Math.max(0, nextLossReward);
        remainingTicks = Math.max(0, remainingTicks);
        lockReason = safe(lockReason, 180);
        // At most 16 categories of up to 32 characters each and 128 items are kept, taken from the
        // front. Items past that point in the sender's sorted order are dropped.
        categories = categories == null ? List.of()
                : List.copyOf(categories.stream().limit(16).map(value -> safe(value, 32)).toList());
        items = items == null ? List.of() : List.copyOf(items.stream().limit(128).toList());
    }

    private static String safe(String value, int maximum) {
        String safe = value == null ? "" : value;
        return safe.length() <= maximum ? safe : safe.substring(0, maximum);
    }
}
