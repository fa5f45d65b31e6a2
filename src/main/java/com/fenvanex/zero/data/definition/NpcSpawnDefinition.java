/*
 * Record describing one NPC placement: map, entity, role, team, position and facing, behavior
 * preset, loadout and respawn flag.
 */
package com.fenvanex.zero.data.definition;

public record NpcSpawnDefinition(
        int schemaVersion,
        String id,
        String displayName,
        boolean enabled,
        String mapId,
        String entityId,
        String role,
        String team,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        String behaviorPreset,
        String loadoutId,
        boolean respawn
) {
}
