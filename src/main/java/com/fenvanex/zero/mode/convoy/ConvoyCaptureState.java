/*
 * Immutable snapshot of convoy capture for one match. Every transition returns a new copy stamped
 * with the caller's timestamp.
 */
package com.fenvanex.zero.mode.convoy;

import java.util.UUID;

public record ConvoyCaptureState(UUID matchId, int progressMilli, boolean defenseControlled, int ownershipLockTicks, long updatedAt) {
    /**
     * Progress is clamped to 0..1000 and the lock to at least 0. So withProgress(1200) stores
     * 1000, and loaded values stay in range.
     */
    public ConvoyCaptureState {
        progressMilli = Math.max(0, Math.min(1000, progressMilli));
        ownershipLockTicks = Math.max(0, ownershipLockTicks);
    }

    public static ConvoyCaptureState fresh(UUID matchId, long timestamp) { return new ConvoyCaptureState(matchId, 0, false, 0, timestamp); }
    /**
     * Once the lock is 0 this returns the same instance, with its timestamp unchanged.
     */
    public ConvoyCaptureState tickLock(long timestamp) {
        return ownershipLockTicks <= 0 ? this : new ConvoyCaptureState(matchId, progressMilli, defenseControlled, ownershipLockTicks - 1, timestamp);
    }

    public ConvoyCaptureState withProgress(int progress, long timestamp) {
        return new ConvoyCaptureState(matchId, progress, defenseControlled, ownershipLockTicks, timestamp);
    }

    /**
     * Both ownership flips move progress to the new owner's end of the scale and start a 20-tick
     * lock.
     */
    public ConvoyCaptureState transferToDefense(long timestamp) {
        return new ConvoyCaptureState(matchId, 1000, true, ConvoyCaptureRules.OWNERSHIP_LOCK_TICKS, timestamp);
    }

    public ConvoyCaptureState returnToEscort(long timestamp) {
        return new ConvoyCaptureState(matchId, 0, false, ConvoyCaptureRules.OWNERSHIP_LOCK_TICKS, timestamp);
    }
}
