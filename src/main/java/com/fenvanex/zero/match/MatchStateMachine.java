/*
 * Guards the lifecycle of a match: one current state, starting at OFFLINE, changes through
 * transitionTo, which checks a fixed table of allowed successors and reports the outcome as a
 * MatchTransitionResult instead of throwing. ERROR can be entered from any other state, and
 * resetToOffline jumps straight to OFFLINE without consulting the table. Every public method
 * synchronizes on the instance, so reads and changes of the state are serialized.
 */
package com.fenvanex.zero.match;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public final class MatchStateMachine {
    /**
     * Built once when the class loads and shared by all instances, keyed by the current state.
     */
    private static final Map<MatchState, Set<MatchState>> ALLOWED_TRANSITIONS = createTransitions();

    private MatchState state = MatchState.OFFLINE;

    public synchronized MatchState state() {
        return state;
    }

    public synchronized MatchTransitionResult transitionTo(MatchState nextState) {
        if (nextState == null) {
            return MatchTransitionResult.rejected(state, state, "Target state cannot be null.");
        }
        // Same-state requests are rejected before the ERROR check, so ERROR -> ERROR fails too.
        if (state == nextState) {
            return MatchTransitionResult.rejected(state, nextState, "State is already active.");
        }
        // ERROR skips the table: ROUND_ACTIVE -> ERROR succeeds although ROUND_ACTIVE lists only
        // ROUND_END and MATCH_END.
        if (nextState == MatchState.ERROR) {
            MatchState previous = state;
            state = MatchState.ERROR;
            return MatchTransitionResult.success(previous, state);
        }

        // A state without an entry gets an empty set, so only ERROR can be reached from it.
        Set<MatchState> allowed = ALLOWED_TRANSITIONS.getOrDefault(state, Set.of());
        if (!allowed.contains(nextState)) {
            return MatchTransitionResult.rejected(
                    state,
                    nextState,
                    "Transition " + state + " -> " + nextState + " is not allowed."
            );
        }

        MatchState previous = state;
        state = nextState;
        return MatchTransitionResult.success(previous, state);
    }

    /**
     * Ignores the table and returns no result, so it works from any state, even mid-round.
     */
    public synchronized void resetToOffline() {
        this.state = MatchState.OFFLINE;
    }

    public synchronized Set<MatchState> allowedNextStates() {
        // Copied so callers cannot alter the shared table; ERROR is not listed, though
        // transitionTo accepts it from any other state.
        return Set.copyOf(ALLOWED_TRANSITIONS.getOrDefault(state, Set.of()));
    }

    private static Map<MatchState, Set<MatchState>> createTransitions() {
        EnumMap<MatchState, Set<MatchState>> transitions = new EnumMap<>(MatchState.class);

        transitions.put(MatchState.OFFLINE, EnumSet.of(MatchState.LOBBY));
        transitions.put(MatchState.LOBBY, EnumSet.of(MatchState.MAP_VOTING, MatchState.MAP_PREPARING, MatchState.OFFLINE));
        transitions.put(MatchState.MAP_VOTING, EnumSet.of(MatchState.MAP_PREPARING, MatchState.LOBBY));
        transitions.put(MatchState.MAP_PREPARING, EnumSet.of(MatchState.TEAM_SELECTION, MatchState.LOBBY));

        transitions.put(MatchState.TEAM_SELECTION, EnumSet.of(MatchState.BUY_PHASE, MatchState.ROUND_COUNTDOWN, MatchState.LOBBY));
        // Round loop: ROUND_END -> BUY_PHASE -> ROUND_COUNTDOWN -> ROUND_ACTIVE -> ROUND_END,
        // where BUY_PHASE may be skipped; each of these four states may also jump to MATCH_END.
        transitions.put(MatchState.BUY_PHASE, EnumSet.of(MatchState.ROUND_COUNTDOWN, MatchState.MATCH_END));
        transitions.put(MatchState.ROUND_COUNTDOWN, EnumSet.of(MatchState.ROUND_ACTIVE, MatchState.MATCH_END));
        transitions.put(MatchState.ROUND_ACTIVE, EnumSet.of(MatchState.ROUND_END, MatchState.MATCH_END));
        transitions.put(MatchState.ROUND_END, EnumSet.of(MatchState.BUY_PHASE, MatchState.ROUND_COUNTDOWN, MatchState.MATCH_END));
        transitions.put(MatchState.MATCH_END, EnumSet.of(MatchState.RESULTS));
        transitions.put(MatchState.RESULTS, EnumSet.of(MatchState.MAP_ROTATION, MatchState.LOBBY));
        transitions.put(MatchState.MAP_ROTATION, EnumSet.of(MatchState.MAP_VOTING, MatchState.MAP_PREPARING, MatchState.LOBBY));
        transitions.put(MatchState.ERROR, EnumSet.of(MatchState.OFFLINE, MatchState.LOBBY));

        // Map.copyOf makes the map immutable; the EnumSet values stay mutable but are only handed
        // out as copies.
        return Map.copyOf(transitions);
    }
}
