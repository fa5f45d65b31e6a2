package com.fenvanex.zero.spawn;

import com.fenvanex.zero.map.marker.ResolvedMapMarker;

/**
 * One resolved spawn marker plus the inputs SpawnSelectionRules scores: physical safety, nearest
 * enemy distance, visible enemy count, ticks since last use and objective risk. Negative objective
 * risk is clamped to 0, so the penalty applied in scoring never turns into a bonus.
 */
public record SpawnCandidate(
        ResolvedMapMarker marker,
        boolean physicallySafe,
        double nearestEnemyDistance,
        int visibleEnemies,
        long ticksSinceLastUse,
        int objectiveRisk
) {
    public SpawnCandidate {
        objectiveRisk = Math.max(0, objectiveRisk);
    }

    /** Constructor without an objective risk value; the risk defaults to 0. */
    public SpawnCandidate(ResolvedMapMarker marker, boolean physicallySafe, double nearestEnemyDistance,
                          int visibleEnemies, long ticksSinceLastUse) {
        this(marker, physicallySafe, nearestEnemyDistance, visibleEnemies, ticksSinceLastUse, 0);
    }
}
