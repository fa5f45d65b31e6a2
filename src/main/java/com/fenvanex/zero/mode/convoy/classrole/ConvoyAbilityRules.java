/*
 * Holds the tuning constants for each Convoy class kit, plus stateless static helpers that turn
 * raw inputs into damage, costs, meter values, turret stats and yes/no checks. The inputs are
 * distances, direction dot products, structure levels and current meter values. The helpers clamp
 * out-of-range values and reject non-finite ones instead of throwing. The meter helpers for scout
 * momentum, gunner stability, sniper focus and medic charge take the current value and return the
 * next one, so the caller keeps the state and must store each result. The engineer upgrade helpers
 * work in sequence: engineerUpgradeCost gives a total, engineerUpgradeStepCost splits it into
 * steps, and engineerUpgradeRemainingCost adds up the unpaid steps.
 */
package com.fenvanex.zero.mode.convoy.classrole;

import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.convoy.ConvoyDriveCommand;

/**
 * Static rules and tuning values for Convoy class kits.
 */
public final class ConvoyAbilityRules {
    /**
     * The meter maxima here and below set the upper bound that the matching meter helpers clamp
     * to.
     */
    public static final int SCOUT_MOMENTUM_MAX = 100;
    public static final int SCOUT_ADRENALINE_COST = 70;
    public static final int SCOUT_ADRENALINE_TICKS = 120;
    public static final int SCOUT_ADRENALINE_COOLDOWN_TICKS = 360;
    public static final double SCOUT_SPEED_MULTIPLIER = 0.18D;

    public static final int SCOUT_STEALTH_COST = 50;
    public static final int SCOUT_STEALTH_TICKS = 100;
    public static final int SCOUT_STEALTH_COOLDOWN_TICKS = 360;

    public static final double ASSAULT_PUSH_RADIUS = 10.0D;
    public static final int ASSAULT_PUSH_TICKS = 140;
    public static final int ASSAULT_PUSH_COOLDOWN_TICKS = 600;

    public static final double ASSAULT_FLASH_THROW_RANGE = 12.0D;
    public static final double ASSAULT_FLASH_RADIUS = 5.5D;
    public static final int ASSAULT_FLASH_COOLDOWN_TICKS = 480;
    public static final int ASSAULT_FLASH_BLINDNESS_TICKS = 35;
    public static final int ASSAULT_FLASH_SLOWNESS_TICKS = 60;
    public static final int ASSAULT_FLASH_WEAKNESS_TICKS = 60;

    public static final int GUNNER_STABILITY_MAX = 100;
    public static final int GUNNER_BRACE_MIN_STABILITY = 60;
    public static final int GUNNER_TOGGLE_COOLDOWN_TICKS = 20;
    public static final double GUNNER_SPEED_MULTIPLIER = -0.70D;
    public static final float GUNNER_DAMAGE_MULTIPLIER = 0.90F;
    public static final int GUNNER_SUPPRESSION_TICKS = 25;
    public static final int GUNNER_SECTOR_COST = 35;
    public static final int GUNNER_SECTOR_TICKS = 120;
    public static final int GUNNER_SECTOR_COOLDOWN_TICKS = 300;
    public static final double GUNNER_NEAR_MISS_RANGE = 28.0D;
    public static final double GUNNER_NEAR_MISS_RADIUS = 2.25D;
    public static final int GUNNER_NEAR_MISS_TARGET_COOLDOWN_TICKS = 8;

    public static final int DEMOLITION_MAX_CHARGES = 2;
    public static final double DEMOLITION_RADIUS = 4.5D;
    public static final float DEMOLITION_MAX_DAMAGE = 12.0F;
    public static final double DEMOLITION_BREACH_RANGE = 7.0D;
    public static final double DEMOLITION_BREACH_HALF_ANGLE_DEGREES = 35.0D;
    /**
     * Cosine of the 35-degree half-angle, about 0.819. A target is inside the breach cone when its
     * direction dot product is at least this value, so the callers' dot must come from normalized
     * vectors.
     */
    public static final double DEMOLITION_BREACH_MIN_DOT =
        Math.cos(Math.toRadians(DEMOLITION_BREACH_HALF_ANGLE_DEGREES));
    public static final float DEMOLITION_BREACH_MAX_DAMAGE = 15.0F;

