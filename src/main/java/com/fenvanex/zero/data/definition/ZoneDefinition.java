package com.fenvanex.zero.data.definition;

/**
 * Bounds may be null, and nothing here checks them against type.
 */
public record ZoneDefinition(
        String id,
        String type,
        BoundsDefinition bounds
) {
}
