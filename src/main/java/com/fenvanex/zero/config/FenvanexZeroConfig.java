/*
 * Declares every server option of the mod and gives out one typed read handle per option. The
 * static initializer runs a single Forge builder through nested sections: modules, data,
 * mapEditor, arenaRuntime, matchRuntime with its sub-sections, stability, clientPolicy, and a
 * root-level debug flag. It finishes by building SPEC. The push and pop calls around each define
 * fix the path of its key in the file, so the order of those calls matters as much as the keys.
 * Map-editor throughput options should be read through the effective getters at the bottom, which
 * swap specific legacy numbers for larger expanded ones before returning.
 */
package com.fenvanex.zero.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Config spec for FenvanexZERO plus one typed handle per option. Every handle is created in the
 * static initializer during a single builder pass. The handles are only usable once SPEC has been
 * registered and its file loaded, because get() reads the loaded config.
 */
public final class FenvanexZeroConfig {
    /**
     * Assigned only at the end of the static initializer, after the last define call, so it holds
     * every handle declared in this class. The handles read their values through this spec once it
     * is loaded.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * The legacy values are compared against loaded numbers in the effective getters. A loaded
     * value exactly equal to one of them is returned as the matching expanded value. 16_777_216 is
     * 2^24 blocks, a quarter of the expanded 2^26 volume. They are private because only the
     * getters below use them.
     */
    private static final long LEGACY_MAX_SNAPSHOT_VOLUME = 16_777_216L;
    private static final int LEGACY_SNAPSHOT_BLOCKS_PER_TICK = 4_096;
    private static final int LEGACY_DEPLOY_BLOCKS_PER_TICK = 4_096;
    private static final int LEGACY_FINALIZE_BLOCKS_PER_TICK = 4_096;
    private static final int LEGACY_CLEAR_BLOCKS_PER_TICK = 8_192;
    /**
     * One legacy budget of 4 ms is shared by the snapshot, deploy and clear millisecond options,
     * so all three getters turn a loaded 4 into the same expanded 6.
     */
    private static final int LEGACY_TASK_MILLISECONDS_PER_TICK = 4;

    /**
     * Each expanded value serves twice: as the default passed to defineInRange and as the
     * substitute returned when the matching legacy value is loaded. Editing one of these constants
     * therefore moves both the default written to a fresh file and the value a legacy-valued entry
     * is read as. 67_108_864 is 2^26, for example a 512 × 512 × 256 region.
     */
    public static final long EXPANDED_MAX_SNAPSHOT_VOLUME = 67_108_864L;
    public static final int EXPANDED_SNAPSHOT_BLOCKS_PER_TICK = 8_192;
    public static final int EXPANDED_DEPLOY_BLOCKS_PER_TICK = 8_192;
    public static final int EXPANDED_FINALIZE_BLOCKS_PER_TICK = 8_192;
    /**
     * Clearing keeps twice the block rate of snapshot, deploy and finalize, the same 2:1 ratio as
     * the legacy pair of 8_192 and 4_096.
     */
    public static final int EXPANDED_CLEAR_BLOCKS_PER_TICK = 16_384;
    public static final int EXPANDED_TASK_MILLISECONDS_PER_TICK = 6;

    /**
     * The five module switches all default to true. Nothing in this class reads them; they only
     * carry the loaded values to their callers.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_DATA_MODULE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MATCH_MODULE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MAP_MODULE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_SHOP_MODULE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_INTEGRATION_MODULE;

    /**
     * Lives alone in the "data" section, so its key path is data.generateStarterData.
     */
    public static final ForgeConfigSpec.BooleanValue GENERATE_STARTER_DATA;
    /**
     * Read this through effectiveMaxSnapshotVolume rather than get() so the legacy substitution
     * applies. The same holds for the snapshot, deploy, finalize and clear throughput handles that
     * follow, each of which has its own effective getter.
     */
    public static final ForgeConfigSpec.LongValue MAX_SNAPSHOT_VOLUME;
    public static final ForgeConfigSpec.IntValue SNAPSHOT_BLOCKS_PER_TICK;
    public static final ForgeConfigSpec.IntValue SNAPSHOT_MAX_MILLISECONDS_PER_TICK;
    /**
     * Declared among the throughput fields but defined after the clear options. The file layout
     * follows define order, not the order in which the fields are declared.
     */
    public static final ForgeConfigSpec.IntValue SELECTION_OUTLINE_INTERVAL_TICKS;
    public static final ForgeConfigSpec.IntValue DEPLOY_BLOCKS_PER_TICK;
    public static final ForgeConfigSpec.IntValue DEPLOY_MAX_MILLISECONDS_PER_TICK;
    public static final ForgeConfigSpec.IntValue FINALIZE_BLOCKS_PER_TICK;
    public static final ForgeConfigSpec.IntValue CLEAR_BLOCKS_PER_TICK;
    public static final ForgeConfigSpec.IntValue CLEAR_MAX_MILLISECONDS_PER_TICK;
    /**
     * This option has an effective getter but no legacy pair, so get() and
     * effectiveClearEntitiesPerTick always return the same number.
     */
    public static final ForgeConfigSpec.IntValue CLEAR_ENTITIES_PER_TICK;
    public static final ForgeConfigSpec.IntValue SELECTION_MAX_OUTLINE_PARTICLES;
    /**
     * Together with SELECTION_MAX_OUTLINE_PARTICLES, this caps per-refresh editor visuals. Both
     * sit in mapEditor next to the throughput budgets.
     */
    public static final ForgeConfigSpec.IntValue MARKER_MAX_RENDERED;

    /**
     * The arenaRuntime handles, including ARENA_FULL_SNAPSHOT_VALIDATION below, all sit under the
     * arenaRuntime path. Only the interval and chunk count are bounded integers.
     */
    public static final ForgeConfigSpec.BooleanValue ARENA_APPLY_MAP_ENVIRONMENT;
    public static final ForgeConfigSpec.BooleanValue ARENA_PROTECT_INACTIVE;
    public static final ForgeConfigSpec.IntValue ARENA_ENTRY_CHECK_INTERVAL_TICKS;
    public static final ForgeConfigSpec.IntValue ARENA_MAX_PRELOAD_CHUNKS;

    /**
     * Defaults to false while the other arenaRuntime switches default to true. Full validation
     * therefore stays off unless a file turns it on.
     */
    public static final ForgeConfigSpec.BooleanValue ARENA_FULL_SNAPSHOT_VALIDATION;

    /**
     * The matchRuntime handles start here. Every option from this field through the lobby handles
     * is defined after push("matchRuntime"), so their keys carry that prefix, plus one more
     * segment for the domination, rounds, bomb, competitiveMovement and economy groups.
     */
    public static final ForgeConfigSpec.IntValue MATCH_DEFAULT_COUNTDOWN_SECONDS;
    public static final ForgeConfigSpec.BooleanValue TEAM_AUTO_ASSIGN_ON_JOIN;
    public static final ForgeConfigSpec.BooleanValue TEAM_AUTO_BALANCE_ON_START;
    public static final ForgeConfigSpec.BooleanValue TEAM_LOCK_ON_COUNTDOWN;
    /**
     * Set to 0 to demand exactly equal red and blue counts. The upper bound of 64 allows very
     * uneven teams.
     */
    public static final ForgeConfigSpec.IntValue TEAM_MAX_SIZE_DIFFERENCE;
    /**
     * The tick options below are counted at 20 ticks per second. The default of 100 is 5 seconds,
     * and the 12000 ceiling is 10 minutes.
     */
    public static final ForgeConfigSpec.IntValue RESPAWN_DELAY_TICKS;
    public static final ForgeConfigSpec.IntValue SPAWN_PROTECTION_TICKS;
    public static final ForgeConfigSpec.IntValue SPAWN_RECENT_USE_COOLDOWN_TICKS;
    public static final ForgeConfigSpec.IntValue COMBAT_ASSIST_WINDOW_TICKS;
    /**
     * A double, unlike the surrounding tick counts, so a fractional threshold such as 0.5 is
     * accepted. The range runs from 0.0 to 10_000.0.
     */
    public static final ForgeConfigSpec.DoubleValue COMBAT_ASSIST_MIN_DAMAGE;

    // Legacy option kept for config compatibility.
    public static final ForgeConfigSpec.BooleanValue COMBAT_CHAT_KILL_FEED;
    /** Optional chat duplicate for the dedicated HUD kill feed. Disabled by default. */
    public static final ForgeConfigSpec.BooleanValue UI_CHAT_KILL_FEED;

