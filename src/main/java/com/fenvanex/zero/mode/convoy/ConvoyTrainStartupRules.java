/*
 * Maps a train's registration and carriage state to a startup state: unregistered is MISSING
 * whatever the carriage, registered with a loaded carriage is READY, otherwise WARMING.
 */
package com.fenvanex.zero.mode.convoy;

public final class ConvoyTrainStartupRules {
    public static State evaluate(boolean registered, boolean carriageLoaded) {
        if (!registered) {
            return State.MISSING;
        }
        return carriageLoaded ? State.READY : State.WARMING;
    }

    private ConvoyTrainStartupRules() {
    }

    public static enum State {
        MISSING,
        WARMING,
        READY;

    }
}
