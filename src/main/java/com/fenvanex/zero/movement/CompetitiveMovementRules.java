/*
 * Stateless math for jump fatigue and fall landing. Fatigue stays in 0 to 1: it rises with each
 * jump and falls each tick, faster on the ground than in the air. Above 0.08 it scales jump speed
 * and air steering down along a smoothstep curve. Non-finite inputs fall back to defaults and
 * results are clamped, so callers can pass raw config values.
 */
package com.fenvanex.zero.movement;

public final class CompetitiveMovementRules {
    /**
     * Fatigue must exceed this, not merely equal it, before any repeat penalty applies.
     */
    private static final double REPEAT_THRESHOLD = 0.08D;

    /**
     * A negative per-jump amount counts as 0 and NaN counts as 0.42; for example, 0.9 plus 0.42
     * clamps to 1.0.
     */
    public static double fatigueAfterJump(final double currentFatigue, final double fatiguePerJump) {
        return clampFatigue(clampFatigue(currentFatigue) + Math.max(0.0D, finite(fatiguePerJump, 0.42D)));
    }

    /**
     * The same step as recoverInAir, but a non-finite rate falls back to 0.055 per tick instead of
     * 0.004.
     */
    public static double recoverOnGround(final double currentFatigue, final double recoveryPerTick) {
        return clampFatigue(clampFatigue(currentFatigue) - Math.max(0.0D, finite(recoveryPerTick, 0.055D)));
    }

    public static double recoverInAir(final double currentFatigue, final double recoveryPerTick) {
        return clampFatigue(clampFatigue(currentFatigue) - Math.max(0.0D, finite(recoveryPerTick, 0.004D)));
    }

    public static boolean repeatedJump(final double fatigue) {
        return clampFatigue(fatigue) > REPEAT_THRESHOLD;
    }

    /**
     * For example, fatigue 0.54 gives a normalized value of 0.5, a smoothstep severity of 0.5 and
     * a retention of 0.78 + (0.32 − 0.78) × 0.5 = 0.55.
     */
    public static double repeatHorizontalRetention(final double fatigue) {
        if (!repeatedJump(fatigue)) return 1.0D;
        final double severity = repeatSeverity(fatigue);
        return interpolate(0.78D, 0.32D, severity);
    }

    public static double repeatVerticalFactor(final double fatigue) {
        if (!repeatedJump(fatigue)) return 1.0D;
        final double severity = repeatSeverity(fatigue);
        return interpolate(0.78D, 0.30D, severity);
    }

    public static double repeatAirSteeringFactor(final double fatigue) {
        if (!repeatedJump(fatigue)) return 1.0D;
        final double severity = repeatSeverity(fatigue);
        return interpolate(0.18D, 0.05D, severity);
    }

    /**
     * The penalty and minimum arguments are not read, so the result always equals
     * repeatHorizontalRetention.
     */
    public static double jumpHorizontalFactor(final double fatigue, final double ignoredPenalty, final double ignoredMinimum) {
        return repeatHorizontalRetention(fatigue);
    }

    public static double jumpVerticalFactor(final double fatigue, final double ignoredPenalty, final double ignoredMinimum) {
        return repeatVerticalFactor(fatigue);
    }

    public static double airControlFactor(final double fatigue, final double ignoredPenalty) {
        return repeatAirSteeringFactor(fatigue);
    }

    /**
     * Falls under 3 blocks need no recovery. Severity reaches 1 at 10 blocks, which lowers the
     * starting multiplier from 0.86 to 0.74, and the multiplier then eases back to 1 as progress
     * goes from 0 to 1. For example, a fall of 6.5 with progress 0.5 gives severity 0.5, start
     * 0.80 and a result of 0.90.
     */
    public static double fallRecoveryMultiplier(final double fallDistance, final double progress) {
        final double fall = Math.max(0.0D, finite(fallDistance, 0.0D));
        if (fall < 3.0D) return 1.0D;
        final double severity = clamp((fall - 3.0D) / 7.0D, 0.0D, 1.0D);
        final double start = 0.86D - severity * 0.12D;
        final double t = clamp(progress, 0.0D, 1.0D);
        final double smooth = t * t * (3.0D - 2.0D * t);
        return clamp(start + (1.0D - start) * smooth, 0.70D, 1.0D);
    }

    /**
     * Buckets are: under 3 gives 0, 3 up to 5 gives 5, 5 up to 8 gives 8, and 8 or more gives 12;
     * NaN counts as 0.
     */
    public static int fallRecoveryTicks(final double fallDistance) {
        final double fall = Math.max(0.0D, finite(fallDistance, 0.0D));
        if (fall < 3.0D) return 0;
        if (fall >= 8.0D) return 12;
        if (fall >= 5.0D) return 8;
        return 5;
    }

    public static double guardedDisplacementLimit(final double configuredBase) {
        // The base is floored at 0.10 and NaN becomes 0.48, giving 1.08, and the result is never
        // below 0.90; for example, a base of 0.2 gives 0.45, which is raised to 0.90.
        return Math.max(0.90D, Math.max(0.10D, finite(configuredBase, 0.48D)) * 2.25D);
    }

    public static double clampFatigue(final double value) {
        return clamp(finite(value, 0.0D), 0.0D, 1.0D);
    }

    public static double clampMultiplier(final double value) {
        return clamp(finite(value, 1.0D), 0.05D, 1.0D);
    }

    private static double repeatSeverity(final double fatigue) {
        // Maps the span from 0.08 to 1 onto 0 to 1, then applies smoothstep, so penalties grow
        // slowly near the threshold and near full fatigue.
        final double normalized = clamp((clampFatigue(fatigue) - REPEAT_THRESHOLD) / (1.0D - REPEAT_THRESHOLD), 0.0D, 1.0D);
        return normalized * normalized * (3.0D - 2.0D * normalized);
    }

    private static double interpolate(final double from, final double to, final double amount) {
        return from + (to - from) * clamp(amount, 0.0D, 1.0D);
    }

    private static double finite(final double value, final double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static double clamp(final double value, final double minimum, final double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private CompetitiveMovementRules() {
    }
}