    // Domination server policy.
    public static final ForgeConfigSpec.IntValue DOMINATION_SCORE_INTERVAL_TICKS;
    /**
     * The domination fields are defined in their own nested section, so their keys read
     * matchRuntime.domination.<key>. pointsPerZone must be at least 1, while the full-control
     * bonus may be 0.
     */
    public static final ForgeConfigSpec.IntValue DOMINATION_POINTS_PER_ZONE;
    public static final ForgeConfigSpec.IntValue DOMINATION_FULL_CONTROL_BONUS_POINTS;
    /**
     * The key "announcementsEnabled" appears again under economy. The two never collide because
     * their section paths differ.
     */
    public static final ForgeConfigSpec.BooleanValue DOMINATION_ANNOUNCEMENTS_ENABLED;
    public static final ForgeConfigSpec.BooleanValue DOMINATION_SOUNDS_ENABLED;
    /**
     * An integer penalty weight with a default of 12_000 and a ceiling of 1_000_000. This class
     * gives it no unit; its scale only matters relative to how the spawn scorer combines it.
     */
    public static final ForgeConfigSpec.IntValue DOMINATION_SPAWN_OBJECTIVE_RISK_PENALTY;

    /**
     * The round timings are all ticks. The defaults are 200 for preparation (10 s), 160 after a
     * round (8 s) and 200 at halftime (10 s), each capped at 2400 ticks (2 minutes).
     */
    public static final ForgeConfigSpec.IntValue ROUND_PREPARATION_TICKS;
    public static final ForgeConfigSpec.IntValue ROUND_POST_TICKS;
    public static final ForgeConfigSpec.IntValue ROUND_HALFTIME_TICKS;
    /**
     * The default is 5 rounds, and 0 is a valid value with its own meaning in the option text.
     * Callers must handle 0 rather than divide by it.
     */
    public static final ForgeConfigSpec.IntValue ROUND_HALFTIME_AFTER_ROUNDS;
    public static final ForgeConfigSpec.BooleanValue ROUND_RESTORE_MAP_EACH_ROUND;
    /**
     * Both restore switches default to true. The tracked-block cap below bounds the journal that
     * sparse restore relies on.
     */
    public static final ForgeConfigSpec.BooleanValue ROUND_SPARSE_RESTORE_ENABLED;
    /**
     * Ranges from 1024 to 4_194_304 (2^22) candidate positions, with a default of 250_000, so even
     * the minimum leaves room for small rounds.
     */
    public static final ForgeConfigSpec.IntValue ROUND_SPARSE_RESTORE_MAX_TRACKED_BLOCKS;
    public static final ForgeConfigSpec.BooleanValue ROUND_EQUIPMENT_DROP_ON_ELIMINATION;
    public static final ForgeConfigSpec.BooleanValue ROUND_EQUIPMENT_BLOCK_CONTAINERS;

    // Search & Destroy timing and objective interactions.
    public static final ForgeConfigSpec.IntValue BOMB_PREPARATION_TICKS;
    /**
     * The round duration is in seconds while every other bomb timing is in ticks. The default of
     * 105 s equals 2100 ticks, and the floor of 60 s equals 1200 ticks.
     */
    public static final ForgeConfigSpec.IntValue BOMB_ROUND_DURATION_SECONDS;
    public static final ForgeConfigSpec.IntValue BOMB_PLANT_TICKS;
    /**
     * Both defuse times share the range 20 to 1200 ticks. The defaults are 160 ticks (8 s) without
     * a kit and 90 ticks (4.5 s) with one. The spec itself does not force the kit time below the
     * plain time.
     */
    public static final ForgeConfigSpec.IntValue BOMB_DEFUSE_TICKS;
    public static final ForgeConfigSpec.IntValue BOMB_DEFUSE_KIT_TICKS;
    /**
     * Defaults to 800 ticks, 40 seconds from plant to detonation, within a range of 100 to 2400
     * ticks (5 s to 2 min). The plant hold defaults to 80 ticks (4 s).
     */
    public static final ForgeConfigSpec.IntValue BOMB_FUSE_TICKS;
    /**
     * The three bomb distances are doubles. The defuse radius is bounded to 0.5–8.0, the explosion
     * radius to 0–64 and the move tolerance to 0–4.
     */
    public static final ForgeConfigSpec.DoubleValue BOMB_DEFUSE_RADIUS;
    public static final ForgeConfigSpec.DoubleValue BOMB_EXPLOSION_RADIUS;
    public static final ForgeConfigSpec.DoubleValue BOMB_INTERACTION_MOVE_TOLERANCE;
    /**
     * Both team rewards default to 300 each and may be set to 0. They are separate from the
     * economy section's kill and round rewards.
     */
    public static final ForgeConfigSpec.IntValue BOMB_PLANT_TEAM_REWARD;
    public static final ForgeConfigSpec.IntValue BOMB_DEFUSE_TEAM_REWARD;
    /**
     * The three radar timings default to 30, 6 and 60 ticks, that is 1.5 s, 0.3 s and 3 s.
     */
    public static final ForgeConfigSpec.IntValue BOMB_RADAR_SHOT_REVEAL_TICKS;
    public static final ForgeConfigSpec.IntValue BOMB_RADAR_SPRINT_GRACE_TICKS;
    public static final ForgeConfigSpec.IntValue BOMB_RADAR_QUESTION_TICKS;

    // Radar noise radius policy.
    public static final ForgeConfigSpec.DoubleValue SOUND_GUNSHOT_RADIUS;
    /**
     * The sound radii are defined inside the "bomb" section, so their keys live under
     * matchRuntime.bomb even though the fields are grouped apart here.
     */
    public static final ForgeConfigSpec.DoubleValue SOUND_SUPPRESSED_GUNSHOT_RADIUS;
    public static final ForgeConfigSpec.DoubleValue SOUND_SPRINT_RADIUS;
    public static final ForgeConfigSpec.DoubleValue SOUND_JUMP_RADIUS;
    public static final ForgeConfigSpec.DoubleValue SOUND_LANDING_RADIUS;
    /**
     * Bounded to 0.0–1.0, so it can only shrink a radius. Applied to the default unsuppressed
     * gunshot, 96 × 0.55 gives 52.8.
     */
    public static final ForgeConfigSpec.DoubleValue SOUND_OCCLUSION_MULTIPLIER;
    /**
     * Bounded to 1–40 ticks with a default of 6, the same as radarSprintGraceTicks.
     */
    public static final ForgeConfigSpec.IntValue SOUND_FOOTSTEP_INTERVAL_TICKS;