    public static final int MECHANIC_COOLDOWN_TICKS = 700;
    public static final int MECHANIC_REPAIR_COOLDOWN_TICKS = 400;
    public static final int MECHANIC_BOOST_TICKS = 160;
    public static final int MECHANIC_BRAKE_TICKS = 80;

    public static final int ENGINEER_PARTS_MAX = 100;
    public static final int ENGINEER_CHECKPOINT_PARTS = 25;
    public static final int ENGINEER_MAX_STRUCTURES = 3;
    public static final int ENGINEER_BUILD_COOLDOWN_TICKS = 160;
    public static final int ENGINEER_REPAIR_COST = 8;
    public static final int ENGINEER_REPAIR_AMOUNT = 35;
    public static final double ENGINEER_PLACEMENT_RANGE = 7.0D;
    public static final double ENGINEER_TRAIN_EXCLUSION_RADIUS = 4.5D;
    public static final int ENGINEER_DISMANTLE_REFUND_PERCENT = 60;
    public static final int ENGINEER_CHECKPOINT_REFUND_PERCENT = 50;
    public static final int ENGINEER_MAX_STRUCTURE_LEVEL = 3;
    public static final int ENGINEER_LEVEL_HEALTH_BONUS_PERCENT = 40;
    public static final double ENGINEER_TURRET_RANGE = 14.0D;
    /**
     * Level-1 turret capacity. It is also the capacity that the two-argument turretAmmoAfterReload
     * uses.
     */
    public static final int ENGINEER_TURRET_AMMO_CAPACITY = 24;
    public static final int ENGINEER_TURRET_RELOAD_COST = 5;
    public static final int ENGINEER_TURRET_RELOAD_AMOUNT = 8;
    public static final int ENGINEER_TURRET_SUPPLY_AMOUNT = 2;
    public static final int ENGINEER_TURRET_SUPPLY_INTERVAL_TICKS = 100;
    public static final int ENGINEER_TURRET_ASSEMBLY_TICKS = 30;
    public static final int ENGINEER_TURRET_FIRE_INTERVAL_TICKS = 15;
    public static final float ENGINEER_TURRET_TURN_DEGREES_PER_TICK = 8.0F;
    public static final float ENGINEER_TURRET_FIRE_TOLERANCE_DEGREES = 7.0F;
    public static final float ENGINEER_TURRET_ARROW_SPEED = 1.6F;
    public static final float ENGINEER_TURRET_ARROW_INACCURACY = 2.0F;
    /**
     * Level-1 damage returned by engineerTurretDamage. Levels 2 and 3 use the literals in that
     * switch instead.
     */
    public static final double ENGINEER_TURRET_ARROW_BASE_DAMAGE = 1.25D;
    public static final int ENGINEER_TURRET_SLOWNESS_LEVEL_TWO_TICKS = 40;
    public static final int ENGINEER_TURRET_SLOWNESS_LEVEL_THREE_TICKS = 55;
    public static final double ENGINEER_SUPPLY_RADIUS = 5.5D;
    public static final int ENGINEER_SUPPLY_AMMO_KITS = 4;
    public static final int ENGINEER_SUPPLY_ARMOR_REPAIR = 20;
    public static final int ENGINEER_SUPPLY_SCRAP_CAPACITY = 30;
    public static final int ENGINEER_SUPPLY_SCRAP_AMOUNT = 2;
    public static final int ENGINEER_SUPPLY_SCRAP_INTERVAL_TICKS = 200;
    public static final int ENGINEER_SUPPLY_TURRET_ARROW_STOCK = 48;
    public static final int ENGINEER_TRAIN_SCRAP_AMOUNT = 1;
    public static final int ENGINEER_TRAIN_SCRAP_INTERVAL_TICKS = 160;
    public static final double ENGINEER_TRAIN_SCRAP_RADIUS = 8.0D;
    public static final int ENGINEER_HACK_TICKS = 200;

    public static final int MEDIC_HEAL_COOLDOWN_TICKS = 50;
    public static final float MEDIC_HEAL_AMOUNT = 5.0F;
    public static final int MEDIC_CHARGE_PER_HEALTH = 8;
    public static final int MEDIC_PULSE_DURATION_TICKS = 100;
    public static final double MEDIC_PULSE_RADIUS = 7.0D;
    public static final float MEDIC_PULSE_HEAL_AMOUNT = 4.0F;

