/*
 * Keeps an immutable combat tally for one player. Each event method returns a new record built
 * through copy, which keeps the player id and falls back to the previous name and last gun id when
 * the new ones are null or blank. Because every record passes through the compact constructor,
 * loaded and updated values obey the same rules: counts are clamped to zero or more, non-finite
 * doubles become zero, and bestStreak is at least currentStreak. Accuracy and the kill/death ratio
 * are computed on demand.
 */
package com.fenvanex.zero.combat;

import java.util.UUID;

public record CombatPlayerStats(
        UUID playerId,
        String lastKnownName,
        int shots,
        int hits,
        double damage,
        int kills,
        int deaths,
        int assists,
        int headshots,
        int teamKills,
        int suicides,
        int currentStreak,
        int bestStreak,
        String lastGunId,
        double longestKillDistance
) {
    public CombatPlayerStats {
        // When the name is null or blank, the id's string form is used instead, so playerId must
        // then be non-null.
        lastKnownName = lastKnownName == null || lastKnownName.isBlank()
                ? playerId.toString() : lastKnownName;
        shots = Math.max(0, shots);
        hits = Math.max(0, hits);
        damage = Math.max(0D, finite(damage));
        kills = Math.max(0, kills);
        deaths = Math.max(0, deaths);
        assists = Math.max(0, assists);
        headshots = Math.max(0, headshots);
        teamKills = Math.max(0, teamKills);
        suicides = Math.max(0, suicides);
        currentStreak = Math.max(0, currentStreak);
        // This runs after currentStreak is clamped, so currentStreak 5 with a stored bestStreak of
        // 3 yields a bestStreak of 5.
        bestStreak = Math.max(currentStreak, bestStreak);
        lastGunId = lastGunId == null || lastGunId.isBlank() ? "unknown" : lastGunId;
        longestKillDistance = Math.max(0D, finite(longestKillDistance));
    }

    public static CombatPlayerStats empty(UUID playerId, String name) {
        return new CombatPlayerStats(
                playerId, name, 0, 0, 0D, 0, 0, 0, 0, 0, 0, 0, 0, "unknown", 0D);
    }

    /**
     * Shots and hits record the gun passed in, and copy keeps the previous lastGunId if gunId is
     * blank.
     */
    public CombatPlayerStats withShot(String gunId, String name) {
        return copy(name, shots + 1, hits, damage, kills, deaths, assists, headshots, teamKills,
                suicides, currentStreak, bestStreak, gunId, longestKillDistance);
    }

    /**
     * Negative or non-finite amounts add nothing: damage 12.5 with an amount of -3 stays 12.5,
     * while hits still rises by one.
     */
    public CombatPlayerStats withHit(double amount, String gunId, String name) {
        return copy(name, shots, hits + 1, damage + Math.max(0D, finite(amount)), kills, deaths, assists,
                headshots, teamKills, suicides, currentStreak, bestStreak, gunId, longestKillDistance);
    }

    /**
     * A kill raises the streak and can lift bestStreak, and the longest distance only grows: a
     * 40-block kill after a best of 55 keeps 55.
     */
    public CombatPlayerStats withEnemyKill(boolean headshot, double distance, String gunId, String name) {
        int streak = currentStreak + 1;
        return copy(name, shots, hits, damage, kills + 1, deaths, assists,
                headshots + (headshot ? 1 : 0), teamKills, suicides, streak,
                Math.max(bestStreak, streak), gunId,
                Math.max(longestKillDistance, Math.max(0D, finite(distance))));
    }

    /**
     * A team kill resets the streak to zero but adds no kill and no death.
     */
    public CombatPlayerStats withTeamKill(String gunId, String name) {
        return copy(name, shots, hits, damage, kills, deaths, assists, headshots, teamKills + 1,
                suicides, 0, bestStreak, gunId, longestKillDistance);
    }

    /**
     * A death and a suicide both reset the streak, and they keep lastGunId because no gun is
     * passed.
     */
    public CombatPlayerStats withDeath(String name) {
        return copy(name, shots, hits, damage, kills, deaths + 1, assists, headshots, teamKills,
                suicides, 0, bestStreak, lastGunId, longestKillDistance);
    }

    public CombatPlayerStats withSuicide(String name) {
        return copy(name, shots, hits, damage, kills, deaths, assists, headshots, teamKills,
                suicides + 1, 0, bestStreak, lastGunId, longestKillDistance);
    }

    /**
     * An assist leaves the streak untouched.
     */
    public CombatPlayerStats withAssist(String name) {
        return copy(name, shots, hits, damage, kills, deaths, assists + 1, headshots, teamKills,
                suicides, currentStreak, bestStreak, lastGunId, longestKillDistance);
    }

    /**
     * The result is capped at 100 in case hits exceed shots: 3 hits from 4 shots gives 75.0, and
     * zero shots gives 0.
     */
    public double accuracyPercent() {
        return shots <= 0 ? 0D : Math.min(100D, hits * 100D / shots);
    }

    /**
     * With no deaths the raw kill count is returned, so 7 kills and 0 deaths gives 7.0, while 7
     * kills and 2 deaths gives 3.5.
     */
    public double killDeathRatio() {
        return deaths <= 0 ? kills : (double) kills / deaths;
    }

    private CombatPlayerStats copy(
            String name, int newShots, int newHits, double newDamage, int newKills,
            int newDeaths, int newAssists, int newHeadshots, int newTeamKills,
            int newSuicides, int newCurrentStreak, int newBestStreak, String newLastGunId,
            double newLongestKillDistance
    ) {
        return new CombatPlayerStats(playerId,
                name != null && !name.isBlank() ? name : lastKnownName, newShots, newHits, newDamage,
                newKills, newDeaths, newAssists, newHeadshots, newTeamKills, newSuicides,
                newCurrentStreak, newBestStreak,
                newLastGunId != null && !newLastGunId.isBlank() ? newLastGunId : lastGunId,
                newLongestKillDistance);
    }

    /**
     * NaN and infinities become 0 before the callers clamp the value to zero or more.
     */
    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0D;
    }
}
