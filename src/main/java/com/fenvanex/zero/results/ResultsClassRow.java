/*
 * Aggregated per-class performance row. Counts are clamped at zero, non-finite or negative damage
 * becomes zero, and a blank class name is replaced by the class id.
 */
package com.fenvanex.zero.results;

public record ResultsClassRow(
        String classId,
        String className,
        int selections,
        int spawns,
        int kills,
        int deaths,
        int assists,
        int headshots,
        double damage
) {
    public ResultsClassRow {
        classId = classId == null ? "" : classId;
        className = className == null || className.isBlank() ? classId : className;
        selections = Math.max(0, selections);
        spawns = Math.max(0, spawns);
        kills = Math.max(0, kills);
        deaths = Math.max(0, deaths);
        assists = Math.max(0, assists);
        headshots = Math.max(0, headshots);
        damage = Double.isFinite(damage) ? Math.max(0.0, damage) : 0.0;
    }

    /**
     * With no deaths, returns the kill count itself: 5 kills and 0 deaths gives 5.0, while 6 kills
     * and 4 deaths gives 1.5.
     */
    public double killDeathRatio() {
        return deaths <= 0 ? kills : kills / (double) deaths;
    }
}