    public static final int MEDIC_MAX_CHARGE = 100;
    public static final int MEDIC_REVIVE_COST = 60;
    public static final int MEDIC_REVIVE_CHANNEL_TICKS = 50;
    public static final int MEDIC_REVIVE_COOLDOWN_TICKS = 160;
    public static final int MEDIC_REVIVE_WINDOW_TICKS = 160;
    public static final int MEDIC_REVIVE_PROTECTION_TICKS = 40;
    public static final double MEDIC_REVIVE_RANGE = 4.5D;
    public static final float MEDIC_REVIVE_HEALTH_FRACTION = 0.40F;
    /**
     * HUD percentage value that marks a downed player.
     */
    public static final int MEDIC_DOWNED_HUD_SENTINEL = 101;

    public static final double CLEANER_PASSIVE_RADIUS = 4.5D;
    public static final double CLEANER_SCAN_RADIUS = 12.0D;
    public static final int CLEANER_SCAN_COOLDOWN_TICKS = 240;
    public static final int CLEANER_REVEAL_TICKS = 100;
    public static final int CLEANER_SCAN_RESULT_TICKS = 100;
    public static final double CLEANER_FOCUSED_RANGE = 20.0D;
    public static final double CLEANER_FOCUSED_HALF_ANGLE_DEGREES = 12.0D;
    /**
     * About 0.978, the cosine of 12 degrees. It is compared against the caller's direction dot in
     * focusedCleanerContains.
     */
    public static final double CLEANER_FOCUSED_MIN_DOT =
        Math.cos(Math.toRadians(CLEANER_FOCUSED_HALF_ANGLE_DEGREES));
    public static final int CLEANER_FOCUSED_COOLDOWN_TICKS = 160;
    public static final int CLEANER_FOCUSED_REVEAL_TICKS = 60;

    public static final int SNIPER_FOCUS_MAX = 100;
    public static final int SNIPER_OBSERVATION_TICKS = 160;
    public static final int SNIPER_OBSERVATION_COOLDOWN_TICKS = 480;
    public static final double SNIPER_OBSERVATION_RANGE = 20.0D;
    public static final double SNIPER_SCOPE_HALF_ANGLE_DEGREES = 4.5D;
    /**
     * About 0.9969, the cosine of 4.5 degrees. This gives the sniper scope the narrowest cone in
     * this class.
     */
    public static final double SNIPER_SCOPE_MIN_DOT =
        Math.cos(Math.toRadians(SNIPER_SCOPE_HALF_ANGLE_DEGREES));

    public static final double SABOTEUR_DISGUISE_RANGE = 12.0D;
    public static final int SABOTEUR_DISGUISE_COOLDOWN_TICKS = 240;
    public static final int SABOTEUR_DISGUISE_BREAK_LOCKOUT_TICKS = 240;
    public static final int SABOTEUR_HACK_COOLDOWN_TICKS = 480;
    public static final int SABOTEUR_QUICK_HACK_COOLDOWN_TICKS = 280;
    public static final int SABOTEUR_JAM_TICKS = 60;
    public static final int SABOTEUR_EXPOSE_TICKS = 60;
    public static final double SABOTEUR_HACK_RADIUS = 8.0D;

    /**
     * Raises a speed given in thousandths by 15 percent, rounded and capped at 1200. For example,
     * 1000 gives 1150 and 1100 gives 1265, which is capped to 1200. Zero or negative input gives
     * 0, so the result stays within 0..1200.
     */
    public static int boostedSpeedMilli(final int originalMilli) {
        if (originalMilli <= 0) {
            return 0;
        }
        return Math.min(1_200, Math.max(0, (int) Math.round(originalMilli * 1.15D)));
    }

    /**
     * Maximum demolition damage at the blast centre, declining linearly to a small
     * graze at the edge.
     */
    public static float demolitionDamage(final double distance) {
        // Non-finite distances and anything at or beyond 4.5 deal nothing, so the exact radius
        // counts as outside the blast.
        if (!Double.isFinite(distance) || distance >= DEMOLITION_RADIUS) {
            return 0.0F;
        }
        // A negative distance is treated as the blast centre, so the factor never exceeds 1.
        final double factor = 1.0D - Math.max(0.0D, distance) / DEMOLITION_RADIUS;
        // The 2.0 floor makes damage drop straight from 2 to 0 at the radius. Distance 2.25 gives
        // 12 × 0.5 = 6.0, and distance 4.0 gives 12 × 0.111 ≈ 1.33, which is raised to 2.0.
        return (float) Math.max(2.0D, DEMOLITION_MAX_DAMAGE * factor);
    }

