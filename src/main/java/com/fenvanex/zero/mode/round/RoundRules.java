/*
 * Stateless checks that turn round and alive counts into outcomes: a score reaching the target,
 * halftime being due, the elimination winner, the match winner under first-to-target or win-by-two
 * rules, and the overtime period number.
 */
package com.fenvanex.zero.mode.round;

import com.fenvanex.zero.match.MatchTeam;

/**
 * Pure functions for elimination, search-and-destroy and halftime decisions.
 */
public final class RoundRules {
    private RoundRules() {
    }

    /**
     * A target of zero or less means no score ever wins.
     */
    public static boolean matchWon(int score, int winsRequired) {
        return winsRequired > 0 && score >= winsRequired;
    }

    public static boolean halftimeDue(int completedRounds, int halftimeAfter, boolean alreadyCompleted) {
        return !alreadyCompleted && halftimeAfter > 0 && completedRounds >= halftimeAfter;
    }

    /**
     * Both sides empty or both still alive gives NONE, so a mutual wipe is no win.
     */
    public static MatchTeam eliminationWinner(int redAlive, int blueAlive) {
        if (redAlive <= 0 && blueAlive > 0) {
            return MatchTeam.BLUE;
        }
        if (blueAlive <= 0 && redAlive > 0) {
            return MatchTeam.RED;
        }
        return MatchTeam.NONE;
    }

    /**
     * A strict lead is required, so equal scores that both reach the target give NONE.
     */
    public static MatchTeam matchWinner(int redRounds, int blueRounds, int winsRequired) {
        if (matchWon(redRounds, winsRequired) && redRounds > blueRounds) {
            return MatchTeam.RED;
        }
        if (matchWon(blueRounds, winsRequired) && blueRounds > redRounds) {
            return MatchTeam.BLUE;
        }
        return MatchTeam.NONE;
    }

    public static MatchTeam searchDestroyWinner(int redRounds, int blueRounds, int winsRequired) {
        if (winsRequired <= 0) {
            return MatchTeam.NONE;
        }
        if (winsRequired == 1) {
            return matchWinner(redRounds, blueRounds, winsRequired);
        }

        // Win-by-two applies once the trailer reaches winsRequired - 1: with 13, a score of 13-11
        // wins, 13-12 gives NONE and 14-12 wins. Past these checks the leader is always strictly
        // ahead, so a tie never reaches the last line.
        int leader = Math.max(redRounds, blueRounds);
        int trailer = Math.min(redRounds, blueRounds);
        if (leader < winsRequired) {
            return MatchTeam.NONE;
        }
        if (trailer >= winsRequired - 1 && leader - trailer < 2) {
            return MatchTeam.NONE;
        }
        return redRounds > blueRounds ? MatchTeam.RED : MatchTeam.BLUE;
    }

    public static boolean searchDestroyOvertime(int redRounds, int blueRounds, int winsRequired) {
        return winsRequired > 1
                && redRounds >= winsRequired - 1
                && blueRounds >= winsRequired - 1;
    }

    /** Overtime periods are two rounds long and counted from 1 after regulation. */
    public static int overtimeNumber(int completedRounds, int regulationRounds) {
        // With 24 regulation rounds, 24 or 25 played give 1 and 26 gives 2; fewer than 24 played
        // also give 1.
        int regulation = Math.max(0, regulationRounds);
        int played = Math.max(0, completedRounds);
        return 1 + Math.max(0, played - regulation) / 2;
    }
}
