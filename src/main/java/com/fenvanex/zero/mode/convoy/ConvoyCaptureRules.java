/*
 * Tuning constants and per-tick progress steps for convoy capture. Each step is set by how many
 * ticks a full 0-to-1000 sweep should take for one, two, or three or more players.
 */
package com.fenvanex.zero.mode.convoy;

public final class ConvoyCaptureRules {
    public static final int OWNERSHIP_LOCK_TICKS = 20;
    public static final int DEFENSE_CAPTURE_ONE_TICKS = 160;
    public static final int DEFENSE_CAPTURE_TWO_TICKS = 120;
    public static final int DEFENSE_CAPTURE_FULL_TICKS = 100;
    public static final int ESCORT_RECAPTURE_ONE_TICKS = 80;
    public static final int ESCORT_RECAPTURE_TWO_TICKS = 65;
    public static final int ESCORT_RECAPTURE_FULL_TICKS = 50;
    public static final int NEUTRAL_DECAY_MILLI_PER_TICK = 2;
    public static final int ESCORT_DECAY_MILLI_PER_TICK = 10;
    public static final int REVERSE_SPEED_MILLI = 400;

    /**
     * Returns 0 when there are no defenders. Otherwise it returns 6, 8 or 10 per tick for one,
     * two, or three or more defenders.
     */
    public static int defenseCaptureStepMilli(int defenders) {
        if (defenders <= 0) return 0;
        int ticks = defenders == 1 ? DEFENSE_CAPTURE_ONE_TICKS : defenders == 2 ? DEFENSE_CAPTURE_TWO_TICKS : DEFENSE_CAPTURE_FULL_TICKS;
        return step(ticks);
    }

    public static int escortRecaptureStepMilli(int escorts) {
        if (escorts <= 0) return 0;
        int ticks = escorts == 1 ? ESCORT_RECAPTURE_ONE_TICKS : escorts == 2 ? ESCORT_RECAPTURE_TWO_TICKS : ESCORT_RECAPTURE_FULL_TICKS;
        return step(ticks);
    }

    /**
     * Turns a target tick count into an integer step out of 1000, never below 1. Integer division
     * rounds down, so 160 ticks gives 6 per tick and the sweep actually takes 167 ticks.
     */
    private static int step(int ticks) {
        return Math.max(1, 1000 / Math.max(1, ticks));
    }

    private ConvoyCaptureRules() {}
}
