/*
 * Holds per-player team assignments plus red and blue counts, keeping an immutable copy of the
 * map.
 */
package com.fenvanex.zero.match;

import java.util.Map;
import java.util.UUID;

public record TeamBalancePlan(
        Map<UUID, MatchTeam> assignments,
        int redCount,
        int blueCount
) {
    public TeamBalancePlan {
        assignments = Map.copyOf(assignments);
    }
}
