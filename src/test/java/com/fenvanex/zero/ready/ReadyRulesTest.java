/*
 * Tests the ready-up threshold: the required count is the larger of the minimum and the rounded-up
 * share of players, and nothing starts until the minimum is connected.
 */
package com.fenvanex.zero.ready;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReadyRulesTest {
    @Test
    void requiredCountIsTheLargerOfTheMinimumAndTheRoundedUpShare() {
        // 7 × 0.75 = 5.25 rounds up to 6, above the minimum of 2; with 1 player the minimum of 2
        // wins.
        assertEquals(6, ReadyRules.requiredReadyCount(7, 2, 0.75));
        assertEquals(2, ReadyRules.requiredReadyCount(1, 2, 1.0));
        // A share above 1 still asks for no more than all 4 players, and a negative minimum adds
        // nothing.
        assertEquals(4, ReadyRules.requiredReadyCount(4, -3, 5.0));
        assertEquals(0, ReadyRules.requiredReadyCount(-1, 0, -0.5));

        assertTrue(ReadyRules.thresholdReached(6, 7, 2, 0.75));
        assertFalse(ReadyRules.thresholdReached(5, 7, 2, 0.75));
        // Enough ready players still wait while fewer than the minimum are connected.
        assertFalse(ReadyRules.thresholdReached(2, 1, 2, 0.0));
    }
}
