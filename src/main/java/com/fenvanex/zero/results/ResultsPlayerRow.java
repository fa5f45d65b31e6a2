/*
 * One player's line on the results screen: identity, team, class, combat stats, mode objective
 * counters and the MVP flag. The compact constructor fills blank labels and clamps every number,
 * so rows built in capture and rows read back from tags meet the same ranges.
 */
package com.fenvanex.zero.results;

import java.util.UUID;

public record ResultsPlayerRow(
        UUID playerId,
        String name,
        String team,
        String classId,
        String className,
        int kills,
        int deaths,
        int assists,
        int headshots,
        double damage,
        double accuracy,
        int bestStreak,
        double longestKillDistance,
        int captures,
        int neutralizations,
        int defenses,
        int objectiveSeconds,
        int objectiveKills,
        int captureInterruptions,
        boolean mvp
) {
    public ResultsPlayerRow {
        // A blank name becomes the player id as text, or "unknown" when the id is null too.
        name = safe(name, playerId == null ? "unknown" : playerId.toString());
        team = safe(team, "none");
        classId = safe(classId, "");
        // classId is normalized to "" first, so a row with neither a class id nor a class name
        // shows "—".
        className = safe(className, classId.isBlank() ? "—" : classId);
        kills = Math.max(0, kills);
        deaths = Math.max(0, deaths);
        assists = Math.max(0, assists);
        headshots = Math.max(0, headshots);
        damage = finiteNonNegative(damage);
        // Accuracy is a percentage held within 0 to 100: 140.5 becomes 100, and NaN or infinity
        // becomes 0.
        accuracy = Math.min(100.0D, finiteNonNegative(accuracy));
        bestStreak = Math.max(0, bestStreak);
        longestKillDistance = finiteNonNegative(longestKillDistance);
        captures = Math.max(0, captures);
        neutralizations = Math.max(0, neutralizations);
        defenses = Math.max(0, defenses);
        objectiveSeconds = Math.max(0, objectiveSeconds);
        objectiveKills = Math.max(0, objectiveKills);
        captureInterruptions = Math.max(0, captureInterruptions);
    }

    /**
     * For callers without objective metrics; it sets all six objective counters to zero.
     */
    public ResultsPlayerRow(
            UUID playerId,
            String name,
            String team,
            String classId,
            String className,
            int kills,
            int deaths,
            int assists,
            int headshots,
            double damage,
            double accuracy,
            int bestStreak,
            double longestKillDistance,
            boolean mvp
    ) {
        this(playerId, name, team, classId, className, kills, deaths, assists, headshots,
                damage, accuracy, bestStreak, longestKillDistance, 0, 0, 0, 0, 0, 0, mvp);
    }

    private static String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }
}
