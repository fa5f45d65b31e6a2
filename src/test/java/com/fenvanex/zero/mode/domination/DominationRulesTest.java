/*
 * Checks Domination scoring with plain counts: points per owned zone, the full-control rule, no
 * leader on a tie, and the score limit.
 */
package com.fenvanex.zero.mode.domination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.match.MatchTeam;

import org.junit.jupiter.api.Test;

class DominationRulesTest {
    @Test
    void ownedZonesScoreAndFullControlNeedsEveryZoneOfTwoOrMore() {
        // All 3 of 3 zones at 2 each plus the 5 bonus give 11; with 2 and 1 neither side holds
        // every zone, so 4 and 2.
        assertEquals(new DominationRules.ScoreAward(11, 0), DominationRules.award(3, 0, 2, 5, 3));
        assertEquals(new DominationRules.ScoreAward(4, 2), DominationRules.award(2, 1, 2, 5, 3));
        assertEquals(MatchTeam.NONE, DominationRules.fullControl(1, 0, 1));
        assertEquals(MatchTeam.BLUE, DominationRules.fullControl(0, 2, 2));
        assertEquals(MatchTeam.NONE, DominationRules.leader(7, 7));
        assertFalse(DominationRules.limitReached(500, 0, 0));
        assertTrue(DominationRules.limitReached(0, 200, 200));
    }
}