    // Competitive jump engine tuning.
    public static final ForgeConfigSpec.BooleanValue MOVEMENT_COMPETITIVE_ENABLED;
    /**
     * Several movement values that follow keep their keys and ranges although their option text
     * marks them legacy. Their bounds are still enforced when the file loads, so an existing entry
     * stays readable.
     */
    public static final ForgeConfigSpec.DoubleValue MOVEMENT_FIRST_JUMP_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue MOVEMENT_REPEAT_JUMP_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue MOVEMENT_SPAM_JUMP_MULTIPLIER;
    public static final ForgeConfigSpec.IntValue MOVEMENT_FIRST_LANDING_TICKS;
    public static final ForgeConfigSpec.IntValue MOVEMENT_REPEAT_LANDING_TICKS;
    public static final ForgeConfigSpec.IntValue MOVEMENT_SPAM_LANDING_TICKS;
    public static final ForgeConfigSpec.DoubleValue MOVEMENT_LANDING_SPEED_MULTIPLIER;
    /**
     * The key chainResetTicks is bounded to 1–100 with a default of 20 ticks, one second.
     */
    public static final ForgeConfigSpec.IntValue MOVEMENT_CHAIN_RESET_TICKS;
    public static final ForgeConfigSpec.DoubleValue MOVEMENT_AIR_HORIZONTAL_CAP;
    /**
     * The displacement and upward caps use different ranges from the legacy air cap: both run
     * 0.1–4.0, with defaults of 0.48 and 0.46.
     */
    public static final ForgeConfigSpec.DoubleValue MOVEMENT_MAX_HORIZONTAL_DISPLACEMENT;
    public static final ForgeConfigSpec.DoubleValue MOVEMENT_UPWARD_VELOCITY_CAP;
    /**
     * Resent every 20 ticks by default, once a second. The floor of 1 allows a resend every tick.
     */
    public static final ForgeConfigSpec.IntValue MOVEMENT_PARCOOL_RESYNC_TICKS;
    // Continuous jump fatigue.
    public static final ForgeConfigSpec.DoubleValue MOVEMENT_FATIGUE_PER_JUMP;
    /**
     * At the default recovery of 0.055 per grounded tick, a fatigue of 1.0 takes 1 / 0.055 ≈ 18.2,
     * so 19 ticks, just under one second, to drain. Air recovery defaults to 0.004, about fourteen
     * times slower.
     */
    public static final ForgeConfigSpec.DoubleValue MOVEMENT_FATIGUE_GROUND_RECOVERY;
    public static final ForgeConfigSpec.DoubleValue MOVEMENT_FATIGUE_AIR_RECOVERY;
    /**
     * The three penalties are maximum reductions at full fatigue. They are capped at 0.8, 0.5 and
     * 0.8, so none of them can remove motion entirely.
     */
    public static final ForgeConfigSpec.DoubleValue MOVEMENT_HORIZONTAL_FATIGUE_PENALTY;
    public static final ForgeConfigSpec.DoubleValue MOVEMENT_VERTICAL_FATIGUE_PENALTY;
    public static final ForgeConfigSpec.DoubleValue MOVEMENT_AIR_CONTROL_FATIGUE_PENALTY;
    /**
     * The floor defaults equal 1 minus the matching penalty defaults: 1 − 0.30 = 0.70 and 1 − 0.10
     * = 0.90. At default settings, the floor and the full-fatigue factor therefore coincide.
     */
    public static final ForgeConfigSpec.DoubleValue MOVEMENT_MIN_HORIZONTAL_FACTOR;
    public static final ForgeConfigSpec.DoubleValue MOVEMENT_MIN_VERTICAL_FACTOR;

    // Round money loop.
    public static final ForgeConfigSpec.IntValue ECONOMY_STARTING_MONEY;
    /**
     * Allows 0 to 1_000_000 independently of startingMoney. Nothing in the spec stops a file from
     * setting startingMoney above maxMoney.
     */
    public static final ForgeConfigSpec.IntValue ECONOMY_MAX_MONEY;
    public static final ForgeConfigSpec.IntValue ECONOMY_ROUND_WIN_REWARD;
    public static final ForgeConfigSpec.IntValue ECONOMY_LOSS_REWARD_BASE;
    public static final ForgeConfigSpec.IntValue ECONOMY_LOSS_REWARD_STEP;
    /**
     * The loss-reward defaults line up so that 1800 + 3 × 500 = 3300, the default maximum.
     */
    public static final ForgeConfigSpec.IntValue ECONOMY_LOSS_REWARD_MAX;
    public static final ForgeConfigSpec.IntValue ECONOMY_DRAW_REWARD;
    public static final ForgeConfigSpec.IntValue ECONOMY_KILL_REWARD;
    public static final ForgeConfigSpec.BooleanValue ECONOMY_ANNOUNCEMENTS_ENABLED;
    /**
     * Both flags default to true. They sit under the economy key path even though they affect
     * equipment as well as money.
     */
    public static final ForgeConfigSpec.BooleanValue ECONOMY_RESET_AT_HALFTIME;
    public static final ForgeConfigSpec.BooleanValue ECONOMY_STARTER_SIDEARM_ENABLED;
    /**
     * Uses a plain define with a string default, so any string value passes the spec. This differs
     * from classChangePolicy, which is restricted to a list.
     */
    public static final ForgeConfigSpec.ConfigValue<String> ECONOMY_STARTER_SIDEARM_PREFERRED;
    /**
     * Bounded to 0–8 reserve magazines, with a default of 2.
     */
    public static final ForgeConfigSpec.IntValue ECONOMY_STARTER_SIDEARM_RESERVE_MAGAZINES;

    // Class selection policy.
    public static final ForgeConfigSpec.ConfigValue<String> CLASS_CHANGE_POLICY;
    public static final ForgeConfigSpec.BooleanValue CLASS_ENFORCE_TEAM_LIMITS;
    /**
     * The two class enforcement flags default to true and sit directly under matchRuntime, with no
     * section of their own.
     */
    public static final ForgeConfigSpec.BooleanValue CLASS_ENFORCE_PARCOOL;

    // Match results and rotation voting.
    public static final ForgeConfigSpec.IntValue RESULTS_SCREEN_DURATION_TICKS;
    public static final ForgeConfigSpec.IntValue ROTATION_VOTE_DURATION_TICKS;
    public static final ForgeConfigSpec.BooleanValue ROTATION_AUTO_CYCLE;

    // Match flow watchdog and retries.
    public static final ForgeConfigSpec.IntValue FLOW_OPERATION_TIMEOUT_TICKS;
    /**
     * A value of 0 is allowed and means no retries remain for the cycle.
     */
    public static final ForgeConfigSpec.IntValue FLOW_MAX_RETRIES;
    public static final ForgeConfigSpec.IntValue FLOW_AUTO_STEP_INTERVAL_TICKS;
    /**
     * Both hold times may be 0. The defaults are 200 ticks (10 s) for results and 60 ticks (3 s)
     * after a vote.
     */
    public static final ForgeConfigSpec.IntValue FLOW_RESULTS_HOLD_TICKS;
    public static final ForgeConfigSpec.IntValue FLOW_POST_VOTE_HOLD_TICKS;
    public static final ForgeConfigSpec.BooleanValue FLOW_AUTO_RETRY_FAILED_MAPS;

    // Lobby ready check and automatic start.
    public static final ForgeConfigSpec.BooleanValue LOBBY_AUTO_START;
    public static final ForgeConfigSpec.BooleanValue LOBBY_REQUIRE_READY_FOR_START;
    public static final ForgeConfigSpec.IntValue LOBBY_MIN_READY_PLAYERS;
    /**
     * A fraction from 0.0 to 1.0, not a percentage from 0 to 100, despite the name. Writing 75
     * would fall outside the range.
     */
    public static final ForgeConfigSpec.DoubleValue LOBBY_REQUIRED_READY_PERCENT;
    public static final ForgeConfigSpec.IntValue LOBBY_AUTO_START_COUNTDOWN_SECONDS;
    /**
     * Bounded to 5–200 ticks. The default of 20 ticks checks once per second.
     */
    public static final ForgeConfigSpec.IntValue LOBBY_AUTO_START_CHECK_INTERVAL_TICKS;

    // Periodic audit of stale match state.
    public static final ForgeConfigSpec.IntValue STABILITY_AUDIT_INTERVAL_TICKS;
    /**
     * The stability handles are defined in their own top-level "stability" section after
     * matchRuntime is closed. All three switches default to true.
     */
    public static final ForgeConfigSpec.BooleanValue STABILITY_REMOVE_ORPHAN_CLASS_ITEMS;
    public static final ForgeConfigSpec.BooleanValue STABILITY_BLOCK_MATCH_CONTAINERS;
    public static final ForgeConfigSpec.BooleanValue STABILITY_AUTO_REPAIR_CLASS_STATE;

    // Server-enforced client HUD profile; overrides each connected player's client config until disconnect.
    public static final ForgeConfigSpec.BooleanValue CLIENT_POLICY_ENFORCED;
    /** Render the FenvanexZERO match HUD on connected clients. */
    public static final ForgeConfigSpec.BooleanValue CLIENT_HUD_ENABLED;
    /**
     * Scale and opacity are doubles bounded to 0.5–1.5 and 0.15–1.0. They are defined with
     * D-suffixed literals so the double overload of defineInRange is chosen.
     */
    public static final ForgeConfigSpec.DoubleValue CLIENT_HUD_SCALE;
    public static final ForgeConfigSpec.DoubleValue CLIENT_HUD_OPACITY;
    public static final ForgeConfigSpec.IntValue CLIENT_HUD_TOP_OFFSET;
    /**
     * The HUD toggles and kill-feed and recap settings down to CLIENT_RESULTS_SCREEN_ENABLED are
     * defined without a comment call, so their file entries carry no description.
     */
    public static final ForgeConfigSpec.BooleanValue CLIENT_HUD_SHOW_MAP_MODE;
    public static final ForgeConfigSpec.BooleanValue CLIENT_HUD_SHOW_PERSONAL_STATS;
    public static final ForgeConfigSpec.BooleanValue CLIENT_HUD_SHOW_RESPAWN;
    public static final ForgeConfigSpec.BooleanValue CLIENT_KILL_FEED_ENABLED;
    /**
     * Kill-feed entries are bounded to 1–12 with a default of 6. The duration runs from 20 to 400
     * ticks with a default of 120 (6 s).
     */
    public static final ForgeConfigSpec.IntValue CLIENT_KILL_FEED_MAX_ENTRIES;
    public static final ForgeConfigSpec.IntValue CLIENT_KILL_FEED_DURATION_TICKS;
    public static final ForgeConfigSpec.BooleanValue CLIENT_DEATH_RECAP_ENABLED;
    public static final ForgeConfigSpec.IntValue CLIENT_DEATH_RECAP_MAX_DURATION_TICKS;
    public static final ForgeConfigSpec.BooleanValue CLIENT_RESULTS_SCREEN_ENABLED;

