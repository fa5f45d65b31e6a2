/*
 * Immutable per-player bomb objective counters. Each add method returns a new record with one
 * counter changed and updatedAt set to the given timestamp, and the compact constructor lifts any
 * negative counter to zero.
 */
package com.fenvanex.zero.bomb;

import java.util.UUID;

public record BombPlayerStats(UUID playerId, int plants, int defuses, int interactionTicks,
                              int objectiveKills, int cancelledPlants, long updatedAt) {
    public BombPlayerStats {
        plants = Math.max(0, plants);
        defuses = Math.max(0, defuses);
        interactionTicks = Math.max(0, interactionTicks);
        objectiveKills = Math.max(0, objectiveKills);
        cancelledPlants = Math.max(0, cancelledPlants);
    }

    public static BombPlayerStats fresh(UUID playerId, long timestamp) {
        return new BombPlayerStats(playerId, 0, 0, 0, 0, 0, timestamp);
    }

    public BombPlayerStats addPlant(long timestamp) {
        return new BombPlayerStats(playerId, plants + 1, defuses, interactionTicks,
                objectiveKills, cancelledPlants, timestamp);
    }

    public BombPlayerStats addDefuse(long timestamp) {
        return new BombPlayerStats(playerId, plants, defuses + 1, interactionTicks,
                objectiveKills, cancelledPlants, timestamp);
    }

    public BombPlayerStats addInteractionTicks(int ticks, long timestamp) {
        // A negative tick count adds nothing instead of lowering the total.
        return new BombPlayerStats(playerId, plants, defuses, interactionTicks + Math.max(0, ticks),
                objectiveKills, cancelledPlants, timestamp);
    }

    public BombPlayerStats addObjectiveKill(long timestamp) {
        return new BombPlayerStats(playerId, plants, defuses, interactionTicks,
                objectiveKills + 1, cancelledPlants, timestamp);
    }

    public BombPlayerStats addCancelledPlant(long timestamp) {
        return new BombPlayerStats(playerId, plants, defuses, interactionTicks,
                objectiveKills, cancelledPlants + 1, timestamp);
    }

    public int contributionScore() {
        // Example: 1 plant, 2 defuses, 3 objective kills, 0 cancelled plants and 450 interaction
        // ticks give 120 + 300 + 90 + 0 + 22 = 532; the tick part uses integer division, so 450 /
        // 20 is 22.
        return plants * 120 + defuses * 150 + objectiveKills * 30 + cancelledPlants * 5
                + interactionTicks / 20;
    }
}
