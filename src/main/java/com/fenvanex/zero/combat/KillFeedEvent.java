/*
 * Holds an immutable kill-feed entry that bounds its fields like DeathRecap. Null or blank names
 * become "?", teams "none" and the weapon "unknown". The match id, names, teams and weapon are cut
 * to 40, 64, 16 and 128 characters. A non-finite or negative distance becomes zero.
 */
package com.fenvanex.zero.combat;

public record KillFeedEvent(
        long eventId,
        String matchId,
        String killerName,
        String killerTeam,
        String victimName,
        String victimTeam,
        String weaponId,
        boolean headshot,
        boolean teamKill,
        boolean suicide,
        double distance
) {
    public KillFeedEvent {
        matchId = safe(matchId, 40, "");
        killerName = safe(killerName, 64, "?");
        killerTeam = safe(killerTeam, 16, "none");
        victimName = safe(victimName, 64, "?");
        victimTeam = safe(victimTeam, 16, "none");
        weaponId = safe(weaponId, 128, "unknown");
        distance = finiteNonNegative(distance);
    }

    private static String safe(String value, int limit, String fallback) {
        String safe = value == null || value.isBlank() ? fallback : value;
        // Truncation keeps the first limit characters, so a 20-character team name is stored as
        // its first 16.
        return safe.length() <= limit ? safe : safe.substring(0, limit);
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0D, value) : 0D;
    }
}