    /**
     * The objective guidance handles live under clientPolicy.objectiveGuidance, a sibling of
     * matchHud. The key "enabled" repeats in both sections without clashing.
     */
    public static final ForgeConfigSpec.BooleanValue CLIENT_OBJECTIVE_GUIDANCE_ENABLED;
    public static final ForgeConfigSpec.BooleanValue CLIENT_OBJECTIVE_RADAR_ENABLED;
    public static final ForgeConfigSpec.IntValue CLIENT_OBJECTIVE_RADAR_WIDTH;
    public static final ForgeConfigSpec.BooleanValue CLIENT_OBJECTIVE_WORLD_MARKERS_ENABLED;
    public static final ForgeConfigSpec.BooleanValue CLIENT_OBJECTIVE_ZONE_OUTLINES_ENABLED;
    /**
     * Both distances are integers. The defaults are 192 for holograms and 36 for outlines.
     */
    public static final ForgeConfigSpec.IntValue CLIENT_OBJECTIVE_HOLOGRAM_MAX_DISTANCE;
    public static final ForgeConfigSpec.IntValue CLIENT_OBJECTIVE_OUTLINE_MAX_DISTANCE;
    public static final ForgeConfigSpec.BooleanValue CLIENT_BOMB_TACTICAL_RADAR_ENABLED;
    public static final ForgeConfigSpec.IntValue CLIENT_BOMB_TACTICAL_RADAR_SIZE;

    /**
     * Defined after the clientPolicy section is fully closed, so its key sits at the root of the
     * file.
     */
    public static final ForgeConfigSpec.BooleanValue DEBUG_LOGGING;

