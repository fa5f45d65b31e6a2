/*
 * Immutable health counters for the bound train. Every method returns a new record and leaves the
 * current one unchanged. observe runs once per check and either increments the missing or stalled
 * count or resets both. The recovery and pause methods record escalation steps that
 * ConvoyReliabilityRules decides on. The compact constructor clamps negative int counters to zero
 * and replaces null strings with "", while the long tick fields are kept as given.
 */
package com.fenvanex.zero.mode.convoy;

import java.util.UUID;

/**
 * Durable health counters for the currently bound Convoy train.
 */
public record ConvoyReliabilityState(
        UUID matchId,
        String bootId,
        int missingTrainTicks,
        int stalledTrainTicks,
        int healthyTicks,
        int recoveryAttempts,
        int recoveryCooldownTicks,
        boolean technicalPause,
        int technicalPauseTicks,
        boolean restartRecoveryRequired,
        String issueCode,
        String issueDetail,
        long lastHealthyAt,
        long lastRecoveryAt,
        long updatedAt) {

    public ConvoyReliabilityState {
        bootId = bootId == null ? "" : bootId;
        missingTrainTicks = Math.max(0, missingTrainTicks);
        stalledTrainTicks = Math.max(0, stalledTrainTicks);
        healthyTicks = Math.max(0, healthyTicks);
        recoveryAttempts = Math.max(0, recoveryAttempts);
        recoveryCooldownTicks = Math.max(0, recoveryCooldownTicks);
        technicalPauseTicks = Math.max(0, technicalPauseTicks);
        issueCode = issueCode == null ? "" : issueCode;
        issueDetail = issueDetail == null ? "" : issueDetail;
    }

    public static ConvoyReliabilityState fresh(UUID matchId, String bootId, long currentTick) {
        return new ConvoyReliabilityState(matchId, bootId,
                0, 0, 0, 0, 0, false, 0, false,
                "", "", currentTick, 0L, currentTick);
    }

    /**
     * Keeps the problem counters and recoveryAttempts, but enters a technical pause with zero
     * pause ticks and zero cooldown, flags restart recovery, and adopts the new boot id.
     */
    public ConvoyReliabilityState markRestartRecovery(String currentBootId, long currentTick) {
        return new ConvoyReliabilityState(matchId, currentBootId,
                missingTrainTicks, stalledTrainTicks, 0,
                recoveryAttempts, 0, true, 0, true,
                "restart_recovery",
                "Convoy was active when the server process changed",
                lastHealthyAt, lastRecoveryAt, currentTick);
    }

    public ConvoyReliabilityState observe(boolean trainLoaded,
                                          boolean movementExpected,
                                          double actualSpeed,
                                          String detail,
                                          long currentTick) {
        // Every observation counts the cooldown down by one, never below zero. Pause ticks grow
        // only while paused and are reset to 0 otherwise.
        int cooldown = Math.max(0, recoveryCooldownTicks - 1);
        int pauseTicks = technicalPause ? technicalPauseTicks + 1 : 0;
        String safeDetail = detail == null ? "" : detail;
        // While the train is unloaded, missingTrainTicks grows and the stalled and healthy counts
        // reset. After 60 such observations with cooldown 0, recoveryDue is true.
        if (!trainLoaded) {
            return new ConvoyReliabilityState(matchId, bootId,
                    missingTrainTicks + 1, 0, 0,
                    recoveryAttempts, cooldown, technicalPause, pauseTicks,
                    restartRecoveryRequired,
                    "train_unloaded",
                    safeDetail.isBlank() ? "Bound Create train is not loaded" : safeDetail,
                    lastHealthyAt, lastRecoveryAt, currentTick);
        }

        boolean moving = ConvoyReliabilityRules.trainMoving(actualSpeed);
        // Expected motion without movement resets the missing count and adds a stalled tick. A
        // detail of "ok" is treated like a blank one, so the default message is used.
        if (movementExpected && !moving) {
            return new ConvoyReliabilityState(matchId, bootId,
                    0, stalledTrainTicks + 1, 0,
                    recoveryAttempts, cooldown, technicalPause, pauseTicks,
                    restartRecoveryRequired,
                    "train_stalled",
                    safeDetail.isBlank() || "ok".equalsIgnoreCase(safeDetail)
                            ? "Create train has a movement command but remains stationary" : safeDetail,
                    lastHealthyAt, lastRecoveryAt, currentTick);
        }

        // A healthy observation clears both problem counts. When the 200th consecutive healthy
        // tick is reached (for example 199 to 200), recoveryAttempts resets to 0.
        int nextHealthy = healthyTicks + 1;
        int attempts = nextHealthy >= ConvoyReliabilityRules.HEALTHY_RESET_TICKS ? 0 : recoveryAttempts;
        // The issue text is kept only while a technical pause is active, so the pause reason
        // remains visible.
        return new ConvoyReliabilityState(matchId, bootId,
                0, 0, nextHealthy, attempts, cooldown, technicalPause, pauseTicks,
                restartRecoveryRequired,
                technicalPause ? issueCode : "",
                technicalPause ? issueDetail : "",
                currentTick, lastRecoveryAt, currentTick);
    }

    /**
     * Does not reset missing or stalled ticks. With cooldown 80 and attempts +1, a train that is
     * still missing becomes due again 80 observations later. The third attempt lets
     * technicalPauseDue fire.
     */
    public ConvoyReliabilityState recordRecovery(String trigger,
                                                 String reason,
                                                 long currentTick) {
        return new ConvoyReliabilityState(matchId, bootId,
                missingTrainTicks, stalledTrainTicks, 0,
                recoveryAttempts + 1, ConvoyReliabilityRules.RECOVERY_COOLDOWN_TICKS,
                technicalPause, technicalPauseTicks, restartRecoveryRequired,
                trigger == null ? issueCode : trigger,
                reason == null ? issueDetail : reason,
                lastHealthyAt, currentTick, currentTick);
    }

    public ConvoyReliabilityState beginTechnicalPause(String trigger,
                                                      String reason,
                                                      long currentTick) {
        // Idempotent, so an existing pause keeps its tick count and original reason.
        if (technicalPause) return this;
        return new ConvoyReliabilityState(matchId, bootId,
                missingTrainTicks, stalledTrainTicks, 0,
                recoveryAttempts, 0, true, 0, restartRecoveryRequired,
                trigger == null ? issueCode : trigger,
                reason == null ? issueDetail : reason,
                lastHealthyAt, lastRecoveryAt, currentTick);
    }

    /**
     * Resets every counter and flag, clears the issue and adopts the new boot id. Only
     * lastRecoveryAt is carried over.
     */
    public ConvoyReliabilityState clearTechnicalPause(String currentBootId, long currentTick) {
        return new ConvoyReliabilityState(matchId, currentBootId,
                0, 0, 0, 0, 0, false, 0, false,
                "", "", currentTick, lastRecoveryAt, currentTick);
    }

    /**
     * Replaces only the issue and updatedAt. Null code or detail becomes "" through the
     * constructor.
     */
    public ConvoyReliabilityState withIssue(String code, String detail, long currentTick) {
        return new ConvoyReliabilityState(matchId, bootId,
                missingTrainTicks, stalledTrainTicks, healthyTicks,
                recoveryAttempts, recoveryCooldownTicks,
                technicalPause, technicalPauseTicks, restartRecoveryRequired,
                code, detail, lastHealthyAt, lastRecoveryAt, currentTick);
    }
}
