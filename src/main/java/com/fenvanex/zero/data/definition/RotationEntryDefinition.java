/*
 * Record pairing a map id with a mode id, weight and player range.
 */
package com.fenvanex.zero.data.definition;

public record RotationEntryDefinition(
        String mapId,
        String modeId,
        int weight,
        int minPlayers,
        int maxPlayers
) {
}