    static {
        // A single builder is threaded through every define. Each push adds one path segment until
        // its matching pop, so an unbalanced pair would shift every key defined after it into the
        // wrong section.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Five module switches form the first top-level section, closed immediately after.
        builder.push("modules");
        ENABLE_DATA_MODULE = builder
                .comment("Enable JSON definition loading and validation.")
                .define("data", true);
        ENABLE_MATCH_MODULE = builder
                .comment("Enable the authoritative match lifecycle module.")
                .define("match", true);
        ENABLE_MAP_MODULE = builder
                .comment("Enable the map registry and restoration module.")
                .define("maps", true);
        ENABLE_SHOP_MODULE = builder
                .comment("Enable the server-side shop module.")
                .define("shop", true);
        ENABLE_INTEGRATION_MODULE = builder
                .comment("Enable bridges for optional mods such as TaCZ and KubeJS.")
                .define("integrations", true);
        builder.pop();

        builder.push("data");
        GENERATE_STARTER_DATA = builder
                .comment("Create optional starter override JSON. Official modes and native arsenal work without copying these files.")
                .define("generateStarterData", true);
        builder.pop();

        // The mapEditor section holds the throughput budgets that the effective getters read, plus
        // the editor visual caps.
        builder.push("mapEditor");
        // The L-suffixed default and bounds select the long overload of defineInRange, which
        // yields the LongValue type this field needs. The ceiling 268_435_456 is 2^28, four times
        // the expanded default.
        MAX_SNAPSHOT_VOLUME = builder
                .comment("Maximum number of blocks that may be stored in a single .lzmap snapshot.")
                .defineInRange("maxSnapshotVolume", EXPANDED_MAX_SNAPSHOT_VOLUME, 1L, 268_435_456L);
        // The per-tick block caps run from 64 to 1_048_576 (2^20). The clear cap alone allows up
        // to 2_097_152.
        SNAPSHOT_BLOCKS_PER_TICK = builder
                .comment("Maximum blocks scanned per server tick while saving a snapshot.")
                .defineInRange("snapshotBlocksPerTick", EXPANDED_SNAPSHOT_BLOCKS_PER_TICK, 64, 1_048_576);
        // The millisecond budgets accept 1–100. At 20 ticks per second a tick lasts 50 ms, so any
        // value above 50 is longer than a whole tick.
        SNAPSHOT_MAX_MILLISECONDS_PER_TICK = builder
                .comment("Soft server-thread time budget for snapshot scanning per tick.")
                .defineInRange("snapshotMaxMillisecondsPerTick", EXPANDED_TASK_MILLISECONDS_PER_TICK, 1, 100);
        DEPLOY_BLOCKS_PER_TICK = builder
                .comment("Maximum snapshot blocks processed per server tick while generating a map.")
                .defineInRange("deployBlocksPerTick", EXPANDED_DEPLOY_BLOCKS_PER_TICK, 64, 1_048_576);
        DEPLOY_MAX_MILLISECONDS_PER_TICK = builder
                .comment("Soft server-thread time budget for map generation and finalization per tick.")
                .defineInRange("deployMaxMillisecondsPerTick", EXPANDED_TASK_MILLISECONDS_PER_TICK, 1, 100);
        FINALIZE_BLOCKS_PER_TICK = builder
                .comment("Maximum changed positions finalized for lighting and neighbor updates per tick.")
                .defineInRange("finalizeBlocksPerTick", EXPANDED_FINALIZE_BLOCKS_PER_TICK, 64, 1_048_576);
        // The clear cap counts real removals only. Its larger range and default match the 2:1
        // clear ratio of the constants above.
        CLEAR_BLOCKS_PER_TICK = builder
                .comment("Maximum actual block removals per server tick. Empty comparisons remain time-bounded.")
                .defineInRange("clearBlocksPerTick", EXPANDED_CLEAR_BLOCKS_PER_TICK, 64, 2_097_152);
        CLEAR_MAX_MILLISECONDS_PER_TICK = builder
                .comment("Soft server-thread time budget for map clearing per tick.")
                .defineInRange("clearMaxMillisecondsPerTick", EXPANDED_TASK_MILLISECONDS_PER_TICK, 1, 100);
        // The only mapEditor rate with a literal default of 256 instead of a shared constant, and
        // one with no legacy substitution.
        CLEAR_ENTITIES_PER_TICK = builder
                .comment("Maximum non-player entities discarded per tick during a map clear task.")
                .defineInRange("clearEntitiesPerTick", 256, 1, 65_536);
        SELECTION_OUTLINE_INTERVAL_TICKS = builder
                .comment("How often the selection outline is refreshed for editors.")
                .defineInRange("selectionOutlineIntervalTicks", 10, 2, 100);
        SELECTION_MAX_OUTLINE_PARTICLES = builder
                .comment("Maximum particles used for one selection outline refresh.")
                .defineInRange("selectionMaxOutlineParticles", 384, 24, 4096);
        MARKER_MAX_RENDERED = builder
                .comment("Maximum map markers rendered for one editor during one refresh.")
                .defineInRange("markerMaxRendered", 256, 1, 4096);
        builder.pop();

        // The arenaRuntime section is opened and then closed again after fullSnapshotValidation.
        builder.push("arenaRuntime");
        ARENA_APPLY_MAP_ENVIRONMENT = builder
                .comment("Apply map time and weather when an arena becomes READY or ACTIVE. Weather affects the whole dimension.")
                .define("applyMapEnvironment", true);
        ARENA_PROTECT_INACTIVE = builder
                .comment("Prevent normal players from entering or interacting with READY and ERROR arenas.")
                .define("protectInactiveArenas", true);
        ARENA_ENTRY_CHECK_INTERVAL_TICKS = builder
                .comment("How often players are checked for entering a closed arena.")
                .defineInRange("entryCheckIntervalTicks", 10, 1, 200);
        // Bounded to 1–65_536 chunks, with a default of 4096.
        ARENA_MAX_PRELOAD_CHUNKS = builder
                .comment("Maximum number of arena chunks synchronously touched during final readiness validation.")
                .defineInRange("maxPreloadChunks", 4096, 1, 65_536);
        // The description is split across two concatenated literals. It is still a single comment
        // string for one entry.
        ARENA_FULL_SNAPSHOT_VALIDATION = builder
                .comment("Run full SHA-256 and compressed snapshot validation whenever an arena runtime is prepared. "
                        + "Disabled by default for very large maps; /lz check <map> still performs the full check.")
                .define("fullSnapshotValidation", false);
        builder.pop();

        // Opened here and closed only at the pop after the lobby options. Everything between
        // belongs to matchRuntime: domination through economy as nested sections, then class,
        // results, flow and lobby keys directly under it.
        builder.push("matchRuntime");
        // Allows 0 seconds, which starts with no countdown. The ceiling of 300 seconds is 5
        // minutes.
        MATCH_DEFAULT_COUNTDOWN_SECONDS = builder
                .comment("Default countdown used by /lz match start when no explicit value is supplied.")
                .defineInRange("defaultCountdownSeconds", 10, 0, 300);
        TEAM_AUTO_ASSIGN_ON_JOIN = builder
                .comment("Automatically place new participants into the smaller red or blue team.")
                .define("autoAssignTeamOnJoin", true);
        TEAM_AUTO_BALANCE_ON_START = builder
                .comment("Rebalance red and blue teams immediately before a team match starts.")
                .define("autoBalanceTeamsOnStart", true);
        TEAM_LOCK_ON_COUNTDOWN = builder
                .comment("Lock normal team switching when the match countdown begins.")
                .define("lockTeamsOnCountdown", true);
        TEAM_MAX_SIZE_DIFFERENCE = builder
                .comment("Maximum allowed difference between red and blue team sizes.")
                .defineInRange("maxTeamSizeDifference", 1, 0, 64);
        RESPAWN_DELAY_TICKS = builder
                .comment("Delay before a participant respawns. 20 ticks equal one second.")
                .defineInRange("respawnDelayTicks", 100, 0, 12000);
        SPAWN_PROTECTION_TICKS = builder
                .comment("Temporary damage protection after spawning. 20 ticks equal one second.")
                .defineInRange("spawnProtectionTicks", 60, 0, 1200);
        SPAWN_RECENT_USE_COOLDOWN_TICKS = builder
                .comment("Penalty window used to avoid repeatedly selecting the same spawn marker.")
                .defineInRange("spawnRecentUseCooldownTicks", 200, 0, 12000);
        COMBAT_ASSIST_WINDOW_TICKS = builder
                .comment("How long damage remains eligible for an assist. 20 ticks equal one second.")
                .defineInRange("combatAssistWindowTicks", 200, 1, 12000);
        COMBAT_ASSIST_MIN_DAMAGE = builder
                .comment("Minimum accumulated gun damage required to receive an assist.")
                .defineInRange("combatAssistMinDamage", 1.0, 0.0, 10_000.0);
        // The legacy key stays defined with its own default of true, so existing files keep a
        // valid entry. uiChatKillFeed is a separate key defaulting to false.
        COMBAT_CHAT_KILL_FEED = builder
                .comment("Legacy pre-UI-4 option. Kept for config compatibility; UI_CHAT_KILL_FEED controls chat duplication now.")
                .define("combatChatKillFeed", true);
        UI_CHAT_KILL_FEED = builder
                .comment("Duplicate the dedicated HUD kill feed into player chat. Disabled by default to keep chat clean.")
                .define("uiChatKillFeed", false);
        // A nested push inside matchRuntime, so this section's keys become
        // matchRuntime.domination.<key>.
        builder.push("domination");
        // Bounded to 10–1200 ticks. The default of 40 ticks awards a pulse every 2 seconds.
        DOMINATION_SCORE_INTERVAL_TICKS = builder
                .comment("How often owned Domination points award score. 20 ticks equal one second.")
                .defineInRange("scoreIntervalTicks", 40, 10, 1200);
        DOMINATION_POINTS_PER_ZONE = builder
                .comment("Score awarded per owned point on each Domination scoring pulse.")
                .defineInRange("pointsPerZone", 1, 1, 100);
        DOMINATION_FULL_CONTROL_BONUS_POINTS = builder
                .comment("Extra score per pulse while one team owns every active point. Set 0 to disable.")
                .defineInRange("fullControlBonusPoints", 1, 0, 100);
        DOMINATION_ANNOUNCEMENTS_ENABLED = builder
                .comment("Use compact team/actionbar announcements for Domination objective events.")
                .define("announcementsEnabled", true);
        DOMINATION_SOUNDS_ENABLED = builder
                .comment("Play short local sounds for Domination capture, loss, defense and full-control events.")
                .define("soundsEnabled", true);
        DOMINATION_SPAWN_OBJECTIVE_RISK_PENALTY = builder
                .comment("Penalty applied by safe respawn selection near enemy or contested Domination points.")
                .defineInRange("spawnObjectiveRiskPenalty", 12_000, 0, 1_000_000);
        // Closes domination only, returning the builder to matchRuntime for the rounds section.
        builder.pop();

        // The rounds options are written one per line, but each still chains comment and define on
        // the same builder inside matchRuntime.rounds.
        builder.push("rounds");
        ROUND_PREPARATION_TICKS = builder.comment("Safe preparation time before every round. 20 ticks equal one second.").defineInRange("preparationTicks", 200, 0, 2400);
        ROUND_POST_TICKS = builder.comment("Results/intermission time after one round.").defineInRange("postRoundTicks", 160, 0, 2400);
        ROUND_HALFTIME_TICKS = builder.comment("Intermission used while attacker and defender roles are swapped.").defineInRange("halftimeTicks", 200, 0, 2400);
        ROUND_HALFTIME_AFTER_ROUNDS = builder.comment("Completed rounds before RED/BLUE player squads are swapped. Set 0 to derive from scoreLimit.").defineInRange("halftimeAfterRounds", 5, 0, 100);
        ROUND_RESTORE_MAP_EACH_ROUND = builder.comment("Restore the arena from its original .lzmap snapshot before every round. Preparation waits for completion.").define("restoreMapEachRound", true);
        ROUND_SPARSE_RESTORE_ENABLED = builder.comment("Track arena damage and restore only changed positions. Interrupted/overflowed journals use the full safety fallback.").define("sparseRestoreEnabled", true);
        ROUND_SPARSE_RESTORE_MAX_TRACKED_BLOCKS = builder.comment("Maximum candidate positions kept by the per-round damage journal before using a full restore.").defineInRange("sparseRestoreMaxTrackedBlocks", 250_000, 1024, 4_194_304);
        ROUND_EQUIPMENT_DROP_ON_ELIMINATION = builder.comment("Drop tagged ROUND_BUY equipment when a participant is eliminated.").define("dropEquipmentOnElimination", true);
        ROUND_EQUIPMENT_BLOCK_CONTAINERS = builder.comment("Block external containers while a protected ROUND_BUY inventory is active.").define("blockExternalContainers", true);
        builder.pop();

        // The bomb section reuses the key preparationTicks from rounds. The two stay distinct
        // because the paths are matchRuntime.rounds and matchRuntime.bomb.
        builder.push("bomb");
        // Defined before BOMB_PREPARATION_TICKS, the reverse of the field order. The file lists
        // roundDurationSeconds first.
        BOMB_ROUND_DURATION_SECONDS = builder.comment("Default Search & Destroy active-round duration in seconds. Maps may override it in metadata.").defineInRange("roundDurationSeconds", 105, 60, 7200);
        BOMB_PREPARATION_TICKS = builder.comment("Search & Destroy preparation/buy phase. 20 ticks equal one second.").defineInRange("preparationTicks", 400, 0, 2400);
        BOMB_PLANT_TICKS = builder.comment("Default hold time required to plant the bomb.").defineInRange("plantTicks", 80, 20, 600);
        BOMB_DEFUSE_TICKS = builder.comment("Hold time required to defuse without a kit.").defineInRange("defuseTicks", 160, 20, 1200);
        BOMB_DEFUSE_KIT_TICKS = builder.comment("Hold time required to defuse while carrying a defuse kit.").defineInRange("defuseKitTicks", 90, 20, 1200);
        BOMB_FUSE_TICKS = builder.comment("Time between a completed plant and detonation.").defineInRange("fuseTicks", 800, 100, 2400);
        BOMB_DEFUSE_RADIUS = builder.comment("Maximum distance from the planted bomb at which a defender can defuse.").defineInRange("defuseRadius", 2.5, 0.5, 8.0);
        BOMB_EXPLOSION_RADIUS = builder.comment("Player elimination radius. MODE-4 never destroys map blocks.").defineInRange("explosionRadius", 8.0, 0.0, 64.0);
        BOMB_INTERACTION_MOVE_TOLERANCE = builder.comment("Maximum movement allowed while planting or defusing before progress is cancelled.").defineInRange("interactionMoveTolerance", 0.35, 0.0, 4.0);
        BOMB_PLANT_TEAM_REWARD = builder.comment("Money awarded to each attacker after a successful plant.").defineInRange("plantTeamReward", 300, 0, 100_000);
        BOMB_DEFUSE_TEAM_REWARD = builder.comment("Money awarded to each defender after a successful defuse.").defineInRange("defuseTeamReward", 300, 0, 100_000);
        BOMB_RADAR_SHOT_REVEAL_TICKS = builder.comment("How long a firing enemy remains an exact radar contact. 20 ticks = 1 second.").defineInRange("radarShotRevealTicks", 30, 1, 200);
        BOMB_RADAR_SPRINT_GRACE_TICKS = builder.comment("Sprinting ticks required before an enemy creates radar noise.").defineInRange("radarSprintGraceTicks", 6, 1, 100);
        BOMB_RADAR_QUESTION_TICKS = builder.comment("Lifetime of the last-known question marker after enemy noise stops.").defineInRange("radarQuestionTicks", 60, 10, 400);
        // The sound radius options are defined inside the open "bomb" section, which is only
        // popped after the footstep interval.
        SOUND_GUNSHOT_RADIUS = builder.comment("Maximum open-space distance at which an unsuppressed TaCZ shot can reveal its source to enemy radar.").defineInRange("soundGunshotRadius", 96.0, 1.0, 256.0);
        SOUND_SUPPRESSED_GUNSHOT_RADIUS = builder.comment("Maximum open-space radar hearing distance for a gun whose TaCZ data contains a suppressor or silencer.").defineInRange("soundSuppressedGunshotRadius", 38.0, 1.0, 256.0);
        SOUND_SPRINT_RADIUS = builder.comment("Base hearing distance for sprint footsteps before the floor material multiplier is applied.").defineInRange("soundSprintRadius", 22.0, 0.0, 128.0);
        SOUND_JUMP_RADIUS = builder.comment("Base hearing distance for a jump before the floor material multiplier is applied.").defineInRange("soundJumpRadius", 14.0, 0.0, 128.0);
        SOUND_LANDING_RADIUS = builder.comment("Base hearing distance for landing; longer falls increase it up to 80 percent.").defineInRange("soundLandingRadius", 26.0, 0.0, 128.0);
        SOUND_OCCLUSION_MULTIPLIER = builder.comment("Hearing radius multiplier when solid map geometry blocks the direct sound path.").defineInRange("soundOcclusionMultiplier", 0.55, 0.0, 1.0);
        SOUND_FOOTSTEP_INTERVAL_TICKS = builder.comment("Minimum interval between sprint sound pulses after radarSprintGraceTicks.").defineInRange("soundFootstepIntervalTicks", 6, 1, 40);
        builder.pop();

        // The competitiveMovement section's "enabled" key also appears under clientPolicy.matchHud
        // and objectiveGuidance, each resolved by its own path.
        builder.push("competitiveMovement");
        MOVEMENT_COMPETITIVE_ENABLED = builder.comment("Enable the synchronized LZ jump engine during active Search and Destroy rounds.").define("enabled", true);
        // The range tops out at the 1.0 default, so this value can never raise a jump above 1.0.
        MOVEMENT_FIRST_JUMP_MULTIPLIER = builder.comment("Compatibility value for older configs. Isolated first jumps are always unpenalized (1.0).").defineInRange("firstJumpMultiplier", 1.0, 0.05, 1.0);
        MOVEMENT_REPEAT_JUMP_MULTIPLIER = builder.comment("Legacy 0.57.3 value kept so existing configs remain readable; the fatigue curve now controls repeat jumps.").defineInRange("repeatJumpMultiplier", 0.72, 0.05, 1.0);
        MOVEMENT_SPAM_JUMP_MULTIPLIER = builder.comment("Legacy 0.57.3 value kept for config migration; the fatigue curve now controls repeated jumps.").defineInRange("spamJumpMultiplier", 0.58, 0.05, 1.0);
        MOVEMENT_FIRST_LANDING_TICKS = builder.comment("Compatibility value for older configs. Normal isolated-jump landings have no recovery; real falls still do.").defineInRange("firstLandingTicks", 0, 0, 40);
        MOVEMENT_REPEAT_LANDING_TICKS = builder.comment("Legacy value. Normal LZ jump landings no longer apply a landing lock.").defineInRange("repeatLandingTicks", 9, 0, 40);
        MOVEMENT_SPAM_LANDING_TICKS = builder.comment("Legacy value. Normal LZ jump landings no longer apply a landing lock.").defineInRange("spamLandingTicks", 12, 0, 40);
        MOVEMENT_LANDING_SPEED_MULTIPLIER = builder.comment("Legacy base value; only real falls use the new smooth recovery curve.").defineInRange("landingSpeedMultiplier", 0.72, 0.35, 1.0);
        MOVEMENT_CHAIN_RESET_TICKS = builder.comment("Legacy chain window; continuous fatigue now recovers per tick instead.").defineInRange("chainResetTicks", 20, 1, 100);
        MOVEMENT_AIR_HORIZONTAL_CAP = builder.comment("Legacy hard cap. Normal LZ jumps no longer use an airborne speed clamp.").defineInRange("airHorizontalCap", 0.36, 0.05, 2.0);
        // The displacement cap is per tick. At the default of 0.48, 20 ticks allow 9.6 units of
        // horizontal travel per second before correction.
        MOVEMENT_MAX_HORIZONTAL_DISPLACEMENT = builder.comment("Maximum accepted horizontal player displacement per tick before a server correction. External damage impulses are exempt.").defineInRange("maxHorizontalDisplacement", 0.48, 0.1, 4.0);
        MOVEMENT_UPWARD_VELOCITY_CAP = builder.comment("Maximum ordinary upward velocity. Jump Boost is added on top; damage and levitation impulses are exempt.").defineInRange("upwardVelocityCap", 0.46, 0.1, 4.0);
        MOVEMENT_PARCOOL_RESYNC_TICKS = builder.comment("How often the authoritative ParCool policy is resent to participants while a match is running.").defineInRange("parcoolResyncTicks", 20, 1, 200);
        MOVEMENT_FATIGUE_PER_JUMP = builder.comment("Continuous fatigue added after every LZ-controlled jump. The first jump uses fatigue before this increase and is therefore vanilla.").defineInRange("fatiguePerJump", 0.42, 0.05, 1.0);
        MOVEMENT_FATIGUE_GROUND_RECOVERY = builder.comment("Fatigue recovered per grounded tick. The default fully recovers a spammed chain in about one second.").defineInRange("fatigueGroundRecoveryPerTick", 0.055, 0.001, 0.25);
        MOVEMENT_FATIGUE_AIR_RECOVERY = builder.comment("Small fatigue recovery per airborne tick.").defineInRange("fatigueAirRecoveryPerTick", 0.004, 0.0, 0.05);
        MOVEMENT_HORIZONTAL_FATIGUE_PENALTY = builder.comment("Maximum continuous reduction of jump horizontal momentum at full fatigue.").defineInRange("horizontalFatiguePenalty", 0.30, 0.0, 0.8);
        MOVEMENT_VERTICAL_FATIGUE_PENALTY = builder.comment("Maximum continuous reduction of jump height at full fatigue.").defineInRange("verticalFatiguePenalty", 0.10, 0.0, 0.5);
        MOVEMENT_AIR_CONTROL_FATIGUE_PENALTY = builder.comment("Maximum reduction of newly gained air acceleration at full fatigue. Existing momentum is preserved.").defineInRange("airControlFatiguePenalty", 0.35, 0.0, 0.8);
        MOVEMENT_MIN_HORIZONTAL_FACTOR = builder.comment("Lowest horizontal jump factor even at full fatigue.").defineInRange("minimumHorizontalJumpFactor", 0.70, 0.30, 1.0);
        MOVEMENT_MIN_VERTICAL_FACTOR = builder.comment("Lowest vertical jump factor even at full fatigue.").defineInRange("minimumVerticalJumpFactor", 0.90, 0.50, 1.0);
        builder.pop();

        // The economy section is nested in matchRuntime, so its announcementsEnabled key is
        // matchRuntime.economy.announcementsEnabled.
        builder.push("economy");
        ECONOMY_STARTING_MONEY = builder.comment("Starting money for every participant when a ROUND_BUY match begins.").defineInRange("startingMoney", 1000, 0, 1_000_000);
        ECONOMY_MAX_MONEY = builder.comment("Maximum money one player may hold during the current match.").defineInRange("maxMoney", 16_000, 0, 1_000_000);
        ECONOMY_ROUND_WIN_REWARD = builder.comment("Money awarded to each member of the team that wins a round.").defineInRange("roundWinReward", 3250, 0, 1_000_000);
        ECONOMY_LOSS_REWARD_BASE = builder.comment("Money awarded for the first consecutive round loss.").defineInRange("lossRewardBase", 1800, 0, 1_000_000);
        ECONOMY_LOSS_REWARD_STEP = builder.comment("Additional reward for every consecutive round loss.").defineInRange("lossRewardStep", 500, 0, 1_000_000);
        ECONOMY_LOSS_REWARD_MAX = builder.comment("Maximum per-player loss reward after the loss streak bonus.").defineInRange("lossRewardMax", 3300, 0, 1_000_000);
        ECONOMY_DRAW_REWARD = builder.comment("Money awarded to both teams when a round ends in a draw.").defineInRange("drawReward", 1800, 0, 1_000_000);
        ECONOMY_KILL_REWARD = builder.comment("Default reward for an enemy elimination. BUY-1 may override this per weapon later.").defineInRange("killReward", 300, 0, 1_000_000);
        ECONOMY_ANNOUNCEMENTS_ENABLED = builder.comment("Show compact actionbar and team payout messages for economy changes.").define("announcementsEnabled", true);
        ECONOMY_RESET_AT_HALFTIME = builder.comment("Reset money, loss bonuses and carried round equipment when Search and Destroy swaps sides.").define("resetAtHalftime", true);
        ECONOMY_STARTER_SIDEARM_ENABLED = builder.comment("Give every Search and Destroy participant a free starter pistol when they spawn without a sidearm.").define("starterSidearmEnabled", true);
        ECONOMY_STARTER_SIDEARM_PREFERRED = builder.comment("Preferred TaCZ starter pistol. The value may be a shop id, full gun id or gun path. Falls back to the cheapest enabled pistol.").define("starterSidearmPreferred", "glock17");
        ECONOMY_STARTER_SIDEARM_RESERVE_MAGAZINES = builder.comment("Free reserve magazines granted with a newly issued starter pistol.").defineInRange("starterSidearmReserveMagazines", 2, 0, 8);
        builder.pop();

        // Defined after economy is popped, so this key sits directly under matchRuntime.
        CLASS_CHANGE_POLICY = builder
                .comment("Class switching policy: locked or next_respawn.")
                .defineInList("classChangePolicy", "locked", List.of("locked", "next_respawn"));
        CLASS_ENFORCE_TEAM_LIMITS = builder
                .comment("Enforce maxPerTeam and maxTotal limits from class JSON files.")
                .define("enforceClassLimits", true);
        CLASS_ENFORCE_PARCOOL = builder
                .comment("Apply optional ParCool restrictions declared by the selected class.")
                .define("enforceClassParkour", true);

        // The results, rotation and flow options continue at the matchRuntime level, with no
        // section of their own.
        RESULTS_SCREEN_DURATION_TICKS = builder
                .comment("How long the UI-3 results screen remains open by default. 20 ticks equal one second.")
                .defineInRange("resultsScreenDurationTicks", 400, 60, 2400);
        ROTATION_VOTE_DURATION_TICKS = builder
                .comment("How long ROTATION-2 map voting remains open. 20 ticks equal one second.")
                .defineInRange("rotationVoteDurationTicks", 300, 60, 1200);
        ROTATION_AUTO_CYCLE = builder
                .comment("Automatically attach FLOW to match results while rotation autopilot has not been stopped by an administrator.")
                .define("rotationAutoCycle", true);
        // The watchdog timeout range begins at 200 ticks, so an operation always gets at least 10
        // seconds.
        FLOW_OPERATION_TIMEOUT_TICKS = builder
                .comment("FLOW-0 watchdog timeout for one arena clear/generate operation. 20 ticks equal one second.")
                .defineInRange("flowOperationTimeoutTicks", 12000, 200, 144000);
        FLOW_MAX_RETRIES = builder
                .comment("Maximum manual/automatic retries retained by one flow cycle before an administrator should stop and inspect it.")
                .defineInRange("flowMaxRetries", 3, 0, 20);
        FLOW_AUTO_STEP_INTERVAL_TICKS = builder
                .comment("How often FLOW-1 advances lightweight automatic phases. Arena printing remains governed by its own budget.")
                .defineInRange("flowAutoStepIntervalTicks", 10, 1, 200);
        FLOW_RESULTS_HOLD_TICKS = builder
                .comment("Minimum results-screen intermission before FLOW-1 ejects players when no vote is open.")
                .defineInRange("flowResultsHoldTicks", 200, 0, 2400);
        FLOW_POST_VOTE_HOLD_TICKS = builder
                .comment("How long FLOW-1 keeps the winning vote visible before beginning the arena transition.")
                .defineInRange("flowPostVoteHoldTicks", 60, 0, 1200);
        FLOW_AUTO_RETRY_FAILED_MAPS = builder
                .comment("Quarantine a failed map+mode and automatically try another rotation candidate.")
                .define("flowAutoRetryFailedMaps", true);

        // The lobby options are the last ones defined inside matchRuntime.
        LOBBY_AUTO_START = builder
                .comment("Automatically begin the match countdown when the ready threshold is reached.")
                .define("autoStartWhenReady", true);
        LOBBY_REQUIRE_READY_FOR_START = builder
                .comment("Require the ready threshold for a normal /lz match start. The force variant bypasses it.")
                .define("requireReadyForStart", true);
        // Bounded to 1–256. Even when the percent option is 0.0, this count still applies as a
        // separate option.
        LOBBY_MIN_READY_PLAYERS = builder
                .comment("Minimum connected and ready participants required by the lobby phase.")
                .defineInRange("minimumReadyPlayers", 2, 1, 256);
        LOBBY_REQUIRED_READY_PERCENT = builder
                .comment("Required fraction of connected participants from 0.0 to 1.0. Default 1.0 means everyone.")
                .defineInRange("requiredReadyPercent", 1.0, 0.0, 1.0);
        LOBBY_AUTO_START_COUNTDOWN_SECONDS = builder
                .comment("Countdown used by the automatic ready-phase start.")
                .defineInRange("autoStartCountdownSeconds", 10, 0, 300);
        LOBBY_AUTO_START_CHECK_INTERVAL_TICKS = builder
                .comment("How often the ready phase checks automatic-start conditions.")
                .defineInRange("autoStartCheckIntervalTicks", 20, 5, 200);
        // Closes matchRuntime, returning the builder to the root before stability.
        builder.pop();

        // The stability section is a top-level sibling of matchRuntime.
        builder.push("stability");
        // Bounded to 10–1200 ticks. The default of 40 ticks audits every 2 seconds.
        STABILITY_AUDIT_INTERVAL_TICKS = builder
                .comment("How often online inventories and class states are checked for stale match items. 20 ticks equal one second.")
                .defineInRange("auditIntervalTicks", 40, 10, 1200);
        STABILITY_REMOVE_ORPHAN_CLASS_ITEMS = builder
                .comment("Automatically remove FenvanexZERO class items that do not belong to the current match.")
                .define("removeOrphanClassItems", true);
        STABILITY_BLOCK_MATCH_CONTAINERS = builder
                .comment("Prevent participants with an active class loadout from opening external containers during a match.")
                .define("blockMatchContainers", true);
        STABILITY_AUTO_REPAIR_CLASS_STATE = builder
                .comment("Automatically replace a deleted or disabled selected class with the current default class.")
                .define("autoRepairClassState", true);
        builder.pop();

        // The clientPolicy section holds the enforced flag directly, then two nested sections for
        // the HUD and objective guidance.
        builder.push("clientPolicy");
        CLIENT_POLICY_ENFORCED = builder
                .comment("Make this server profile override each connected player's FenvanexZERO client config until disconnect.")
                .define("enforced", true);
        // Nested under clientPolicy, so HUD keys read clientPolicy.matchHud.<key>.
        builder.push("matchHud");
        CLIENT_HUD_ENABLED = builder
                .comment("Render the FenvanexZERO match HUD for connected players.")
                .define("enabled", true);
        CLIENT_HUD_SCALE = builder
                .comment("Authoritative HUD scale for connected players.")
                .defineInRange("scale", 0.90D, 0.5D, 1.5D);
        CLIENT_HUD_OPACITY = builder
                .comment("Authoritative HUD panel background opacity.")
                .defineInRange("opacity", 0.68D, 0.15D, 1.0D);
        CLIENT_HUD_TOP_OFFSET = builder
                .comment("Authoritative vertical offset of the top score panel.")
                .defineInRange("topOffset", 6, 0, 120);
        // Plain defines without descriptions. The defaults are all true except where a range is
        // given.
        CLIENT_HUD_SHOW_MAP_MODE = builder.define("showMapAndMode", true);
        CLIENT_HUD_SHOW_PERSONAL_STATS = builder.define("showPersonalStats", true);
        CLIENT_HUD_SHOW_RESPAWN = builder.define("showRespawnMessages", true);
        CLIENT_KILL_FEED_ENABLED = builder.define("killFeedEnabled", true);
        CLIENT_KILL_FEED_MAX_ENTRIES = builder.defineInRange("killFeedMaxEntries", 6, 1, 12);
        CLIENT_KILL_FEED_DURATION_TICKS = builder.defineInRange("killFeedDurationTicks", 120, 20, 400);
        CLIENT_DEATH_RECAP_ENABLED = builder.define("deathRecapEnabled", true);
        CLIENT_DEATH_RECAP_MAX_DURATION_TICKS = builder.defineInRange("deathRecapMaxDurationTicks", 240, 40, 1200);
        CLIENT_RESULTS_SCREEN_ENABLED = builder.define("resultsScreenEnabled", true);
        builder.pop();

        // Opened after matchHud is popped, so it is a sibling of matchHud inside clientPolicy.
        builder.push("objectiveGuidance");
        CLIENT_OBJECTIVE_GUIDANCE_ENABLED = builder.define("enabled", true);
        CLIENT_OBJECTIVE_RADAR_ENABLED = builder.define("radarEnabled", true);
        CLIENT_OBJECTIVE_RADAR_WIDTH = builder.defineInRange("radarWidth", 270, 140, 520);
        CLIENT_OBJECTIVE_WORLD_MARKERS_ENABLED = builder.define("worldMarkersEnabled", true);
        CLIENT_OBJECTIVE_ZONE_OUTLINES_ENABLED = builder.define("zoneOutlinesEnabled", true);
        CLIENT_OBJECTIVE_HOLOGRAM_MAX_DISTANCE = builder.defineInRange("hologramMaxDistance", 192, 24, 1024);
        CLIENT_OBJECTIVE_OUTLINE_MAX_DISTANCE = builder.defineInRange("outlineMaxDistance", 36, 8, 160);
        CLIENT_BOMB_TACTICAL_RADAR_ENABLED = builder.define("bombTacticalRadarEnabled", true);
        // The tactical radar size is bounded to 72–180 with a default of 108. The radar width is
        // separate, bounded to 140–520.
        CLIENT_BOMB_TACTICAL_RADAR_SIZE = builder.defineInRange("bombTacticalRadarSize", 108, 72, 180);
        builder.pop();
        // The second pop closes clientPolicy itself. Without it, debugLogging would land inside
        // clientPolicy.
        builder.pop();

        DEBUG_LOGGING = builder
                .comment("Enable additional FenvanexZERO diagnostic logging.")
                .define("debugLogging", false);

        // Built only after every section is closed, so SPEC contains every entry defined above.
        SPEC = builder.build();
    }

