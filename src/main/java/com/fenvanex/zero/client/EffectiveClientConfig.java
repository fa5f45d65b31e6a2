/*
 * Decides, for each client HUD, feed, objective and jump setting, whether the value comes from a
 * server-sent snapshot held in one volatile field or from the local FenvanexZeroClientConfig.
 * accept and clear replace or drop that snapshot, and every getter reads it afresh, so a change
 * takes effect on the next call without any caching. Most getters defer to the snapshot only when
 * it is marked enforced, through enforcedProfile. Four HUD layout flags always use local config,
 * and the tactical radar size is fixed. The jump-tuning getters use any stored snapshot, enforced
 * or not, and fall back to built-in constants when none is stored.
 */
package com.fenvanex.zero.client;

import com.fenvanex.zero.config.FenvanexZeroClientConfig;
import com.fenvanex.zero.config.ServerClientConfigSnapshot;

/**
 * The authority boundary for optional client presentation and input settings.
 * Only after the server has sent an enforced profile snapshot does the client ignore
 * its local preference and substitute the server policy.
 */
public final class EffectiveClientConfig {
    /**
     * Null means no server profile. The field is volatile, so a snapshot written by accept on one
     * thread is seen by getters on another. Each getter copies it into a local once, so its null
     * check and its read use the same snapshot even if accept or clear runs in between.
     */
    private static volatile ServerClientConfigSnapshot serverProfile;

    /**
     * Replaces the whole profile with no merging. An unenforced snapshot is still stored here and
     * still drives the jump getters, even though the enforced getters ignore it.
     */
    public static void accept(ServerClientConfigSnapshot snapshot) {
        serverProfile = snapshot;
    }

    /**
     * After this call, every enforced getter returns local config again and every jump getter
     * returns its built-in default.
     */
    public static void clear() {
        serverProfile = null;
    }

    /**
     * True only when a snapshot is stored and its enforced flag is set; a stored but unenforced
     * snapshot gives false.
     */
    public static boolean serverEnforced() {
        return enforcedProfile() != null;
    }

