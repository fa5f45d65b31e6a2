/*
 * Collects the server's client HUD, kill feed, objective display and jump fatigue settings into
 * one immutable record, so they can be handed around as a unit. fromServerConfig reads each
 * FenvanexZeroConfig entry in component order. The compact constructor then clamps every numeric
 * component before the fields are set, so every instance holds in-range numbers however it is
 * built. Boolean flags pass through unchanged.
 */
package com.fenvanex.zero.config;

/**
 * Server-owned snapshot of the client UI and movement settings, read from the server config.
 * Every value is clamped to its allowed range; non-finite doubles fall back to their defaults.
 */
public record ServerClientConfigSnapshot(
        boolean enforced,
        boolean hudEnabled,
        double hudScale,
        double hudOpacity,
        int hudTopOffset,
        boolean hudShowMapMode,
        boolean hudShowPersonalStats,
        boolean hudShowRespawn,
        boolean killFeedEnabled,
        int killFeedMaxEntries,
        int killFeedDurationTicks,
        boolean deathRecapEnabled,
        int deathRecapMaxDurationTicks,
        boolean resultsScreenEnabled,
        boolean objectiveGuidanceEnabled,
        boolean objectiveRadarEnabled,
        int objectiveRadarWidth,
        boolean objectiveWorldMarkersEnabled,
        boolean objectiveZoneOutlinesEnabled,
        int objectiveHologramMaxDistance,
        int objectiveOutlineMaxDistance,
        boolean bombTacticalRadarEnabled,
        int bombTacticalRadarSize,
        boolean competitiveJumpEngineEnabled,
        double jumpFatiguePerJump,
        double jumpFatigueGroundRecovery,
        double jumpFatigueAirRecovery,
        double jumpHorizontalPenalty,
        double jumpVerticalPenalty,
        double jumpAirControlPenalty,
        double jumpMinimumHorizontalFactor,
        double jumpMinimumVerticalFactor
) {
    /**
     * Parameters are reassigned before the implicit field assignment, so this clamping covers both
     * fromServerConfig and direct construction. Each double fallback lies inside its own range,
     * e.g. a NaN hudScale becomes 0.9, which is within 0.5 to 1.5.
     */
    public ServerClientConfigSnapshot {
        // A finite but out-of-range value is clamped, not replaced: hudScale 2.0 becomes 1.5 and
        // 0.2 becomes 0.5. Only NaN or infinity yields the 0.9 fallback.
        hudScale = finiteRange(hudScale, 0.9, 0.5, 1.5);
        hudOpacity = finiteRange(hudOpacity, 0.68, 0.15, 1.0);
        hudTopOffset = range(hudTopOffset, 0, 120);
        // Integers have no fallback and are only clamped, so a max-entries setting of 0 becomes 1
        // and 50 becomes 12.
        killFeedMaxEntries = range(killFeedMaxEntries, 1, 12);
        killFeedDurationTicks = range(killFeedDurationTicks, 20, 400);
        deathRecapMaxDurationTicks = range(deathRecapMaxDurationTicks, 40, 1200);
        objectiveRadarWidth = range(objectiveRadarWidth, 140, 520);
        objectiveHologramMaxDistance = range(objectiveHologramMaxDistance, 24, 1024);
        objectiveOutlineMaxDistance = range(objectiveOutlineMaxDistance, 8, 160);
        bombTacticalRadarSize = range(bombTacticalRadarSize, 72, 180);
        jumpFatiguePerJump = finiteRange(jumpFatiguePerJump, 0.42, 0.05, 1.0);
        jumpFatigueGroundRecovery = finiteRange(jumpFatigueGroundRecovery, 0.055, 0.001, 0.25);
        jumpFatigueAirRecovery = finiteRange(jumpFatigueAirRecovery, 0.004, 0.0, 0.05);
        jumpHorizontalPenalty = finiteRange(jumpHorizontalPenalty, 0.30, 0.0, 0.80);
        jumpVerticalPenalty = finiteRange(jumpVerticalPenalty, 0.10, 0.0, 0.50);
        jumpAirControlPenalty = finiteRange(jumpAirControlPenalty, 0.35, 0.0, 0.80);
        jumpMinimumHorizontalFactor = finiteRange(jumpMinimumHorizontalFactor, 0.70, 0.30, 1.0);
        jumpMinimumVerticalFactor = finiteRange(jumpMinimumVerticalFactor, 0.90, 0.50, 1.0);
    }

    /**
     * Arguments are positional and must stay in the record's component order. Swapping two entries
     * of the same type, such as two ints or two doubles, would compile and silently fill the wrong
     * fields. Values read here still go through the constructor's clamping.
     */
    public static ServerClientConfigSnapshot fromServerConfig() {
        return new ServerClientConfigSnapshot(
                FenvanexZeroConfig.CLIENT_POLICY_ENFORCED.get(),
                FenvanexZeroConfig.CLIENT_HUD_ENABLED.get(),
                FenvanexZeroConfig.CLIENT_HUD_SCALE.get(),
                FenvanexZeroConfig.CLIENT_HUD_OPACITY.get(),
                FenvanexZeroConfig.CLIENT_HUD_TOP_OFFSET.get(),
                FenvanexZeroConfig.CLIENT_HUD_SHOW_MAP_MODE.get(),
                FenvanexZeroConfig.CLIENT_HUD_SHOW_PERSONAL_STATS.get(),
                FenvanexZeroConfig.CLIENT_HUD_SHOW_RESPAWN.get(),
                FenvanexZeroConfig.CLIENT_KILL_FEED_ENABLED.get(),
                FenvanexZeroConfig.CLIENT_KILL_FEED_MAX_ENTRIES.get(),
                FenvanexZeroConfig.CLIENT_KILL_FEED_DURATION_TICKS.get(),
                FenvanexZeroConfig.CLIENT_DEATH_RECAP_ENABLED.get(),
                FenvanexZeroConfig.CLIENT_DEATH_RECAP_MAX_DURATION_TICKS.get(),
                FenvanexZeroConfig.CLIENT_RESULTS_SCREEN_ENABLED.get(),
                FenvanexZeroConfig.CLIENT_OBJECTIVE_GUIDANCE_ENABLED.get(),
                FenvanexZeroConfig.CLIENT_OBJECTIVE_RADAR_ENABLED.get(),
                FenvanexZeroConfig.CLIENT_OBJECTIVE_RADAR_WIDTH.get(),
                FenvanexZeroConfig.CLIENT_OBJECTIVE_WORLD_MARKERS_ENABLED.get(),
                FenvanexZeroConfig.CLIENT_OBJECTIVE_ZONE_OUTLINES_ENABLED.get(),
                FenvanexZeroConfig.CLIENT_OBJECTIVE_HOLOGRAM_MAX_DISTANCE.get(),
                FenvanexZeroConfig.CLIENT_OBJECTIVE_OUTLINE_MAX_DISTANCE.get(),
                FenvanexZeroConfig.CLIENT_BOMB_TACTICAL_RADAR_ENABLED.get(),
                FenvanexZeroConfig.CLIENT_BOMB_TACTICAL_RADAR_SIZE.get(),
                FenvanexZeroConfig.MOVEMENT_COMPETITIVE_ENABLED.get(),
                FenvanexZeroConfig.MOVEMENT_FATIGUE_PER_JUMP.get(),
                FenvanexZeroConfig.MOVEMENT_FATIGUE_GROUND_RECOVERY.get(),
                FenvanexZeroConfig.MOVEMENT_FATIGUE_AIR_RECOVERY.get(),
                FenvanexZeroConfig.MOVEMENT_HORIZONTAL_FATIGUE_PENALTY.get(),
                FenvanexZeroConfig.MOVEMENT_VERTICAL_FATIGUE_PENALTY.get(),
                FenvanexZeroConfig.MOVEMENT_AIR_CONTROL_FATIGUE_PENALTY.get(),
                FenvanexZeroConfig.MOVEMENT_MIN_HORIZONTAL_FACTOR.get(),
                FenvanexZeroConfig.MOVEMENT_MIN_VERTICAL_FACTOR.get()
        );
    }

    /**
     * Applies the upper bound first, then the lower: range(150, 0, 120) gives 120 and range(-5, 0,
     * 120) gives 0.
     */
    private static int range(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Finiteness is checked first because Math.min and Math.max return NaN when given NaN, so NaN
     * would otherwise survive the clamp. Infinities would clamp to a bound, but they are sent to
     * the fallback as well.
     */
    private static double finiteRange(double value, double fallback, double minimum, double maximum) {
        if (!Double.isFinite(value)) return fallback;
        return Math.max(minimum, Math.min(maximum, value));
    }
}
