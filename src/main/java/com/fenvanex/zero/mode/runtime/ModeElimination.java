/*
 * An immutable report of one kill. Its constructor replaces missing names, teams and weapon with
 * defaults and clamps the distance. enemyKill() tells a kill between two opposing playable teams
 * apart from suicides, team kills and kills with no team.
 */
package com.fenvanex.zero.mode.runtime;

import com.fenvanex.zero.match.MatchTeam;

import java.util.UUID;

public record ModeElimination(UUID matchId, UUID killerId, String killerName, MatchTeam killerTeam,
                              UUID victimId, String victimName, MatchTeam victimTeam,
                              String weaponId, boolean headshot, boolean teamKill, boolean suicide,
                              double distance) {
    /**
     * Null or blank names become "?", a blank weapon becomes "", and null teams become NONE, so
     * consumers never see null for these components.
     */
    public ModeElimination {
        killerName = safe(killerName, "?");
        victimName = safe(victimName, "?");
        killerTeam = killerTeam == null ? MatchTeam.NONE : killerTeam;
        victimTeam = victimTeam == null ? MatchTeam.NONE : victimTeam;
        weaponId = safe(weaponId, "");
        // NaN and infinite values become 0.0, and negatives are clamped, so -3.5 becomes 0.0.
        distance = Double.isFinite(distance) ? Math.max(0.0D, distance) : 0.0D;
    }

    /**
     * This is true only when the kill is neither a suicide nor a team kill and both teams report
     * playable(). A NONE team therefore rules it out.
     */
    public boolean enemyKill() {
        return !suicide && !teamKill && killerTeam.playable() && victimTeam.playable();
    }

    private static String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
