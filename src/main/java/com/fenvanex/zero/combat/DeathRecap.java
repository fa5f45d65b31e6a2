/*
 * Holds an immutable death summary whose constructor bounds every field. Null or blank strings
 * take a default and are cut to fixed lengths: 40 for the match id, 64 for the killer name, 16 for
 * the team and 128 for the weapon. Non-finite or negative doubles become zero, and respawnTicks is
 * at least zero.
 */
package com.fenvanex.zero.combat;

public record DeathRecap(
        long eventId,
        String matchId,
        String killerName,
        String killerTeam,
        String weaponId,
        boolean headshot,
        boolean teamKill,
        boolean suicide,
        double distance,
        double damageToKiller,
        double killerHealth,
        int respawnTicks
) {
    public DeathRecap {
        matchId = safe(matchId, 40, "");
        killerName = safe(killerName, 64, "?");
        killerTeam = safe(killerTeam, 16, "none");
        weaponId = safe(weaponId, 128, "unknown");
        distance = finiteNonNegative(distance);
        damageToKiller = finiteNonNegative(damageToKiller);
        killerHealth = finiteNonNegative(killerHealth);
        respawnTicks = Math.max(0, respawnTicks);
    }

    private static String safe(String value, int limit, String fallback) {
        String safe = value == null || value.isBlank() ? fallback : value;
        // A 70-character killer name keeps only its first 64 characters.
        return safe.length() <= limit ? safe : safe.substring(0, limit);
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0D, value) : 0D;
    }
}
