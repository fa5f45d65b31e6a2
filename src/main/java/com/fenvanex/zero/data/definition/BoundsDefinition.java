package com.fenvanex.zero.data.definition;

/**
 * An axis-aligned box in block coordinates, both corners inclusive. Values are kept as read from
 * JSON; isOrdered tells whether the minimum corner really is the minimum.
 */
public record BoundsDefinition(
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ
) {
    public boolean isOrdered() {
        return minX <= maxX && minY <= maxY && minZ <= maxZ;
    }

    /**
     * Inclusive on both ends: with minX -50 and maxX -30, x -40.5, -50 and -30 are inside and
     * -29.5 is not.
     */
    public boolean contains(double x, double y, double z) {
        return x >= minX && x <= maxX
                && y >= minY && y <= maxY
                && z >= minZ && z <= maxZ;
    }
}
