/*
 * Declares the client-side Forge config spec. A static initializer defines every entry inside one
 * of three sections, matchHud, combatAwareness and objectiveGuidance, and then builds SPEC once
 * all entries exist. Each public field is the handle other client code reads a setting through.
 * Ranged entries give the default first, then the minimum and maximum. Because push and pop scope
 * keys to a section path, the same key can appear in two sections without clashing, as "enabled"
 * does under matchHud and objectiveGuidance.
 */
package com.fenvanex.zero.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class FenvanexZeroClientConfig {
    /**
     * Assigned last in the static block, after every value handle below has been defined on the
     * same builder.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue HUD_ENABLED;
    public static final ForgeConfigSpec.DoubleValue HUD_SCALE;
    public static final ForgeConfigSpec.DoubleValue HUD_OPACITY;
    public static final ForgeConfigSpec.IntValue HUD_TOP_OFFSET;
    public static final ForgeConfigSpec.BooleanValue HUD_SHOW_MAP_MODE;
    public static final ForgeConfigSpec.BooleanValue HUD_SHOW_PERSONAL_STATS;
    public static final ForgeConfigSpec.BooleanValue HUD_SHOW_RESPAWN;
    public static final ForgeConfigSpec.BooleanValue HUD_REPLACE_VANILLA;
    public static final ForgeConfigSpec.BooleanValue HUD_SHOW_COMBAT_VITALS;
    public static final ForgeConfigSpec.BooleanValue HUD_SHOW_PARCOOL_ENERGY;
    public static final ForgeConfigSpec.BooleanValue HUD_COMPACT_HOTBAR;
    public static final ForgeConfigSpec.BooleanValue KILL_FEED_ENABLED;
    public static final ForgeConfigSpec.IntValue KILL_FEED_MAX_ENTRIES;
    public static final ForgeConfigSpec.IntValue KILL_FEED_DURATION_TICKS;
    public static final ForgeConfigSpec.BooleanValue DEATH_RECAP_ENABLED;
    public static final ForgeConfigSpec.IntValue DEATH_RECAP_MAX_DURATION_TICKS;
    public static final ForgeConfigSpec.BooleanValue RESULTS_SCREEN_ENABLED;
    public static final ForgeConfigSpec.BooleanValue TEAM_OUTLINE_ENABLED;
    public static final ForgeConfigSpec.IntValue TEAM_OUTLINE_MAX_DISTANCE;
    public static final ForgeConfigSpec.BooleanValue INCOMING_FIRE_INDICATORS_ENABLED;
    public static final ForgeConfigSpec.IntValue INCOMING_FIRE_DURATION_TICKS;
    public static final ForgeConfigSpec.DoubleValue INCOMING_FIRE_OPACITY;
    public static final ForgeConfigSpec.IntValue INCOMING_FIRE_RADIUS;
    public static final ForgeConfigSpec.BooleanValue OBJECTIVE_GUIDANCE_ENABLED;
    public static final ForgeConfigSpec.BooleanValue OBJECTIVE_RADAR_ENABLED;
    public static final ForgeConfigSpec.IntValue OBJECTIVE_RADAR_WIDTH;
    public static final ForgeConfigSpec.BooleanValue OBJECTIVE_WORLD_MARKERS_ENABLED;
    public static final ForgeConfigSpec.BooleanValue OBJECTIVE_ZONE_OUTLINES_ENABLED;
    public static final ForgeConfigSpec.IntValue OBJECTIVE_HOLOGRAM_MAX_DISTANCE;
    public static final ForgeConfigSpec.IntValue OBJECTIVE_OUTLINE_MAX_DISTANCE;
    public static final ForgeConfigSpec.BooleanValue BOMB_TACTICAL_RADAR_ENABLED;
    public static final ForgeConfigSpec.IntValue BOMB_TACTICAL_RADAR_SIZE;

    static {
        // One builder collects all three sections, so every push must be matched by a pop before
        // build.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Keys defined until the matching pop live under the matchHud path.
        builder.push("matchHud");
        HUD_ENABLED = builder
                .comment("Render the FenvanexZERO match HUD.")
                .define("enabled", true);
        // Default 0.90, limited to the range 0.50 to 1.50.
        HUD_SCALE = builder
                .comment("HUD scale. Values below 1 make it smaller and leave more room for TaCZ.")
                .defineInRange("scale", 0.90D, 0.50D, 1.50D);
        // Default 0.68. The floor of 0.15 stops panels from being fully transparent through
        // config.
        HUD_OPACITY = builder
                .comment("Background opacity of HUD panels.")
                .defineInRange("opacity", 0.68D, 0.15D, 1.0D);
        // An integer pixel offset from 0 to 120, default 6.
        HUD_TOP_OFFSET = builder
                .comment("Vertical offset of the top score panel in pixels before scaling.")
                .defineInRange("topOffset", 6, 0, 120);
        HUD_SHOW_MAP_MODE = builder
                .comment("Show map and mode under the score panel.")
                .define("showMapAndMode", true);
        HUD_SHOW_PERSONAL_STATS = builder
                .comment("Show kills, deaths, assists and streak in the lower-left corner.")
                .define("showPersonalStats", true);
        HUD_SHOW_RESPAWN = builder
                .comment("Show countdown, respawn and spawn-protection messages near screen center.")
                .define("showRespawnMessages", true);
        HUD_REPLACE_VANILLA = builder
                .comment("Replace Minecraft health, armor, hunger, experience and hotbar widgets during matches.")
                .define("replaceVanillaHud", true);
        HUD_SHOW_COMBAT_VITALS = builder
                .comment("Show FenvanexZERO numeric health and armor bars in the lower-left corner.")
                .define("showCombatVitals", true);
        HUD_SHOW_PARCOOL_ENERGY = builder
                .comment("Move the optional ParCool stamina meter into the FenvanexZERO combat-vitals panel during matches.")
                .define("showParCoolEnergy", true);
        HUD_COMPACT_HOTBAR = builder
                .comment("Show the compact FenvanexZERO weapon-slot strip instead of the vanilla hotbar.")
                .define("compactHotbar", true);
        KILL_FEED_ENABLED = builder
                .comment("Show recent eliminations in the upper-right corner.")
                .define("killFeedEnabled", true);
        // Between 1 and 12 entries, default 6.
        KILL_FEED_MAX_ENTRIES = builder
                .comment("Maximum number of simultaneous kill-feed entries.")
                .defineInRange("killFeedMaxEntries", 6, 1, 12);
        // The default of 120 ticks is 6 seconds; the allowed range runs from 1 second (20) to 20
        // seconds (400).
        KILL_FEED_DURATION_TICKS = builder
                .comment("How long each kill-feed entry remains visible. 20 ticks = 1 second.")
                .defineInRange("killFeedDurationTicks", 120, 20, 400);
        DEATH_RECAP_ENABLED = builder
                .comment("Show killer, weapon, distance and damage details after death.")
                .define("deathRecapEnabled", true);
        // The default of 240 ticks is 12 seconds; the range runs from 2 seconds (40) to 60 seconds
        // (1200).
        DEATH_RECAP_MAX_DURATION_TICKS = builder
                .comment("Maximum death-card lifetime after the player is no longer waiting to respawn.")
                .defineInRange("deathRecapMaxDurationTicks", 240, 40, 1200);
        RESULTS_SCREEN_ENABLED = builder
                .comment("Automatically open the full post-match results screen.")
                .define("resultsScreenEnabled", true);
        // Closes matchHud. Without it, the next section would nest inside matchHud and its keys
        // would move to a different path.
        builder.pop();

        builder.push("combatAwareness");
        TEAM_OUTLINE_ENABLED = builder
                .comment("Show a compact ALLY plate above living teammates. The plate uses normal depth "
                        + "and a line-of-sight check, so walls hide it.")
                .define("teamOutlineEnabled", true);
        // Default 96 blocks, range 8 to 256.
        TEAM_OUTLINE_MAX_DISTANCE = builder
                .comment("Maximum distance in blocks at which ally plates are rendered.")
                .defineInRange("teamOutlineMaxDistance", 96, 8, 256);
        INCOMING_FIRE_INDICATORS_ENABLED = builder
                .comment("Show small semi-transparent arrows around the crosshair for incoming gunfire.")
                .define("incomingFireIndicatorsEnabled", true);
        // The default of 18 ticks is 0.9 seconds; the range runs from 0.3 seconds (6) to 4 seconds
        // (80).
        INCOMING_FIRE_DURATION_TICKS = builder
                .comment("Lifetime of one incoming-fire arrow. 20 ticks = 1 second.")
                .defineInRange("incomingFireDurationTicks", 18, 6, 80);
        // Default 0.58, the same 0.15 to 1.0 range as the HUD panel opacity.
        INCOMING_FIRE_OPACITY = builder
                .comment("Maximum opacity of incoming-fire arrows.")
                .defineInRange("incomingFireOpacity", 0.58D, 0.15D, 1.0D);
        // Default 25 GUI pixels, range 14 to 64.
        INCOMING_FIRE_RADIUS = builder
                .comment("Distance of incoming-fire arrows from the crosshair in GUI pixels.")
                .defineInRange("incomingFireRadius", 25, 14, 64);
        // Closes combatAwareness before the objective entries are defined.
        builder.pop();

        // This section's "enabled" key is separate from the one under matchHud because it sits on
        // a different path.
        builder.push("objectiveGuidance");
        OBJECTIVE_GUIDANCE_ENABLED = builder
                .comment("Enable client-side objective navigation for modes such as Domination.")
                .define("enabled", true);
        OBJECTIVE_RADAR_ENABLED = builder
                .comment("Show a thin objective direction strip below the match score.")
                .define("radarEnabled", true);
        // Default 270 pixels before HUD scaling, range 140 to 520.
        OBJECTIVE_RADAR_WIDTH = builder
                .comment("Width of the objective radar strip in GUI pixels before HUD scaling.")
                .defineInRange("radarWidth", 270, 140, 520);
        OBJECTIVE_WORLD_MARKERS_ENABLED = builder
                .comment("Render objective holograms in the world, visible through walls.")
                .define("worldMarkersEnabled", true);
        OBJECTIVE_ZONE_OUTLINES_ENABLED = builder
                .comment("Render the real capture-zone boundary when the player is nearby.")
                .define("zoneOutlinesEnabled", true);
        // Default 192 blocks, range 24 to 1024.
        OBJECTIVE_HOLOGRAM_MAX_DISTANCE = builder
                .comment("Maximum objective hologram distance in blocks.")
                .defineInRange("hologramMaxDistance", 192, 24, 1024);
        // Default 36 blocks, range 8 to 160, a much shorter reach than the hologram distance
        // above.
        OBJECTIVE_OUTLINE_MAX_DISTANCE = builder
                .comment("Maximum capture-zone boundary distance in blocks.")
                .defineInRange("outlineMaxDistance", 36, 8, 160);
        BOMB_TACTICAL_RADAR_ENABLED = builder
                .comment("Show the north-up tactical map in Search and Destroy.")
                .define("bombTacticalRadarEnabled", true);
        // The entry is still defined and range-checked, with default 108 in the range 72 to 180,
        // so existing config files keep the key.
        BOMB_TACTICAL_RADAR_SIZE = builder
                .comment("Legacy compatibility value. Radar 2.0 always renders at 128 GUI pixels.")
                .defineInRange("bombTacticalRadarSize", 108, 72, 180);
        // Closes the last section; the builder must be back at the root before build.
        builder.pop();

        // build captures only the entries defined before it, which is why it runs after every
        // define call.
        SPEC = builder.build();
    }

    /**
     * Only static fields are exposed, so the class is never instantiated.
     */
    private FenvanexZeroClientConfig() {
    }
}
