/*
 * Immutable readiness view for one player plus lobby counts. Negative counts become 0 and a null
 * reason becomes empty.
 */
package com.fenvanex.zero.ready;

public record ReadySnapshot(
    boolean ready,
    boolean canToggle,
    int readyCount,
    int connectedParticipants,
    int requiredReady,
    boolean autoStartEnabled,
    String lockReason
) {
    public ReadySnapshot {
        readyCount = Math.max(0, readyCount);
        connectedParticipants = Math.max(0, connectedParticipants);
        requiredReady = Math.max(0, requiredReady);
        lockReason = lockReason == null ? "" : lockReason;
    }

    public boolean thresholdReached() {
        // Zero connected participants never reach the threshold, even when required is 0.
        return connectedParticipants > 0 && readyCount >= requiredReady;
    }
}
