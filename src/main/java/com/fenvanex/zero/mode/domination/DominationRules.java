/*
 * Pure scoring helpers for Domination that take plain zone counts and scores and hold no state.
 * award converts owned zones into points plus an optional full-control bonus, and leader and
 * limitReached judge the totals those awards build up.
 */
package com.fenvanex.zero.mode.domination;

import com.fenvanex.zero.match.MatchTeam;

public final class DominationRules {
    public record ScoreAward(int redPoints, int bluePoints) {
        public ScoreAward {
            redPoints = Math.max(0, redPoints);
            bluePoints = Math.max(0, bluePoints);
        }
    }

    public static ScoreAward award(int redOwned, int blueOwned, int pointsPerZone) {
        return award(redOwned, blueOwned, pointsPerZone, 0);
    }

    /** Uses the owned zones of both teams as the total zone count. */
    public static ScoreAward award(int redOwned, int blueOwned, int pointsPerZone,
                                   int fullControlBonus) {
        return award(redOwned, blueOwned, pointsPerZone, fullControlBonus,
                Math.max(0, redOwned) + Math.max(0, blueOwned));
    }

    public static ScoreAward award(int redOwned, int blueOwned, int pointsPerZone,
                                   int fullControlBonus, int totalZones) {
        // A zone value of 0 or below is raised to 1, so every owned zone scores at least one
        // point.
        int points = Math.max(1, pointsPerZone);
        // Example: red owns 3, blue owns 0, there are 3 zones, 5 points per zone and a bonus of
        // 10, which gives red 25 and blue 0. With red 2 and blue 1, nobody has full control and
        // the result is red 10, blue 5.
        MatchTeam fullControl = fullControl(redOwned, blueOwned, totalZones);
        int bonus = Math.max(0, fullControlBonus);
        int red = Math.max(0, redOwned) * points
                + (fullControl == MatchTeam.RED ? bonus : 0);
        int blue = Math.max(0, blueOwned) * points
                + (fullControl == MatchTeam.BLUE ? bonus : 0);
        return new ScoreAward(red, blue);
    }

    public static MatchTeam fullControl(int redOwned, int blueOwned, int totalZones) {
        int red = Math.max(0, redOwned);
        int blue = Math.max(0, blueOwned);
        int total = Math.max(0, totalZones);
        // Fewer than two zones never counts as full control. Otherwise one team must own every
        // zone while the other owns none, so red 3 and blue 0 out of 4 zones (one neutral) gives
        // NONE.
        if (total < 2) return MatchTeam.NONE;
        if (red == total && blue == 0) return MatchTeam.RED;
        if (blue == total && red == 0) return MatchTeam.BLUE;
        return MatchTeam.NONE;
    }

    public static MatchTeam leader(int red, int blue) {
        if (red > blue) return MatchTeam.RED;
        if (blue > red) return MatchTeam.BLUE;
        return MatchTeam.NONE;
    }

    public static boolean limitReached(int red, int blue, int limit) {
        // A limit of 0 or below means there is no score limit.
        return limit > 0 && (red >= limit || blue >= limit);
    }

    private DominationRules() { }
}