    /**
     * Returns the configured volume unless it equals 16_777_216 exactly. For example, a loaded
     * 16_777_216 yields 67_108_864, while 16_777_217 or 268_435_456 pass through unchanged.
     */
    public static long effectiveMaxSnapshotVolume() {
        long configured = MAX_SNAPSHOT_VOLUME.get();
        // Upgrade the old default value to the expanded default.
        return configured == LEGACY_MAX_SNAPSHOT_VOLUME ? EXPANDED_MAX_SNAPSHOT_VOLUME : configured;
    }

    /**
     * A loaded 4_096 is returned as 8_192, and any other value in 64–1_048_576 is returned as is.
     * Exactly 4_096 therefore cannot be chosen; 4_095 or 4_097 are honored.
     */
    public static int effectiveSnapshotBlocksPerTick() {
        int configured = SNAPSHOT_BLOCKS_PER_TICK.get();
        return configured == LEGACY_SNAPSHOT_BLOCKS_PER_TICK ? EXPANDED_SNAPSHOT_BLOCKS_PER_TICK : configured;
    }

    /**
     * Shares the 4 ms legacy constant with the deploy and clear budgets. A loaded 4 comes back as
     * 6, and 1–3 or 5–100 come back unchanged.
     */
    public static int effectiveSnapshotMillisecondsPerTick() {
        int configured = SNAPSHOT_MAX_MILLISECONDS_PER_TICK.get();
        return configured == LEGACY_TASK_MILLISECONDS_PER_TICK ? EXPANDED_TASK_MILLISECONDS_PER_TICK : configured;
    }

