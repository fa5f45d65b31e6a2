/*
 * Maps the two Convoy roles to fixed teams: ESCORT is BLUE and DEFENSE is RED.
 */
package com.fenvanex.zero.mode.convoy;

import com.fenvanex.zero.match.MatchTeam;

/** Team role in Convoy, bound to a fixed match team. */
public enum ConvoyRole {
    ESCORT("escort", MatchTeam.BLUE),
    DEFENSE("defense", MatchTeam.RED);

    private final String id;
    private final MatchTeam team;

    ConvoyRole(String id, MatchTeam team) {
        this.id = id;
        this.team = team;
    }

    public String id() { return id; }
    public MatchTeam team() { return team; }

    public static ConvoyRole forTeam(MatchTeam team) {
        // Any team other than BLUE, including null, maps to DEFENSE.
        return team == MatchTeam.BLUE ? ESCORT : DEFENSE;
    }
}