    /**
     * Uses the level-1 capacity. For upgraded turrets, pass engineerTurretCapacity(level) to the
     * three-argument overload.
     */
    public static int turretAmmoAfterReload(final int current, final int amount) {
        return turretAmmoAfterReload(current, amount, ENGINEER_TURRET_AMMO_CAPACITY);
    }

    public static int turretAmmoAfterReload(final int current, final int amount, final int capacity) {
        // Negative current, amount or capacity each count as 0. For example, current 20, amount 8
        // and capacity 24 gives 24, so the excess is discarded.
        return Math.min(Math.max(0, capacity), Math.max(0, current) + Math.max(0, amount));
    }

    /**
     * Cost of upgrading a structure to the given level, derived from its base cost
     * with a minimum per level.
     */
    public static int engineerUpgradeCost(final int baseCost, final int nextLevel) {
        final int safeBase = Math.max(0, baseCost);
        // The level is clamped to 2..3, so any level below 2 is priced as 2 and anything above 3
        // as 3. With base 30, level 2 costs ceil(15) = 15 and level 3 costs ceil(22.5) = 23. With
        // base 10, the floors lift these to 10 and 15.
        return switch (Math.max(2, Math.min(ENGINEER_MAX_STRUCTURE_LEVEL, nextLevel))) {
            case 2 -> Math.max(10, (int) Math.ceil(safeBase * 0.50D));
            case 3 -> Math.max(15, (int) Math.ceil(safeBase * 0.75D));
            default -> safeBase;
        };
    }

    /**
     * Splits {@code totalCost} across {@code totalSteps} steps, giving the remainder
     * to the first steps, so the step costs sum to {@code totalCost}.
     */
    public static int engineerUpgradeStepCost(
        final int totalCost,
        final int totalSteps,
        final int stepIndex
    ) {
        // Negative cost counts as 0 and fewer than one step counts as one step, so the division
        // below never divides by zero.
        final int safeCost = Math.max(0, totalCost);
        final int safeSteps = Math.max(1, totalSteps);
        // An out-of-range index is clamped to the first or last step instead of failing.
        final int safeIndex = Math.max(0, Math.min(safeSteps - 1, stepIndex));
        final int base = safeCost / safeSteps;
        final int remainder = safeCost % safeSteps;
        // Cost 10 over 3 steps gives base 3 and remainder 1. Step 0 costs 4 and steps 1 and 2 cost
        // 3 each, for a total of 10.
        return base + (safeIndex < remainder ? 1 : 0);
    }

    public static int engineerUpgradeRemainingCost(
        final int totalCost,
        final int totalSteps,
        final int completedSteps
    ) {
        // Completed steps are clamped to 0..steps, so a count at or above the step total leaves
        // nothing to pay.
        final int safeSteps = Math.max(1, totalSteps);
        final int completed = Math.max(0, Math.min(safeSteps, completedSteps));
        int remaining = 0;
        // Adds up each unpaid step through engineerUpgradeStepCost, so the result matches the
        // per-step charges exactly. Cost 10, 3 steps and 1 completed gives 3 + 3 = 6.
        for (int index = completed; index < safeSteps; index++) {
            remaining += engineerUpgradeStepCost(totalCost, safeSteps, index);
        }
        return remaining;
    }

    public static int engineerMaximumHealth(final int baseHealth, final int level) {
        // Level is clamped to 1..3, and each level above 1 adds 40 percent.
        final int safeLevel = Math.max(1, Math.min(ENGINEER_MAX_STRUCTURE_LEVEL, level));
        final int percent = 100 + (safeLevel - 1) * ENGINEER_LEVEL_HEALTH_BONUS_PERCENT;
        // A base below 1 counts as 1. Base 50 at level 3 gives 180 percent, which is 90. Base 25
        // at level 2 gives 140 percent, which is 35. The result is never below 1.
        return Math.max(1, Math.round(Math.max(1, baseHealth) * percent / 100.0F));
    }

