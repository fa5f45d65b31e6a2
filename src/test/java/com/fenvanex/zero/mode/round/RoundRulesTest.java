/*
 * Checks round-mode verdicts with plain counts: the elimination winner, a plain first-to-target
 * winner, Search and Destroy's two-round lead once both sides reach match point, overtime
 * numbering, and a single halftime.
 */
package com.fenvanex.zero.mode.round;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.match.MatchTeam;

import org.junit.jupiter.api.Test;

class RoundRulesTest {
    @Test
    void eliminationAndPlainMatchWinner() {
        assertEquals(MatchTeam.BLUE, RoundRules.eliminationWinner(0, 2));
        assertEquals(MatchTeam.RED, RoundRules.eliminationWinner(1, 0));
        assertEquals(MatchTeam.NONE, RoundRules.eliminationWinner(0, 0));
        assertEquals(MatchTeam.NONE, RoundRules.eliminationWinner(1, 1));
        // A target of 0 yields no winner even at 9 to 2, and a tie at the target yields none
        // either.
        assertEquals(MatchTeam.RED, RoundRules.matchWinner(6, 4, 6));
        assertEquals(MatchTeam.NONE, RoundRules.matchWinner(6, 6, 6));
        assertEquals(MatchTeam.NONE, RoundRules.matchWinner(9, 2, 0));
    }

    @Test
    void searchDestroyNeedsATwoRoundLeadOnceBothReachMatchPoint() {
        // At 13 to 11 Red is two clear; 13 to 12 is not enough, and 12 to 14 goes to Blue.
        assertEquals(MatchTeam.RED, RoundRules.searchDestroyWinner(13, 11, 13));
        assertEquals(MatchTeam.NONE, RoundRules.searchDestroyWinner(13, 12, 13));
        assertEquals(MatchTeam.BLUE, RoundRules.searchDestroyWinner(12, 14, 13));
        assertEquals(MatchTeam.NONE, RoundRules.searchDestroyWinner(12, 12, 13));
        assertEquals(MatchTeam.RED, RoundRules.searchDestroyWinner(1, 0, 1));
        assertEquals(MatchTeam.NONE, RoundRules.searchDestroyWinner(5, 0, 0));
        assertTrue(RoundRules.searchDestroyOvertime(12, 12, 13));
        assertFalse(RoundRules.searchDestroyOvertime(12, 11, 13));
        assertFalse(RoundRules.searchDestroyOvertime(0, 0, 1));
        // The counts fit two rounds per overtime: (26 − 24) / 2 + 1 = 2, while 25 rounds down to
        // 1.
        assertEquals(1, RoundRules.overtimeNumber(24, 24));
        assertEquals(1, RoundRules.overtimeNumber(25, 24));
        assertEquals(2, RoundRules.overtimeNumber(26, 24));
    }

    @Test
    void halftimeComesOnceAfterItsRoundCount() {
        // Halftime is due at 5 of 5 unless it was already taken, not at 4, and not at round 9 with
        // a count of 0.
        assertTrue(RoundRules.halftimeDue(5, 5, false));
        assertFalse(RoundRules.halftimeDue(5, 5, true));
        assertFalse(RoundRules.halftimeDue(4, 5, false));
        assertFalse(RoundRules.halftimeDue(9, 0, false));
    }
}