    /**
     * Same pattern as the snapshot rate: a loaded 4_096 becomes 8_192, and every other value is
     * returned unchanged.
     */
    public static int effectiveDeployBlocksPerTick() {
        int configured = DEPLOY_BLOCKS_PER_TICK.get();
        return configured == LEGACY_DEPLOY_BLOCKS_PER_TICK ? EXPANDED_DEPLOY_BLOCKS_PER_TICK : configured;
    }

    /**
     * A loaded 4 becomes 6 ms. This budget also covers finalization, so it bounds both deploy
     * phases.
     */
    public static int effectiveDeployMillisecondsPerTick() {
        int configured = DEPLOY_MAX_MILLISECONDS_PER_TICK.get();
        return configured == LEGACY_TASK_MILLISECONDS_PER_TICK ? EXPANDED_TASK_MILLISECONDS_PER_TICK : configured;
    }

    /**
     * A loaded 4_096 becomes 8_192, matching the deploy getter's substitution.
     */
    public static int effectiveFinalizeBlocksPerTick() {
        int configured = FINALIZE_BLOCKS_PER_TICK.get();
        return configured == LEGACY_FINALIZE_BLOCKS_PER_TICK ? EXPANDED_FINALIZE_BLOCKS_PER_TICK : configured;
    }

