/*
 * Decides from the match phase, round mode and round phase whether a player's movement is locked.
 * Spectators are never locked.
 */
package com.fenvanex.zero.match;

import com.fenvanex.zero.mode.round.RoundPhase;

/** Pure policy for match movement locks. */
public final class MatchMovementRules {
    public static boolean shouldLock(MatchPhase matchPhase, boolean roundBased, RoundPhase roundPhase) {
        return shouldLock(matchPhase, roundBased, roundPhase, false);
    }

    public static boolean shouldLock(MatchPhase matchPhase, boolean roundBased, RoundPhase roundPhase, boolean spectator) {
        if (spectator) return false;
        if (matchPhase == null) return false;
        if (matchPhase == MatchPhase.COUNTDOWN
                || matchPhase == MatchPhase.PAUSED
                || matchPhase == MatchPhase.ERROR) return true;
        if (matchPhase != MatchPhase.ACTIVE || !roundBased) return false;
        // In an active round-based match, movement stays locked unless the round itself is ACTIVE,
        // and a null round phase also locks.
        return roundPhase == null || roundPhase != RoundPhase.ACTIVE;
    }

    private MatchMovementRules() {}
}
