/*
 * Record for one map objective: id, type, position and radius.
 */
package com.fenvanex.zero.data.definition;

public record ObjectiveDefinition(
        String id,
        String type,
        double x,
        double y,
        double z,
        double radius
) {
}
