/*
 * Per-player money ledger in which every operation returns a new instance instead of changing this
 * one. Alongside the balance it keeps running totals of earnings by source (kills, rounds,
 * objectives), of spending, and the signed net of admin changes. Credits, refunds, resets and
 * admin changes pass through RoundEconomyRules.clampMoney, which keeps the new balance between 0
 * and the given maximum. The compact constructor floors money and every total except adminNet at
 * zero.
 */
package com.fenvanex.zero.economy;

import java.util.UUID;

public record RoundEconomyPlayerState(
        UUID playerId,
        String lastKnownName,
        int money,
        long totalEarned,
        long totalSpent,
        long killRewards,
        long roundRewards,
        long objectiveRewards,
        long adminNet,
        long updatedAt
) {
    /**
     * Applies to every construction path, including states rebuilt from storage. adminNet stays
     * signed because admin changes can lower the balance.
     */
    public RoundEconomyPlayerState {
        // A null or blank name falls back to the UUID text, so playerId must be non-null whenever
        // the name is missing.
        lastKnownName = lastKnownName == null || lastKnownName.isBlank()
                ? playerId.toString()
                : lastKnownName;
        money = Math.max(0, money);
        totalEarned = Math.max(0L, totalEarned);
        totalSpent = Math.max(0L, totalSpent);
        killRewards = Math.max(0L, killRewards);
        roundRewards = Math.max(0L, roundRewards);
        objectiveRewards = Math.max(0L, objectiveRewards);
    }

    /**
     * Starts with the given money floored at zero and all totals at zero. The starting amount is
     * not counted in totalEarned, and no maximum is applied here.
     */
    public static RoundEconomyPlayerState fresh(
            UUID playerId,
            String name,
            int startingMoney,
            long timestamp
    ) {
        return new RoundEconomyPlayerState(
                playerId,
                name,
                Math.max(0, startingMoney),
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                timestamp
        );
    }

    /**
     * Changes only the name and timestamp; a blank name again falls back to the UUID text.
     */
    public RoundEconomyPlayerState rename(String name, long timestamp) {
        return new RoundEconomyPlayerState(
                playerId,
                name,
                money,
                totalEarned,
                totalSpent,
                killRewards,
                roundRewards,
                objectiveRewards,
                adminNet,
                timestamp
        );
    }

    /**
     * Only the part of amount that fits below maximum is credited. That same figure goes into both
     * totalEarned and killRewards, so the totals match the change in balance. For example, with
     * maximum 16000 and amount 300, money 15500 credits 300, but money 15900 credits only 100.
     */
    public RoundEconomyPlayerState creditKill(int amount, int maximum, long timestamp) {
        int credited = creditedAmount(amount, maximum);
        return new RoundEconomyPlayerState(
                playerId,
                lastKnownName,
                RoundEconomyRules.clampMoney((long) money + credited, maximum),
                totalEarned + credited,
                totalSpent,
                killRewards + credited,
                roundRewards,
                objectiveRewards,
                adminNet,
                timestamp
        );
    }

    /**
     * Same capping as creditKill, with the credited amount recorded under roundRewards.
     */
    public RoundEconomyPlayerState creditRound(int amount, int maximum, long timestamp) {
        int credited = creditedAmount(amount, maximum);
        return new RoundEconomyPlayerState(
                playerId,
                lastKnownName,
                RoundEconomyRules.clampMoney((long) money + credited, maximum),
                totalEarned + credited,
                totalSpent,
                killRewards,
                roundRewards + credited,
                objectiveRewards,
                adminNet,
                timestamp
        );
    }

    /**
     * Same capping as creditKill, with the credited amount recorded under objectiveRewards.
     */
    public RoundEconomyPlayerState creditObjective(int amount, int maximum, long timestamp) {
        int credited = creditedAmount(amount, maximum);
        return new RoundEconomyPlayerState(
                playerId,
                lastKnownName,
                RoundEconomyRules.clampMoney((long) money + credited, maximum),
                totalEarned + credited,
                totalSpent,
                killRewards,
                roundRewards,
                objectiveRewards + credited,
                adminNet,
                timestamp
        );
    }

    public RoundEconomyPlayerState spend(int amount, long timestamp) {
        // A negative amount is treated as 0, so a spend can never add money.
        int safe = Math.max(0, amount);
        // With insufficient funds the same instance is returned untouched, including updatedAt; a
        // zero spend still produces a new instance.
        if (safe > money) {
            return this;
        }
        // No maximum check is needed here, because the balance only falls and stays at or above
        // zero.
        return new RoundEconomyPlayerState(
                playerId,
                lastKnownName,
                money - safe,
                totalEarned,
                totalSpent + safe,
                killRewards,
                roundRewards,
                objectiveRewards,
                adminNet,
                timestamp
        );
    }

    /**
     * The balance is capped at maximum, while totalSpent drops by the full amount (floored at
     * zero) even when the cap stops part of the refund. For example, money 15900, refund 300 and
     * maximum 16000 give money 16000 and totalSpent 300 lower.
     */
    public RoundEconomyPlayerState refundPurchase(int amount, int maximum, long timestamp) {
        int safe = Math.max(0, amount);
        int next = RoundEconomyRules.clampMoney((long) money + safe, maximum);
        return new RoundEconomyPlayerState(
                playerId,
                lastKnownName,
                next,
                totalEarned,
                Math.max(0L, totalSpent - safe),
                killRewards,
                roundRewards,
                objectiveRewards,
                adminNet,
                timestamp
        );
    }

    /**
     * Sets the balance outright within 0 to maximum and adds the signed change actually applied to
     * adminNet. For example, money 800 set to 300 records -500.
     */
    public RoundEconomyPlayerState setByAdmin(int value, int maximum, long timestamp) {
        int next = RoundEconomyRules.clampMoney(value, maximum);
        long delta = (long) next - money;
        return new RoundEconomyPlayerState(
                playerId,
                lastKnownName,
                next,
                totalEarned,
                totalSpent,
                killRewards,
                roundRewards,
                objectiveRewards,
                adminNet + delta,
                timestamp
        );
    }

    public RoundEconomyPlayerState addByAdmin(int delta, int maximum, long timestamp) {
        // Adding in long keeps a large delta from overflowing before the clamp.
        int next = RoundEconomyRules.clampMoney((long) money + delta, maximum);
        // Only the change actually applied is recorded: money 100 with delta -500 ends at 0, and
        // adminNet falls by 100.
        long applied = (long) next - money;
        return new RoundEconomyPlayerState(
                playerId,
                lastKnownName,
                next,
                totalEarned,
                totalSpent,
                killRewards,
                roundRewards,
                objectiveRewards,
                adminNet + applied,
                timestamp
        );
    }

    /**
     * Resets the balance to the clamped starting money but keeps every total and adminNet, so this
     * change does not show up in any of them.
     */
    public RoundEconomyPlayerState resetForHalf(int startingMoney, int maximum, long timestamp) {
        int next = RoundEconomyRules.clampMoney(startingMoney, maximum);
        return new RoundEconomyPlayerState(
                playerId,
                lastKnownName,
                next,
                totalEarned,
                totalSpent,
                killRewards,
                roundRewards,
                objectiveRewards,
                adminNet,
                timestamp
        );
    }

    /**
     * Returns how much of the requested amount fits below maximum, never negative; when money
     * already meets or exceeds maximum the result is 0.
     */
    private int creditedAmount(int requested, int maximum) {
        int next = RoundEconomyRules.clampMoney((long) money + Math.max(0, requested), maximum);
        return Math.max(0, next - money);
    }
}
