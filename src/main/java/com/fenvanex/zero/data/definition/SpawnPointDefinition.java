package com.fenvanex.zero.data.definition;

/**
 * Coordinates and facing are stored unchecked, and group may be null.
 */
public record SpawnPointDefinition(
        String id,
        String group,
        double x,
        double y,
        double z,
        float yaw,
        float pitch
) {
}
