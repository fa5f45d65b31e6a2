/*
 * Projects a target position onto a one-dimensional radar strip relative to the player's
 * horizontal facing, working only in the X/Z plane and reporting the height difference separately.
 */
package com.fenvanex.zero.client.objective;

public final class ObjectiveGuidanceMath {
    public record RadarProjection(
            double normalizedX,
            boolean behind,
            double horizontalDistance,
            double verticalDelta
    ) {
        /**
         * Clamps the strip position to -1..1 and the distance to at least 0.
         */
        public RadarProjection {
            normalizedX = Math.max(-1.0D, Math.min(1.0D, normalizedX));
            horizontalDistance = Math.max(0.0D, horizontalDistance);
        }
    }

    /**
     * The signed angle from atan2(cross, dot) between the normalized forward vector and the
     * direction to the target is divided by 90 degrees, so a target straight ahead gives 0. For
     * example, forward (0,1) and target offset (1,0) give cross -1 and dot 0, an angle of -90
     * degrees and normalizedX -1.
     */
    public static RadarProjection project(
            double playerX,
            double playerY,
            double playerZ,
            double forwardX,
            double forwardZ,
            double targetX,
            double targetY,
            double targetZ
    ) {
        double dx = targetX - playerX;
        double dz = targetZ - playerZ;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        // A target at the player's own X/Z has no direction, so it is reported centered and in
        // front.
        if (horizontalDistance < 0.000001D) {
            return new RadarProjection(0.0D, false, 0.0D, targetY - playerY);
        }

        double fx = forwardX;
        double fz = forwardZ;
        double length = Math.sqrt(fx * fx + fz * fz);

        // A zero-length forward vector falls back to +Z.
        if (length < 0.000001D) {
            fx = 0.0D;
            fz = 1.0D;
        } else {
            fx /= length;
            fz /= length;
        }

        double tx = dx / horizontalDistance;
        double tz = dz / horizontalDistance;

        double dot = fx * tx + fz * tz;
        double cross = fx * tz - fz * tx;
        double angle = Math.atan2(cross, dot);
        // Exactly 90 degrees still counts as in front; beyond that, the position is pinned to the
        // strip edge matching the angle's sign.
        boolean behind = Math.abs(angle) > Math.PI * 0.5D;
        double normalized = angle / (Math.PI * 0.5D);

        if (behind) {
            normalized = Math.copySign(1.0D, normalized == 0.0D ? cross : normalized);
        }

        return new RadarProjection(
                normalized,
                behind,
                horizontalDistance,
                targetY - playerY
        );
    }

    private ObjectiveGuidanceMath() {
    }
}