    public static double engineerTurretRange(final int level) {
        // Adds 2 blocks per level above 1, capped at two extra levels. Level 1 or lower gives 14,
        // level 2 gives 16, and level 3 or higher gives 18.
        return ENGINEER_TURRET_RANGE + Math.max(0, Math.min(2, level - 1)) * 2.0D;
    }

    public static int engineerTurretCapacity(final int level) {
        // Adds 8 rounds per level above 1, capped at two extra levels, giving 24, 32 and 40.
        return ENGINEER_TURRET_AMMO_CAPACITY
            + Math.max(0, Math.min(2, level - 1)) * 8;
    }

    public static int engineerTurretFireInterval(final int level) {
        // Levels 1, 2 and 3 fire every 15, 13 and 10 ticks. Out-of-range levels are clamped first.
        return switch (Math.max(1, Math.min(ENGINEER_MAX_STRUCTURE_LEVEL, level))) {
            case 2 -> ENGINEER_TURRET_FIRE_INTERVAL_TICKS - 2;
            case 3 -> ENGINEER_TURRET_FIRE_INTERVAL_TICKS - 5;
            default -> ENGINEER_TURRET_FIRE_INTERVAL_TICKS;
        };
    }

    public static double engineerTurretDamage(final int level) {
        // Levels 1, 2 and 3 deal 1.25, 1.40 and 1.60 per arrow.
        return switch (Math.max(1, Math.min(ENGINEER_MAX_STRUCTURE_LEVEL, level))) {
            case 2 -> 1.40D;
            case 3 -> 1.60D;
            default -> ENGINEER_TURRET_ARROW_BASE_DAMAGE;
        };
    }

    public static int engineerTurretBarrelCount(final int level) {
        // The level is not clamped here, so every level of 3 or more gets two barrels and every
        // lower level gets one.
        return level >= ENGINEER_MAX_STRUCTURE_LEVEL ? 2 : 1;
    }

    public static int engineerTurretSlownessTicks(final int level) {
        // Level 1 applies no slowness. Levels 2 and 3 apply 40 and 55 ticks.
        return switch (Math.max(1, Math.min(ENGINEER_MAX_STRUCTURE_LEVEL, level))) {
            case 2 -> ENGINEER_TURRET_SLOWNESS_LEVEL_TWO_TICKS;
            case 3 -> ENGINEER_TURRET_SLOWNESS_LEVEL_THREE_TICKS;
            default -> 0;
        };
    }

    public static int supplyAmmoKitsAddedByUpgrade(final int level) {
        // Any level of 2 or more returns 2 and lower levels return 0. Unlike the switch helpers,
        // the level is not clamped.
        return level >= 2 ? 2 : 0;
    }

    public static int supplyScrapAddedByUpgrade(final int level) {
        // Levels 3 and above return 20, level 2 returns 15, and every other level returns 0.
        if (level >= ENGINEER_MAX_STRUCTURE_LEVEL) {
            return 20;
        }
        if (level == 2) {
            return 15;
        }
        return 0;
    }

    public static int supplyArrowsAddedByUpgrade(final int level) {
        // Levels 3 and above return 32, level 2 returns 24, and every other level returns 0.
        if (level >= ENGINEER_MAX_STRUCTURE_LEVEL) {
            return 32;
        }
        if (level == 2) {
            return 24;
        }
        return 0;
    }

    /**
     * Turns a turret's heading toward the target yaw along the shortest circular
     * path, limited to a fixed number of degrees per tick.
     */
    public static float approachTurretYaw(final float current, final float target) {
        // The wrapped delta lies in [-180, 180), so the turret turns the shorter way. From 170
        // toward -170, the raw delta of -340 wraps to 20, which is capped to a step of 8.
        final float delta = wrapDegrees(target - current);
        final float step = Math.max(
            -ENGINEER_TURRET_TURN_DEGREES_PER_TICK,
            Math.min(ENGINEER_TURRET_TURN_DEGREES_PER_TICK, delta)
        );
        // The result is wrapped again so the heading stays in [-180, 180). Continuing the example,
        // 178 + 8 = 186 becomes -174.
        return wrapDegrees(current + step);
    }

    public static boolean turretAligned(final float current, final float target) {
        // The alignment check also works across the ±180 seam. Current 178 with target -176 gives
        // a delta of 6, which counts as aligned.
        return Math.abs(wrapDegrees(target - current)) <= ENGINEER_TURRET_FIRE_TOLERANCE_DEGREES;
    }

