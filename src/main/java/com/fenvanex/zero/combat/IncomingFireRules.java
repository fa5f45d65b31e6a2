/*
 * Stateless helpers that turn source and victim positions into a horizontal bearing in (-180,
 * 180], and damage into an intensity from 0.25 to 1.
 */
package com.fenvanex.zero.combat;

public final class IncomingFireRules {
    public static float bearingDegrees(double sourceX, double sourceZ, double victimX, double victimZ) {
        double deltaX = sourceX - victimX;
        double deltaZ = sourceZ - victimZ;
        if (!Double.isFinite(deltaX) || !Double.isFinite(deltaZ)
                || Math.abs(deltaX) + Math.abs(deltaZ) < 1.0E-9D) return 0F;
        // atan2(dx, dz) is negated here, so a source one block along +X gives -90. Coincident or
        // non-finite positions give 0.
        return normalize((float) -Math.toDegrees(Math.atan2(deltaX, deltaZ)));
    }

    public static float intensity(double damage) {
        if (!Double.isFinite(damage) || damage <= 0D) return 0.25F;
        // Damage is scaled by 10 and clamped, so 4 gives 0.4 and 15 caps at 1.
        return (float) Math.max(0.25D, Math.min(1D, damage / 10D));
    }

    public static float normalize(float value) {
        if (!Float.isFinite(value)) return 0F;
        float result = value % 360F;
        // Java's % keeps the sign, so -190 stays -190 and then becomes 170, while 540 becomes 180.
        if (result <= -180F) result += 360F;
        if (result > 180F) result -= 360F;
        return result;
    }

    private IncomingFireRules() { }
}
