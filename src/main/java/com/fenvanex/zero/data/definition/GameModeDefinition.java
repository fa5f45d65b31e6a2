/*
 * Record holding one game mode's settings: player and team counts, score and time limits, switches
 * for rounds, respawn, friendly fire and overtime, plus spawn groups, required objectives, tags
 * and an equipment policy.
 */
package com.fenvanex.zero.data.definition;

import java.util.List;

public record GameModeDefinition(
        int schemaVersion,
        String id,
        String displayName,
        boolean enabled,
        String type,
        int minPlayers,
        int maxPlayers,
        int teamCount,
        int scoreLimit,
        int timeLimitSeconds,
        boolean roundBased,
        boolean respawnEnabled,
        boolean friendlyFire,
        boolean overtimeEnabled,
        int overtimeSeconds,
        List<String> spawnGroups,
        List<String> requiredObjectives,
        List<String> tags,
        String equipmentPolicy
) {
}