    private static float wrapDegrees(final float value) {
        // Java's % keeps the sign of the dividend, so this lands in (-360, 360). A single
        // correction then brings it into [-180, 180). For example, 540 gives 180, which becomes
        // -180, and -200 becomes 160.
        float wrapped = value % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        } else if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    public static int medicChargeAfterHeal(final int current, final float actualHealing) {
        // Each point of health actually restored earns 8 charge, rounded. For example, 5.0 health
        // gives 40. Negative healing earns nothing.
        final int gained = Math.max(0, Math.round(actualHealing * MEDIC_CHARGE_PER_HEALTH));
        // The sum is capped at 100, so current 70 plus 40 gives 100. A negative current counts as
        // 0.
        return Math.min(MEDIC_MAX_CHARGE, Math.max(0, current) + gained);
    }

    public static boolean medicCanRevive(
        final int charge,
        final int heldTicks,
        final boolean interrupted,
        final double distance,
        final int downedTicksRemaining
    ) {
        // Every condition must hold: charge of at least 60, at least 50 ticks held, no
        // interruption, a finite distance within 0..4.5 inclusive, and time left on the downed
        // timer. This only tests the conditions and does not spend charge.
        return charge >= MEDIC_REVIVE_COST
            && heldTicks >= MEDIC_REVIVE_CHANNEL_TICKS
            && !interrupted
            && Double.isFinite(distance)
            && distance >= 0.0D
            && distance <= MEDIC_REVIVE_RANGE
            && downedTicksRemaining > 0;
    }

    public static boolean cleanerDetects(final double distance) {
        // Inclusive at 12 blocks. Unlike the cone checks, a distance of 0 also counts.
        return Double.isFinite(distance) && distance >= 0.0D && distance <= CLEANER_SCAN_RADIUS;
    }

    public static boolean sniperScopeContains(final double distance, final double directionDot) {
        // Distance must be strictly positive and at most 20, and the dot must reach the 4.5-degree
        // cosine. NaN in either input fails.
        return Double.isFinite(distance)
            && distance > 0.0D
            && distance <= SNIPER_OBSERVATION_RANGE
            && Double.isFinite(directionDot)
            && directionDot >= SNIPER_SCOPE_MIN_DOT;
    }

    /**
     * Returns whether the Saboteur's temporary path sabotage blocks a drive command
     * against the train's natural route direction.
     */
    public static boolean sabotageStops(
        final MatchTeam sabotageTeam,
        final MatchTeam escortTeam,
        final MatchTeam defenseTeam,
        final ConvoyDriveCommand command
    ) {
        // A null or non-playable sabotage team, or a null command, never blocks.
        if (sabotageTeam == null || !sabotageTeam.playable() || command == null) {
            return false;
        }
        // Defending-team sabotage blocks only FORWARD, and escort-team sabotage blocks only
        // REVERSE. Every other team and command pair passes.
        return (sabotageTeam == defenseTeam && command == ConvoyDriveCommand.FORWARD)
            || (sabotageTeam == escortTeam && command == ConvoyDriveCommand.REVERSE);
    }

    public static int scoutMomentumAfterMovement(
        final int current,
        final double horizontalDistance,
        final boolean sprinting
    ) {
        // The stored value is clamped to 0..100 first, so a corrupt value is repaired even when
        // nothing else changes.
        final int safe = Math.max(0, Math.min(SCOUT_MOMENTUM_MAX, current));
        // A NaN, infinite or negative distance leaves the meter as it is.
        if (!Double.isFinite(horizontalDistance) || horizontalDistance < 0.0D) {
            return safe;
        }
        // Moving at least 0.08 horizontally in one call adds 2 when sprinting or 1 otherwise.
        // Anything less drains 1. For example, 99 while sprinting gives 100.
        if (horizontalDistance >= 0.08D) {
            return Math.min(SCOUT_MOMENTUM_MAX, safe + (sprinting ? 2 : 1));
        }
        return Math.max(0, safe - 1);
    }

    public static int gunnerStabilityAfterTick(
        final int current,
        final boolean braced,
        final boolean stablePose
    ) {
        final int safe = Math.max(0, Math.min(GUNNER_STABILITY_MAX, current));
        // Bracing drains 1 per call whatever the pose, so a brace started at 100 reaches 0 after
        // 100 calls.
        if (braced) {
            return Math.max(0, safe - 1);
        }
        // When not braced, a stable pose regains 1 and an unstable one loses 1, staying within
        // 0..100.
        return stablePose ? Math.min(GUNNER_STABILITY_MAX, safe + 1) : Math.max(0, safe - 1);
    }