    /**
     * Each getter of this shape returns the server value only for an enforced snapshot. For
     * example, an enforced snapshot with hudEnabled false yields false even if the local setting
     * is true, while an unenforced one yields the local setting.
     */
    public static boolean hudEnabled() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null ? profile.hudEnabled() : FenvanexZeroClientConfig.HUD_ENABLED.get();
    }

    public static double hudScale() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null ? profile.hudScale() : FenvanexZeroClientConfig.HUD_SCALE.get();
    }

    public static double hudOpacity() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null ? profile.hudOpacity() : FenvanexZeroClientConfig.HUD_OPACITY.get();
    }

    public static int hudTopOffset() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null ? profile.hudTopOffset() : FenvanexZeroClientConfig.HUD_TOP_OFFSET.get();
    }

    public static boolean hudShowMapMode() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null ? profile.hudShowMapMode() : FenvanexZeroClientConfig.HUD_SHOW_MAP_MODE.get();
    }

    public static boolean hudShowPersonalStats() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null ? profile.hudShowPersonalStats() : FenvanexZeroClientConfig.HUD_SHOW_PERSONAL_STATS.get();
    }

    public static boolean hudShowRespawn() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null ? profile.hudShowRespawn() : FenvanexZeroClientConfig.HUD_SHOW_RESPAWN.get();
    }

    /**
     * These four HUD layout getters read local config only and never consult the server profile,
     * even when it is enforced.
     */
    public static boolean replaceVanillaHud() {
        return FenvanexZeroClientConfig.HUD_REPLACE_VANILLA.get();
    }

    public static boolean showCombatVitals() {
        return FenvanexZeroClientConfig.HUD_SHOW_COMBAT_VITALS.get();
    }

    public static boolean showParCoolEnergy() {
        return FenvanexZeroClientConfig.HUD_SHOW_PARCOOL_ENERGY.get();
    }

    public static boolean compactHotbar() {
        return FenvanexZeroClientConfig.HUD_COMPACT_HOTBAR.get();
    }

    public static boolean killFeedEnabled() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null ? profile.killFeedEnabled() : FenvanexZeroClientConfig.KILL_FEED_ENABLED.get();
    }

    /**
     * No clamping or validation is applied here, so a server value outside the local config's
     * range is returned unchanged.
     */
    public static int killFeedMaxEntries() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null ? profile.killFeedMaxEntries() : FenvanexZeroClientConfig.KILL_FEED_MAX_ENTRIES.get();
    }

    public static int killFeedDurationTicks() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null ? profile.killFeedDurationTicks() : FenvanexZeroClientConfig.KILL_FEED_DURATION_TICKS.get();
    }

    public static boolean deathRecapEnabled() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null ? profile.deathRecapEnabled() : FenvanexZeroClientConfig.DEATH_RECAP_ENABLED.get();
    }

    public static int deathRecapMaxDurationTicks() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null
                ? profile.deathRecapMaxDurationTicks()
                : FenvanexZeroClientConfig.DEATH_RECAP_MAX_DURATION_TICKS.get();
    }

    public static boolean resultsScreenEnabled() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null ? profile.resultsScreenEnabled() : FenvanexZeroClientConfig.RESULTS_SCREEN_ENABLED.get();
    }

    public static boolean objectiveGuidanceEnabled() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null ? profile.objectiveGuidanceEnabled() : FenvanexZeroClientConfig.OBJECTIVE_GUIDANCE_ENABLED.get();
    }

    public static boolean objectiveRadarEnabled() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null ? profile.objectiveRadarEnabled() : FenvanexZeroClientConfig.OBJECTIVE_RADAR_ENABLED.get();
    }

    public static int objectiveRadarWidth() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null ? profile.objectiveRadarWidth() : FenvanexZeroClientConfig.OBJECTIVE_RADAR_WIDTH.get();
    }

    public static boolean objectiveWorldMarkersEnabled() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null ? profile.objectiveWorldMarkersEnabled() : FenvanexZeroClientConfig.OBJECTIVE_WORLD_MARKERS_ENABLED.get();
    }

    public static boolean objectiveZoneOutlinesEnabled() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null
                ? profile.objectiveZoneOutlinesEnabled()
                : FenvanexZeroClientConfig.OBJECTIVE_ZONE_OUTLINES_ENABLED.get();
    }

    public static int objectiveHologramMaxDistance() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null
                ? profile.objectiveHologramMaxDistance()
                : FenvanexZeroClientConfig.OBJECTIVE_HOLOGRAM_MAX_DISTANCE.get();
    }

    public static int objectiveOutlineMaxDistance() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null
                ? profile.objectiveOutlineMaxDistance()
                : FenvanexZeroClientConfig.OBJECTIVE_OUTLINE_MAX_DISTANCE.get();
    }

    public static boolean bombTacticalRadarEnabled() {
        ServerClientConfigSnapshot profile = enforcedProfile();
        return profile != null
                ? profile.bombTacticalRadarEnabled()
                : FenvanexZeroClientConfig.BOMB_TACTICAL_RADAR_ENABLED.get();
    }

    /**
     * Constant 128, unaffected by both the server profile and local config.
     */
    public static int bombTacticalRadarSize() {
        return 128;
    }

    /**
     * Reads serverProfile directly rather than through enforcedProfile, so the jump engine follows
     * any stored snapshot, enforced or not. With no snapshot stored it is always off.
     */
    public static boolean competitiveJumpEngineEnabled() {
        ServerClientConfigSnapshot profile = serverProfile;
        return profile != null && profile.competitiveJumpEngineEnabled();
    }

    /**
     * The jump-tuning getters from here down return their built-in constants, such as 0.42 here,
     * only when no snapshot is stored. Once any snapshot is stored, its values win even if it is
     * unenforced.
     */
    public static double jumpFatiguePerJump() {
        ServerClientConfigSnapshot profile = serverProfile;
        return profile == null ? 0.42D : profile.jumpFatiguePerJump();
    }

    public static double jumpFatigueGroundRecovery() {
        ServerClientConfigSnapshot profile = serverProfile;
        return profile == null ? 0.055D : profile.jumpFatigueGroundRecovery();
    }

    public static double jumpFatigueAirRecovery() {
        ServerClientConfigSnapshot profile = serverProfile;
        return profile == null ? 0.004D : profile.jumpFatigueAirRecovery();
    }

    public static double jumpHorizontalPenalty() {
        ServerClientConfigSnapshot profile = serverProfile;
        return profile == null ? 0.30D : profile.jumpHorizontalPenalty();
    }

    public static double jumpVerticalPenalty() {
        ServerClientConfigSnapshot profile = serverProfile;
        return profile == null ? 0.10D : profile.jumpVerticalPenalty();
    }

    public static double jumpAirControlPenalty() {
        ServerClientConfigSnapshot profile = serverProfile;
        return profile == null ? 0.35D : profile.jumpAirControlPenalty();
    }

    public static double jumpMinimumHorizontalFactor() {
        ServerClientConfigSnapshot profile = serverProfile;
        return profile == null ? 0.70D : profile.jumpMinimumHorizontalFactor();
    }

    public static double jumpMinimumVerticalFactor() {
        ServerClientConfigSnapshot profile = serverProfile;
        return profile == null ? 0.90D : profile.jumpMinimumVerticalFactor();
    }

    /**
     * Reads the volatile field once and returns that snapshot only if it is enforced. A null
     * result sends every caller to its local config value.
     */
    private static ServerClientConfigSnapshot enforcedProfile() {
        ServerClientConfigSnapshot profile = serverProfile;
        return profile != null && profile.enforced() ? profile : null;
    }

    /**
     * Holds only static state, so it is never instantiated.
     */
    private EffectiveClientConfig() {
    }
}
