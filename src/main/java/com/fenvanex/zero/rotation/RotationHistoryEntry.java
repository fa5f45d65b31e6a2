/*
 * One finished or interrupted match in rotation history, with nulls replaced by defaults and a
 * negative player count clamped to zero.
 */
package com.fenvanex.zero.rotation;

import java.util.UUID;

public record RotationHistoryEntry(
        long sequence,
        long completedIndex,
        UUID matchId,
        RotationCandidate candidate,
        int playerCount,
        RotationOutcome outcome,
        String finishReason,
        long startedAt,
        long completedAt,
        long decisionSeed) {
    public RotationHistoryEntry {
        // A null candidate becomes unknown@unknown, and a null outcome is recorded as CANCELLED.
        candidate = candidate == null ? new RotationCandidate("unknown", "unknown") : candidate;
        playerCount = Math.max(0, playerCount);
        outcome = outcome == null ? RotationOutcome.CANCELLED : outcome;
        finishReason = finishReason == null ? "" : finishReason;
    }
}
