/*
 * Records the outcome of one transition request: on success the reason is "ok"; on rejection
 * previousState holds the machine's state and currentState the requested one.
 */
package com.fenvanex.zero.match;

public record MatchTransitionResult(
        boolean success,
        MatchState previousState,
        MatchState currentState,
        String reason
) {
    public static MatchTransitionResult success(MatchState previousState, MatchState currentState) {
        return new MatchTransitionResult(true, previousState, currentState, "ok");
    }

    public static MatchTransitionResult rejected(MatchState currentState, MatchState requestedState, String reason) {
        return new MatchTransitionResult(false, currentState, requestedState, reason);
    }
}
