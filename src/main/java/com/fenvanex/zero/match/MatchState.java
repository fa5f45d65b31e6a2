package com.fenvanex.zero.match;

/**
 * Lifecycle states of MatchStateMachine. Which moves are allowed is decided by its transition
 * table; ERROR can be entered from any state.
 */
public enum MatchState {
    OFFLINE,
    LOBBY,
    TEAM_SELECTION,
    MAP_VOTING,
    MAP_ROTATION,
    MAP_PREPARING,
    BUY_PHASE,
    ROUND_COUNTDOWN,
    ROUND_ACTIVE,
    ROUND_END,
    MATCH_END,
    RESULTS,
    ERROR
}
