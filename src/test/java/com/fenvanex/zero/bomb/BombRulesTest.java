/*
 * Checks the bomb rules of the round mode as pure functions: who carries the bomb, how many ticks
 * a plant or defuse takes, how far along it is, when one in progress must stop, and whether an
 * elimination may end the round while a bomb is armed. Each test passes literal values, so no game
 * state is involved.
 */
package com.fenvanex.zero.bomb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.match.MatchTeam;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class BombRulesTest {
    /**
     * Two fixed UUIDs, so a seeded carrier choice comes out the same on every run.
     */
    private static final UUID A = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final UUID B = UUID.fromString("00000000-0000-0000-0000-00000000000b");

    @Test
    void carrierChoiceIsStableAndPassesOverThePreviousCarrier() {
        // With no candidates there is no carrier, and the result is null.
        assertNull(BombCarrierRules.choose(List.of(), null, 1L));
        UUID first = BombCarrierRules.choose(List.of(A, B), null, 7L);
        // The same seed with the candidates in the other order picks the same player, so the
        // choice does not depend on list order.
        assertEquals(first, BombCarrierRules.choose(List.of(B, A), null, 7L));
        // Naming the previous carrier makes the choice pass to the other candidate.
        assertNotEquals(first, BombCarrierRules.choose(List.of(A, B), first, 7L));
        // With a single candidate the previous carrier is kept, as there is no one else to pass
        // to.
        assertEquals(A, BombCarrierRules.choose(List.of(A), A, 7L));
    }

    @Test
    void plantAndDefuseTimes() {
        assertEquals(80, BombInteractionRules.plantTicks(80, 0));
        // A base of 80 less 40 gives 40. A zero base with nothing taken off still gives one tick,
        // not zero.
        assertEquals(40, BombInteractionRules.plantTicks(80, 40));
        assertEquals(1, BombInteractionRules.plantTicks(0, 0));
        // The flag picks between the two durations: true takes the third argument and false the
        // second.
        assertEquals(90, BombInteractionRules.defuseTicks(true, 160, 90));
        assertEquals(160, BombInteractionRules.defuseTicks(false, 160, 90));
        // Progress is in thousandths: 30 of 80 ticks is 375. Past the total it is capped at 1000,
        // and a zero total gives 0.
        assertEquals(375, BombInteractionRules.progressPermille(30, 80));
        assertEquals(1000, BombInteractionRules.progressPermille(100, 80));
        assertEquals(0, BombInteractionRules.progressPermille(5, 0));
    }

    @Test
    void interactionStopsOnMovementDamageOrStanceAndArmedBombBlocksDefenderEliminationWin() {
        // 2.25 is 1.5 squared, so a value exactly at that boundary still continues, while 2.26
        // stops.
        assertTrue(BombInteractionRules.interactionContinues(true, true, true, false, true, 2.25, 1.5));
        assertFalse(BombInteractionRules.interactionContinues(true, true, true, false, true, 2.26, 1.5));
        // The six-argument form stops when its fourth flag is set. The seven-argument form stops
        // when its fifth flag is false. Either stops when the first flag is false.
        assertFalse(BombInteractionRules.interactionContinues(true, true, true, true, 0.0, 1.5));
        assertFalse(BombInteractionRules.interactionContinues(true, true, true, false, false, 0.0, 1.5));
        assertFalse(BombInteractionRules.interactionContinues(false, true, true, false, 0.0, 1.5));
        // Without an armed bomb an elimination may always finish. With one, only a winner equal to
        // the third argument may finish by elimination, and NONE may not.
        assertTrue(BombInteractionRules.eliminationMayFinish(false, MatchTeam.BLUE, MatchTeam.RED));
        assertTrue(BombInteractionRules.eliminationMayFinish(true, MatchTeam.RED, MatchTeam.RED));
        assertFalse(BombInteractionRules.eliminationMayFinish(true, MatchTeam.BLUE, MatchTeam.RED));
        assertFalse(BombInteractionRules.eliminationMayFinish(true, MatchTeam.NONE, MatchTeam.RED));
    }
}
