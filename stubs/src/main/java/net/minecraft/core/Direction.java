// Stand-in for Minecraft's net.minecraft.core.Direction: only the members that the mod calls.
package net.minecraft.core;

import net.minecraft.util.Mth;

public enum Direction {
    DOWN(Axis.Y, new Vec3i(0, -1, 0)),
    UP(Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(Axis.Z, new Vec3i(0, 0, 1)),
    WEST(Axis.X, new Vec3i(-1, 0, 0)),
    EAST(Axis.X, new Vec3i(1, 0, 0));

    private final Axis axis;
    private final Vec3i normal;

    Direction(Axis axis, Vec3i normal) {
        this.axis = axis;
        this.normal = normal;
    }

    /** The horizontal direction a yaw (degrees, 0 = south, 90 = west) looks towards. */
    public static Direction m_122364_(double yaw) {
        Direction[] byYaw = {SOUTH, WEST, NORTH, EAST};
        return byYaw[Mth.m_14107_(yaw / 90.0D + 0.5D) & 3];
    }

    /** Turned a quarter clockwise seen from above; vertical directions have none. */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public int m_122429_() {
        return normal.m_123341_();
    }

    public int m_122430_() {
        return normal.m_123342_();
    }

    public int m_122431_() {
        return normal.m_123343_();
    }

    public Axis m_122434_() {
        return axis;
    }

    public Vec3i m_122436_() {
        return normal;
    }

    public enum Axis {
        X, Y, Z;

        public boolean m_122478_() {
            return this == Y;
        }
    }

    public enum AxisDirection { POSITIVE, NEGATIVE }
}
