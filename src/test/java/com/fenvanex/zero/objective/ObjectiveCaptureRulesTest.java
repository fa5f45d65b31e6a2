/*
 * Checks how an objective zone's capture progress moves per tick: a free zone captured, an owned
 * one neutralized first, a contested zone frozen, an attacker drained by the owner, and attack
 * progress decaying once the zone is empty.
 */
package com.fenvanex.zero.objective;

import static com.fenvanex.zero.objective.ObjectiveCaptureResult.Event.CAPTURED;
import static com.fenvanex.zero.objective.ObjectiveCaptureResult.Event.CAPTURE_STARTED;
import static com.fenvanex.zero.objective.ObjectiveCaptureResult.Event.CONTESTED;
import static com.fenvanex.zero.objective.ObjectiveCaptureResult.Event.DEFENDED;
import static com.fenvanex.zero.objective.ObjectiveCaptureResult.Event.NEUTRALIZED;
import static com.fenvanex.zero.objective.ObjectiveCaptureResult.Event.NONE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvanex.zero.match.MatchTeam;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ObjectiveCaptureRulesTest {
    /** Captured in 10 ticks, neutralized in 6. */
    private static final ObjectiveZoneDefinition ZONE = new ObjectiveZoneDefinition("m", "a", "A", "A",
            Set.of("domination"), ObjectiveShape.CYLINDER, null, 4, 4, 10, 6, true);

    /**
     * Advances the shared zone by the given player counts and ticks at time 0; a null state stands
     * for a zone nobody has touched.
     */
    private static ObjectiveCaptureResult step(ObjectiveZoneState state, int red, int blue, int ticks) {
        return ObjectiveCaptureRules.advance(ZONE, state, red, blue, ticks, 0L);
    }

    @Test
    void aFreeZoneIsCapturedButAnOwnedOneMustFirstBeNeutralizedFaster() {
        ObjectiveCaptureResult result = step(null, 1, 0, 1);
        assertEquals(CAPTURE_STARTED, result.event());
        // One player for one tick adds 1000, so the 10-tick capture needs 10000.
        assertEquals(1000L, result.state().progressMilli());
        result = step(result.state(), 1, 0, 9);
        assertEquals(CAPTURED, result.event());
        assertEquals(ObjectiveZonePhase.OWNED_RED, result.state().phase());
        // Two against none works 1.5 times as fast: 4 ticks give the 6000 that neutralizing needs.
        result = step(result.state(), 0, 2, 4);
        assertEquals(NEUTRALIZED, result.event());
        assertEquals(MatchTeam.NONE, result.state().owner());
        assertEquals(0L, result.state().progressMilli());
    }

    @Test
    void anEvenZoneFreezesAndTheOwnerDrainsTheAttackerOrItDecaysWhenEmpty() {
        ObjectiveZoneState owned = step(null, 1, 0, 10).state();
        ObjectiveCaptureResult result = step(owned, 0, 1, 3);
        assertEquals(ObjectiveZonePhase.CAPTURING_BLUE, result.state().phase());
        // Equal sides for 5 ticks leave Blue's 3000 from its three ticks untouched.
        result = step(result.state(), 1, 1, 5);
        assertEquals(CONTESTED, result.event());
        assertEquals(3000L, result.state().progressMilli());
        assertEquals(NONE, step(result.state(), 2, 2, 1).event());
        // Two owners drain the 3000 in 2 ticks at the 1.5 rate, 1500 a tick, which ends the
        // attack.
        result = step(result.state(), 2, 0, 2);
        assertEquals(DEFENDED, result.event());
        assertEquals(MatchTeam.NONE, result.state().attacker());
        // 2000 of attack survives one empty tick but is gone after two.
        ObjectiveZoneState attacked = step(owned, 0, 1, 2).state();
        assertEquals(MatchTeam.BLUE, step(attacked, 0, 0, 1).state().attacker());
        assertEquals(MatchTeam.NONE, step(attacked, 0, 0, 2).state().attacker());
    }
}
