/*
 * Builds the admin "arena" command tree and an "arenas" alias for listing, and turns each
 * subcommand into one call on ArenaManager, ArenaSavedData or ArenaRuntimeRegistry. Every handler
 * takes the word arguments Brigadier parsed and hands them on, mostly unnormalized, to
 * ArenaManager. It reports through three shared helpers. respond maps an ArenaActionResult to one
 * chat line and a result of 1 or 0. send and sendError write single lines through LocalizedText.
 * The suggestion providers read saved arenas, stored snapshots and placement modes at the moment a
 * player presses tab, so what they offer follows the live data.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.arena.ArenaActionResult;
import com.fenvanex.zero.arena.ArenaManager;
import com.fenvanex.zero.arena.ArenaRecord;
import com.fenvanex.zero.arena.ArenaRuntime;
import com.fenvanex.zero.arena.ArenaRuntimeRegistry;
import com.fenvanex.zero.arena.ArenaRuntimeValidation;
import com.fenvanex.zero.arena.ArenaSavedData;
import com.fenvanex.zero.arena.ArenaState;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.map.marker.MapMarkerType;
import com.fenvanex.zero.map.placement.MapPlacementMode;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public final class FenvanexArenaCommands {
    /**
     * Reads ArenaSavedData from the server on every suggestion request, so an arena created or
     * deleted a moment ago shows up or drops out without re-registering the command; create has no
     * suggestions because its id is new.
     */
    private static final SuggestionProvider<CommandSourceStack> ARENA_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82981_(
                    ArenaSavedData.get(context.getSource().m_81377_()).records().stream().map(ArenaRecord::id),
                    builder);
    /**
     * Lists snapshot ids from MapSnapshotStore at request time, so only the load subcommand's map
     * argument is affected by what is on disk.
     */
    private static final SuggestionProvider<CommandSourceStack> SNAPSHOT_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82981_(MapSnapshotStore.listIds().stream(), builder);
    /**
     * Offers each MapPlacementMode's commandName, the same strings loadMode later resolves with
     * fromCommandName, so a suggested value always parses back to a mode.
     */
    private static final SuggestionProvider<CommandSourceStack> MODE_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82981_(
                    Arrays.stream(MapPlacementMode.values()).map(MapPlacementMode::commandName),
                    builder);

    /**
     * A single requires predicate guards the root, so every subcommand below it shares the same
     * permission check, and the bare root runs list. Brigadier prefers a literal child over an
     * argument when the input matches it, so "arena list" or "arena delete" runs the subcommand;
     * an arena whose id equals a subcommand name cannot be shown through the trailing bare-id
     * branch. Delete only executes under the extra "confirm" literal, and "wait <arena>" sets the
     * point while "wait <arena> clear" removes it; "load" without a mode uses EXACT.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        return Commands.m_82127_("arena")
                .requires(source -> source.m_6761_(2))
                .executes(context -> list(context.getSource()))
                .then(Commands.m_82127_("list")
                        .executes(context -> list(context.getSource())))
                .then(Commands.m_82127_("create")
                        .then(Commands.m_82129_("arena", StringArgumentType.word())
                                .executes(context -> create(context.getSource(),
                                        StringArgumentType.getString(context, "arena")))))
                .then(Commands.m_82127_("point")
                        .then(Commands.m_82129_("arena", StringArgumentType.word())
                                .suggests(ARENA_SUGGESTIONS)
                                .executes(context -> point(context.getSource(),
                                        StringArgumentType.getString(context, "arena")))))
                .then(Commands.m_82127_("wait")
                        .then(Commands.m_82129_("arena", StringArgumentType.word())
                                .suggests(ARENA_SUGGESTIONS)
                                .executes(context -> waitPoint(context.getSource(),
                                        StringArgumentType.getString(context, "arena")))
                                .then(Commands.m_82127_("clear")
                                        .executes(context -> clearWaitPoint(context.getSource(),
                                                StringArgumentType.getString(context, "arena"))))))
                .then(Commands.m_82127_("check")
                        .then(Commands.m_82129_("arena", StringArgumentType.word())
                                .suggests(ARENA_SUGGESTIONS)
                                .executes(context -> check(context.getSource(),
                                        StringArgumentType.getString(context, "arena")))))
                .then(Commands.m_82127_("markers")
                        .then(Commands.m_82129_("arena", StringArgumentType.word())
                                .suggests(ARENA_SUGGESTIONS)
                                .executes(context -> markers(context.getSource(),
                                        StringArgumentType.getString(context, "arena")))))
                .then(Commands.m_82127_("eject")
                        .then(Commands.m_82129_("arena", StringArgumentType.word())
                                .suggests(ARENA_SUGGESTIONS)
                                .executes(context -> eject(context.getSource(),
                                        StringArgumentType.getString(context, "arena")))))
                .then(Commands.m_82127_("load")
                        .then(Commands.m_82129_("arena", StringArgumentType.word())
                                .suggests(ARENA_SUGGESTIONS)
                                .then(Commands.m_82129_("map", StringArgumentType.word())
                                        .suggests(SNAPSHOT_SUGGESTIONS)
                                        .executes(context -> load(context.getSource(),
                                                StringArgumentType.getString(context, "arena"),
                                                StringArgumentType.getString(context, "map"),
                                                MapPlacementMode.EXACT))
                                        .then(Commands.m_82129_("mode", StringArgumentType.word())
                                                .suggests(MODE_SUGGESTIONS)
                                                .executes(context -> loadMode(context.getSource(),
                                                        StringArgumentType.getString(context, "arena"),
                                                        StringArgumentType.getString(context, "map"),
                                                        StringArgumentType.getString(context, "mode")))))))
                .then(Commands.m_82127_("clear")
                        .then(Commands.m_82129_("arena", StringArgumentType.word())
                                .suggests(ARENA_SUGGESTIONS)
                                .executes(context -> clear(context.getSource(),
                                        StringArgumentType.getString(context, "arena")))))
                .then(Commands.m_82127_("activate")
                        .then(Commands.m_82129_("arena", StringArgumentType.word())
                                .suggests(ARENA_SUGGESTIONS)
                                .executes(context -> activate(context.getSource(),
                                        StringArgumentType.getString(context, "arena")))))
                .then(Commands.m_82127_("deactivate")
                        .then(Commands.m_82129_("arena", StringArgumentType.word())
                                .suggests(ARENA_SUGGESTIONS)
                                .executes(context -> deactivate(context.getSource(),
                                        StringArgumentType.getString(context, "arena")))))
                .then(Commands.m_82127_("delete")
                        .then(Commands.m_82129_("arena", StringArgumentType.word())
                                .suggests(ARENA_SUGGESTIONS)
                                .then(Commands.m_82127_("confirm")
                                        .executes(context -> delete(context.getSource(),
                                                StringArgumentType.getString(context, "arena"))))))
                // A bare arena id shows that arena's details
                .then(Commands.m_82129_("arena", StringArgumentType.word())
                        .suggests(ARENA_SUGGESTIONS)
                        .executes(context -> info(context.getSource(),
                                StringArgumentType.getString(context, "arena"))));
    }

    /**
     * Registers a second root that only lists, behind the same requires check as create, so the
     * alias opens no access the main tree lacks.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> createListAlias() {
        return Commands.m_82127_("arenas")
                .requires(source -> source.m_6761_(2))
                .executes(context -> list(context.getSource()));
    }

    /**
     * Like point, waitPoint, load and clear, this hands ArenaManager the executing player instead
     * of the server, and any CommandSyntaxException from these calls is left for Brigadier to
     * report.
     */
    private static int create(CommandSourceStack source, String arenaId) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return respond(source, ArenaManager.create(player, arenaId));
    }

    private static int point(CommandSourceStack source, String arenaId) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return respond(source, ArenaManager.setPoint(player, arenaId));
    }

    private static int waitPoint(CommandSourceStack source, String arenaId) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return respond(source, ArenaManager.setWaitingPoint(player, arenaId));
    }

    /**
     * Needs only the server, so unlike the player-based actions it can run from any source that
     * passes the permission check.
     */
    private static int clearWaitPoint(CommandSourceStack source, String arenaId) {
        return respond(source, ArenaManager.clearWaitingPoint(source.m_81377_(), arenaId));
    }

    /**
     * Returns 1 only for a valid result, yet errors and warnings are printed in both cases, so a
     * passing check can still list warnings under the success line. The success line shows the
     * normalized id, which may differ from what was typed.
     */
    private static int check(CommandSourceStack source, String arenaId) {
        ArenaRuntimeValidation validation = ArenaManager.check(source.m_81377_(), arenaId);
        if (validation.valid()) {
            send(source, "§aArena runtime check passed: §f" + ArenaManager.normalizeArenaId(arenaId));
        } else {
            sendError(source, "Arena runtime check failed");
        }
        for (String error : validation.errors()) {
            send(source, "§c- " + error);
        }
        for (String warning : validation.warnings()) {
            send(source, "§e- " + warning);
        }
        // The runtime may be absent when validation could not build one, so the marker and chunk
        // summary is printed only when it exists.
        if (validation.runtime() != null) {
            send(source, "§7Markers: §f" + validation.runtime().markers().size()
                    + " §8| §7chunks: §f" + validation.runtime().chunkCount());
        }
        return validation.valid() ? 1 : 0;
    }

    /**
     * Prefers the runtime already held by ArenaRuntimeRegistry and falls back to a fresh check; it
     * returns 0 only when neither yields a runtime.
     */
    private static int markers(CommandSourceStack source, String arenaId) {
        String normalized = ArenaManager.normalizeArenaId(arenaId);
        ArenaRuntime runtime = ArenaRuntimeRegistry.get(normalized).orElse(null);
        if (runtime == null) {
            ArenaRuntimeValidation validation = ArenaManager.check(source.m_81377_(), normalized);
            runtime = validation.runtime();
            if (runtime == null) {
                sendError(source, "Arena runtime is unavailable. Use /lz arena check " + normalized);
                return 0;
            }
        }
        // The header shows the total marker count, and the loop then lists per-type counts in enum
        // order, skipping types with none. For example, 5 markers split 3 and 2 over two types
        // print one header and two lines.
        send(source, "§6§lArena markers §f" + normalized + " §8(" + runtime.markers().size() + ")");
        for (MapMarkerType type : MapMarkerType.values()) {
            int count = runtime.markers(type).size();
            if (count > 0) {
                send(source, "§7- §f" + type.commandName() + "§8: §e" + count);
            }
        }
        return 1;
    }

    /**
     * ArenaManager decides what ejecting means for this arena; this handler only relays its
     * result.
     */
    private static int eject(CommandSourceStack source, String arenaId) {
        return respond(source, ArenaManager.eject(source.m_81377_(), arenaId));
    }

    /**
     * Shared by both load forms; the mode-less branch reaches it directly with EXACT.
     */
    private static int load(CommandSourceStack source, String arenaId, String mapId,
                            MapPlacementMode mode) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return respond(source, ArenaManager.load(player, arenaId, mapId, mode));
    }

    /**
     * An unrecognised name such as "foo" prints "Unknown placement mode: foo" and returns 0
     * without calling load, so ArenaManager never sees an invalid mode.
     */
    private static int loadMode(CommandSourceStack source, String arenaId, String mapId,
                                String rawMode) throws CommandSyntaxException {
        MapPlacementMode mode = MapPlacementMode.fromCommandName(rawMode).orElse(null);
        if (mode == null) {
            sendError(source, "Unknown placement mode: " + rawMode);
            return 0;
        }
        return load(source, arenaId, mapId, mode);
    }

    /**
     * Uses the player, unlike deactivate and delete, which only need the server.
     */
    private static int clear(CommandSourceStack source, String arenaId) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        return respond(source, ArenaManager.clear(player, arenaId));
    }

    private static int activate(CommandSourceStack source, String arenaId) {
        return respond(source, ArenaManager.activate(source.m_81377_(), arenaId));
    }

    private static int deactivate(CommandSourceStack source, String arenaId) {
        return respond(source, ArenaManager.deactivate(source.m_81377_(), arenaId));
    }

    private static int delete(CommandSourceStack source, String arenaId) {
        return respond(source, ArenaManager.delete(source.m_81377_(), arenaId));
    }

    /**
     * An empty store still returns 1, because listing nothing is not a failure, and it prints a
     * hint to create a slot instead.
     */
    private static int list(CommandSourceStack source) {
        Collection<ArenaRecord> arenas = ArenaSavedData.get(source.m_81377_()).records();
        if (arenas.isEmpty()) {
            send(source, "§7No arena slots have been created. Use §f/lz arena create <id>§7 at the target point.");
            return 1;
        }
        send(source, "§6§lFenvanexZERO §earenas §8(" + arenas.size() + ")");
        // Each arena becomes one line: id, state coloured by stateColor, the current map or
        // "empty" when hasMap is false, and the dimension's location.
        for (ArenaRecord arena : arenas) {
            String map = arena.hasMap() ? arena.currentMapId() : "empty";
            send(source, "§7- §f" + arena.id() + " §8| " + stateColor(arena.state())
                    + arena.state().commandName() + " §8| §7map: §f" + map
                    + " §8| §7world: §f" + arena.dimension().m_135782_());
        }
        return 1;
    }

    /**
     * Normalizes the id before the lookup, so the same spelling variations ArenaManager accepts
     * also work here; an unknown id returns 0.
     */
    private static int info(CommandSourceStack source, String rawArenaId) {
        String arenaId = ArenaManager.normalizeArenaId(rawArenaId);
        ArenaRecord arena = ArenaSavedData.get(source.m_81377_()).get(arenaId).orElse(null);
        if (arena == null) {
            sendError(source, "Unknown arena: " + arenaId);
            return 0;
        }
        send(source, "§6§lArena §f" + arena.id());
        send(source, "§7State: " + stateColor(arena.state()) + arena.state().commandName());
        send(source, "§7World: §f" + arena.dimension().m_135782_());
        send(source, "§7Anchor: §f" + format(arena.anchor()));
        // A null waiting point is shown as the overworld spawn fallback rather than as missing.
        send(source, "§7Waiting point: §f" + (arena.waitingPoint() == null
                ? "overworld spawn (fallback)"
                : arena.waitingPoint().compact()));
        send(source, "§7Map: §f" + (arena.hasMap() ? arena.currentMapId() : "none"));
        send(source, "§7Deployment: §f" + arena.deploymentId());
        // Bounds and size lines appear only when bounds are set, since both derive from them.
        if (arena.bounds() != null) {
            send(source, "§7Bounds: §f" + format(arena.bounds().min()) + " §8→ §f"
                    + format(arena.bounds().max()));
            send(source, "§7Size: §f" + arena.bounds().sizeX() + "×" + arena.bounds().sizeY()
                    + "×" + arena.bounds().sizeZ());
        }
        // A null or blank error is skipped, so a cleared error string leaves no empty line.
        if (arena.error() != null && !arena.error().isBlank()) {
            send(source, "§cError: §f" + arena.error());
        }
        // Shows a line only while ArenaManager reports an operation for this arena. The target map
        // part is omitted when blank, only the first eight characters of the operation id's string
        // form are printed, and Locale.ROOT keeps a dot as the decimal mark, so 37.46 prints as
        // "37.5%".
        ArenaManager.operation(arenaId).ifPresent(operation -> send(source, "§7Operation: §e"
                + operation.kind() + " §8/ §e" + operation.phase()
                + (operation.targetMapId().isBlank() ? "" : " §8→ §f" + operation.targetMapId())
                + " §8| §7id §f" + operation.operationId().toString().substring(0, 8)
                + " §8| §a" + String.format(Locale.ROOT, "%.1f%%", operation.progressPercent())));
        // The READY runtime line depends only on registry membership, so an arena with a saved
        // record but no registered runtime shows no runtime line.
        ArenaRuntimeRegistry.get(arenaId).ifPresent(runtime -> send(source, "§7Runtime: §aREADY §8| §7markers: §f"
                + runtime.markers().size() + " §8| §7chunks: §f" + runtime.chunkCount()));
        return 1;
    }

    /**
     * Brigadier takes the returned int as the command result: 1 after a success line, 0 after an
     * error line, with ArenaManager's message used unchanged in both cases.
     */
    private static int respond(CommandSourceStack source, ArenaActionResult result) {
        if (!result.success()) {
            sendError(source, result.message());
            return 0;
        }
        send(source, "§a" + result.message());
        return 1;
    }

    /**
     * Gives each ArenaState its own formatting code, except the three in-progress states, which
     * share one. The switch expression has no default, so any new state must get a case here.
     */
    private static String stateColor(ArenaState state) {
        return switch (state) {
            case EMPTY -> "§7";
            case CLEARING, GENERATING, FINALIZING -> "§e";
            case READY -> "§a";
            case ACTIVE -> "§b";
            case ERROR -> "§c";
        };
    }

    /**
     * Prints the three coordinate components separated by single spaces, with no brackets or
     * commas, matching how bounds and anchor appear in info.
     */
    private static String format(BlockPos position) {
        return position.m_123341_() + " " + position.m_123342_() + " " + position.m_123343_();
    }

    /**
     * Routes every plain line through LocalizedText with the source, so the output language
     * follows the receiver, and passes it as a supplier rather than a built component.
     */
    private static void send(CommandSourceStack source, String message) {
        source.m_288197_(() -> LocalizedText.component(source, message), false);
    }

    private static void sendError(CommandSourceStack source, String message) {
        // Every error line starts with "FenvanexZERO: " so that failures can be told apart from
        // plain output.
        source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + message));
    }

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private FenvanexArenaCommands() {
    }
}