    public static int sniperFocusAfterTick(
        final int current,
        final boolean stableAiming,
        final boolean observationActive
    ) {
        final int safe = Math.max(0, Math.min(SNIPER_FOCUS_MAX, current));
        // While observation is active, focus is frozen at the clamped value.
        if (observationActive) {
            return safe;
        }
        return stableAiming
            ? Math.min(SNIPER_FOCUS_MAX, safe + 1)
            : Math.max(0, safe - 1);
    }

    public static float gunnerDamage(final float original, final boolean braced) {
        // Non-finite or non-positive damage becomes 0. Braced fire deals 90 percent, so 10 becomes
        // 9.
        if (!Float.isFinite(original) || original <= 0.0F) {
            return 0.0F;
        }
        return braced ? original * GUNNER_DAMAGE_MULTIPLIER : original;
    }

    public static float demolitionBreachDamage(
        final double distance,
        final double directionDot
    ) {
        // Rejects targets outside the 35-degree cone or beyond 7 blocks. Unlike demolitionDamage,
        // exactly 7 is still in range.
        if (!Double.isFinite(distance)
            || distance < 0.0D
            || distance > DEMOLITION_BREACH_RANGE
            || !Double.isFinite(directionDot)
            || directionDot < DEMOLITION_BREACH_MIN_DOT) {
            return 0.0F;
        }
        final double falloff = 1.0D - distance / DEMOLITION_BREACH_RANGE;
        // Distance 0 gives 15 and distance 3.5 gives 7.5. Distance 6 gives about 2.14, which is
        // raised to the 3.0 floor, so the edge at 7 also deals 3.
        return (float) Math.max(3.0D, DEMOLITION_BREACH_MAX_DAMAGE * falloff);
    }

    public static boolean focusedCleanerContains(
        final double distance,
        final double directionDot
    ) {
        // Same shape as sniperScopeContains, but with a 20-block range and a 12-degree cone.
        return Double.isFinite(distance)
            && distance > 0.0D
            && distance <= CLEANER_FOCUSED_RANGE
            && Double.isFinite(directionDot)
            && directionDot >= CLEANER_FOCUSED_MIN_DOT;
    }

    /**
     * Shortest distance from {@code point} to the segment between {@code start} and
     * {@code end}; a degenerate segment falls back to the distance to {@code start}.
     */
    public static double distanceToSegment(
        final Vec3Like point,
        final Vec3Like start,
        final Vec3Like end
    ) {
        // AB is the segment direction and AP runs from start to the point. Both feed the
        // projection below.
        final double abX = end.x() - start.x();
        final double abY = end.y() - start.y();
        final double abZ = end.z() - start.z();
        final double apX = point.x() - start.x();
        final double apY = point.y() - start.y();
        final double apZ = point.z() - start.z();
        final double lengthSquared = abX * abX + abY * abY + abZ * abZ;
        // A segment shorter than about 3e-5 is treated as a single point, which avoids dividing by
        // a near-zero length.
        if (lengthSquared <= 1.0E-9D) {
            final double dx = point.x() - start.x();
            final double dy = point.y() - start.y();
            final double dz = point.z() - start.z();
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        // t is the projection of AP onto AB, clamped to 0..1 so the closest point stays on the
        // segment. From (0,0,0) to (10,0,0), point (4,3,0) gives t = 0.4 and distance 3. Point
        // (15,3,0) gives t = 1.5, which clamps to 1, and distance √34 ≈ 5.83.
        final double t = Math.max(
            0.0D,
            Math.min(1.0D, (apX * abX + apY * abY + apZ * abZ) / lengthSquared)
        );
        final double dx = point.x() - (start.x() + abX * t);
        final double dy = point.y() - (start.y() + abY * t);
        final double dz = point.z() - (start.z() + abZ * t);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Plain immutable coordinate triple accepted by distanceToSegment. Callers build one from
     * their own vector values.
     */
    public record Vec3Like(double x, double y, double z) {
    }

    /**
     * Private so the class serves only as a holder of static members.
     */
    private ConvoyAbilityRules() {
    }
}
