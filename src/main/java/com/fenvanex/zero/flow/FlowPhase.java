/*
 * Lists the steps of the match cycle flow plus PAUSED and ERROR, and groups them for callers that
 * need to know whether a phase is a resting point or still in progress.
 */
package com.fenvanex.zero.flow;

import java.util.Locale;

public enum FlowPhase {

    IDLE,

    RESULTS,

    VOTING,

    EJECTING,

    RELEASING_MATCH,

    LOADING_MAP,

    VERIFYING_MAP,

    MATERIALIZING_MODE,

    CREATING_LOBBY,

    WAITING_READY,

    COUNTDOWN,

    ACTIVE,

    PAUSED,

    ERROR;

    public String id() {

        return name().toLowerCase(Locale.ROOT);

    }

    /**
     * PAUSED is in neither this set nor transitional, so a paused flow counts as neither resting
     * nor moving.
     */
    public boolean terminal() {

        return this == IDLE

                || this == WAITING_READY

                || this == ACTIVE

                || this == ERROR;

    }

    public boolean transitional() {

        return switch (this) {

            case RESULTS,

                    VOTING,

                    EJECTING,

                    RELEASING_MATCH,

                    LOADING_MAP,

                    VERIFYING_MAP,

                    MATERIALIZING_MODE,

                    CREATING_LOBBY,

                    COUNTDOWN -> true;

            default -> false;

        };

    }

}
