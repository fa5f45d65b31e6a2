/*
 * Maps structure health to one of four stages, using quarter and half fractions of maximum health.
 */
package com.fenvanex.zero.mode.convoy.classrole;

/** Pure self-structure health presentation rules. */
public final class EngineerDamageVisualRules {
    public enum Stage {
        HEALTHY,
        DAMAGED,
        CRITICAL,
        FAILING
    }

    public static Stage stage(int health, int maximumHealth) {
        // A non-positive maximum is treated as healthy, which also avoids dividing by zero.
        if (maximumHealth <= 0 || health >= maximumHealth) {
            return Stage.HEALTHY;
        }
        double fraction = Math.max(0.0, Math.min(
                1.0, (double) health / (double) maximumHealth));
        // Out of 100: health 25 is FAILING, 50 is CRITICAL, and 51 is DAMAGED. Negative health
        // clamps to a fraction of 0 and is FAILING.
        if (fraction <= 0.25) {
            return Stage.FAILING;
        }
        if (fraction <= 0.50) {
            return Stage.CRITICAL;
        }
        return Stage.DAMAGED;
    }

    private EngineerDamageVisualRules() {}
}
