/*
 * Scales a shot's spread by stance for the engineer and cleaner shotgun presets, then enforces a
 * per-stance minimum. Whether a preset is handled is decided by
 * ConvoyShotgunBalanceRules.supported. The stance comes from the inaccuracy type string, and
 * unknown stances use each table's default branch.
 */
package com.fenvanex.zero.mode.convoy.classrole;

import java.util.Locale;

/**
 * Per-stance spread multipliers and minimum spread for the engineer and cleaner shotgun presets.
 * Other presets keep their original spread.
 */
public final class ConvoyShotgunSpreadRules {
    public static double resolve(String preset, String inaccuracyType, double original) {
        if (!ConvoyShotgunBalanceRules.supported(preset)) {
            // Unsupported presets keep their original spread, only forced to be finite and
            // non-negative.
            return Math.max(0d, finite(original));
        }
        String stance = normalize(inaccuracyType);
        double multiplier = multiplier(preset, stance);
        double minimum = minimum(preset, stance);
        // The minimum wins when scaling is too small: cleaner aiming with an original of 0.5 gives
        // max(0.5 * 3.20 = 1.60, 2.10) = 2.10.
        return Math.max(Math.max(0d, finite(original)) * multiplier, minimum);
    }

    static double multiplier(String preset, String stance) {
        boolean cleaner = normalize(preset).equals("cleaner_shotgun");
        if (cleaner) {
            // Any stance other than move, aim, sneak or lie, including an empty one, takes the
            // default value.
            return switch (stance) {
                case "move" -> 5.75d;
                case "aim" -> 3.20d;
                case "sneak" -> 4.20d;
                case "lie" -> 3.00d;
                default -> 4.85d;
            };
        }
        // Any preset that is not cleaner gets the engineer values; these package-private methods
        // do not check supported() themselves.
        return switch (stance) {
            case "move" -> 7.00d;
            case "aim" -> 4.10d;
            case "sneak" -> 5.20d;
            case "lie" -> 3.80d;
            default -> 6.00d;
        };
    }

    /**
     * Minimums keep the same ordering as the multipliers for both presets: moving is widest and
     * aiming narrowest.
     */
    static double minimum(String preset, String stance) {
        boolean cleaner = normalize(preset).equals("cleaner_shotgun");
        if (cleaner) {
            return switch (stance) {
                case "move" -> 10.50d;
                case "aim" -> 2.10d;
                case "sneak" -> 6.00d;
                case "lie" -> 4.50d;
                default -> 7.70d;
            };
        }
        return switch (stance) {
            case "move" -> 13.00d;
            case "aim" -> 3.40d;
            case "sneak" -> 8.00d;
            case "lie" -> 6.00d;
            default -> 9.50d;
        };
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0d;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private ConvoyShotgunSpreadRules() {}
}
