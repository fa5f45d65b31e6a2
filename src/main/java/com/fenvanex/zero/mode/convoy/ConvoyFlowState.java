/*
 * Immutable record of a convoy match's flow across two halves, where each transition returns a new
 * copy with the given timestamp. recordFirstHalf stores the benchmark and sets returningToStart.
 * reachedStart clears that flag and starts the halftime countdown. beginSecondHalf switches to
 * half 2. Overtime and wave timers tick independently.
 */
package com.fenvanex.zero.mode.convoy;

import com.fenvanex.zero.match.MatchTeam;

import java.util.UUID;

public record ConvoyFlowState(
        UUID matchId,
        int half,
        MatchTeam escortTeam,
        MatchTeam defenseTeam,
        int firstHalfProgressMilli,
        int firstHalfRemainingTicks,
        boolean firstHalfDelivered,
        boolean returningToStart,
        int halftimeTicks,
        boolean overtimeActive,
        int overtimeTicksRemaining,
        int redWaveTicks,
        int blueWaveTicks,
        long updatedAt) {

    /**
     * Clamps half to 1..2, progress to 0..1000, counters to at least 0, and wave timers to at
     * least 1. A null escort team becomes BLUE.
     */
    public ConvoyFlowState {
        half = Math.max(1, Math.min(2, half));
        escortTeam = escortTeam == null ? MatchTeam.BLUE : escortTeam;
        // A null defense team becomes whichever of RED and BLUE the escort is not: BLUE when the
        // escort is RED, otherwise RED.
        defenseTeam = defenseTeam == null ? (escortTeam == MatchTeam.RED ? MatchTeam.BLUE : MatchTeam.RED) : defenseTeam;
        firstHalfProgressMilli = Math.max(0, Math.min(1000, firstHalfProgressMilli));
        firstHalfRemainingTicks = Math.max(0, firstHalfRemainingTicks);
        halftimeTicks = Math.max(0, halftimeTicks);
        // The reserve is forced to 0 whenever overtime is inactive, so a leftover reserve never
        // survives outside overtime.
        overtimeTicksRemaining = overtimeActive ? Math.max(0, overtimeTicksRemaining) : 0;
        redWaveTicks = Math.max(1, redWaveTicks);
        blueWaveTicks = Math.max(1, blueWaveTicks);
    }

    public static ConvoyFlowState fresh(UUID matchId, long timestamp) {
        return new ConvoyFlowState(matchId, 1, MatchTeam.BLUE, MatchTeam.RED, 0, 0, false, false, 0, false, 0,
                ConvoyFlowRules.WAVE_INTERVAL_TICKS, ConvoyFlowRules.WAVE_INTERVAL_TICKS, timestamp);
    }

    /**
     * Any team other than RED or BLUE gets the full interval of 600.
     */
    public int waveTicks(MatchTeam team) {
        return team == MatchTeam.RED ? redWaveTicks : team == MatchTeam.BLUE ? blueWaveTicks : ConvoyFlowRules.WAVE_INTERVAL_TICKS;
    }

    public ConvoyFlowState tickWaves(long timestamp) {
        return new ConvoyFlowState(matchId, half, escortTeam, defenseTeam, firstHalfProgressMilli, firstHalfRemainingTicks,
                firstHalfDelivered, returningToStart, halftimeTicks, overtimeActive, overtimeTicksRemaining,
                tickWave(redWaveTicks), tickWave(blueWaveTicks), timestamp);
    }

    /**
     * Stores the benchmark and forces half back to 1. It also resets halftime, overtime and both
     * wave timers to their starting values.
     */
    public ConvoyFlowState recordFirstHalf(int progressMilli, int remainingTicks, boolean delivered, long timestamp) {
        return new ConvoyFlowState(matchId, 1, escortTeam, defenseTeam, progressMilli, remainingTicks,
                delivered, true, 0, false, 0, ConvoyFlowRules.WAVE_INTERVAL_TICKS, ConvoyFlowRules.WAVE_INTERVAL_TICKS, timestamp);
    }

    /**
     * Ends the return trip and starts the 100-tick halftime countdown.
     */
    public ConvoyFlowState reachedStart(long timestamp) {
        return new ConvoyFlowState(matchId, half, escortTeam, defenseTeam, firstHalfProgressMilli, firstHalfRemainingTicks,
                firstHalfDelivered, false, ConvoyFlowRules.HALFTIME_COUNTDOWN_TICKS, false, 0, redWaveTicks, blueWaveTicks, timestamp);
    }

    /**
     * Returns the same instance once the countdown reaches 0. Each real step also clears overtime.
     */
    public ConvoyFlowState tickHalftime(long timestamp) {
        return halftimeTicks <= 0 ? this : new ConvoyFlowState(matchId, half, escortTeam, defenseTeam,
                firstHalfProgressMilli, firstHalfRemainingTicks, firstHalfDelivered, returningToStart, halftimeTicks - 1,
                false, 0, redWaveTicks, blueWaveTicks, timestamp);
    }

    /**
     * Switches to half 2 with BLUE escorting and RED defending. The first-half benchmark is kept
     * and the wave timers are reset to 600.
     */
    public ConvoyFlowState beginSecondHalf(long timestamp) {
        return new ConvoyFlowState(matchId, 2, MatchTeam.BLUE, MatchTeam.RED, firstHalfProgressMilli,
                firstHalfRemainingTicks, firstHalfDelivered, false, 0, false, 0,
                ConvoyFlowRules.WAVE_INTERVAL_TICKS, ConvoyFlowRules.WAVE_INTERVAL_TICKS, timestamp);
    }

    /**
     * Calling this again during overtime keeps the running reserve instead of refilling it to 160.
     */
    public ConvoyFlowState beginOvertime(long timestamp) {
        if (overtimeActive) return this;
        return new ConvoyFlowState(matchId, half, escortTeam, defenseTeam, firstHalfProgressMilli, firstHalfRemainingTicks,
                firstHalfDelivered, returningToStart, halftimeTicks, true, ConvoyFlowRules.OVERTIME_RESERVE_TICKS,
                redWaveTicks, blueWaveTicks, timestamp);
    }

    /**
     * Does nothing outside overtime. Inside overtime, the reserve drops only on ticks where the
     * objective is not held.
     */
    public ConvoyFlowState tickOvertime(boolean objectiveHeld, long timestamp) {
        if (!overtimeActive) return this;
        int remaining = ConvoyFlowRules.nextOvertimeTicks(overtimeTicksRemaining, objectiveHeld);
        return new ConvoyFlowState(matchId, half, escortTeam, defenseTeam, firstHalfProgressMilli, firstHalfRemainingTicks,
                firstHalfDelivered, returningToStart, halftimeTicks, true, remaining, redWaveTicks, blueWaveTicks, timestamp);
    }

    public ConvoyFlowState clearOvertime(long timestamp) {
        if (!overtimeActive && overtimeTicksRemaining == 0) return this;
        return new ConvoyFlowState(matchId, half, escortTeam, defenseTeam, firstHalfProgressMilli, firstHalfRemainingTicks,
                firstHalfDelivered, returningToStart, halftimeTicks, false, 0, redWaveTicks, blueWaveTicks, timestamp);
    }

    /**
     * True only while overtime is active and the reserve is used up, for example after 160 unheld
     * ticks from beginOvertime.
     */
    public boolean overtimeExpired() {
        return overtimeActive && overtimeTicksRemaining <= 0;
    }

    /**
     * Counts down and wraps: 3, 2, 1 is followed by 600, so the value never reaches 0.
     */
    private static int tickWave(int ticks) {
        return ticks <= 1 ? ConvoyFlowRules.WAVE_INTERVAL_TICKS : ticks - 1;
    }
}
