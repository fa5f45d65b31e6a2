/*
 * Decides how a parkour action name is treated once aliases are folded into one canonical name.
 * Names in a fixed safe set are allowed, vault, climb_up and roll are limited, and every other
 * name is denied. Limited actions carry speed, distance and tick caps, and any name without its
 * own entry gets the DEFAULT caps.
 */
package com.fenvanex.zero.movement;

import com.fenvanex.zero.playerclass.ClassParkourDefinition;

import java.util.Map;
import java.util.Set;

public final class ParCoolBridgeRules {
    public enum Decision {
        ALLOW,
        LIMITED,
        REPLACE,
        DENY;

        /**
         * searchDestroyDecision returns only ALLOW, LIMITED or DENY, so among its results only
         * DENY makes this true.
         */
        public boolean blocksNativeAction() {
            return this == REPLACE || this == DENY;
        }
    }

    private static final Set<String> SAFE_ACTIONS = Set.of(
            "crawl", "cling_to_cliff", "hang_down", "quick_turn", "breakfall", "safety_tap");
    private static final Set<String> LIMITED_ACTIONS = Set.of("vault", "climb_up", "roll");
    private static final Map<String, Limits> LIMITS = Map.of(
            "vault", new Limits(0.48D, 0.55D, 2.7D, 18),
            "climb_up", new Limits(0.30D, 0.52D, 1.65D, 18),
            "roll", new Limits(0.38D, 0.34D, 2.4D, 20)
    );

    /**
     * Normalized names outside both sets are denied, including sliding and zipline, which
     * normalize produces from slide and ride_zipline.
     */
    public static Decision searchDestroyDecision(final String actionName) {
        final String action = normalize(actionName);
        if (SAFE_ACTIONS.contains(action)) return Decision.ALLOW;
        if (LIMITED_ACTIONS.contains(action)) return Decision.LIMITED;
        return Decision.DENY;
    }

    public static Limits limits(final String actionName) {
        return LIMITS.getOrDefault(normalize(actionName), Limits.DEFAULT);
    }

    public static String normalize(final String actionName) {
        final String normalized = ClassParkourDefinition.normalizeAction(actionName);
        // Aliases are folded after the shared normalizeAction step, so the keys here must match
        // its output form.
        return switch (normalized) {
            case "slide" -> "sliding";
            case "cling", "cliff_cling", "cliff_hang" -> "cling_to_cliff";
            case "hang", "hanging_down" -> "hang_down";
            case "tap", "safe_tap" -> "safety_tap";
            case "breakfall_ready" -> "breakfall";
            case "ride_zipline" -> "zipline";
            default -> normalized;
        };
    }

    public record Limits(double horizontalSpeed, double upwardSpeed, double totalDistance, int maximumTicks) {
        private static final Limits DEFAULT = new Limits(0.34D, 0.32D, 1.80D, 16);

        /**
         * Non-finite or non-positive values fall back to the DEFAULT numbers and the tick count is
         * floored at 1; for example, (−1, NaN, 0, 0) becomes (0.34, 0.32, 1.80, 1).
         */
        public Limits {
            horizontalSpeed = finitePositive(horizontalSpeed, 0.34D);
            upwardSpeed = finitePositive(upwardSpeed, 0.32D);
            totalDistance = finitePositive(totalDistance, 1.80D);
            maximumTicks = Math.max(1, maximumTicks);
        }

        private static double finitePositive(final double value, final double fallback) {
            return Double.isFinite(value) && value > 0.0D ? value : fallback;
        }
    }

    private ParCoolBridgeRules() {
    }
}
