/*
 * Immutable per-player Domination counters keyed by player id, together with the player's last
 * known name. Each add method returns a new record with one counter raised, so callers must store
 * the returned value. The compact constructor normalizes every instance, whether it is built here,
 * by a caller or when saved data is loaded. metrics() exposes the six counters in the shape used
 * by the generic mode runtime.
 */
package com.fenvanex.zero.mode.domination;

import com.fenvanex.zero.mode.runtime.ModePlayerMetrics;

import java.util.UUID;

public record DominationPlayerStats(
        UUID playerId, String lastKnownName, int captures, int neutralizations,
        int defenses, int objectiveTicks, int objectiveKills, int captureInterruptions) {
    /**
     * Normalizes on every construction: a null name becomes empty text and any negative counter
     * becomes 0, so a loaded value of -3 captures is read as 0.
     */
    public DominationPlayerStats {
        lastKnownName = lastKnownName == null ? "" : lastKnownName;
        captures = Math.max(0, captures);
        neutralizations = Math.max(0, neutralizations);
        defenses = Math.max(0, defenses);
        objectiveTicks = Math.max(0, objectiveTicks);
        objectiveKills = Math.max(0, objectiveKills);
        captureInterruptions = Math.max(0, captureInterruptions);
    }

    /**
     * Shorter form without the interruption count, which it sets to 0.
     */
    public DominationPlayerStats(UUID playerId, String lastKnownName, int captures,
                                 int neutralizations, int defenses,
                                 int objectiveTicks, int objectiveKills) {
        this(playerId, lastKnownName, captures, neutralizations, defenses,
                objectiveTicks, objectiveKills, 0);
    }

    public static DominationPlayerStats empty(UUID playerId, String name) {
        return new DominationPlayerStats(playerId, name, 0, 0, 0, 0, 0, 0);
    }

    public DominationPlayerStats withName(String name) {
        return new DominationPlayerStats(playerId, name, captures, neutralizations,
                defenses, objectiveTicks, objectiveKills, captureInterruptions);
    }

    public DominationPlayerStats addCapture() {
        return new DominationPlayerStats(playerId, lastKnownName, captures + 1, neutralizations,
                defenses, objectiveTicks, objectiveKills, captureInterruptions);
    }

    public DominationPlayerStats addNeutralization() {
        return new DominationPlayerStats(playerId, lastKnownName, captures, neutralizations + 1,
                defenses, objectiveTicks, objectiveKills, captureInterruptions);
    }

    public DominationPlayerStats addDefense() {
        return new DominationPlayerStats(playerId, lastKnownName, captures, neutralizations,
                defenses + 1, objectiveTicks, objectiveKills, captureInterruptions);
    }

    /**
     * Negative tick amounts are treated as 0, so addObjectiveTicks(-20) leaves the total
     * unchanged.
     */
    public DominationPlayerStats addObjectiveTicks(int ticks) {
        return new DominationPlayerStats(playerId, lastKnownName, captures, neutralizations,
                defenses, objectiveTicks + Math.max(0, ticks), objectiveKills, captureInterruptions);
    }

    public DominationPlayerStats addObjectiveKill() {
        return new DominationPlayerStats(playerId, lastKnownName, captures, neutralizations,
                defenses, objectiveTicks, objectiveKills + 1, captureInterruptions);
    }

    public DominationPlayerStats addCaptureInterruption() {
        return new DominationPlayerStats(playerId, lastKnownName, captures, neutralizations,
                defenses, objectiveTicks, objectiveKills, captureInterruptions + 1);
    }

    /**
     * The player id and name are dropped here; only the six counters pass on, in the order shown.
     */
    public ModePlayerMetrics metrics() {
        return new ModePlayerMetrics(captures, neutralizations, defenses,
                objectiveTicks, objectiveKills, captureInterruptions);
    }
}
