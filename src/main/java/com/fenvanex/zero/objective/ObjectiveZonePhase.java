/*
 * Lists the visible states of an objective zone and derives one from the owner, the attacker and
 * the head counts.
 */
package com.fenvanex.zero.objective;

import com.fenvanex.zero.match.MatchTeam;

import java.util.Locale;

public enum ObjectiveZonePhase {
    NEUTRAL,
    CAPTURING_RED,
    CAPTURING_BLUE,
    OWNED_RED,
    OWNED_BLUE,
    CONTESTED;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Equal non-zero counts win first, then a capturing attacker, then the owner: 2 red and 2 blue
     * is CONTESTED whatever the owner, while 0 and 0 is not.
     */
    public static ObjectiveZonePhase derive(MatchTeam owner, MatchTeam attacker, int redInside, int blueInside) {
        if (redInside > 0 && redInside == blueInside) {
            return CONTESTED;
        }
        if (attacker == MatchTeam.RED) {
            return CAPTURING_RED;
        }
        if (attacker == MatchTeam.BLUE) {
            return CAPTURING_BLUE;
        }
        if (owner == MatchTeam.RED) {
            return OWNED_RED;
        }
        if (owner == MatchTeam.BLUE) {
            return OWNED_BLUE;
        }
        return NEUTRAL;
    }
}
