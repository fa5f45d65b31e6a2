/*
 * Stateless helpers that clamp balances and compute a loss bonus growing by step per consecutive
 * loss, up to a cap.
 */
package com.fenvanex.zero.economy;

public final class RoundEconomyRules {
    private RoundEconomyRules() {
    }

    /**
     * Takes a long so callers' sums can exceed int range before clamping; a negative maximum
     * counts as 0.
     */
    public static int clampMoney(long value, int maximum) {
        int safeMaximum = Math.max(0, maximum);
        if (value <= 0L) {
            return 0;
        }
        if (value >= safeMaximum) {
            return safeMaximum;
        }
        return (int) value;
    }

    /**
     * A streak of 1 pays base, and each further loss adds step: base 1400, step 500 and streak 3
     * give 2400.
     */
    public static int lossReward(int streak, int base, int step, int maximum) {
        int safeStreak = Math.max(1, streak);
        long reward = (long) Math.max(0, base)
                + (long) Math.max(0, step) * (safeStreak - 1L);
        return clampMoney(reward, Math.max(0, maximum));
    }

    /**
     * Stops growth once the reward is capped: base 1400, step 500 and maximum 3400 give a useful
     * limit of 5, so current 5 stays 5.
     */
    public static int incrementLossStreak(int current, int base, int step, int maximum) {
        int next = Math.max(0, current) + 1;
        if (step <= 0) {
            return next;
        }

        int cappedReward = lossReward(next, base, step, maximum);
        int followingReward = lossReward(next + 1, base, step, maximum);
        return followingReward > cappedReward
                ? next
                : Math.min(next, maxUsefulStreak(base, step, maximum));
    }

    public static int decayLossStreakAfterWin(int current) {
        return Math.max(0, current - 1);
    }

    /**
     * Smallest streak whose reward reaches maximum; it is 1 when step is non-positive or base
     * already meets maximum.
     */
    public static int maxUsefulStreak(int base, int step, int maximum) {
        if (step <= 0 || maximum <= base) {
            return 1;
        }
        return Math.max(1, 1 + (int) Math.ceil(((double) maximum - base) / step));
    }
}
