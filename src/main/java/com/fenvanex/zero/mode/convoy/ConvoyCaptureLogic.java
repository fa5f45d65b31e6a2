/*
 * Advances convoy capture by one tick. From the stored state, the player count on each side and
 * whether the convoy sits at its rollback floor, advance returns the next state with a control
 * label, drive command and speed. Defenders push progress up to 1000 to take ownership, and
 * escorts wear it back down to 0 to regain it. Each flip starts an ownership lock that blocks the
 * next flip until it runs out.
 */
package com.fenvanex.zero.mode.convoy;

public final class ConvoyCaptureLogic {
    public static ConvoyCaptureDecision advance(ConvoyCaptureState input, int escortPlayers, int defensePlayers, boolean atRollbackFloor, long timestamp) {
        int escort = Math.max(0, escortPlayers);
        int defense = Math.max(0, defensePlayers);
        // The lock is decremented before any branch is chosen. A lock of 20 set by a flip
        // therefore allows the next flip no earlier than 20 calls later.
        ConvoyCaptureState state = input.tickLock(timestamp);
        boolean changed = false;
        if (state.defenseControlled()) {
            if (escort > 0 && defense > 0) {
                return new ConvoyCaptureDecision(state, ConvoyControlState.CONTESTED, ConvoyDriveCommand.STOP, 0, false);
            }
            if (escort > 0) {
                // One escort removes 12 per tick, so a full 1000 takes 84 ticks to reach 0. Three
                // or more escorts remove 20, which takes 50 ticks.
                int progress = Math.max(0, state.progressMilli() - ConvoyCaptureRules.escortRecaptureStepMilli(escort));
                state = state.withProgress(progress, timestamp);
                // Progress can reach 0 while the lock is still running. The convoy then stays
                // RECAPTURING until the lock reaches 0.
                if (progress == 0 && state.ownershipLockTicks() == 0) {
                    state = state.returnToEscort(timestamp);
                    changed = true;
                    return new ConvoyCaptureDecision(state, ConvoyControlState.ESCORTED, ConvoyDriveCommand.FORWARD, ConvoyRules.escortSpeedMilli(escort), true);
                }
                return new ConvoyCaptureDecision(state, ConvoyControlState.RECAPTURING, ConvoyDriveCommand.STOP, 0, false);
            }
            if (defense > 0) {
                // Defenders alone refill progress to 1000, which wipes out any partial recapture.
                state = state.withProgress(1000, timestamp);
                if (atRollbackFloor) return new ConvoyCaptureDecision(state, ConvoyControlState.DEFENDED, ConvoyDriveCommand.STOP, 0, false);
                return new ConvoyCaptureDecision(state, ConvoyControlState.REVERSE, ConvoyDriveCommand.REVERSE, ConvoyCaptureRules.REVERSE_SPEED_MILLI, false);
            }
            return new ConvoyCaptureDecision(state, ConvoyControlState.DEFENDED, ConvoyDriveCommand.STOP, 0, false);
        }
        if (escort > 0 && defense > 0) return new ConvoyCaptureDecision(state, ConvoyControlState.CONTESTED, ConvoyDriveCommand.STOP, 0, false);
        if (defense > 0) {
            // One defender adds 6 per tick, so starting from 0 the cap of 1000 is reached after
            // 167 ticks.
            int progress = Math.min(1000, state.progressMilli() + ConvoyCaptureRules.defenseCaptureStepMilli(defense));
            if (progress >= 1000 && state.ownershipLockTicks() == 0) {
                state = state.transferToDefense(timestamp);
                changed = true;
                if (atRollbackFloor) return new ConvoyCaptureDecision(state, ConvoyControlState.DEFENDED, ConvoyDriveCommand.STOP, 0, true);
                return new ConvoyCaptureDecision(state, ConvoyControlState.REVERSE, ConvoyDriveCommand.REVERSE, ConvoyCaptureRules.REVERSE_SPEED_MILLI, true);
            }
            // Progress is held at 999 while the lock runs. The transfer then happens on the first
            // call after the lock clears.
            state = state.withProgress(Math.min(progress, 999), timestamp);
            return new ConvoyCaptureDecision(state, ConvoyControlState.CAPTURING, ConvoyDriveCommand.STOP, 0, changed);
        }
        if (escort > 0) {
            int progress = Math.max(0, state.progressMilli() - ConvoyCaptureRules.ESCORT_DECAY_MILLI_PER_TICK);
            state = state.withProgress(progress, timestamp);
            return new ConvoyCaptureDecision(state, ConvoyControlState.ESCORTED, ConvoyDriveCommand.FORWARD, ConvoyRules.escortSpeedMilli(escort), false);
        }
        int progress = Math.max(0, state.progressMilli() - ConvoyCaptureRules.NEUTRAL_DECAY_MILLI_PER_TICK);
        state = state.withProgress(progress, timestamp);
        return new ConvoyCaptureDecision(state, ConvoyControlState.IDLE, ConvoyDriveCommand.STOP, 0, false);
    }
    private ConvoyCaptureLogic() {}
}
