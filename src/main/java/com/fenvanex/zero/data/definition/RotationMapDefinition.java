/*
 * Record for one map within a rotation: enabled flag, weight and player range.
 */
package com.fenvanex.zero.data.definition;

public record RotationMapDefinition(
        String mapId,
        boolean enabled,
        int weight,
        int minPlayers,
        int maxPlayers
) {
}
