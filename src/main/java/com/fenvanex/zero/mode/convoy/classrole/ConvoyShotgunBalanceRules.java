/*
 * Turns a shotgun preset and hit distance into a base damage multiplier, a flat damage cap and a
 * headshot multiplier cap. Each preset's Profile holds four anchor values per curve plus three
 * distance breakpoints. resolve evaluates both curves with the same piecewise-linear falloff, and
 * Result.limitBaseDamage applies them to a raw damage value.
 */
package com.fenvanex.zero.mode.convoy.classrole;

import java.util.Locale;

/**
 * Distance falloff, range-based damage caps and headshot multiplier caps for the engineer and
 * cleaner shotgun presets.
 */
public final class ConvoyShotgunBalanceRules {
    /**
     * Values follow Profile's order: multipliers for close, middle, far and floor; damage caps in
     * the same order; then the start, middle and end distances and the headshot cap.
     */
    private static final Profile ENGINEER = new Profile(
            0.50d, 0.115d, 0.022d, 0.003d,
            2.50d, 0.62d, 0.13d, 0.02d,
            2.25d, 4.00d, 6.25d, 1.00d);

    private static final Profile CLEANER = new Profile(
            0.38d, 0.145d, 0.030d, 0.004d,
            1.85d, 0.72d, 0.16d, 0.025d,
            2.75d, 4.75d, 7.00d, 1.00d);

    public static boolean supported(String preset) {
        String value = normalize(preset);
        return value.equals("engineer_shotgun") || value.equals("cleaner_shotgun");
    }

    public static Result resolve(String preset, double actualDistance) {
        // Any preset other than cleaner_shotgun, including null or unknown ones, uses the engineer
        // profile.
        Profile profile = normalize(preset).equals("cleaner_shotgun") ? CLEANER : ENGINEER;
        // A NaN or infinite distance counts as 0, and negative distances clamp to 0, so both yield
        // the close values.
        double distance = Math.max(0d, finite(actualDistance));
        return new Result(
                distanceValue(distance, profile, true),
                distanceValue(distance, profile, false),
                profile.headshotCap());
    }

    private static double distanceValue(double distance, Profile profile, boolean multiplier) {
        double close = multiplier ? profile.closeMultiplier() : profile.closeDamageCap();
        double middle = multiplier ? profile.middleMultiplier() : profile.middleDamageCap();
        double far = multiplier ? profile.farMultiplier() : profile.farDamageCap();
        double floor = multiplier ? profile.floorMultiplier() : profile.floorDamageCap();
        // Worked example for engineer at 3.0: the distance lies between 2.25 and 4.00, so the
        // ratio is 0.75/1.75 ≈ 0.429. That gives a multiplier of 0.50 + (0.115 - 0.50) * 0.429 ≈
        // 0.335 and a cap of 2.50 - 1.88 * 0.429 ≈ 1.69.
        if (distance <= profile.start()) {
            return close;
        }
        if (distance <= profile.middle()) {
            return lerp(close, middle, ratio(distance, profile.start(), profile.middle()));
        }
        if (distance <= profile.end()) {
            return lerp(middle, far, ratio(distance, profile.middle(), profile.end()));
        }
        // Past end, values fade to the floor over a fixed 4 distance units; for engineer that
        // means from 6.25 to 10.25, with the floor held beyond that.
        double terminal = profile.end() + 4d;
        if (distance >= terminal) {
            return floor;
        }
        return lerp(far, floor, ratio(distance, profile.end(), terminal));
    }

    private static double ratio(double value, double start, double end) {
        // Guards zero or inverted spans from dividing by zero; equal breakpoints jump straight to
        // the later value.
        if (end <= start) {
            return 1d;
        }
        return clamp((value - start) / (end - start), 0d, 1d);
    }

    private static double lerp(double from, double to, double amount) {
        return from + (to - from) * amount;
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0d;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private record Profile(double closeMultiplier,
                           double middleMultiplier,
                           double farMultiplier,
                           double floorMultiplier,
                           double closeDamageCap,
                           double middleDamageCap,
                           double farDamageCap,
                           double floorDamageCap,
                           double start,
                           double middle,
                           double end,
                           double headshotCap) {
    }

    /**
     * headshotMultiplierCap is only passed through; both profiles set it to 1.00.
     */
    public record Result(double baseDamageMultiplier,
                         double baseDamageCap,
                         double headshotMultiplierCap) {
        public double limitBaseDamage(double original) {
            // Negative or non-finite damage becomes 0 before scaling, and the result is the
            // smaller of scaled damage and cap. For example, engineer at 3.0 with damage 10 scales
            // to 3.35, which is capped to about 1.69.
            double scaled = Math.max(0d, finite(original)) * baseDamageMultiplier;
            return Math.min(scaled, baseDamageCap);
        }
    }

    private ConvoyShotgunBalanceRules() {}
}
