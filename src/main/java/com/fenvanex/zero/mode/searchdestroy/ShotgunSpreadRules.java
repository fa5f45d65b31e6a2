/*
 * Widens shot inaccuracy for the m870, m1014 and spas12 profiles. resolve multiplies the original
 * value by a factor chosen per gun and stance, then raises the result to a minimum chosen the same
 * way. Other guns pass through, only made finite and non-negative.
 */
package com.fenvanex.zero.mode.searchdestroy;

import java.util.Locale;

public final class ShotgunSpreadRules {
    private ShotgunSpreadRules() {
    }

    public static boolean supported(String gunId) {
        String profile = ShotgunBalanceRules.profileName(gunId);
        return profile.equals("spas12")
                || profile.equals("m1014")
                || profile.equals("m870");
    }

    /**
     * Stance keys are move, aim, sneak and lie. Any other value, including null, takes the default
     * branch. Guns outside the three profiles get 1.0.
     */
    public static double multiplier(String gunId, String inaccuracyType) {
        String profile = ShotgunBalanceRules.profileName(gunId);
        String stance = normalize(inaccuracyType);
        return switch (profile) {
            case "m870" -> switch (stance) {
                case "move" -> 6.75;
                case "aim" -> 4.0;
                case "sneak" -> 5.0;
                case "lie" -> 3.75;
                default -> 5.75;
            };
            case "spas12" -> switch (stance) {
                case "move" -> 5.25;
                case "aim" -> 3.25;
                case "sneak" -> 4.0;
                case "lie" -> 3.0;
                default -> 4.75;
            };
            case "m1014" -> switch (stance) {
                case "move" -> 6.0;
                case "aim" -> 3.75;
                case "sneak" -> 4.5;
                case "lie" -> 3.25;
                default -> 5.25;
            };
            default -> 1.0;
        };
    }

    /**
     * Lower bound paired with multiplier, using the same stance keys. Guns outside the three
     * profiles get 0.0.
     */
    public static double minimum(String gunId, String inaccuracyType) {
        String profile = ShotgunBalanceRules.profileName(gunId);
        String stance = normalize(inaccuracyType);
        return switch (profile) {
            case "m870" -> switch (stance) {
                case "move" -> 12.5;
                case "aim" -> 3.2;
                case "sneak" -> 7.5;
                case "lie" -> 5.8;
                default -> 9.0;
            };
            case "spas12" -> switch (stance) {
                case "move" -> 9.5;
                case "aim" -> 1.8;
                case "sneak" -> 5.8;
                case "lie" -> 4.5;
                default -> 7.0;
            };
            case "m1014" -> switch (stance) {
                case "move" -> 11.0;
                case "aim" -> 2.2;
                case "sneak" -> 6.5;
                case "lie" -> 5.0;
                default -> 8.0;
            };
            default -> 0.0;
        };
    }

    /**
     * Example: m870 aiming with an original value of 0.5 scales to 2.0, which is then raised to
     * the minimum 3.2. An original of 1.0 scales to 4.0 and stays there.
     */
    public static double resolve(String gunId, String inaccuracyType, double original) {
        if (!supported(gunId)) {
            return Math.max(0.0, finite(original));
        }
        double scaled = Math.max(0.0, finite(original)) * multiplier(gunId, inaccuracyType);
        return Math.max(scaled, minimum(gunId, inaccuracyType));
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    private static String normalize(String value) {
        // Trims and lowercases, so " Aim " matches "aim". Null becomes an empty string, which
        // falls to the default branches.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
