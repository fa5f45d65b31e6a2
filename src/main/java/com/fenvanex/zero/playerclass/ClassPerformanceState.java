/*
 * Holds one class's match counters as an immutable record. Each event method returns a new copy
 * with one counter raised. The constructor turns a null id into an empty one and clamps every
 * counter to zero or more.
 */
package com.fenvanex.zero.playerclass;

public record ClassPerformanceState(
        String classId,
        int selections,
        int spawns,
        int kills,
        int deaths,
        int assists,
        int headshots,
        double damage
) {
    public ClassPerformanceState {
        classId = classId == null ? "" : classId;
        selections = Math.max(0, selections);
        spawns = Math.max(0, spawns);
        kills = Math.max(0, kills);
        deaths = Math.max(0, deaths);
        assists = Math.max(0, assists);
        headshots = Math.max(0, headshots);
        damage = Math.max(0D, damage);
    }

    public static ClassPerformanceState empty(String classId) {
        return new ClassPerformanceState(classId, 0, 0, 0, 0, 0, 0, 0D);
    }

    public ClassPerformanceState selection() {
        return new ClassPerformanceState(classId, selections + 1, spawns, kills, deaths, assists, headshots, damage);
    }

    public ClassPerformanceState spawn() {
        return new ClassPerformanceState(classId, selections, spawns + 1, kills, deaths, assists, headshots, damage);
    }

    /**
     * A headshot is only counted alongside a kill. For example, kill(true) on 3 kills and 1
     * headshot gives 4 and 2.
     */
    public ClassPerformanceState kill(boolean headshot) {
        return new ClassPerformanceState(classId, selections, spawns, kills + 1, deaths, assists,
                headshots + (headshot ? 1 : 0), damage);
    }

    public ClassPerformanceState death() {
        return new ClassPerformanceState(classId, selections, spawns, kills, deaths + 1, assists, headshots, damage);
    }

    public ClassPerformanceState assist() {
        return new ClassPerformanceState(classId, selections, spawns, kills, deaths, assists + 1, headshots, damage);
    }

    /**
     * Negative amounts add nothing: 10 damage with amount -3 stays 10.
     */
    public ClassPerformanceState damage(double amount) {
        return new ClassPerformanceState(classId, selections, spawns, kills, deaths, assists, headshots,
                damage + Math.max(0D, amount));
    }
}
