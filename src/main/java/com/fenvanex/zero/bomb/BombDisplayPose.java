package com.fenvanex.zero.bomb;

/** Shared orientation of the planted bomb display entity. */
public final class BombDisplayPose {
    /** Half-angle sine and cosine of a quarter-turn rotation quaternion. */
    private static final float QUARTER_TURN_SIN = 0.70710677f;
    private static final float QUARTER_TURN_COS = 0.70710677f;

    public record Pose(String itemContext, float lift,
                       float rotationX, float rotationY, float rotationZ, float rotationW,
                       float scale) {}

    public static Pose planted() {
        // (sin, 0, 0, cos) with both values at about 0.7071 is a half-angle of 45 degrees, which
        // gives a 90-degree turn about the X axis.
        return new Pose("none", 0.08f, QUARTER_TURN_SIN, 0.0f, 0.0f, QUARTER_TURN_COS, 0.70f);
    }

    private BombDisplayPose() {}
}
