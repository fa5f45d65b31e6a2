/*
 * Holds a quarantined candidate, its untilCompletedIndex, reason and creation time, and gives a
 * null candidate or reason a default.
 */
package com.fenvanex.zero.rotation;

public record RotationQuarantineEntry(
        RotationCandidate candidate,
        long untilCompletedIndex,
        String reason,
        long createdAt) {
    public RotationQuarantineEntry {
        candidate = candidate == null ? new RotationCandidate("", "") : candidate;
        reason = reason == null ? "Load failure" : reason;
    }
}
