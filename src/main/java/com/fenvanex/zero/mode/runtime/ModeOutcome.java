/*
 * The final result of a match as reported by a mode runtime. The constructor enforces that a
 * result without a playable winner counts as a draw and that scores are never negative.
 * unresolved() derives the winner from the two scores alone when no other result is available.
 */
package com.fenvanex.zero.mode.runtime;

import com.fenvanex.zero.match.MatchTeam;

import java.util.UUID;

public record ModeOutcome(String runtimeId, MatchTeam winner, boolean draw, int redScore, int blueScore,
                          String finishReason, UUID mvpPlayerId, String mvpName) {
    public ModeOutcome {
        runtimeId = safe(runtimeId, "unknown");
        winner = winner == null ? MatchTeam.NONE : winner;
        // A NONE winner always becomes a draw, even if false was passed, while a playable winner
        // keeps whatever draw value was given.
        draw = draw || !winner.playable();
        // Negative scores are clamped to 0 before comparison or display.
        redScore = Math.max(0, redScore);
        blueScore = Math.max(0, blueScore);
        finishReason = finishReason == null ? "" : finishReason;
        mvpName = mvpName == null ? "" : mvpName;
    }

    /**
     * With 3 and 5 the winner is BLUE and draw is false. With 4 and 4 the winner is NONE and draw
     * is true. No MVP is set.
     */
    public static ModeOutcome unresolved(String runtimeId, int redScore, int blueScore, String reason) {
        MatchTeam winner = redScore == blueScore
                ? MatchTeam.NONE
                : redScore > blueScore ? MatchTeam.RED : MatchTeam.BLUE;
        return new ModeOutcome(runtimeId, winner, !winner.playable(), redScore, blueScore, reason, null, "");
    }

    private static String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
