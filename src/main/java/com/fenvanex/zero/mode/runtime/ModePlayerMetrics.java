/*
 * Per-player objective counters for a mode, with every value clamped to be non-negative. The
 * metrics convert time held on an objective from ticks to seconds and combine everything into one
 * weighted contribution score.
 */
package com.fenvanex.zero.mode.runtime;

public record ModePlayerMetrics(int captures, int neutralizations, int defenses, int objectiveTicks,
                                int objectiveKills, int captureInterruptions) {
    public ModePlayerMetrics {
        captures = Math.max(0, captures);
        neutralizations = Math.max(0, neutralizations);
        defenses = Math.max(0, defenses);
        objectiveTicks = Math.max(0, objectiveTicks);
        objectiveKills = Math.max(0, objectiveKills);
        captureInterruptions = Math.max(0, captureInterruptions);
    }

    /**
     * This variant leaves out capture interruptions and sets them to 0.
     */
    public ModePlayerMetrics(int captures, int neutralizations, int defenses, int objectiveTicks, int objectiveKills) {
        this(captures, neutralizations, defenses, objectiveTicks, objectiveKills, 0);
    }

    public static ModePlayerMetrics empty() {
        return new ModePlayerMetrics(0, 0, 0, 0, 0, 0);
    }

    /**
     * Integer division by 20 ticks per second truncates, so 59 ticks give 2 seconds.
     */
    public int objectiveSeconds() {
        return objectiveTicks / 20;
    }

    /**
     * As an example, 1 capture, 2 neutralizations, 1 interruption, 3 objective kills and 400 ticks
     * give 100 + 140 + 45 + 75 + 20 = 380.
     */
    public int contributionScore() {
        return captures * 100 + neutralizations * 70 + defenses * 50
                + captureInterruptions * 45 + objectiveKills * 25 + objectiveSeconds();
    }
}
