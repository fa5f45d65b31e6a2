/*
 * Fixed structure damage amounts plus conversions for bullets and demolition charges. Bullet
 * damage is scaled, clamped per projectile, then capped by a per-attacker-tick budget that the
 * caller must track and pass back as alreadyApplied. Charge damage falls off linearly with
 * distance but never drops below a floor set by the charge type.
 */
package com.fenvanex.zero.mode.convoy.classrole;

/** Structure damage values and scaling rules. */
public final class EngineerStructureDamageRules {
    public static final int MANUAL_HIT_DAMAGE = 12;
    public static final int EXTERNAL_EXPLOSION_DAMAGE = 45;
    public static final int DEMOLITION_STANDARD_MIN_DAMAGE = 50;
    public static final int DEMOLITION_STANDARD_MAX_DAMAGE = 220;
    public static final int DEMOLITION_BREACH_MIN_DAMAGE = 90;
    public static final int DEMOLITION_BREACH_MAX_DAMAGE = 360;

    public static final double BULLET_DAMAGE_SCALE = 0.30;
    public static final int BULLET_MIN_DAMAGE = 2;
    public static final int BULLET_MAX_DAMAGE_PER_PROJECTILE = 16;
    public static final int BULLET_MAX_DAMAGE_PER_ATTACKER_TICK = 32;

    public static int bulletDamage(double rawProjectileDamage) {
        // Non-finite or non-positive input returns 0 before the minimum can apply, so it never
        // turns into 2 damage.
        if (!Double.isFinite(rawProjectileDamage) || rawProjectileDamage <= 0.0) {
            return 0;
        }
        // Raw 20 gives 6, raw 3 rounds to 1 and is raised to 2, and raw 100 gives 30 and is capped
        // at 16.
        int scaled = (int) Math.round(rawProjectileDamage * BULLET_DAMAGE_SCALE);
        return clamp(scaled, BULLET_MIN_DAMAGE, BULLET_MAX_DAMAGE_PER_PROJECTILE);
    }

    public static int bulletDamageWithinBudget(
            double rawProjectileDamage,
            int alreadyApplied) {
        // With 24 already applied, 8 remain, so a 16-damage bullet deals 8, and at 32 or more it
        // deals 0. A negative alreadyApplied counts as 0, so it cannot enlarge the budget.
        int remaining = Math.max(0,
                BULLET_MAX_DAMAGE_PER_ATTACKER_TICK
                        - Math.max(0, alreadyApplied));
        return Math.min(remaining, bulletDamage(rawProjectileDamage));
    }

    public static int standardChargeDamage(double distance, double reach) {
        return chargeDamage(distance, reach,
                DEMOLITION_STANDARD_MIN_DAMAGE,
                DEMOLITION_STANDARD_MAX_DAMAGE);
    }

    public static int breachChargeDamage(double distance, double reach) {
        return chargeDamage(distance, reach,
                DEMOLITION_BREACH_MIN_DAMAGE,
                DEMOLITION_BREACH_MAX_DAMAGE);
    }

    private static int chargeDamage(
            double distance, double reach, int minimum, int maximum) {
        if (!Double.isFinite(distance) || !Double.isFinite(reach) || reach <= 0.0) {
            return 0;
        }
        // At distance 3 with reach 6, the factor is 0.5, giving 110 standard or 180 breach. A
        // negative distance counts as 0 and gives full damage. At or beyond reach the factor is 0,
        // yet the floor still returns 50 or 90, so range checks are the caller's job.
        double factor = Math.max(
                0.0, 1.0 - Math.max(0.0, distance) / reach);
        return Math.max(minimum,
                (int) Math.round((double) maximum * factor));
    }

    /**
     * Used only for bullets; charge damage applies its floor alone with no upper clamp.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private EngineerStructureDamageRules() {}
}
