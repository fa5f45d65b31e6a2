/*
 * Pure guards that decide which convoy phases fit each match phase and when the half can switch.
 * phaseCompatible maps every MatchPhase to the convoy phases it permits. The halftime checks pair
 * with one another: canBeginHalftime opens a break during half 1, and canBeginSecondHalf needs
 * that break to be over. The overloads that take ConvoyFlowState and ConvoyState return false on
 * null and otherwise pass the record fields to the primitive forms.
 */
package com.fenvanex.zero.mode.convoy;

import com.fenvanex.zero.match.MatchPhase;

/**
 * Pure state-machine guards for the Convoy lifecycle.
 */
public final class ConvoyLifecycleRules {

    /**
     * A null on either side is never compatible, so callers need no separate null check.
     */
    public static boolean phaseCompatible(MatchPhase matchPhase, ConvoyPhase convoyPhase) {
        if (matchPhase == null || convoyPhase == null) return false;
        return switch (matchPhase) {
            // Before play starts, only PREPARATION fits.
            case WAITING, COUNTDOWN -> convoyPhase == ConvoyPhase.PREPARATION;
            case ACTIVE -> convoyPhase == ConvoyPhase.ACTIVE
                    || convoyPhase == ConvoyPhase.CHECKPOINT_PAUSE
                    || convoyPhase == ConvoyPhase.HALFTIME
                    || convoyPhase == ConvoyPhase.OVERTIME;
            // PAUSED accepts any convoy phase except the terminal ones.
            case PAUSED -> convoyPhase != ConvoyPhase.FINISH && convoyPhase != ConvoyPhase.ERROR;
            // Once the match is finished, the convoy must be in its terminal FINISH phase.
            case FINISHED, RESULTS -> convoyPhase == ConvoyPhase.FINISH;
            // An errored match allows ERROR, and also FINISH when the convoy ended normally first.
            case ERROR -> convoyPhase == ConvoyPhase.ERROR || convoyPhase == ConvoyPhase.FINISH;
        };
    }

    public static boolean canBeginHalftime(ConvoyFlowState flow, ConvoyState state) {
        return flow != null && state != null && canBeginHalftime(flow.half(), state.phase());
    }

    /**
     * Only half 1 can enter halftime; PREPARATION, ACTIVE, CHECKPOINT_PAUSE and OVERTIME all
     * qualify, but repeating HALFTIME or a terminal phase does not.
     */
    public static boolean canBeginHalftime(int half, ConvoyPhase phase) {
        return half == 1
                && phase != null
                && phase != ConvoyPhase.HALFTIME
                && phase != ConvoyPhase.FINISH
                && phase != ConvoyPhase.ERROR;
    }

    public static boolean canBeginSecondHalf(ConvoyFlowState flow, ConvoyState state) {
        return flow != null && state != null
                && canBeginSecondHalf(flow.half(), flow.returningToStart(), flow.halftimeTicks(), state.phase());
    }

    /**
     * Every condition must hold: still half 1, no return trip in progress, the halftime countdown
     * at zero or below, and the phase HALFTIME.
     */
    public static boolean canBeginSecondHalf(int half,
                                             boolean returningToStart,
                                             int halftimeTicks,
                                             ConvoyPhase phase) {
        return half == 1
                && !returningToStart
                && halftimeTicks <= 0
                && phase == ConvoyPhase.HALFTIME;
    }

    public static boolean alreadyInSecondHalf(ConvoyFlowState flow) {
        // Any half number of 2 or more counts, so callers can skip a second transition.
        return flow != null && flow.half() >= 2;
    }

    private ConvoyLifecycleRules() {}
}
