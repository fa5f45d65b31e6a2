/*
 * Carries one team deathmatch rules verdict: keep going, start overtime with a new timer, or
 * finish with a winner or a draw. The factories fill in the fields each kind needs.
 */
package com.fenvanex.zero.mode;

import com.fenvanex.zero.match.MatchTeam;

/** Outcome of a team deathmatch rules check. */
public record TeamDeathmatchDecision(TeamDeathmatchDecision.Type type, MatchTeam winner, int nextTimerTicks,
        String reason) {
    public enum Type {
        CONTINUE,
        START_OVERTIME,
        FINISH_WINNER,
        FINISH_DRAW
    }

    /**
     * Null type, winner or reason become CONTINUE, NONE and an empty string, and a negative tick
     * count becomes 0, so readers never null-check.
     */
    public TeamDeathmatchDecision {
        type = type == null ? Type.CONTINUE : type;
        winner = winner == null ? MatchTeam.NONE : winner;
        nextTimerTicks = Math.max(0, nextTimerTicks);
        reason = reason == null ? "" : reason;
    }

    public static TeamDeathmatchDecision continueMatch() {
        return new TeamDeathmatchDecision(Type.CONTINUE, MatchTeam.NONE, 0, "");
    }

    /**
     * Passing -20 yields a decision with a timer of 0, because the constructor clamps the ticks.
     */
    public static TeamDeathmatchDecision overtime(int ticks) {
        return new TeamDeathmatchDecision(Type.START_OVERTIME, MatchTeam.NONE, ticks, "overtime");
    }

    /**
     * A null winner still becomes NONE while the type stays FINISH_WINNER.
     */
    public static TeamDeathmatchDecision winner(MatchTeam winner, String reason) {
        return new TeamDeathmatchDecision(Type.FINISH_WINNER, winner, 0, reason);
    }

    public static TeamDeathmatchDecision draw(String reason) {
        return new TeamDeathmatchDecision(Type.FINISH_DRAW, MatchTeam.NONE, 0, reason);
    }
}
