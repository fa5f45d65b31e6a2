/*
 * Pure static checks that decide whether a mode is Team Deathmatch and what a score change or a
 * time expiry leads to. Each result is returned as a TeamDeathmatchDecision carrying a reason
 * string, and no state is read or changed here.
 */
package com.fenvanex.zero.mode;

import com.fenvanex.zero.match.MatchModeSnapshot;
import com.fenvanex.zero.match.MatchTeam;

import java.util.Locale;

/** Deterministic Team Deathmatch criteria and tie-break decisions. */
public final class TeamDeathmatchRules {
    /** Returns true for the stable runtime identifier or compatible aliases. */
    public static boolean supports(MatchModeSnapshot mode) {
        if (mode == null) {
            return false;
        }
        String type = normalize(mode.type());
        String id = normalize(mode.id());
        // The type and id are trimmed and lower-cased first, so a type of " TDM " matches. A match
        // on either field is enough.
        return "team_deathmatch".equals(type) || "tdm".equals(type)
                || "team_deathmatch".equals(id) || "tdm".equals(id);
    }

    /** Evaluates an immediate score-limit result after the score changes. */
    public static TeamDeathmatchDecision scoreDecision(int redScore, int blueScore, int scoreLimit) {
        // A non-positive limit disables score-based finishing entirely.
        if (scoreLimit <= 0) {
            return TeamDeathmatchDecision.continueMatch();
        }
        boolean redReached = redScore >= scoreLimit;
        boolean blueReached = blueScore >= scoreLimit;
        if (!redReached && !blueReached) {
            return TeamDeathmatchDecision.continueMatch();
        }
        // Both teams can only be equal here if both reached the limit, for example 30 each with
        // limit 30, which is a draw.
        if (redScore == blueScore) {
            return TeamDeathmatchDecision.draw("score_limit_tie");
        }
        return TeamDeathmatchDecision.winner(redScore > blueScore ? MatchTeam.RED : MatchTeam.BLUE,
                "score_limit");
    }

    /** Applies at most one equal-score overtime period, followed by a stable draw. */
    public static TeamDeathmatchDecision timeDecision(
            int redScore,
            int blueScore,
            boolean overtimeEnabled,
            int overtimeSeconds,
            boolean overtimeActive) {
        // Any lead wins at expiry, and the reason tells whether the win came in overtime.
        if (redScore != blueScore) {
            return TeamDeathmatchDecision.winner(redScore > blueScore ? MatchTeam.RED : MatchTeam.BLUE,
                    overtimeActive ? "overtime_time_limit" : "time_limit");
        }
        if (!overtimeActive && overtimeEnabled && overtimeSeconds > 0) {
            // Seconds are clamped before multiplying by 20 ticks so the product cannot overflow
            // int; 90 seconds gives 1800 ticks.
            return TeamDeathmatchDecision.overtime(Math.min(overtimeSeconds, Integer.MAX_VALUE / 20) * 20);
        }
        // A tie with overtime already used, disabled or of zero length ends as a draw.
        return TeamDeathmatchDecision.draw(overtimeActive ? "overtime_draw" : "time_limit_draw");
    }

    /** Returns NONE for equality, otherwise the score leader. */
    public static MatchTeam leader(int redScore, int blueScore) {
        if (redScore == blueScore) {
            return MatchTeam.NONE;
        }
        return redScore > blueScore ? MatchTeam.RED : MatchTeam.BLUE;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private TeamDeathmatchRules() {
    }
}
