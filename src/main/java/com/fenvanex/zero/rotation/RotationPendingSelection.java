/*
 * Carries one chosen candidate with the strategy, player count, weight, seed and relaxation behind
 * the choice; null strings become empty, count and weight are clamped at zero, and a null
 * relaxation means STRICT.
 */
package com.fenvanex.zero.rotation;

import java.util.UUID;

/** Handoff between selection and active match. */
public record RotationPendingSelection(
        String rotationId,
        RotationCandidate candidate,
        String strategy,
        int playerCount,
        int effectiveWeight,
        long decisionSeed,
        long selectedAt,
        RotationRelaxation relaxation,
        UUID sourceMatchId) {
    public RotationPendingSelection {
        rotationId = rotationId == null ? "" : rotationId;
        strategy = strategy == null ? "" : strategy;
        playerCount = Math.max(0, playerCount);
        effectiveWeight = Math.max(0, effectiveWeight);
        relaxation = relaxation == null ? RotationRelaxation.STRICT : relaxation;
    }
}
