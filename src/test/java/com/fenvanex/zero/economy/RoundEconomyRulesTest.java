/*
 * Checks the pure economy rules: the loss bonus and its streak cap, how the streak decays after a
 * win, and clamping of money.
 */
package com.fenvanex.zero.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RoundEconomyRulesTest {
    @Test
    void lossRewardGrowsByStepUpToTheCap() {
        // With base 1400, step 500 and cap 3400, the reward climbs 500 per loss from 1900 at
        // streak 2, reaching 1900 + 3 × 500 = 3400 at streak 5 and staying there.
        assertEquals(1400, RoundEconomyRules.lossReward(0, 1400, 500, 3400));
        assertEquals(1900, RoundEconomyRules.lossReward(2, 1400, 500, 3400));
        assertEquals(3400, RoundEconomyRules.lossReward(5, 1400, 500, 3400));
        assertEquals(3400, RoundEconomyRules.lossReward(9, 1400, 500, 3400));
    }

    @Test
    void lossStreakStopsWhereTheRewardIsCappedAndDecaysAfterAWin() {
        // The streak stops at 5, the first streak whose reward reaches the cap, so later losses do
        // not grow it.
        assertEquals(5, RoundEconomyRules.incrementLossStreak(4, 1400, 500, 3400));
        assertEquals(5, RoundEconomyRules.incrementLossStreak(5, 1400, 500, 3400));
        // With a step of 0 the reward never moves toward the cap, and the streak keeps counting: 7
        // becomes 8.
        assertEquals(8, RoundEconomyRules.incrementLossStreak(7, 1400, 0, 3400));
        assertEquals(5, RoundEconomyRules.maxUsefulStreak(1400, 500, 3400));
        // After a win the streak drops by one and never goes below zero.
        assertEquals(0, RoundEconomyRules.decayLossStreakAfterWin(0));
        assertEquals(2, RoundEconomyRules.decayLossStreakAfterWin(3));
    }

    @Test
    void moneyIsClampedToZeroAndTheMaximum() {
        assertEquals(0, RoundEconomyRules.clampMoney(-5, 16000));
        // The long argument lets an amount above the int range come in, and it is clamped to the
        // maximum instead of wrapping.
        assertEquals(16000, RoundEconomyRules.clampMoney(Integer.MAX_VALUE + 1L, 16000));
        // A negative maximum clamps every amount to 0.
        assertEquals(0, RoundEconomyRules.clampMoney(50, -1));
        assertEquals(1234, RoundEconomyRules.clampMoney(1234, 16000));
    }
}