    /**
     * The clear legacy value is 8_192, not 4_096. A loaded 8_192 becomes 16_384, while a loaded
     * 4_096 passes through here even though the other rate getters would replace it.
     */
    public static int effectiveClearBlocksPerTick() {
        int configured = CLEAR_BLOCKS_PER_TICK.get();
        return configured == LEGACY_CLEAR_BLOCKS_PER_TICK ? EXPANDED_CLEAR_BLOCKS_PER_TICK : configured;
    }

    /**
     * A loaded 4 becomes 6, the same mapping as the snapshot and deploy budgets.
     */
    public static int effectiveClearMillisecondsPerTick() {
        int configured = CLEAR_MAX_MILLISECONDS_PER_TICK.get();
        return configured == LEGACY_TASK_MILLISECONDS_PER_TICK ? EXPANDED_TASK_MILLISECONDS_PER_TICK : configured;
    }

    /**
     * Returns the loaded value directly, with no substitution. It exists alongside the other
     * getters so callers can read every clear budget the same way.
     */
    public static int effectiveClearEntitiesPerTick() {
        return CLEAR_ENTITIES_PER_TICK.get();
    }

    /**
     * A private constructor, since every member is static and the class is only used through its
     * handles and getters.
     */
    private FenvanexZeroConfig() {
    }
}
