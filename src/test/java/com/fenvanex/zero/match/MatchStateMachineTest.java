/*
 * Walks the match state machine through its transition table. One test follows a full match from
 * OFFLINE through rounds and results back to OFFLINE. The other shows that moves off the table,
 * staying in the same state and null are refused and leave the state as it was, while ERROR can be
 * reached and left only to OFFLINE or LOBBY.
 */
package com.fenvanex.zero.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class MatchStateMachineTest {
    @Test
    void aMatchWalksTheTableFromOfflineThroughRoundsToResultsAndBack() {
        MatchStateMachine machine = new MatchStateMachine();
        // ROUND_END leads back to ROUND_COUNTDOWN for the next round, and only ROUND_ACTIVE leads
        // on to MATCH_END.
        for (MatchState next : new MatchState[] {MatchState.LOBBY, MatchState.MAP_PREPARING,
                MatchState.TEAM_SELECTION, MatchState.BUY_PHASE, MatchState.ROUND_COUNTDOWN,
                MatchState.ROUND_ACTIVE, MatchState.ROUND_END, MatchState.ROUND_COUNTDOWN, MatchState.ROUND_ACTIVE,
                MatchState.MATCH_END, MatchState.RESULTS, MatchState.MAP_ROTATION, MatchState.LOBBY,
                MatchState.OFFLINE}) {
            MatchState before = machine.state();
            MatchTransitionResult result = machine.transitionTo(next);
            // The failure message names the exact edge and the machine's reason, so a broken step
            // in the table is easy to find.
            assertTrue(result.success(), before + " -> " + next + ": " + result.reason());
            assertEquals(before, result.previousState());
            assertEquals(next, machine.state());
        }
    }

    @Test
    void movesOffTheTableAreRefusedButErrorIsAlwaysReachable() {
        MatchStateMachine machine = new MatchStateMachine();
        MatchTransitionResult skip = machine.transitionTo(MatchState.ROUND_ACTIVE);
        assertFalse(skip.success());
        assertEquals(MatchState.OFFLINE, skip.previousState());
        // A refused result still reports the requested target as currentState, while the machine
        // itself stays in OFFLINE.
        assertEquals(MatchState.ROUND_ACTIVE, skip.currentState());
        assertEquals("Transition OFFLINE -> ROUND_ACTIVE is not allowed.", skip.reason());
        assertEquals(MatchState.OFFLINE, machine.state());
        // Moving to the current state counts as a transition off the table and is refused.
        assertFalse(machine.transitionTo(MatchState.OFFLINE).success());
        // A null target is refused with a result rather than an exception.
        assertFalse(machine.transitionTo(null).success());

        // ERROR is reachable even from OFFLINE, but ERROR to ERROR is refused like any
        // self-transition.
        assertTrue(machine.transitionTo(MatchState.ERROR).success());
        assertFalse(machine.transitionTo(MatchState.ERROR).success());
        assertEquals(Set.of(MatchState.OFFLINE, MatchState.LOBBY), machine.allowedNextStates());
        assertTrue(machine.transitionTo(MatchState.LOBBY).success());
        // Leaving ERROR through LOBBY returns the machine to the normal table, where LOBBY cannot
        // jump to RESULTS.
        assertFalse(machine.transitionTo(MatchState.RESULTS).success());
        machine.resetToOffline();
        assertEquals(MatchState.OFFLINE, machine.state());
    }
}
