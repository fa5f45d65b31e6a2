/*
 * Record holding one map's settings: player limits, weight, cooldown in matches, supported modes
 * and bounds, plus its spawn points, objectives, zones and tags.
 */
package com.fenvanex.zero.data.definition;

import java.util.List;

public record MapDefinition(
        int schemaVersion,
        String id,
        String displayName,
        boolean enabled,
        int minPlayers,
        int maxPlayers,
        int weight,
        int cooldownMatches,
        List<String> supportedModes,
        BoundsDefinition bounds,
        List<SpawnPointDefinition> spawnPoints,
        List<ObjectiveDefinition> objectives,
        List<ZoneDefinition> zones,
        List<String> tags
) {
}
