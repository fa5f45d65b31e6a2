/*
 * Holds thresholds, in ticks, and predicates that turn ConvoyReliabilityState counters into
 * decisions. recoveryDue fires on a missing or stalled train once the cooldown ends.
 * technicalPauseDue escalates after MAX_RECOVERY_ATTEMPTS recoveries. failureDue ends a technical
 * pause that lasts too long.
 */
package com.fenvanex.zero.mode.convoy;

/**
 * Pure safety thresholds and predicates for Convoy train reliability.
 */
public final class ConvoyReliabilityRules {

    public static final int MISSING_TRAIN_GRACE_TICKS = 60;
    public static final int STALLED_TRAIN_GRACE_TICKS = 120;
    public static final int RECOVERY_COOLDOWN_TICKS = 80;
    public static final int MAX_RECOVERY_ATTEMPTS = 3;
    public static final int TECHNICAL_PAUSE_TIMEOUT_TICKS = 300;
    public static final int HEALTHY_RESET_TICKS = 200;
    public static final double MOVING_SPEED_EPSILON = 0.006;

    /**
     * A null command, STOP, or a speed of zero or below means the train is not expected to move.
     */
    public static boolean movementExpected(ConvoyDriveCommand command, int effectiveSpeedMilli) {
        return command != null
                && command != ConvoyDriveCommand.STOP
                && effectiveSpeedMilli > 0;
    }

    public static boolean trainMoving(double actualSpeed) {
        // Uses the absolute value, so reverse travel counts as moving. NaN or infinity counts as
        // stationary, and 0.005 is below the 0.006 epsilon.
        return Double.isFinite(actualSpeed) && Math.abs(actualSpeed) >= MOVING_SPEED_EPSILON;
    }

    public static boolean recoveryDue(ConvoyReliabilityState state) {
        // An active cooldown suppresses recovery, even if the counters are already past their
        // grace.
        if (state == null || state.recoveryCooldownTicks() > 0) return false;
        return state.missingTrainTicks() >= MISSING_TRAIN_GRACE_TICKS
                || state.stalledTrainTicks() >= STALLED_TRAIN_GRACE_TICKS;
    }

    public static boolean technicalPauseDue(ConvoyReliabilityState state) {
        // Needs recovery to be due again after 3 attempts. An existing pause blocks this, so it
        // fires only once per pause.
        return state != null
                && !state.technicalPause()
                && state.recoveryAttempts() >= MAX_RECOVERY_ATTEMPTS
                && recoveryDue(state);
    }

    public static boolean failureDue(ConvoyReliabilityState state) {
        // A technical pause fails after 300 paused observations.
        return state != null
                && state.technicalPause()
                && state.technicalPauseTicks() >= TECHNICAL_PAUSE_TIMEOUT_TICKS;
    }

    private ConvoyReliabilityRules() {}
}
