/*
 * Scales shotgun base damage by distance and armor. resolve picks a Profile from the gun id,
 * interpolates both a damage multiplier and an absolute damage cap over distance bands, and
 * applies one armor factor to both. It returns a Result whose limitBaseDamage applies them to a
 * raw damage value. ShotgunSpreadRules also uses profileName to choose its tables.
 */
package com.fenvanex.zero.mode.searchdestroy;

import java.util.Locale;

public final class ShotgunBalanceRules {
    /**
     * Arguments follow Profile's field order: four multipliers (close, middle, far, floor), four
     * damage caps in the same order, then band distances start, middle and end, and finally the
     * headshot cap. For M870, close values hold up to distance 1.3, middle values are reached at
     * 2.9 and far values at 4.8.
     */
    private static final Profile M870 = new Profile(0.46, 0.032, 0.004, 0.0008, 2.25, 0.22, 0.032, 0.006, 1.3, 2.9, 4.8, 1.0);
    private static final Profile M1014 = new Profile(0.40, 0.020, 0.0025, 0.0005, 2.0, 0.14, 0.020, 0.004, 1.25, 2.75, 4.5, 1.0);
    private static final Profile SPAS12 = new Profile(0.44, 0.028, 0.0035, 0.0007, 2.2, 0.18, 0.028, 0.006, 1.35, 2.9, 4.8, 1.0);
    /**
     * Used for any id that matches none of the named profiles.
     */
    private static final Profile GENERIC = new Profile(0.48, 0.115, 0.034, 0.010, 2.4, 0.85, 0.28, 0.10, 1.5, 3.75, 6.5, 1.0);

    // Armor reduction for body and head hits.
    private static final double VEST_BODY_MULTIPLIER = 0.68;
    private static final double HELMET_HEAD_MULTIPLIER = 0.62;

    private ShotgunBalanceRules() {
    }

    /**
     * Example: M870 at distance 2.1 sits halfway between 1.3 and 2.9. The multiplier is 0.46 +
     * (0.032 - 0.46) * 0.5 = 0.246 and the cap is 2.25 + (0.22 - 2.25) * 0.5 = 1.235. A body hit
     * with a vest scales these to 0.16728 and 0.8398.
     */
    public static Result resolve(String gunId,
                                 double distance,
                                 boolean headshot,
                                 boolean helmetEquipped,
                                 boolean vestEquipped) {
        Profile profile = profile(gunId);
        // NaN, infinite and negative distances all become 0, so they get the close values.
        double safeDistance = Math.max(0.0, finite(distance));
        double multiplier = distanceMultiplier(profile, safeDistance);
        double damageCap = distanceDamageCap(profile, safeDistance);

        double armorMultiplier = 1.0;
        // Headshots are reduced only by a helmet and body hits only by a vest. A headshot on a
        // player wearing only a vest keeps factor 1.0.
        if (headshot && helmetEquipped) {
            armorMultiplier = HELMET_HEAD_MULTIPLIER;
        } else if (!headshot && vestEquipped) {
            armorMultiplier = VEST_BODY_MULTIPLIER;
        }

        multiplier *= armorMultiplier;
        damageCap *= armorMultiplier;

        // The multiplier is kept within 0.001..1.0 and the cap stays at least 0.01. The headshot
        // cap passes through from the profile unchanged.
        return new Result(
                clamp(multiplier, 0.001, 1.0),
                Math.max(0.01, finite(damageCap)),
                profile.headshotCap()
        );
    }

    /**
     * The id is compacted first, so "Spas-12" becomes "spas12". Checks run in order and the first
     * match wins. A null id yields "generic".
     */
    public static String profileName(String gunId) {
        String compact = compact(gunId);
        if (compact.contains("m1014")) {
            return "m1014";
        }
        if (compact.contains("spas12")) {
            return "spas12";
        }
        if (compact.contains("m870") || compact.contains("remington870") || compact.contains("remingtonmodel870")) {
            return "m870";
        }
        return "generic";
    }

    private static Profile profile(String gunId) {
        return switch (profileName(gunId)) {
            case "m870" -> M870;
            case "m1014" -> M1014;
            case "spas12" -> SPAS12;
            default -> GENERIC;
        };
    }

    private static double distanceMultiplier(Profile profile, double distance) {
        return distanceValue(distance, profile.start(), profile.middle(), profile.end(),
                profile.closeMultiplier(), profile.middleMultiplier(), profile.farMultiplier(), profile.floorMultiplier());
    }

    private static double distanceDamageCap(Profile profile, double distance) {
        return distanceValue(distance, profile.start(), profile.middle(), profile.end(),
                profile.closeDamageCap(), profile.middleDamageCap(), profile.farDamageCap(), profile.floorDamageCap());
    }

    private static double distanceValue(double distance,
                                        double start,
                                        double middle,
                                        double end,
                                        double closeValue,
                                        double middleValue,
                                        double farValue,
                                        double floorValue) {
        // Bands: up to start returns the close value. The next two bands interpolate close to
        // middle and then middle to far. The 4 units past end interpolate far to floor, and beyond
        // that the floor value holds. Example: M870 at 6.8 is halfway from 4.8 to 8.8, giving a
        // multiplier of 0.0024.
        if (distance <= start) {
            return closeValue;
        }
        if (distance <= middle) {
            return interpolate(closeValue, middleValue, ratio(distance, start, middle));
        }
        if (distance <= end) {
            return interpolate(middleValue, farValue, ratio(distance, middle, end));
        }

        double terminal = end + 4.0;
        if (distance >= terminal) {
            return floorValue;
        }
        return interpolate(farValue, floorValue, ratio(distance, end, terminal));
    }

    private static double ratio(double value, double start, double end) {
        // A zero-width or inverted band returns 1.0, which selects the band's far value and avoids
        // dividing by zero.
        if (end <= start) {
            return 1.0;
        }
        return clamp((value - start) / (end - start), 0.0, 1.0);
    }

    private static double interpolate(double from, double to, double amount) {
        return from + (to - from) * amount;
    }

    private static String compact(String value) {
        // Lowercases and strips every character outside a-z and 0-9.
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public record Result(double baseDamageMultiplier,
                         double baseDamageCap,
                         double headshotMultiplierCap) {
        /**
         * Negative or non-finite input becomes 0. Example: 20 * 0.246 = 4.92, which is then capped
         * to 1.235.
         */
        public double limitBaseDamage(double originalBaseDamage) {
            double scaled = Math.max(0.0, finite(originalBaseDamage)) * baseDamageMultiplier;
            return Math.min(scaled, baseDamageCap);
        }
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
}
