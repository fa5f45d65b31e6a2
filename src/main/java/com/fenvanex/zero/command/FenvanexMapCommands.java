/*
 * Registers two Brigadier command trees, "lz" and the longer-form "map", whose leaves route to one
 * set of private handlers for region selection, snapshot saving, pasting and clearing deployments,
 * marker editing, per-map settings and control of background map tasks. Handlers first read
 * per-player state keyed by the player's UUID from SelectionManager, MapPastePointManager and
 * MapMarkerEditorManager and check it. They then either write through MapMarkerStore,
 * MapMetadataStore and MapSnapshotStore or hand long work to MapTaskManager. Results are reported
 * with send and sendError. The usual order of calls is selection corners, then anchor, then save;
 * then edit and mark, or paste with a paste point or in place. Destructive commands run twice: the
 * first call arms a Confirmation in one of four static maps, and a second call ending in confirm
 * within 30 seconds consumes it. Handlers mostly return 1 on success and 0 on refusal.
 */
package com.fenvanex.zero.command;
import com.fenvanex.zero.bomb.BombSiteDefinition;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.data.DefinitionRules;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.map.deployment.MapDeploymentRecord;
import com.fenvanex.zero.map.deployment.MapDeploymentSavedData;
import com.fenvanex.zero.map.item.FenvanexZeroItems;
import com.fenvanex.zero.map.marker.MapMarker;
import com.fenvanex.zero.map.marker.MapMarkerEditorManager;
import com.fenvanex.zero.map.marker.MapMarkerEditorSession;
import com.fenvanex.zero.map.marker.MapMarkerStore;
import com.fenvanex.zero.map.marker.MapMarkerType;
import com.fenvanex.zero.map.marker.MarkerValidationResult;
import com.fenvanex.zero.map.metadata.MapMetadata;
import com.fenvanex.zero.map.metadata.MapMetadataStore;
import com.fenvanex.zero.map.metadata.MapMetadataValidationResult;
import com.fenvanex.zero.map.metadata.MapWeather;
import com.fenvanex.zero.map.placement.MapPastePoint;
import com.fenvanex.zero.map.placement.MapPastePointManager;
import com.fenvanex.zero.map.placement.MapPlacementMode;
import com.fenvanex.zero.map.selection.MapSelection;
import com.fenvanex.zero.map.selection.SelectionBounds;
import com.fenvanex.zero.map.selection.SelectionManager;
import com.fenvanex.zero.map.snapshot.MapSnapshotInfo;
import com.fenvanex.zero.map.snapshot.MapSnapshotManifest;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.fenvanex.zero.map.snapshot.SnapshotValidationResult;
import com.fenvanex.zero.map.task.MapClearMode;
import com.fenvanex.zero.map.task.MapTaskManager;
import com.fenvanex.zero.map.task.MapTaskStatus;
import com.fenvanex.zero.map.task.MapTaskView;
import com.fenvanex.zero.mode.convoy.create.CreateRailGraphBridge;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapDefinition;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapStore;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapValidationResult;
import com.fenvanex.zero.mode.convoy.route.ConvoyCheckpoint;
import com.fenvanex.zero.objective.ObjectiveLabels;
import com.fenvanex.zero.objective.ObjectiveManager;
import com.fenvanex.zero.spawn.ConvoySpawnMarkerRules;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class FenvanexMapCommands {

    // Pending confirmation of a destructive command for the given id, valid until expiresAt.
    private record Confirmation(String id, long expiresAt) {}
    /**
     * Lifetime of a pending confirmation: 30 × 1000 = 30000 ms, matching the "within 30 seconds"
     * wording in the replies. rememberConfirmation adds it to System.currentTimeMillis(), so a
     * request armed at 1,000,000 ms can still be confirmed at 1,030,000 ms but not one millisecond
     * later.
     */
    private static final long CONFIRMATION_WINDOW_MILLIS = 30L * 1000L;
    /**
     * Pattern for task progress in taskStatus: exactly one fractional digit and at least one
     * integer digit, so 12.34 prints as 12.3 and 0.4 prints as 0.4 rather than .4.
     */
    private static final DecimalFormat PERCENT = new DecimalFormat("0.0");
    /**
     * Pattern for coordinates, radii, rotation and distances: up to three fractional digits with
     * trailing zeros dropped, so 2.0 prints as 2, 1.5 as 1.5 and 0.12345 as 0.123.
     */
    private static final DecimalFormat COORDINATE = new DecimalFormat("0.###");
    /**
     * Pending overwrite confirmations for save, keyed by player UUID with the normalized snapshot
     * id as target. Like the three maps below, it holds at most one entry per player, because
     * rememberConfirmation uses put and consumeConfirmation removes the entry whenever it reads
     * it; nothing else in this class removes entries.
     */
    private static final Map<UUID, Confirmation> SAVE_CONFIRMATIONS = new HashMap<>();
    /**
     * Pending snapshot deletions; the target is the normalized snapshot id that delete was called
     * with.
     */
    private static final Map<UUID, Confirmation> DELETE_CONFIRMATIONS = new HashMap<>();
    /**
     * Pending world clears shared by clearSelection and clearDeployment. Their targets differ in
     * shape, for example selection:BLOCKS versus deployment:arena1:ALL, so arming one kind of
     * clear replaces a pending request of the other kind for the same player.
     */
    private static final Map<UUID, Confirmation> CLEAR_CONFIRMATIONS = new HashMap<>();
    /**
     * Pending "remove every marker" requests from markerClear, targeted at the map id of the
     * player's editor session at the moment the request was armed.
     */
    private static final Map<UUID, Confirmation> MARKER_CLEAR_CONFIRMATIONS = new HashMap<>();
    /**
     * Suggests saved snapshot ids; MapSnapshotStore.listIds() is queried on every suggestion
     * request, so snapshots saved or deleted after registration appear or vanish without
     * rebuilding the command tree.
     */
    private static final SuggestionProvider<CommandSourceStack> SNAPSHOT_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82981_(MapSnapshotStore.listIds().stream(), builder);
    /**
     * Suggests the commandName() of each MapPlacementMode constant, the same strings
     * MapPlacementMode.fromCommandName resolves in the String overload of generate.
     */
    private static final SuggestionProvider<CommandSourceStack> MODE_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82981_(
                    Arrays.stream(MapPlacementMode.values()).map(MapPlacementMode::commandName),
                    builder
            );
    /**
     * The keys are taken from FenvanexDataRegistry.snapshot() each time suggestions are requested,
     * not captured once when the command is registered.
     */
    private static final SuggestionProvider<CommandSourceStack> GAME_MODE_ID_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82981_(
                    FenvanexDataRegistry.snapshot().modes().keySet().stream(),
                    builder
            );
    /**
     * Suggests deployment ids read from MapDeploymentSavedData of the requesting source's server
     * at the moment suggestions are requested.
     */
    private static final SuggestionProvider<CommandSourceStack> DEPLOYMENT_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82981_(
                    MapDeploymentSavedData.get(context.getSource().m_81377_()).records().stream()
                            .map(MapDeploymentRecord::id),
                    builder
            );
    /**
     * Fixed group hints for the map marker add spawn argument; the argument is a free word, so
     * other groups such as attackers still reach markerAdd and are checked only by its token
     * validation.
     */
    private static final SuggestionProvider<CommandSourceStack> SPAWN_GROUP_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82970_(List.of("red", "blue", "ffa"), builder);
    /**
     * Fixed cover kinds offered as hints only; markerAdd accepts any word that passes
     * MapMarkerStore.validToken after normalization.
     */
    private static final SuggestionProvider<CommandSourceStack> COVER_KIND_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82970_(
                    List.of("low", "high", "left", "right", "sniper", "retreat"),
                    builder
            );
    /**
     * Site hints for the bomb removal subcommand; markerRemoveBombSite still normalizes the input
     * and rejects anything other than a or b.
     */
    private static final SuggestionProvider<CommandSourceStack> BOMB_SITE_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82970_(List.of("a", "b"), builder);
    /**
     * Suggests the marker ids of the map the player is currently editing. The result is an empty
     * suggestion set when no editor session exists, and also when m_81375_ throws
     * CommandSyntaxException, which the catch turns into an empty future instead of a failure.
     */
    private static final SuggestionProvider<CommandSourceStack> MARKER_SUGGESTIONS =
            (context, builder) -> {
                try {
                    ServerPlayer player = context.getSource().m_81375_();
                    MapMarkerEditorSession session = MapMarkerEditorManager.get(player.m_20148_()).orElse(null);
                    // Without a session there is no map whose markers could be listed, so an empty
                    // future is returned rather than an error.
                    if (session == null) {
                        return builder.buildFuture();
                    }
                    return SharedSuggestionProvider.m_82981_(
                            MapMarkerStore.list(session.mapId()).stream().map(MapMarker::id),
                            builder
                    );
                } catch (CommandSyntaxException exception) {
                    return builder.buildFuture();
                }
            };

    /**
     * Builds the lz tree. The root has no requires of its own; each child adds the same
     * source.m_6761_(2) predicate. Several handlers are reachable by more than one path: anchor
     * and point run their set action when typed alone, config and cfg share metadataCommands, and
     * clear, mark, marks and unmark come from helper builders. edit new <map> convoy sits beside
     * edit <map>, and Brigadier tries the literal new before the map argument. Confirmation-gated
     * commands such as save, delete, clear and unmark all pair a plain leaf passing false with a
     * confirm literal passing true.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> createShortRoot() {
        return Commands.m_82127_("lz")
                .then(Commands.m_82127_("wand")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> giveWand(context.getSource())))
                .then(Commands.m_82127_("p1")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> setPoint(context.getSource(), true)))
                .then(Commands.m_82127_("p2")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> setPoint(context.getSource(), false)))
                .then(Commands.m_82127_("size")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> selectionInfo(context.getSource())))
                .then(Commands.m_82127_("show")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> outline(context.getSource(), true)))
                .then(Commands.m_82127_("hide")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> outline(context.getSource(), false)))
                .then(Commands.m_82127_("deselect")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> selectionClear(context.getSource())))
                .then(Commands.m_82127_("anchor")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> anchorSet(context.getSource()))
                        .then(Commands.m_82127_("show")
                                .executes(context -> anchorShow(context.getSource())))
                        .then(Commands.m_82127_("clear")
                                .executes(context -> anchorClear(context.getSource()))))
                .then(Commands.m_82127_("point")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> pastePointSet(context.getSource()))
                        .then(Commands.m_82127_("show")
                                .executes(context -> pastePointShow(context.getSource())))
                        .then(Commands.m_82127_("clear")
                                .executes(context -> pastePointClear(context.getSource()))))
                .then(Commands.m_82127_("save")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(context -> save(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        false
                                ))
                                .then(Commands.m_82127_("confirm")
                                        .executes(context -> save(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                true
                                        )))))
                .then(Commands.m_82127_("maps")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> list(context.getSource())))
                .then(Commands.m_82127_("info")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(SNAPSHOT_SUGGESTIONS)
                                .executes(context -> info(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "id")
                                ))))
                .then(Commands.m_82127_("check")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(SNAPSHOT_SUGGESTIONS)
                                .executes(context -> validate(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "id")
                                ))))
                .then(Commands.m_82127_("delete")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(SNAPSHOT_SUGGESTIONS)
                                .executes(context -> delete(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        false
                                ))
                                .then(Commands.m_82127_("confirm")
                                        .executes(context -> delete(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                true
                                        )))))
                .then(metadataCommands("config"))
                .then(metadataCommands("cfg"))
                .then(Commands.m_82127_("paste")
                        .requires(source -> source.m_6761_(2))
                        .then(shortPasteMapArgument()))
                .then(Commands.m_82127_("reset")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("deployment", StringArgumentType.word())
                                .suggests(DEPLOYMENT_SUGGESTIONS)
                                .executes(context -> restoreDeployment(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "deployment")
                                ))))
                .then(shortClearCommands())
                .then(Commands.m_82127_("placed")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> deploymentList(context.getSource()))
                        .then(Commands.m_82129_("deployment", StringArgumentType.word())
                                .suggests(DEPLOYMENT_SUGGESTIONS)
                                .executes(context -> deploymentInfo(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "deployment")
                                ))))
                .then(Commands.m_82127_("edit")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> markerEditInfo(context.getSource()))
                        .then(Commands.m_82127_("new")
                                .then(Commands.m_82129_("map", StringArgumentType.word())
                                        .then(Commands.m_82127_("convoy")
                                                .executes(context -> markerEditNewConvoy(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "map")
                                                )))))
                        .then(Commands.m_82129_("map", StringArgumentType.word())
                                .suggests(SNAPSHOT_SUGGESTIONS)
                                .executes(context -> markerEditAuto(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "map")
                                ))
                                .then(Commands.m_82127_("selection")
                                        .executes(context -> markerEditSelection(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "map")
                                        )))
                                .then(Commands.m_82127_("deployment")
                                        .then(Commands.m_82129_("deployment", StringArgumentType.word())
                                                .suggests(DEPLOYMENT_SUGGESTIONS)
                                                .executes(context -> markerEditDeployment(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "map"),
                                                        StringArgumentType.getString(context, "deployment")
                                                ))))))
                .then(Commands.m_82127_("done")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> markerEditClear(context.getSource())))
                .then(shortMarkCommands())
                .then(shortMarksCommands())
                .then(markerRemovalCommands("unmark")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("all")
                                .executes(context -> markerClear(context.getSource(), false))
                                .then(Commands.m_82127_("confirm")
                                        .executes(context -> markerClear(context.getSource(), true)))))
                .then(Commands.m_82127_("task")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> taskStatus(context.getSource())))
                .then(Commands.m_82127_("pause")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> taskPause(context.getSource())))
                .then(Commands.m_82127_("resume")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> taskResume(context.getSource())))
                .then(Commands.m_82127_("cancel")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> taskCancel(context.getSource())));
    }

    /**
     * Builds the per-map settings subtree under the given literal, used as config and cfg in the
     * lz tree and as config in the map tree. Each leaf calls one metadata handler, and all the
     * writing ones go through metadataUpdate. Brigadier enforces the ranges before a handler runs:
     * players 1–256 for both bounds, weight 0–1000000, cooldown 0–10000 matches, roundtime 0–120
     * minutes, raw ticks 0–23999. The named times map to fixed ticks: dawn 0, day 1000, noon 6000,
     * night 13000, midnight 18000. desc clear and author clear store an empty string.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> metadataCommands(String literalName) {
        return Commands.m_82127_(literalName).requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("map", StringArgumentType.word()).suggests(SNAPSHOT_SUGGESTIONS)
                        .executes(context -> metadataInfo(context.getSource(), StringArgumentType.getString(context, "map")))
                        .then(Commands.m_82127_("name")
                                .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                                        .executes(context -> metadataSetText(context.getSource(), StringArgumentType.getString(context, "map"), "name", StringArgumentType.getString(context, "value")))))
                        .then(Commands.m_82127_("desc")
                                .then(Commands.m_82127_("clear")
                                        .executes(context -> metadataSetText(context.getSource(), StringArgumentType.getString(context, "map"), "description", "")))
                                .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                                        .executes(context -> metadataSetText(context.getSource(), StringArgumentType.getString(context, "map"), "description", StringArgumentType.getString(context, "value")))))
                        .then(Commands.m_82127_("author")
                                .then(Commands.m_82127_("clear")
                                        .executes(context -> metadataSetText(context.getSource(), StringArgumentType.getString(context, "map"), "author", "")))
                                .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                                        .executes(context -> metadataSetText(context.getSource(), StringArgumentType.getString(context, "map"), "author", StringArgumentType.getString(context, "value")))))
                        .then(Commands.m_82127_("players")
                                .then(Commands.m_82129_("min", IntegerArgumentType.integer(1, 256))
                                        .then(Commands.m_82129_("max", IntegerArgumentType.integer(1, 256))
                                                .executes(context -> metadataSetPlayers(context.getSource(), StringArgumentType.getString(context, "map"), IntegerArgumentType.getInteger(context, "min"), IntegerArgumentType.getInteger(context, "max"))))))
                        .then(Commands.m_82127_("mode")
                                .then(Commands.m_82127_("list")
                                        .executes(context -> metadataModes(context.getSource(), StringArgumentType.getString(context, "map"))))
                                .then(Commands.m_82127_("clear")
                                        .executes(context -> metadataModeClear(context.getSource(), StringArgumentType.getString(context, "map"))))
                                .then(Commands.m_82127_("add")
                                        .then(Commands.m_82129_("mode", StringArgumentType.word()).suggests(GAME_MODE_ID_SUGGESTIONS)
                                                .executes(context -> metadataModeChange(context.getSource(), StringArgumentType.getString(context, "map"), StringArgumentType.getString(context, "mode"), true))))
                                .then(Commands.m_82127_("remove")
                                        .then(Commands.m_82129_("mode", StringArgumentType.word())
                                                .executes(context -> metadataModeChange(context.getSource(), StringArgumentType.getString(context, "map"), StringArgumentType.getString(context, "mode"), false)))))
                        .then(Commands.m_82127_("weight")
                                .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 1000000))
                                        .executes(context -> metadataSetNumber(context.getSource(), StringArgumentType.getString(context, "map"), "weight", IntegerArgumentType.getInteger(context, "value")))))
                        .then(Commands.m_82127_("cooldown")
                                .then(Commands.m_82129_("matches", IntegerArgumentType.integer(0, 10000))
                                        .executes(context -> metadataSetNumber(context.getSource(), StringArgumentType.getString(context, "map"), "cooldown", IntegerArgumentType.getInteger(context, "matches")))))
                        .then(Commands.m_82127_("roundtime")
                                .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(0, 120))
                                        .executes(context -> metadataSetNumber(context.getSource(), StringArgumentType.getString(context, "map"), "roundtime", IntegerArgumentType.getInteger(context, "minutes")))))
                        .then(Commands.m_82127_("time")
                                .then(Commands.m_82127_("dawn")
                                        .executes(context -> metadataSetTime(context.getSource(), StringArgumentType.getString(context, "map"), 0)))
                                .then(Commands.m_82127_("day")
                                        .executes(context -> metadataSetTime(context.getSource(), StringArgumentType.getString(context, "map"), 1000)))
                                .then(Commands.m_82127_("noon")
                                        .executes(context -> metadataSetTime(context.getSource(), StringArgumentType.getString(context, "map"), 6000)))
                                .then(Commands.m_82127_("night")
                                        .executes(context -> metadataSetTime(context.getSource(), StringArgumentType.getString(context, "map"), 13000)))
                                .then(Commands.m_82127_("midnight")
                                        .executes(context -> metadataSetTime(context.getSource(), StringArgumentType.getString(context, "map"), 18000)))
                                .then(Commands.m_82129_("ticks", IntegerArgumentType.integer(0, 23999))
                                        .executes(context -> metadataSetTime(context.getSource(), StringArgumentType.getString(context, "map"), IntegerArgumentType.getInteger(context, "ticks")))))
                        .then(Commands.m_82127_("weather")
                                .then(Commands.m_82127_("clear")
                                        .executes(context -> metadataSetWeather(context.getSource(), StringArgumentType.getString(context, "map"), MapWeather.CLEAR)))
                                .then(Commands.m_82127_("rain")
                                        .executes(context -> metadataSetWeather(context.getSource(), StringArgumentType.getString(context, "map"), MapWeather.RAIN)))
                                .then(Commands.m_82127_("thunder")
                                        .executes(context -> metadataSetWeather(context.getSource(), StringArgumentType.getString(context, "map"), MapWeather.THUNDER))))
                        .then(Commands.m_82127_("break")
                                .then(Commands.m_82127_("on")
                                        .executes(context -> metadataSetFlag(context.getSource(), StringArgumentType.getString(context, "map"), "break", true)))
                                .then(Commands.m_82127_("off")
                                        .executes(context -> metadataSetFlag(context.getSource(), StringArgumentType.getString(context, "map"), "break", false))))
                        .then(Commands.m_82127_("parkour")
                                .then(Commands.m_82127_("on")
                                        .executes(context -> metadataSetFlag(context.getSource(), StringArgumentType.getString(context, "map"), "parkour", true)))
                                .then(Commands.m_82127_("off")
                                        .executes(context -> metadataSetFlag(context.getSource(), StringArgumentType.getString(context, "map"), "parkour", false))))
                        .then(Commands.m_82127_("enable")
                                .executes(context -> metadataSetFlag(context.getSource(), StringArgumentType.getString(context, "map"), "enabled", true)))
                        .then(Commands.m_82127_("disable")
                                .executes(context -> metadataSetFlag(context.getSource(), StringArgumentType.getString(context, "map"), "enabled", false)))
                        .then(Commands.m_82127_("tag")
                                .then(Commands.m_82127_("list")
                                        .executes(context -> metadataTags(context.getSource(), StringArgumentType.getString(context, "map"))))
                                .then(Commands.m_82127_("clear")
                                        .executes(context -> metadataTagClear(context.getSource(), StringArgumentType.getString(context, "map"))))
                                .then(Commands.m_82127_("add")
                                        .then(Commands.m_82129_("tag", StringArgumentType.word())
                                                .executes(context -> metadataTagChange(context.getSource(), StringArgumentType.getString(context, "map"), StringArgumentType.getString(context, "tag"), true))))
                                .then(Commands.m_82127_("remove")
                                        .then(Commands.m_82129_("tag", StringArgumentType.word())
                                                .executes(context -> metadataTagChange(context.getSource(), StringArgumentType.getString(context, "map"), StringArgumentType.getString(context, "tag"), false)))))
                        .then(Commands.m_82127_("check")
                                .executes(context -> metadataCheck(context.getSource(), StringArgumentType.getString(context, "map")))));
    }

    /**
     * Builds /lz paste <id>. With no further words it pastes at the player's own position (here =
     * true) in EXACT mode; exact, merge and safe pick the mode, point switches to the stored paste
     * point, and as <deployment> names the deployment instead of defaulting it to the map id.
     * Pasting in place by default is the reverse of generateMapArgument, where the bare form uses
     * the paste point.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> shortPasteMapArgument() {
        return Commands.m_82129_("id", StringArgumentType.word()).suggests(SNAPSHOT_SUGGESTIONS)
                .executes(context -> generate(context.getSource(), StringArgumentType.getString(context, "id"), null, true, MapPlacementMode.EXACT))
                .then(shortPasteMode("exact", MapPlacementMode.EXACT, true, null))
                .then(shortPasteMode("merge", MapPlacementMode.MERGE, true, null))
                .then(shortPasteMode("safe", MapPlacementMode.SAFE, true, null))
                .then(Commands.m_82127_("point")
                        .executes(context -> generate(context.getSource(), StringArgumentType.getString(context, "id"), null, false, MapPlacementMode.EXACT))
                        .then(shortPasteMode("exact", MapPlacementMode.EXACT, false, null))
                        .then(shortPasteMode("merge", MapPlacementMode.MERGE, false, null))
                        .then(shortPasteMode("safe", MapPlacementMode.SAFE, false, null)))
                .then(Commands.m_82127_("as")
                        .then(Commands.m_82129_("deployment", StringArgumentType.word())
                                .executes(context -> generate(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "deployment"), true, MapPlacementMode.EXACT))
                                .then(Commands.m_82127_("exact")
                                        .executes(context -> generate(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "deployment"), true, MapPlacementMode.EXACT)))
                                .then(Commands.m_82127_("merge")
                                        .executes(context -> generate(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "deployment"), true, MapPlacementMode.MERGE)))
                                .then(Commands.m_82127_("safe")
                                        .executes(context -> generate(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "deployment"), true, MapPlacementMode.SAFE)))
                                .then(Commands.m_82127_("point")
                                        .executes(context -> generate(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "deployment"), false, MapPlacementMode.EXACT)))));
    }

    /**
     * Leaf that runs generate with a fixed mode and position choice; every caller in this class
     * passes null for deploymentId, so inside generate the deployment id falls back to the map id.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> shortPasteMode(String name, MapPlacementMode mode, boolean here, String deploymentId) {
        return Commands.m_82127_(name)
                .executes(context -> generate(context.getSource(), StringArgumentType.getString(context, "id"), deploymentId, here, mode));
    }

    /**
     * Builds /lz clear. The bare forms act on the player's selection (all, blocks or entities); a
     * first word that is none of the literals confirm, blocks or entities is taken as a deployment
     * id. Each form runs twice, once to arm and once with confirm to start the task: /lz clear
     * arena1 blocks followed by /lz clear arena1 blocks confirm starts a BLOCKS clear of
     * deployment arena1.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> shortClearCommands() {
        return Commands.m_82127_("clear").requires(source -> source.m_6761_(2))
                .executes(context -> clearSelection(context.getSource(), MapClearMode.ALL, false))
                .then(Commands.m_82127_("confirm").executes(context -> clearSelection(context.getSource(), MapClearMode.ALL, true)))
                .then(Commands.m_82127_("blocks")
                        .executes(context -> clearSelection(context.getSource(), MapClearMode.BLOCKS, false))
                        .then(Commands.m_82127_("confirm").executes(context -> clearSelection(context.getSource(), MapClearMode.BLOCKS, true))))
                .then(Commands.m_82127_("entities")
                        .executes(context -> clearSelection(context.getSource(), MapClearMode.ENTITIES, false))
                        .then(Commands.m_82127_("confirm").executes(context -> clearSelection(context.getSource(), MapClearMode.ENTITIES, true))))
                .then(Commands.m_82129_("deployment", StringArgumentType.word()).suggests(DEPLOYMENT_SUGGESTIONS)
                        .executes(context -> clearDeployment(context.getSource(), StringArgumentType.getString(context, "deployment"), MapClearMode.ALL, false))
                        .then(Commands.m_82127_("confirm").executes(context -> clearDeployment(context.getSource(), StringArgumentType.getString(context, "deployment"), MapClearMode.ALL, true)))
                        .then(Commands.m_82127_("blocks")
                                .executes(context -> clearDeployment(context.getSource(), StringArgumentType.getString(context, "deployment"), MapClearMode.BLOCKS, false))
                                .then(Commands.m_82127_("confirm").executes(context -> clearDeployment(context.getSource(), StringArgumentType.getString(context, "deployment"), MapClearMode.BLOCKS, true))))
                        .then(Commands.m_82127_("entities")
                                .executes(context -> clearDeployment(context.getSource(), StringArgumentType.getString(context, "deployment"), MapClearMode.ENTITIES, false))
                                .then(Commands.m_82127_("confirm").executes(context -> clearDeployment(context.getSource(), StringArgumentType.getString(context, "deployment"), MapClearMode.ENTITIES, true)))));
    }

    /**
     * Builds /lz mark. Team words red, blue, attackers, defenders and ffa all become PLAYER_SPAWN
     * markers with that word as variant, and spec and spectator both give a SPECTATOR marker.
     * Defaults supplied by the tree: checkpoint bonus 90 seconds, objective zone height 4.0, bomb
     * site radius 4.0 and height 3.0, with quick selecting quick plant. Convoy stages are limited
     * to 0–32 and bonuses to 0–900 by their argument types. It also nests info and remove, so /lz
     * mark remove reaches the same removal subtree as /lz unmark.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> shortMarkCommands() {
        return Commands.m_82127_("mark")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("red").executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.PLAYER_SPAWN, "red")))
                .then(Commands.m_82127_("blue").executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.PLAYER_SPAWN, "blue")))
                .then(Commands.m_82127_("convoy")
                        .then(Commands.m_82127_("escort").then(Commands.m_82129_("stage", IntegerArgumentType.integer(0, 32))
                                .executes(context -> markerAddConvoySpawn((CommandSourceStack) context.getSource(), "escort", IntegerArgumentType.getInteger(context, "stage")))))
                        .then(Commands.m_82127_("defense").then(Commands.m_82129_("stage", IntegerArgumentType.integer(0, 32))
                                .executes(context -> markerAddConvoySpawn((CommandSourceStack) context.getSource(), "defense", IntegerArgumentType.getInteger(context, "stage")))))
                        .then(Commands.m_82127_("checkpoint").then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(context -> markerAddConvoyCheckpoint((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "id"), 90))
                                .then(Commands.m_82129_("bonus_seconds", IntegerArgumentType.integer(0, 900))
                                        .executes(context -> markerAddConvoyCheckpoint((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "id"), IntegerArgumentType.getInteger(context, "bonus_seconds"))))))
                        .then(Commands.m_82127_("finish").executes(context -> markerAddConvoyFinish((CommandSourceStack) context.getSource()))))
                .then(Commands.m_82127_("attackers").executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.PLAYER_SPAWN, "attackers")))
                .then(Commands.m_82127_("defenders").executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.PLAYER_SPAWN, "defenders")))
                .then(Commands.m_82127_("ffa").executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.PLAYER_SPAWN, "ffa")))
                .then(Commands.m_82127_("spec").executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.SPECTATOR, "default")))
                .then(Commands.m_82127_("spectator").executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.SPECTATOR, "default")))
                .then(Commands.m_82127_("shop").executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.SHOP, "default")))
                .then(Commands.m_82127_("npc").executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.NPC, "default"))
                        .then(Commands.m_82129_("preset", StringArgumentType.word())
                                .executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.NPC, StringArgumentType.getString(context, "preset")))))
                .then(Commands.m_82127_("objective")
                        .then(Commands.m_82129_("kind", StringArgumentType.word())
                                .suggests(GAME_MODE_ID_SUGGESTIONS)
                                .executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.OBJECTIVE, StringArgumentType.getString(context, "kind")))
                                .then(Commands.m_82129_("objective_id", StringArgumentType.word())
                                        .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(0.5D, 128.0D))
                                                .executes(context -> markerAddObjectiveZone((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "kind"), StringArgumentType.getString(context, "objective_id"), DoubleArgumentType.getDouble(context, "radius"), 4.0D))
                                                .then(Commands.m_82129_("height", DoubleArgumentType.doubleArg(1.0D, 64.0D))
                                                        .executes(context -> markerAddObjectiveZone((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "kind"), StringArgumentType.getString(context, "objective_id"), DoubleArgumentType.getDouble(context, "radius"), DoubleArgumentType.getDouble(context, "height"))))))))
                .then(Commands.m_82127_("bomb")
                        .then(Commands.m_82129_("site", StringArgumentType.word())
                                .executes(context -> markerAddBombSite((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "site"), 4.0D, 3.0D))
                                .then(Commands.m_82127_("quick")
                                        .executes(context -> markerAddBombSite((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "site"), 4.0D, 3.0D, true))
                                        .then(Commands.m_82129_("quick_radius", DoubleArgumentType.doubleArg(0.5D, 128.0D))
                                                .executes(context -> markerAddBombSite((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "site"), DoubleArgumentType.getDouble(context, "quick_radius"), 3.0D, true))
                                                .then(Commands.m_82129_("quick_height", DoubleArgumentType.doubleArg(1.0D, 64.0D))
                                                        .executes(context -> markerAddBombSite((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "site"), DoubleArgumentType.getDouble(context, "quick_radius"), DoubleArgumentType.getDouble(context, "quick_height"), true)))))
                                .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(0.5D, 128.0D))
                                        .executes(context -> markerAddBombSite((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "site"), DoubleArgumentType.getDouble(context, "radius"), 3.0D))
                                        .then(Commands.m_82129_("height", DoubleArgumentType.doubleArg(1.0D, 64.0D))
                                                .executes(context -> markerAddBombSite((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "site"), DoubleArgumentType.getDouble(context, "radius"), DoubleArgumentType.getDouble(context, "height")))))))
                .then(Commands.m_82127_("cover")
                        .then(Commands.m_82129_("kind", StringArgumentType.word())
                                .suggests(COVER_KIND_SUGGESTIONS)
                                .executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.COVER, StringArgumentType.getString(context, "kind")))))
                .then(Commands.m_82127_("patrol")
                        .then(Commands.m_82129_("route", StringArgumentType.word())
                                .executes(context -> markerAdd((CommandSourceStack) context.getSource(), MapMarkerType.PATROL, StringArgumentType.getString(context, "route")))))
                .then(Commands.m_82127_("info")
                        .then(Commands.m_82129_("marker", StringArgumentType.word())
                                .suggests(MARKER_SUGGESTIONS)
                                .executes(context -> markerInfo((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "marker")))))
                .then(markerRemovalCommands("remove"));
    }

    /**
     * Builds /lz marks. The bare form lists the active editor's markers, while marks <map> lists
     * any saved or draft map without needing a session. show, hide, check, remove and clear act on
     * the active session, and clear needs a second run with confirm, as markerClear requires.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> shortMarksCommands() {
        return Commands.m_82127_("marks")
                .requires(source -> source.m_6761_(2))
                .executes(context -> markerListActive((CommandSourceStack) context.getSource()))
                .then(Commands.m_82127_("show")
                        .executes(context -> markerVisibility((CommandSourceStack) context.getSource(), true)))
                .then(Commands.m_82127_("hide")
                        .executes(context -> markerVisibility((CommandSourceStack) context.getSource(), false)))
                .then(Commands.m_82127_("check")
                        .executes(context -> markerValidateActive((CommandSourceStack) context.getSource())))
                .then(markerRemovalCommands("remove"))
                .then(Commands.m_82127_("clear")
                        .executes(context -> markerClear((CommandSourceStack) context.getSource(), false))
                        .then(Commands.m_82127_("confirm")
                                .executes(context -> markerClear((CommandSourceStack) context.getSource(), true))))
                .then(Commands.m_82129_("map", StringArgumentType.word())
                        .suggests(SNAPSHOT_SUGGESTIONS)
                        .executes(context -> markerList((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "map"))));
    }

    /**
     * Builds the shared removal subtree under the given literal, used for mark remove, marks
     * remove, marker remove and unmark. bomb <site> removes every marker of that site, nearest
     * removes the closest marker within 4.0 blocks or a given radius of 0.25–128, and any other
     * word is treated as a marker id. Callers add requires themselves; only unmark does here,
     * because the other parents already carry a permission predicate.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> markerRemovalCommands(String literalName) {
        return Commands.m_82127_(literalName)
                .then(Commands.m_82127_("bomb")
                        .then(Commands.m_82129_("site", StringArgumentType.word())
                                .suggests(BOMB_SITE_SUGGESTIONS)
                                .executes(context -> markerRemoveBombSite((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "site")))))
                .then(Commands.m_82127_("nearest")
                        .executes(context -> markerRemoveNearest((CommandSourceStack) context.getSource(), 4.0D))
                        .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(0.25D, 128.0D))
                                .executes(context -> markerRemoveNearest((CommandSourceStack) context.getSource(), DoubleArgumentType.getDouble(context, "radius")))))
                .then(Commands.m_82129_("marker", StringArgumentType.word())
                        .suggests(MARKER_SUGGESTIONS)
                        .executes(context -> markerRemove((CommandSourceStack) context.getSource(), StringArgumentType.getString(context, "marker"))));
    }

	/**
	 * Builds the long-form map tree. Unlike the lz tree, the predicate source.m_6761_(2) sits once
	 * on the root and covers every child. Subcommands use explicit verbs such as pos1, selection
	 * info, anchor set, pastepoint set, clear selection, clear deployed <id> and deployments list,
	 * and call the same handlers as their lz counterparts, so rules, confirmation tokens and
	 * replies are shared; the replies still quote the lz spellings. Marker editing comes from
	 * markerCommands and generation from generateMapArgument.
	 */
	public static LiteralArgumentBuilder<CommandSourceStack> create() {
		return Commands.m_82127_("map")
			.requires(source -> source.m_6761_(2))
			.then(Commands.m_82127_("wand")
				.executes(context -> giveWand(context.getSource())))
			.then(Commands.m_82127_("pos1")
				.executes(context -> setPoint(context.getSource(), true)))
			.then(Commands.m_82127_("pos2")
				.executes(context -> setPoint(context.getSource(), false)))
			.then(Commands.m_82127_("selection")
				.then(Commands.m_82127_("info")
					.executes(context -> selectionInfo(context.getSource())))
				.then(Commands.m_82127_("clear")
					.executes(context -> selectionClear(context.getSource())))
				.then(Commands.m_82127_("show")
					.executes(context -> outline(context.getSource(), true)))
				.then(Commands.m_82127_("hide")
					.executes(context -> outline(context.getSource(), false))))
			.then(Commands.m_82127_("anchor")
				.then(Commands.m_82127_("set")
					.executes(context -> anchorSet(context.getSource())))
				.then(Commands.m_82127_("show")
					.executes(context -> anchorShow(context.getSource())))
				.then(Commands.m_82127_("clear")
					.executes(context -> anchorClear(context.getSource()))))
			.then(Commands.m_82127_("pastepoint")
				.then(Commands.m_82127_("set")
					.executes(context -> pastePointSet(context.getSource())))
				.then(Commands.m_82127_("show")
					.executes(context -> pastePointShow(context.getSource())))
				.then(Commands.m_82127_("clear")
					.executes(context -> pastePointClear(context.getSource()))))
			.then(markerCommands())
			.then(metadataCommands("config"))
			.then(Commands.m_82127_("save")
				.then(Commands.m_82129_("id", StringArgumentType.word())
					.executes(context -> save(
						context.getSource(),
						StringArgumentType.getString(context, "id"),
						false
					))
					.then(Commands.m_82127_("confirm")
						.executes(context -> save(
							context.getSource(),
							StringArgumentType.getString(context, "id"),
							true
						)))))
			.then(Commands.m_82127_("generate")
				.then(generateMapArgument()))
			.then(Commands.m_82127_("restore")
				.then(Commands.m_82129_("deployment", StringArgumentType.word())
					.suggests(DEPLOYMENT_SUGGESTIONS)
					.executes(context -> restoreDeployment(
						context.getSource(),
						StringArgumentType.getString(context, "deployment")
					))))
			.then(Commands.m_82127_("clear")
				.then(Commands.m_82127_("selection")
					.executes(context -> clearSelection(context.getSource(), MapClearMode.ALL, false))
					.then(Commands.m_82127_("confirm")
						.executes(context -> clearSelection(context.getSource(), MapClearMode.ALL, true)))
					.then(Commands.m_82127_("blocks")
						.executes(context -> clearSelection(context.getSource(), MapClearMode.BLOCKS, false))
						.then(Commands.m_82127_("confirm")
							.executes(context -> clearSelection(
								context.getSource(),
								MapClearMode.BLOCKS,
								true
							))))
					.then(Commands.m_82127_("entities")
						.executes(context -> clearSelection(context.getSource(), MapClearMode.ENTITIES, false))
						.then(Commands.m_82127_("confirm")
							.executes(context -> clearSelection(
								context.getSource(),
								MapClearMode.ENTITIES,
								true
							)))))
				.then(Commands.m_82127_("deployed")
					.then(Commands.m_82129_("deployment", StringArgumentType.word())
						.suggests(DEPLOYMENT_SUGGESTIONS)
						.executes(context -> clearDeployment(
							context.getSource(),
							StringArgumentType.getString(context, "deployment"),
							MapClearMode.ALL,
							false
						))
						.then(Commands.m_82127_("confirm")
							.executes(context -> clearDeployment(
								context.getSource(),
								StringArgumentType.getString(context, "deployment"),
								MapClearMode.ALL,
								true
							)))
						.then(Commands.m_82127_("blocks")
							.executes(context -> clearDeployment(
								context.getSource(),
								StringArgumentType.getString(context, "deployment"),
								MapClearMode.BLOCKS,
								false
							))
							.then(Commands.m_82127_("confirm")
								.executes(context -> clearDeployment(
									context.getSource(),
									StringArgumentType.getString(context, "deployment"),
									MapClearMode.BLOCKS,
									true
								))))
						.then(Commands.m_82127_("entities")
							.executes(context -> clearDeployment(
								context.getSource(),
								StringArgumentType.getString(context, "deployment"),
								MapClearMode.ENTITIES,
								false
							))
							.then(Commands.m_82127_("confirm")
								.executes(context -> clearDeployment(
									context.getSource(),
									StringArgumentType.getString(context, "deployment"),
									MapClearMode.ENTITIES,
									true
								)))))))
			.then(Commands.m_82127_("deployments")
				.then(Commands.m_82127_("list")
					.executes(context -> deploymentList(context.getSource())))
				.then(Commands.m_82127_("info")
					.then(Commands.m_82129_("deployment", StringArgumentType.word())
						.suggests(DEPLOYMENT_SUGGESTIONS)
						.executes(context -> deploymentInfo(
							context.getSource(),
							StringArgumentType.getString(context, "deployment")
						)))))
			.then(Commands.m_82127_("list")
				.executes(context -> list(context.getSource())))
			.then(Commands.m_82127_("info")
				.then(Commands.m_82129_("id", StringArgumentType.word())
					.suggests(SNAPSHOT_SUGGESTIONS)
					.executes(context -> info(
						context.getSource(),
						StringArgumentType.getString(context, "id")
					))))
			.then(Commands.m_82127_("validate")
				.then(Commands.m_82129_("id", StringArgumentType.word())
					.suggests(SNAPSHOT_SUGGESTIONS)
					.executes(context -> validate(
						context.getSource(),
						StringArgumentType.getString(context, "id")
					))))
			.then(Commands.m_82127_("delete")
				.then(Commands.m_82129_("id", StringArgumentType.word())
					.suggests(SNAPSHOT_SUGGESTIONS)
					.executes(context -> delete(
						context.getSource(),
						StringArgumentType.getString(context, "id"),
						false
					))
					.then(Commands.m_82127_("confirm")
						.executes(context -> delete(
							context.getSource(),
							StringArgumentType.getString(context, "id"),
							true
						)))))
			.then(Commands.m_82127_("task")
				.then(Commands.m_82127_("status")
					.executes(context -> taskStatus(context.getSource())))
				.then(Commands.m_82127_("pause")
					.executes(context -> taskPause(context.getSource())))
				.then(Commands.m_82127_("resume")
					.executes(context -> taskResume(context.getSource())))
				.then(Commands.m_82127_("cancel")
					.executes(context -> taskCancel(context.getSource()))));
	}

	/**
	 * Builds /map marker: edit (info, clear, <map>, <map> selection, <map> deployment <id>), add
	 * with the same marker kinds and defaults as /lz mark, list, info, remove, clear with confirm,
	 * show, hide and validate. It offers no edit new <map> convoy and no Convoy marker kinds.
	 * validate <map> checks any map directly, while the bare validate uses the active session. add
	 * spawn accepts any group word, with red, blue and ffa only suggested.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> markerCommands() {
		return Commands.m_82127_("marker")
			.then(Commands.m_82127_("edit")
				.then(Commands.m_82127_("info")
					.executes(context -> markerEditInfo(context.getSource())))
				.then(Commands.m_82127_("clear")
					.executes(context -> markerEditClear(context.getSource())))
				.then(Commands.m_82129_("map", StringArgumentType.word())
					.suggests(SNAPSHOT_SUGGESTIONS)
					.executes(context -> markerEditAuto(
						context.getSource(),
						StringArgumentType.getString(context, "map")
					))
					.then(Commands.m_82127_("selection")
						.executes(context -> markerEditSelection(
							context.getSource(),
							StringArgumentType.getString(context, "map")
						)))
					.then(Commands.m_82127_("deployment")
						.then(Commands.m_82129_("deployment", StringArgumentType.word())
							.suggests(DEPLOYMENT_SUGGESTIONS)
							.executes(context -> markerEditDeployment(
								context.getSource(),
								StringArgumentType.getString(context, "map"),
								StringArgumentType.getString(context, "deployment")
							))))))
			.then(Commands.m_82127_("add")
				.then(Commands.m_82127_("spawn")
					.then(Commands.m_82129_("group", StringArgumentType.word())
						.suggests(SPAWN_GROUP_SUGGESTIONS)
						.executes(context -> markerAdd(
							context.getSource(),
							MapMarkerType.PLAYER_SPAWN,
							StringArgumentType.getString(context, "group")
						))))
				.then(Commands.m_82127_("spectator")
					.executes(context -> markerAdd(
						context.getSource(),
						MapMarkerType.SPECTATOR,
						"default"
					)))
				.then(Commands.m_82127_("shop")
					.executes(context -> markerAdd(
						context.getSource(),
						MapMarkerType.SHOP,
						"default"
					)))
				.then(Commands.m_82127_("npc")
					.executes(context -> markerAdd(
						context.getSource(),
						MapMarkerType.NPC,
						"default"
					))
					.then(Commands.m_82129_("preset", StringArgumentType.word())
						.executes(context -> markerAdd(
							context.getSource(),
							MapMarkerType.NPC,
							StringArgumentType.getString(context, "preset")
						))))
				.then(Commands.m_82127_("objective")
					.then(Commands.m_82129_("kind", StringArgumentType.word())
						.suggests(GAME_MODE_ID_SUGGESTIONS)
						.executes(context -> markerAdd(
							context.getSource(),
							MapMarkerType.OBJECTIVE,
							StringArgumentType.getString(context, "kind")
						))
						.then(Commands.m_82129_("objective_id", StringArgumentType.word())
							.then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(0.5D, 128.0D))
								.executes(context -> markerAddObjectiveZone(
									context.getSource(),
									StringArgumentType.getString(context, "kind"),
									StringArgumentType.getString(context, "objective_id"),
									DoubleArgumentType.getDouble(context, "radius"),
									4.0D
								))
								.then(Commands.m_82129_("height", DoubleArgumentType.doubleArg(1.0D, 64.0D))
									.executes(context -> markerAddObjectiveZone(
										context.getSource(),
										StringArgumentType.getString(context, "kind"),
										StringArgumentType.getString(context, "objective_id"),
										DoubleArgumentType.getDouble(context, "radius"),
										DoubleArgumentType.getDouble(context, "height")
									)))))))
				.then(Commands.m_82127_("bomb")
					.then(Commands.m_82129_("site", StringArgumentType.word())
						.executes(context -> markerAddBombSite(
							context.getSource(),
							StringArgumentType.getString(context, "site"),
							4.0D,
							3.0D
						))
						.then(Commands.m_82127_("quick")
							.executes(context -> markerAddBombSite(
								context.getSource(),
								StringArgumentType.getString(context, "site"),
								4.0D,
								3.0D,
								true
							))
							.then(Commands.m_82129_("quick_radius", DoubleArgumentType.doubleArg(0.5D, 128.0D))
								.executes(context -> markerAddBombSite(
									context.getSource(),
									StringArgumentType.getString(context, "site"),
									DoubleArgumentType.getDouble(context, "quick_radius"),
									3.0D,
									true
								))
								.then(Commands.m_82129_("quick_height", DoubleArgumentType.doubleArg(1.0D, 64.0D))
									.executes(context -> markerAddBombSite(
										context.getSource(),
										StringArgumentType.getString(context, "site"),
										DoubleArgumentType.getDouble(context, "quick_radius"),
										DoubleArgumentType.getDouble(context, "quick_height"),
										true
									)))))
						.then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(0.5D, 128.0D))
							.executes(context -> markerAddBombSite(
								context.getSource(),
								StringArgumentType.getString(context, "site"),
								DoubleArgumentType.getDouble(context, "radius"),
								3.0D
							))
							.then(Commands.m_82129_("height", DoubleArgumentType.doubleArg(1.0D, 64.0D))
								.executes(context -> markerAddBombSite(
									context.getSource(),
									StringArgumentType.getString(context, "site"),
									DoubleArgumentType.getDouble(context, "radius"),
									DoubleArgumentType.getDouble(context, "height")
								))))))
				.then(Commands.m_82127_("cover")
					.then(Commands.m_82129_("kind", StringArgumentType.word())
						.suggests(COVER_KIND_SUGGESTIONS)
						.executes(context -> markerAdd(
							context.getSource(),
							MapMarkerType.COVER,
							StringArgumentType.getString(context, "kind")
						))))
				.then(Commands.m_82127_("patrol")
					.then(Commands.m_82129_("route", StringArgumentType.word())
						.executes(context -> markerAdd(
							context.getSource(),
							MapMarkerType.PATROL,
							StringArgumentType.getString(context, "route")
						)))))
			.then(Commands.m_82127_("list")
				.executes(context -> markerListActive(context.getSource()))
				.then(Commands.m_82129_("map", StringArgumentType.word())
					.suggests(SNAPSHOT_SUGGESTIONS)
					.executes(context -> markerList(
						context.getSource(),
						StringArgumentType.getString(context, "map")
					))))
			.then(Commands.m_82127_("info")
				.then(Commands.m_82129_("marker", StringArgumentType.word())
					.suggests(MARKER_SUGGESTIONS)
					.executes(context -> markerInfo(
						context.getSource(),
						StringArgumentType.getString(context, "marker")
					))))
			.then(markerRemovalCommands("remove"))
			.then(Commands.m_82127_("clear")
				.executes(context -> markerClear(context.getSource(), false))
				.then(Commands.m_82127_("confirm")
					.executes(context -> markerClear(context.getSource(), true))))
			.then(Commands.m_82127_("show")
				.executes(context -> markerVisibility(context.getSource(), true)))
			.then(Commands.m_82127_("hide")
				.executes(context -> markerVisibility(context.getSource(), false)))
			.then(Commands.m_82127_("validate")
				.executes(context -> markerValidateActive(context.getSource()))
				.then(Commands.m_82129_("map", StringArgumentType.word())
					.suggests(SNAPSHOT_SUGGESTIONS)
					.executes(context -> markerValidate(
						context.getSource(),
						StringArgumentType.getString(context, "map")
					))));
	}

    /**
     * Builds /map generate <id>. The bare form pastes at the stored paste point (here = false) and
     * here switches to the player's position. mode <name> passes the raw word to the String
     * overload of generate, so an unknown name gets an error reply from the handler rather than a
     * parse failure. Under as <deployment>, here and mode are separate branches, so a custom mode
     * combined with pasting in place is only reachable without as.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> generateMapArgument() {
        return Commands.m_82129_(
                        "id",
                        StringArgumentType.word()
                )
                .suggests(SNAPSHOT_SUGGESTIONS)
                .executes(context -> generate(
                        context.getSource(),
                        StringArgumentType.getString(context, "id"),
                        null,
                        false,
                        MapPlacementMode.EXACT
                ))
                .then(Commands.m_82127_("here")
                        .executes(context -> generate(
                                context.getSource(),
                                StringArgumentType.getString(context, "id"),
                                null,
                                true,
                                MapPlacementMode.EXACT
                        ))
                        .then(Commands.m_82127_("mode")
                                .then(Commands.m_82129_(
                                                "mode",
                                                StringArgumentType.word()
                                        )
                                        .suggests(MODE_SUGGESTIONS)
                                        .executes(context -> generate(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                null,
                                                true,
                                                StringArgumentType.getString(context, "mode")
                                        ))
                                )
                        )
                )
                .then(Commands.m_82127_("mode")
                        .then(Commands.m_82129_(
                                        "mode",
                                        StringArgumentType.word()
                                )
                                .suggests(MODE_SUGGESTIONS)
                                .executes(context -> generate(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        null,
                                        false,
                                        StringArgumentType.getString(context, "mode")
                                ))
                        )
                )
                .then(Commands.m_82127_("as")
                        .then(Commands.m_82129_(
                                        "deployment",
                                        StringArgumentType.word()
                                )
                                .executes(context -> generate(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        StringArgumentType.getString(context, "deployment"),
                                        false,
                                        MapPlacementMode.EXACT
                                ))
                                .then(Commands.m_82127_("here")
                                        .executes(context -> generate(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                StringArgumentType.getString(context, "deployment"),
                                                true,
                                                MapPlacementMode.EXACT
                                        ))
                                )
                                .then(Commands.m_82127_("mode")
                                        .then(Commands.m_82129_(
                                                        "mode",
                                                        StringArgumentType.word()
                                                )
                                                .suggests(MODE_SUGGESTIONS)
                                                .executes(context -> generate(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "id"),
                                                        StringArgumentType.getString(context, "deployment"),
                                                        false,
                                                        StringArgumentType.getString(context, "mode")
                                                ))
                                        )
                                )
                        )
                );
    }

    // Resolves the placement mode from its command name, then generates with it.
    private static int generate(
            CommandSourceStack source,
            String rawMapId,
            String rawDeploymentId,
            boolean here,
            String rawMode
    ) throws CommandSyntaxException {
        // fromCommandName yields an Optional; an unrecognized word becomes null here, and the
        // command returns 0 after naming it, before any snapshot or deployment check runs.
        MapPlacementMode mode = MapPlacementMode
                .fromCommandName(rawMode)
                .orElse(null);

        if (mode == null) {
            sendError(
                    source,
                    "Unknown placement mode: " + rawMode
            );
            return 0;
        }

        // Delegates to the MapPlacementMode overload, which performs every map, deployment and
        // paste-point check and starts the task.
        return generate(
                source,
                rawMapId,
                rawDeploymentId,
                here,
                mode
        );
    }

    /**
     * Gives the player one MAP_WAND stack. When the m_36054_ call on m_150109_() returns false,
     * the stack is passed to m_36176_ instead; the replies describe the wand's click bindings, and
     * the command returns 1 whichever branch received the stack.
     */
    private static int giveWand(CommandSourceStack source) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        var wand = new ItemStack(
                FenvanexZeroItems.MAP_WAND.get()
        );

        if (!player.m_150109_().m_36054_(wand)) {

            player.m_36176_(wand, false);
        }

        send(
                source,
                "§aMap selection wand issued."
        );

        send(
                source,
                "§7Left click: point 1. Right click: point 2."
        );

        return 1;
    }

    /**
     * Records the player's BlockPos from m_20183_ as selection corner 1 or 2, together with the
     * dimension key from m_9236_().m_46472_(), in the selection stored under the player's UUID;
     * getOrCreate makes that selection on first use. The reply ends with the position printed by
     * format(BlockPos), for example 10 64 -3.
     */
    private static int setPoint(
            CommandSourceStack source,
            boolean first
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        BlockPos position = player.m_20183_();

        MapSelection selection =
                SelectionManager.getOrCreate(
                        player.m_20148_()
                );

        if (first) {

            selection.setFirst(
                    player.m_9236_().m_46472_(),
                    position
            );

        } else {

            selection.setSecond(
                    player.m_9236_().m_46472_(),
                    position
            );
        }

        send(
                source,
                (first ? "§aPoint 1" : "§bPoint 2")
                        + "§f: "
                        + format(position)
        );

        return 1;
    }

    /**
     * Prints dimension, both corners, anchor and outline state, then size, volume and min/max
     * bounds only when bounds() is present. The result is 1 only when complete() holds, so a query
     * with a single corner set still prints its lines but returns 0.
     */
    private static int selectionInfo(
            CommandSourceStack source
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        MapSelection selection =
                SelectionManager.getOrCreate(
                        player.m_20148_()
                );

        send(
                source,
                "§6FenvanexZERO map selection:"
        );

        // A null dimension is printed as "not set" rather than calling m_135782_ on it.
        send(
                source,
                "§fDimension: §b"
                        + (selection.dimension() == null
                        ? "not set"
                        : selection.dimension().m_135782_())
        );

        send(
                source,
                "§fPoint 1: §7"
                        + optionalPosition(
                        selection.first()
                )
        );

        send(
                source,
                "§fPoint 2: §7"
                        + optionalPosition(
                        selection.second()
                )
        );

        send(
                source,
                "§fAnchor: §7"
                        + optionalPosition(
                        selection.anchor()
                )
        );

        send(
                source,
                "§fOutline: "
                        + (selection.outlineVisible()
                        ? "§aenabled"
                        : "§cdisabled")
        );

        selection.bounds().ifPresent(bounds -> {

            // Size is printed as X×Y×Z, so a 5 by 3 by 7 region reads 5×3×7, followed by whatever
            // volume() reports and the min and max corners.
            send(
                    source,
                    "§fSize: §b"
                            + bounds.sizeX()
                            + "×"
                            + bounds.sizeY()
                            + "×"
                            + bounds.sizeZ()
            );

            send(
                    source,
                    "§fVolume: §b"
                            + bounds.volume()
                            + " blocks"
            );

            send(
                    source,
                    "§fBounds: §7"
                            + format(bounds.min())
                            + " §8-> §7"
                            + format(bounds.max())
            );
        });

        return selection.complete() ? 1 : 0;
    }

    /**
     * Drops the player's whole selection from SelectionManager, but refuses while MapTaskManager
     * reports an active task for the player, and the reply asks for that task to be cancelled
     * first. The paste point and marker editor session live in other managers and are left as they
     * are.
     */
    private static int selectionClear(
            CommandSourceStack source
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        // This check runs before SelectionManager.clear so a running task never loses the
        // selection it was started from through this command.
        if (MapTaskManager.hasActiveTask(player.m_20148_())) {

            sendError(
                    source,
                    "Cancel the active map task before clearing its selection"
            );

            return 0;
        }

        SelectionManager.clear(
                player.m_20148_()
        );

        send(
                source,
                "§eMap selection cleared."
        );

        return 1;
    }

    /**
     * Toggles only the outline flag; because getOrCreate is used, the outline can be switched on
     * before any corner exists.
     */
    private static int outline(
            CommandSourceStack source,
            boolean visible
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        SelectionManager
                .getOrCreate(player.m_20148_())
                .setOutlineVisible(visible);

        send(
                source,
                visible
                        ? "§aSelection outline enabled."
                        : "§eSelection outline hidden."
        );

        return 1;
    }

    /**
     * Sets the anchor that save and marker sessions later use as the origin for relative
     * coordinates. Checks run in order: both corners set, player in the selection's dimension,
     * then setAnchor must accept the player's BlockPos, whose false result is reported as standing
     * outside the area. On success it prints the absolute anchor and its offset from the selection
     * minimum: minimum 100 60 200 with anchor 105 64 203 is reported as 5 4 3.
     */
    private static int anchorSet(
            CommandSourceStack source
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        MapSelection selection =
                SelectionManager.getOrCreate(
                        player.m_20148_()
                );

        if (!selection.complete()) {

            sendError(
                    source,
                    "Set both selection points first"
            );

            return 0;
        }

        // This dimension test has to come first because setAnchor receives only a BlockPos, so a
        // position in another dimension with matching numbers would otherwise be accepted.
        if (!player.m_9236_()
                .m_46472_()
                .equals(
                        selection.dimension()
                )) {

            sendError(
                    source,
                    "The anchor must be set in the selection dimension"
            );

            return 0;
        }

        BlockPos position = player.m_20183_();

        // A false return leaves the earlier anchor, if any, as it was, and nothing is printed
        // except the error.
        if (!selection.setAnchor(position)) {

            sendError(
                    source,
                    "Stand inside the selected area before setting the anchor"
            );

            return 0;
        }

        SelectionBounds bounds = selection
                .bounds()
                .orElseThrow();

        BlockPos relative = bounds.relative(position);

        send(
                source,
                "§aMap anchor set: §f"
                        + format(position)
        );

        send(
                source,
                "§7Relative to selection minimum: §f"
                        + format(relative)
        );

        return 1;
    }

    /**
     * Shows the stored anchor and, when bounds exist, its offset from the selection minimum
     * computed again with bounds.relative; no anchor means 0 and an error.
     */
    private static int anchorShow(
            CommandSourceStack source
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        MapSelection selection =
                SelectionManager.getOrCreate(
                        player.m_20148_()
                );

        if (selection.anchor() == null) {

            sendError(
                    source,
                    "Map anchor is not set"
            );

            return 0;
        }

        send(
                source,
                "§fMap anchor: §b"
                        + format(
                        selection.anchor()
                )
        );

        selection.bounds().ifPresent(bounds -> send(
                source,
                "§fRelative anchor: §b"
                        + format(
                        bounds.relative(
                                selection.anchor()
                        )
                )
        ));

        return 1;
    }

    /**
     * Clears only the anchor; corners stay, so readyToSave needs a new anchor before save, an
     * unsaved edit or edit new can proceed.
     */
    private static int anchorClear(
            CommandSourceStack source
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        SelectionManager
                .getOrCreate(player.m_20148_())
                .clearAnchor();

        send(
                source,
                "§eMap anchor cleared."
        );

        return 1;
    }

    /**
     * Stores the player's current dimension and BlockPos as the paste point used by every paste or
     * generate form that does not paste in place. It is kept by MapPastePointManager apart from
     * the selection, so selectionClear does not remove it; a new call replaces the previous point.
     */
    private static int pastePointSet(
            CommandSourceStack source
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        MapPastePoint point = new MapPastePoint(
                player.m_9236_().m_46472_(),
                player.m_20183_()
        );

        MapPastePointManager.set(
                player.m_20148_(),
                point
        );

        send(
                source,
                "§aPaste point set: §f"
                        + format(point.position())
                        + " §8in §b"
                        + point.dimension().m_135782_()
        );

        return 1;
    }

    /**
     * Read-only: prints the stored paste point with its dimension, or an error and 0 when none is
     * stored.
     */
    private static int pastePointShow(
            CommandSourceStack source
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        MapPastePoint point =
                MapPastePointManager
                        .get(player.m_20148_())
                        .orElse(null);

        if (point == null) {

            sendError(
                    source,
                    "Paste point is not set"
            );

            return 0;
        }

        send(
                source,
                "§fPaste point: §b"
                        + format(point.position())
                        + " §8in §b"
                        + point.dimension().m_135782_()
        );

        return 1;
    }

    /**
     * Afterwards the point and bare map generate forms fail with the "Set a paste point first"
     * error until a new point is set.
     */
    private static int pastePointClear(
            CommandSourceStack source
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        MapPastePointManager.clear(
                player.m_20148_()
        );

        send(
                source,
                "§ePaste point cleared."
        );

        return 1;
    }

    /**
     * Opens a marker editor for a brand-new Convoy map that has no snapshot yet. The id must be
     * valid and unused, the selection must be ready to save (two corners and an anchor), and the
     * player must be in the selection's dimension. Then an empty marker draft is created and a
     * session tagged new:convoy is bound to the selection's dimension, anchor and bounds. The
     * Russian replies tell the player to build one glued Create train with one Convoy control
     * module, mark checkpoints and a finish, then save the map.
     */
    private static int markerEditNewConvoy(
            CommandSourceStack source,
            String rawMapId
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();
        String mapId = MapSnapshotStore.normalizeId(rawMapId);

        if (!MapSnapshotStore.validId(mapId)) {
            sendError(source, "Invalid map ID");
            return 0;
        }
        // An existing snapshot is redirected to /lz edit <map>, which binds to saved geometry
        // instead of creating a draft.
        if (MapSnapshotStore.exists(mapId)) {
            sendError(source, "Map already exists. Use /lz edit " + mapId);
            return 0;
        }

        // readyToSave is checked before the dimension test, so an incomplete selection is reported
        // first even when the player stands elsewhere.
        MapSelection selection = SelectionManager.getOrCreate(player.m_20148_());
        if (!selection.readyToSave()) {
            sendError(source, "Set two selection points and an anchor before creating a map editor session");
            return 0;
        }
        if (!player.m_9236_().m_46472_().equals(selection.dimension())) {
            sendError(source, "Return to the selection dimension first");
            return 0;
        }

        // Checked and unchecked failures of createDraft both become a chat error, and no new
        // session is bound in that case.
        try {
            MapMarkerStore.createDraft(mapId);
        } catch (IOException | RuntimeException exception) {
            sendError(source, "Не удалось создать черновик редактора карты: " + safeMessage(exception));
            return 0;
        }

        SelectionBounds bounds = selection.bounds().orElseThrow();
        MapMarkerEditorManager.set(player.m_20148_(), new MapMarkerEditorSession(
                mapId, selection.dimension(), selection.anchor(), bounds, "new:convoy"
        ));

        send(source, "§aОткрыт редактор новой карты Convoy: §f" + mapId);
        send(source, "§7Постройте один склеенный поезд Create с ровно одним управляющим модулем Convoy.");
        send(source, "§7Разметьте маршрут командами §f/lz mark convoy checkpoint <id> [bonus] §7и §f/lz mark convoy finish§7.");
        send(source, "§7Когда всё готово, сохраните и скомпилируйте карту: §f/lz save " + mapId);
        return 1;
    }

    /**
     * Decides which copy of a map the editor binds to when only the map id is given. For a map
     * with no saved snapshot it creates or reopens a draft tied to the current selection. For a
     * saved one it tries, in order, a selection matching the snapshot geometry, the single
     * deployment containing the player, then the single deployment of this map in the player's
     * dimension. Any other situation ends with an error asking for an explicit selection or
     * deployment id.
     */
    private static int markerEditAuto(
            CommandSourceStack source,
            String rawMapId
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();
        String mapId =
                MapSnapshotStore.normalizeId(
                        rawMapId
                );

        if (!MapSnapshotStore.validId(mapId)) {

            sendError(
                    source,
                    "Invalid map ID"
            );

            return 0;
        }

        // An empty readInfo result is what switches to the draft path below; a map with a snapshot
        // never goes there.
        MapSnapshotInfo info =
                MapSnapshotStore
                        .readInfo(mapId)
                        .orElse(null);

        MapSelection selection =
                SelectionManager.getOrCreate(
                        player.m_20148_()
                );

        if (info == null) {

            // The draft path needs the full selection because the session's anchor and bounds are
            // taken from it; without them there is no frame for relative marker coordinates.
            if (!selection.readyToSave()) {

                sendError(
                        source,
                        "Map is not saved yet. Set two selection points and an anchor, then run /lz edit "
                                + mapId
                                + " again"
                );

                return 0;
            }

            // Same dimension rule as anchorSet: marker positions are converted using the
            // selection's frame, so the player must be in that dimension.
            if (!player.m_9236_()
                    .m_46472_()
                    .equals(
                            selection.dimension()
                    )) {

                sendError(
                        source,
                        "Return to the selection dimension first"
                );

                return 0;
            }

            try {

                // createDraft is called whether or not a draft already exists; reopening is
                // detected afterwards from its marker count.
                MapMarkerStore.createDraft(
                        mapId
                );

            } catch (IOException | RuntimeException exception) {

                sendError(
                        source,
                        "Не удалось создать черновик редактора карты: "
                                + safeMessage(exception)
                );

                return 0;
            }

            SelectionBounds bounds =
                    selection
                            .bounds()
                            .orElseThrow();

            // resumed needs both an existing draft and at least one marker in it, so a draft that
            // exists but holds no markers is reported as newly created.
            boolean resumed =
                    MapMarkerStore.draftExists(
                            mapId
                    )
                            && MapMarkerStore.count(
                            mapId
                    ) > 0;

            // The session uses the live selection as its frame, so draft markers are stored
            // relative to the selection's anchor; the new:auto tag is what markerEditInfo shows as
            // the session source.
            MapMarkerEditorManager.set(
                    player.m_20148_(),
                    new MapMarkerEditorSession(
                            mapId,
                            selection.dimension(),
                            selection.anchor(),
                            bounds,
                            "new:auto"
                    )
            );

            send(
                    source,
                    resumed
                            ? "§aUnsaved map draft reopened: §f" + mapId
                            : "§aUnsaved map draft created: §f" + mapId
            );

            send(
                    source,
                    "§7/lz mark now writes into this draft before the first /lz save."
            );

            send(
                    source,
                    "§7For Convoy, add checkpoints and exactly one finish, then run §f/lz save "
                            + mapId
            );

            return 1;
        }

        // Prefer a matching selection, then the deployment the player stands in,
        // then the only deployment of this map in the current dimension.
        if (selection.readyToSave()
                && selectionMatchesSnapshot(
                selection,
                info
        )) {

            return bindMarkerSelection(
                    source,
                    player,
                    mapId,
                    selection
            );
        }

        // Deployments of this map in the player's dimension whose bounds contain the player's
        // BlockPos; overlapping copies can give several, which is refused below rather than
        // picking one.
        List<MapDeploymentRecord> inside =
                MapDeploymentSavedData
                        .get(
                                source.m_81377_()
                        )
                        .records()
                        .stream()
                        .filter(
                                record ->
                                        record.mapId().equals(mapId)
                        )
                        .filter(
                                record ->
                                        record.dimension().equals(
                                                player.m_9236_()
                                                        .m_46472_()
                                        )
                        )
                        .filter(
                                record ->
                                        record.bounds().contains(
                                                player.m_20183_()
                                        )
                        )
                        .sorted(
                                Comparator.comparing(
                                        MapDeploymentRecord::id
                                )
                        )
                        .toList();

        // Standing inside exactly one copy is the clearest signal of which deployment to edit, so
        // it wins over the dimension-wide fallback.
        if (inside.size() == 1) {

            return bindMarkerDeployment(
                    source,
                    player,
                    mapId,
                    inside.get(0)
            );
        }

        if (inside.size() > 1) {

            sendError(
                    source,
                    "You are inside multiple deployments. Use /lz edit "
                            + mapId
                            + " deployment <id>"
            );

            return 0;
        }

        // Fallback when the player stands inside none: all deployments of this map in the current
        // dimension. Exactly one is used even though the player is outside it; none or several end
        // in the error below.
        List<MapDeploymentRecord> inDimension =
                MapDeploymentSavedData
                        .get(
                                source.m_81377_()
                        )
                        .records()
                        .stream()
                        .filter(
                                record ->
                                        record.mapId().equals(mapId)
                        )
                        .filter(
                                record ->
                                        record.dimension().equals(
                                                player.m_9236_()
                                                        .m_46472_()
                                        )
                        )
                        .sorted(
                                Comparator.comparing(
                                        MapDeploymentRecord::id
                                )
                        )
                        .toList();

        if (inDimension.size() == 1) {

            return bindMarkerDeployment(
                    source,
                    player,
                    mapId,
                    inDimension.get(0)
            );
        }

        sendError(
                source,
                "Unable to determine the editing copy. Recreate the original selection and anchor, stand inside a deployed copy, or use /lz edit "
                        + mapId
                        + " deployment <id>"
        );

        return 0;
    }

    /**
     * Forces binding to the current selection for a saved map. Unlike markerEditAuto it never
     * falls back to deployments: the snapshot must exist, the selection must have corners and an
     * anchor, and its size and anchor offset must match the manifest exactly.
     */
    private static int markerEditSelection(
            CommandSourceStack source,
            String rawMapId
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();
        String mapId =
                MapSnapshotStore.normalizeId(
                        rawMapId
                );

        MapSnapshotInfo info =
                MapSnapshotStore
                        .readInfo(mapId)
                        .orElse(null);

        if (info == null) {

            sendError(
                    source,
                    "Unknown map snapshot: "
                            + mapId
            );

            return 0;
        }

        MapSelection selection =
                SelectionManager.getOrCreate(
                        player.m_20148_()
                );

        if (!selection.readyToSave()) {

            sendError(
                    source,
                    "Set two selection points and an anchor first"
            );

            return 0;
        }

        if (!selectionMatchesSnapshot(
                selection,
                info
        )) {

            sendError(
                    source,
                    "The current selection size does not match snapshot "
                            + mapId
            );

            return 0;
        }

        return bindMarkerSelection(
                source,
                player,
                mapId,
                selection
        );
    }

    /**
     * Binds the editor to a named deployment. Both ids go through MapSnapshotStore.normalizeId;
     * the snapshot must exist, the deployment must be recorded in MapDeploymentSavedData, and a
     * deployment made from a different snapshot is refused with the name of the snapshot it
     * actually uses.
     */
    private static int markerEditDeployment(
            CommandSourceStack source,
            String rawMapId,
            String rawDeploymentId
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();
        String mapId =
                MapSnapshotStore.normalizeId(
                        rawMapId
                );

        String deploymentId =
                MapSnapshotStore.normalizeId(
                        rawDeploymentId
                );

        if (!MapSnapshotStore.exists(
                mapId
        )) {

            sendError(
                    source,
                    "Unknown map snapshot: "
                            + mapId
            );

            return 0;
        }

        MapDeploymentRecord deployment =
                MapDeploymentSavedData
                        .get(
                                source.m_81377_()
                        )
                        .get(
                                deploymentId
                        )
                        .orElse(null);

        if (deployment == null) {

            sendError(
                    source,
                    "Unknown deployment: "
                            + deploymentId
            );

            return 0;
        }

        if (!deployment.mapId().equals(
                mapId
        )) {

            sendError(
                    source,
                    "Deployment "
                            + deploymentId
                            + " uses snapshot "
                            + deployment.mapId()
            );

            return 0;
        }

        return bindMarkerDeployment(
                source,
                player,
                mapId,
                deployment
        );
    }

    /**
     * Creates the session from the live selection: its dimension, anchor and bounds define how
     * player positions become marker coordinates. The session is set under the player's UUID with
     * source text selection.
     */
    private static int bindMarkerSelection(
            CommandSourceStack source,
            ServerPlayer player,
            String mapId,
            MapSelection selection
    ) {

        SelectionBounds bounds =
                selection.bounds().orElseThrow();

        MapMarkerEditorManager.set(
                player.m_20148_(),
                new MapMarkerEditorSession(
                        mapId,
                        selection.dimension(),
                        selection.anchor(),
                        bounds,
                        "selection"
                )
        );

        send(
                source,
                "§aMarker editor attached to §f"
                        + mapId
                        + " §8using §7the current selection"
        );

        send(
                source,
                "§7Stand at a point and use §f/lz mark ..."
        );

        return 1;
    }

    /**
     * Creates the session from a deployment record, so marker coordinates are relative to that
     * copy's recorded anchor; the source text is deployment: plus the id, for example
     * deployment:arena1.
     */
    private static int bindMarkerDeployment(CommandSourceStack source, ServerPlayer player, String mapId, MapDeploymentRecord deployment) {
        MapMarkerEditorManager.set(player.m_20148_(), new MapMarkerEditorSession(mapId, deployment.dimension(), deployment.anchor(), deployment.bounds(), "deployment:" + deployment.id()));
        send(source, "§aMarker editor attached to §f" + mapId + " §8using deployment §b" + deployment.id());
        return 1;
    }

    /**
     * Tests whether the current selection reproduces a saved snapshot's frame: all three sizes
     * must equal the manifest, and the anchor's offset from the selection minimum must equal
     * manifest.anchorX, anchorY and anchorZ. A 20×10×30 selection whose anchor sits at offset 4 0
     * 7 matches a manifest with those sizes and anchor 4 0 7; moving the anchor one block breaks
     * the match even though sizes agree. Missing bounds or anchor give false.
     */
    private static boolean selectionMatchesSnapshot(MapSelection selection, MapSnapshotInfo info) {
        SelectionBounds bounds = selection.bounds().orElse(null);
        if (bounds == null) {
            return false;
        }
        MapSnapshotManifest manifest = info.manifest();
        if (selection.anchor() == null) {
            return false;
        }
        // bounds.relative is the same conversion anchorSet reports as the offset from the
        // selection minimum, so both sides of the comparison use one definition.
        net.minecraft.core.BlockPos expectedMinimum = bounds.relative(selection.anchor());
        return bounds.sizeX() == manifest.sizeX
                && bounds.sizeY() == manifest.sizeY
                && bounds.sizeZ() == manifest.sizeZ
                && expectedMinimum.m_123341_() == manifest.anchorX
                && expectedMinimum.m_123342_() == manifest.anchorY
                && expectedMinimum.m_123343_() == manifest.anchorZ;
    }

    /**
     * Summarizes the player's session: map, source tag, dimension, anchor, the current marker
     * count from MapMarkerStore and the visualization flag; 0 with an error when no session
     * exists.
     */
    private static int markerEditInfo(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = MapMarkerEditorManager.get(player.m_20148_()).orElse(null);
        if (session == null) {
            sendError(source, "No active marker editing map. Use /lz edit <map>");
            return 0;
        }
        send(source, "§6Marker editor:");
        send(source, "§fMap: §b" + session.mapId());
        send(source, "§fSource: §b" + session.source());
        send(source, "§fDimension: §b" + session.dimension().m_135782_());
        send(source, "§fAnchor: §b" + format(session.anchor()));
        send(source, "§fMarkers: §b" + MapMarkerStore.count(session.mapId()));
        send(source, "§fVisualization: " + (session.visible() ? "§aenabled" : "§cdisabled"));
        return 1;
    }

    /**
     * Forgets the session only; markers already written for the map, including draft markers, stay
     * in MapMarkerStore.
     */
    private static int markerEditClear(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorManager.clear(player.m_20148_());
        send(source, "§eMarker editing target cleared.");
        return 1;
    }

    /**
     * Generic marker creation used for spawns, spectator, shop, npc, objective kind, cover and
     * patrol. The player needs a session, must be in its dimension and inside its bounds, and the
     * variant must be a valid token after normalization. The stored position is the player's Vec3
     * converted by session.relative, with the two rotation values m_146908_ and m_146909_; the
     * reply prints the returned marker's id.
     */
    private static int markerAdd(
            CommandSourceStack source,
            MapMarkerType type,
            String rawVariant
    ) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = requireMarkerSession(source, player);
        if (session == null) {
            return 0;
        }
        if (!player.m_9236_().m_46472_().equals(session.dimension())) {
            sendError(source, "Travel to the marker editing dimension: " + session.dimension().m_135782_());
            return 0;
        }
        if (!session.contains(player.m_20182_())) {
            sendError(source, "Stand inside the edited map bounds before adding a marker");
            return 0;
        }

        // Normalization happens before validation so validToken judges the stored form; the error
        // text lists lowercase letters, digits, dot, underscore and hyphen as allowed.
        String variant = MapMarkerStore.normalizeToken(rawVariant);
        if (!MapMarkerStore.validToken(variant)) {
            sendError(source, "Invalid marker variant. Use lowercase letters, digits, dot, underscore or hyphen");
            return 0;
        }
        Vec3 relative = session.relative(player.m_20182_());
        try {
            MapMarker marker = MapMarkerStore.addAuto(
                    session.mapId(),
                    type,
                    variant,
                    relative.f_82479_,
                    relative.f_82480_,
                    relative.f_82481_,
                    player.m_146908_(),
                    player.m_146909_()
            );
            // The variant suffix is left out for default, so a shop marker prints only its type,
            // while a red spawn prints its type followed by :red.
            send(source, "§aMarker added: §f" + marker.id()
                    + " §8| §b" + type.commandName()
                    + ("default".equals(variant) ? "" : ":" + variant));
            send(source, "§7Relative position: §f" + format(relative) + " §8| §7yaw: §f" + COORDINATE.format(player.m_146908_()));
            return 1;
        } catch (IOException | RuntimeException exception) {
            sendError(source, "Unable to save marker: " + safeMessage(exception));
            return 0;
        }
    }

    /**
     * Adds a Convoy team spawn: a PLAYER_SPAWN marker whose variant encodes role and stage, so
     * role escort at stage 2 gives convoy_escort_2. It carries properties engine=convoy_spawn,
     * role and stage and the single mode convoy. The role word passes through
     * ConvoySpawnMarkerRules.normalizeRole, and an empty result means it was not recognized.
     */
    private static int markerAddConvoySpawn(
            CommandSourceStack source,
            String rawRole,
            int stage
    ) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = requireMarkerSession(source, player);
        if (session == null || !validateMarkerDimension(source, player, session)) {
            return 0;
        }
        if (!session.contains(player.m_20182_())) {
            sendError(source, "Встаньте внутри границ редактируемой карты");
            return 0;
        }

        String role = ConvoySpawnMarkerRules.normalizeRole(rawRole);
        if (role.isEmpty()) {
            sendError(source, "Неизвестная роль Convoy: " + rawRole);
            return 0;
        }
        // The command argument already limits stage to 0–32; the clamp only stops a negative value
        // reaching the variant and properties through another caller.
        int safeStage = Math.max(0, stage);
        String variant = "convoy_" + role + "_" + safeStage;
        Vec3 relative = session.relative(player.m_20182_());
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("engine", "convoy_spawn");
        properties.put("role", role);
        properties.put("stage", Integer.toString(safeStage));

        try {
            MapMarker marker = MapMarkerStore.addAuto(
                    session.mapId(),
                    MapMarkerType.PLAYER_SPAWN,
                    variant,
                    relative.f_82479_,
                    relative.f_82480_,
                    relative.f_82481_,
                    player.m_146908_(),
                    player.m_146909_(),
                    List.of("convoy"),
                    properties
            );
            // The reply wording depends on the normalized role: escort gets one phrase, any other
            // accepted role the defense phrase.
            String displayRole = "escort".equals(role) ? "сопровождения" : "обороны";
            send(source, "§aДобавлена точка " + displayRole + " Convoy: §fэтап " + safeStage);
            send(source, "§7Маркер: §f" + marker.id() + " §8| §7позиция: §f" + format(relative));
            return 1;
        } catch (IOException | RuntimeException exception) {
            sendError(source, "Не удалось сохранить точку Convoy: " + safeMessage(exception));
            return 0;
        }
    }

    /**
     * Adds an ordered Convoy checkpoint placed on a Create track block rather than at the player.
     * The id is validated before the session is looked up, so a bad id is rejected even without an
     * editor. Existing checkpoints are scanned for a duplicate id and for the highest order; the
     * new marker gets that order plus one and the bonus seconds, 90 when the command leaves it
     * out.
     */
    private static int markerAddConvoyCheckpoint(
            CommandSourceStack source,
            String rawId,
            int bonusSeconds
    ) throws CommandSyntaxException {
        String checkpointId = ConvoyCheckpoint.normalizeId(rawId);
        if (!MapMarkerStore.validToken(checkpointId)) {
            sendError(source, "Invalid checkpoint ID");
            return 0;
        }
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = requireMarkerSession(source, player);
        if (session == null || !validateMarkerDimension(source, player, session)) {
            return 0;
        }

        // Only markers whose type resolves to CONVOY and whose kind property normalizes to
        // checkpoint count; finish markers share the CONVOY type but fail the kind filter.
        List<MapMarker> existing = MapMarkerStore.list(session.mapId()).stream()
                .filter(marker -> marker.markerType().orElse(null) == MapMarkerType.CONVOY)
                .filter(marker -> "checkpoint".equals(MapMarkerStore.normalizeToken(marker.safeProperties().get("kind"))))
                .toList();
        // Ids are compared after ConvoyCheckpoint.normalizeId on both sides, so a stored
        // checkpointId clashes with the new one whenever the two normalize to the same text.
        boolean duplicate = existing.stream().anyMatch(marker ->
                checkpointId.equals(ConvoyCheckpoint.normalizeId(marker.safeProperties().get("checkpointId"))));
        if (duplicate) {
            sendError(source, "Convoy checkpoint already exists: " + checkpointId);
            return 0;
        }

        // There is no session.contains check on the player here; nearestConvoyTrackPoint only
        // accepts track blocks inside the session bounds, which keeps the marker within the edited
        // map.
        Vec3 world = nearestConvoyTrackPoint(player, session);
        if (world == null) {
            sendError(source, "Look at or stand near a Create track inside the edited map");
            return 0;
        }
        Vec3 relative = session.relative(world);
        // Orders are parsed from stored strings, with -1 for missing or unreadable values: with no
        // checkpoints the new order is 0, and with orders 0, 1 and 4 it is 5, since gaps are not
        // filled.
        int order = existing.stream()
                .mapToInt(marker -> parseInteger(marker.safeProperties().get("order"), -1))
                .max()
                .orElse(-1) + 1;
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("engine", "convoy_route");
        properties.put("kind", "checkpoint");
        properties.put("checkpointId", checkpointId);
        properties.put("order", Integer.toString(order));
        properties.put("bonusSeconds", Integer.toString(bonusSeconds));

        try {
            // Position comes from the track point converted to session coordinates, while yaw and
            // pitch still come from the player.
            MapMarker marker = MapMarkerStore.addAuto(
                    session.mapId(), MapMarkerType.CONVOY, "checkpoint_" + checkpointId,
                    relative.f_82479_, relative.f_82480_, relative.f_82481_,
                    player.m_146908_(), player.m_146909_(), List.of("convoy"), properties
            );
            send(source, "§aConvoy checkpoint added: §f" + checkpointId
                    + " §8| §7order §f" + order + " §8| §7bonus §f" + bonusSeconds + " sec.");
            // For the reply, the track point is converted with BlockPos.m_274446_ and printed as
            // integers through format(BlockPos).
            send(source, "§7Marker: §f" + marker.id() + " §8| §7track: §f" + format(BlockPos.m_274446_(world)));
            return 1;
        } catch (IOException | RuntimeException exception) {
            sendError(source, "Unable to save Convoy checkpoint: " + safeMessage(exception));
            return 0;
        }
    }

    /**
     * Sets the route finish on a Create track point. All earlier CONVOY markers with kind finish
     * are collected and passed to removeAll in the same try block just before the new marker is
     * added, so repeated runs move the finish instead of stacking several; the reply notes when an
     * earlier finish was replaced.
     */
    private static int markerAddConvoyFinish(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = requireMarkerSession(source, player);
        if (session == null || !validateMarkerDimension(source, player, session)) {
            return 0;
        }
        Vec3 world = nearestConvoyTrackPoint(player, session);
        if (world == null) {
            sendError(source, "Look at or stand near a Create track inside the edited map");
            return 0;
        }
        List<String> oldFinish = MapMarkerStore.list(session.mapId()).stream()
                .filter(marker -> marker.markerType().orElse(null) == MapMarkerType.CONVOY)
                .filter(marker -> "finish".equals(MapMarkerStore.normalizeToken(marker.safeProperties().get("kind"))))
                .map(MapMarker::id)
                .toList();
        Vec3 relative = session.relative(world);
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("engine", "convoy_route");
        properties.put("kind", "finish");
        try {
            if (!oldFinish.isEmpty()) {
                MapMarkerStore.removeAll(session.mapId(), oldFinish);
            }
            MapMarker marker = MapMarkerStore.addAuto(
                    session.mapId(), MapMarkerType.CONVOY, "finish",
                    relative.f_82479_, relative.f_82480_, relative.f_82481_,
                    player.m_146908_(), player.m_146909_(), List.of("convoy"), properties
            );
            send(source, "§aConvoy finish set: §f" + format(BlockPos.m_274446_(world))
                    + (oldFinish.isEmpty() ? "" : " §8| §7previous finish replaced"));
            send(source, "§7Marker: §f" + marker.id());
            return 1;
        } catch (IOException | RuntimeException exception) {
            sendError(source, "Unable to save Convoy finish: " + safeMessage(exception));
            return 0;
        }
    }

    /**
     * Shared dimension guard for the Convoy marker commands; it sends the error itself, so callers
     * only return 0 on false. The other marker handlers repeat the same test inline.
     */
    private static boolean validateMarkerDimension(
            CommandSourceStack source,
            ServerPlayer player,
            MapMarkerEditorSession session
    ) {
        if (!player.m_9236_().m_46472_().equals(session.dimension())) {
            sendError(source, "Travel to the marker editing dimension: " + session.dimension().m_135782_());
            return false;
        }
        return true;
    }

    /**
     * Finds a Create track position in two stages. First the result of player.m_19907_(24.0D,
     * 0.0F, false) is used if it is a BlockHitResult on a track block inside the session bounds.
     * Otherwise it scans positions from BlockPos.m_121940_ between offsets -4 -3 -4 and 4 3 4
     * around the player's BlockPos, keeping the in-bounds track block whose Vec3.m_82512_ point is
     * closest to the player's Vec3. Returns null when neither stage finds one.
     */
    private static Vec3 nearestConvoyTrackPoint(ServerPlayer player, MapMarkerEditorSession session) {
        HitResult hit = player.m_19907_(24.0D, 0.0F, false);
        if (hit instanceof BlockHitResult blockHit) {
            BlockPos position = blockHit.m_82425_();
            if (session.bounds().contains(position) && isCreateTrack(player.m_284548_().m_8055_(position))) {
                return Vec3.m_82512_(position);
            }
        }
        BlockPos origin = player.m_20183_();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos candidate : BlockPos.m_121940_(
                origin.m_7918_(-4, -3, -4),
                origin.m_7918_(4, 3, 4)
        )) {
            if (!session.bounds().contains(candidate)
                    || !isCreateTrack(player.m_284548_().m_8055_(candidate))) {
                continue;
            }
            // m_82557_ supplies the comparison value; since the test is strictly less-than, on
            // ties the first candidate reached is kept.
            double distance = Vec3.m_82512_(candidate).m_82557_(player.m_20182_());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate.m_7949_();
            }
        }
        return best == null ? null : Vec3.m_82512_(best);
    }

    /**
     * Single place where track detection is delegated to CreateRailGraphBridge.isTrackBlock, used
     * for both the look-at hit and the area scan.
     */
    private static boolean isCreateTrack(BlockState state) {
        return CreateRailGraphBridge.isTrackBlock(state);
    }

    /**
     * Integer.parseInt with a fallback: null, blank or non-numeric text such as x throws
     * NumberFormatException, a RuntimeException, and yields the fallback, while 12 gives 12.
     */
    private static int parseInteger(String raw, int fallback) {
        try {
            return Integer.parseInt(raw);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Adds a capture-zone OBJECTIVE marker for one game mode. Mode and objective id are normalized
     * and validated separately, then joined as mode_objectiveId, for example domination and a give
     * domination_a, and validated again because two valid tokens can join into one that fails. The
     * properties describe a cylinder of the given radius and height with 200 capture and 200
     * neutralize ticks, and the marker is listed under that mode alone.
     */
    private static int markerAddObjectiveZone(
            CommandSourceStack source,
            String rawMode,
            String rawObjectiveId,
            double radius,
            double height
    ) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = requireMarkerSession(source, player);
        if (session == null) {
            return 0;
        }
        if (!player.m_9236_().m_46472_().equals(session.dimension())) {
            sendError(source, "Travel to the marker editing dimension: " + session.dimension().m_135782_());
            return 0;
        }
        if (!session.contains(player.m_20182_())) {
            sendError(source, "Stand inside the edited map bounds before adding a marker");
            return 0;
        }

        String mode = MapMarkerStore.normalizeToken(rawMode);
        String objectiveId = MapMarkerStore.normalizeToken(rawObjectiveId);
        if (!MapMarkerStore.validToken(mode) || !MapMarkerStore.validToken(objectiveId)) {
            sendError(source, "Invalid mode or objective ID");
            return 0;
        }
        String variant = mode + "_" + objectiveId;
        if (!MapMarkerStore.validToken(variant)) {
            sendError(source, "Combined marker ID is too long");
            return 0;
        }

        Vec3 relative = session.relative(player.m_20182_());
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("engine", "zone");
        properties.put("mode", mode);
        properties.put("objectiveId", objectiveId);
        // The short label comes from ObjectiveLabels.shortLabel with two empty fallbacks and is
        // reused unchanged as displayName.
        String shortLabel = ObjectiveLabels.shortLabel(objectiveId, "", "");
        properties.put("shortLabel", shortLabel);
        properties.put("displayName", shortLabel);
        properties.put("shape", "cylinder");
        // Double.toString keeps a trailing .0, so a radius of 6 is stored as the text 6.0, while
        // the reply formats it with COORDINATE as 6.
        properties.put("radius", Double.toString(radius));
        properties.put("height", Double.toString(height));
        properties.put("captureTicks", "200");
        properties.put("neutralizeTicks", "200");

        try {
            MapMarker marker = MapMarkerStore.addAuto(
                    session.mapId(),
                    MapMarkerType.OBJECTIVE,
                    variant,
                    relative.f_82479_,
                    relative.f_82480_,
                    relative.f_82481_,
                    player.m_146908_(),
                    player.m_146909_(),
                    List.of(mode),
                    properties
            );
            // ObjectiveManager reloads this map's markers right after the write so its view
            // includes the new zone; the same reload follows marker removals and clears.
            ObjectiveManager.get().reloadMapMarkers(source.m_81377_(), session.mapId());
            send(source, "§aObjective zone added: §f" + marker.id()
                    + " §8| §e" + shortLabel
                    + " §8| §7mode: §f" + mode
                    + " §8| §7radius: §f" + COORDINATE.format(radius)
                    + " §8| §7height: §f" + COORDINATE.format(height));
            send(source, "§7Use §f/lz objective show §7to visualize deployed zones.");
            return 1;
        } catch (IOException | RuntimeException exception) {
            sendError(source, "Unable to save objective zone: " + safeMessage(exception));
            return 0;
        }
    }

    /**
     * Overload for the plain bomb-site forms; quick plant stays off.
     */
    private static int markerAddBombSite(
            CommandSourceStack source,
            String rawSite,
            double radius,
            double height
    ) throws CommandSyntaxException {
        return markerAddBombSite(source, rawSite, radius, height, false);
    }

    /**
     * Adds a search_destroy bomb site as an OBJECTIVE marker with variant bomb_a or bomb_b. The
     * site word goes through BombSiteDefinition.normalizeSite, and anything other than a or b is
     * refused. Properties carry the site, an objective id site_a or site_b, upper-case labels, and
     * a cylinder of the given radius and height (4 and 3 by default from the tree). With
     * quickPlant, plantTicks is 60, which the reply presents as 3 seconds.
     */
    private static int markerAddBombSite(
            CommandSourceStack source,
            String rawSite,
            double radius,
            double height,
            boolean quickPlant
    ) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = requireMarkerSession(source, player);
        if (session == null) {
            return 0;
        }
        if (!player.m_9236_().m_46472_().equals(session.dimension())) {
            sendError(source, "Travel to the marker editing dimension: " + session.dimension().m_135782_());
            return 0;
        }
        if (!session.contains(player.m_20182_())) {
            sendError(source, "Stand inside the edited map bounds before adding a marker");
            return 0;
        }

        String site = BombSiteDefinition.normalizeSite(rawSite);
        if (!"a".equals(site) && !"b".equals(site)) {
            sendError(source, "Bomb site must be A or B");
            return 0;
        }
        Vec3 relative = session.relative(player.m_20182_());
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("engine", "bomb_site");
        properties.put("mode", "search_destroy");
        properties.put("siteId", site);
        properties.put("objectiveId", "site_" + site);
        properties.put("shortLabel", site.toUpperCase(Locale.ROOT));
        properties.put("displayName", "Площадка " + site.toUpperCase(Locale.ROOT));
        properties.put("shape", "cylinder");
        properties.put("radius", Double.toString(radius));
        properties.put("height", Double.toString(height));
        // The quick-plant keys are written only when requested; otherwise they are absent from the
        // properties rather than set to false.
        if (quickPlant) {
            properties.put("quickPlant", "true");
            properties.put("plantTicks", "60");
        }
        try {
            MapMarker marker = MapMarkerStore.addAuto(
                    session.mapId(), MapMarkerType.OBJECTIVE, "bomb_" + site,
                    relative.f_82479_, relative.f_82480_, relative.f_82481_,
                    player.m_146908_(), player.m_146909_(), List.of("search_destroy"), properties
            );
            ObjectiveManager.get().reloadMapMarkers(source.m_81377_(), session.mapId());
            send(source, "§aBomb site added: §f" + marker.id()
                    + " §8| §e" + site.toUpperCase(Locale.ROOT)
                    + " §8| §7radius: §f" + COORDINATE.format(radius)
                    + " §8| §7height: §f" + COORDINATE.format(height)
                    + (quickPlant ? " §8| §aбыстрая установка 3 сек." : ""));
            return 1;
        } catch (IOException | RuntimeException exception) {
            sendError(source, "Unable to save bomb site: " + safeMessage(exception));
            return 0;
        }
    }

    /**
     * Lists the active session's map; without a session, requireMarkerSession has already reported
     * the error and 0 is returned.
     */
    private static int markerListActive(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = requireMarkerSession(source, player);
        return session == null ? 0 : markerList(source, session.mapId());
    }

    /**
     * Lists markers of any map that has a saved snapshot or an editor draft, with no session
     * needed. Each line shows id, type with an optional :variant, and the stored relative
     * coordinates through COORDINATE, such as 3.5 64 -2.25. A draft adds a flag to the heading,
     * and the footer lists the unmark forms.
     */
    private static int markerList(CommandSourceStack source, String rawMapId) {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        boolean draft = MapMarkerStore.draftExists(mapId);
        if (!MapSnapshotStore.exists(mapId) && !draft) {
            sendError(source, "Unknown map snapshot or editor draft: " + mapId);
            return 0;
        }

        List<MapMarker> markers = MapMarkerStore.list(mapId);
        send(source, "§6Map markers: §f" + mapId + " §7(" + markers.size() + ")" + (draft ? " §8| §eчерновик" : ""));
        if (markers.isEmpty()) {
            send(source, "§8- none");
            return 1;
        }
        for (MapMarker marker : markers) {
            send(source, "§7- §f" + marker.id() + " §8| §b" + marker.type
                    + ("default".equals(marker.variant()) ? "" : ":" + marker.variant())
                    + " §8| §7" + format(marker.x, marker.y, marker.z));
        }
        send(source, "§8Удаление: §f/lz unmark <id> §8| §f/lz unmark nearest §8| §f/lz unmark bomb a|b");
        return 1;
    }

    /**
     * Shows one marker of the active session's map. Its world position comes from
     * session.absolute, so the same marker reports different world positions depending on whether
     * the session is bound to the selection or to a deployment.
     */
    private static int markerInfo(CommandSourceStack source, String rawMarkerId) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = requireMarkerSession(source, player);
        if (session == null) {
            return 0;
        }
        String markerId = MapMarkerStore.normalizeToken(rawMarkerId);
        MapMarker marker = MapMarkerStore.get(session.mapId(), markerId).orElse(null);
        if (marker == null) {
            sendError(source, "Unknown marker: " + markerId);
            return 0;
        }
        // Relative coordinates are what the store keeps; the absolute form exists only for this
        // display.
        Vec3 absolute = session.absolute(marker);
        send(source, "§6Map marker: §f" + marker.id());
        send(source, "§fType: §b" + marker.type + " §8| §fVariant: §b" + marker.variant());
        send(source, "§fRelative: §b" + format(marker.x, marker.y, marker.z));
        send(source, "§fWorld position: §b" + format(absolute));
        send(source, "§fRotation: §byaw " + COORDINATE.format(marker.yaw) + " §8| §bpitch " + COORDINATE.format(marker.pitch));
        send(source, "§fEnabled: " + (marker.enabled ? "§aYes" : "§cNo"));
        if (!marker.safeModes().isEmpty()) {
            send(source, "§fModes: §b" + String.join(", ", marker.safeModes()));
        }
        if (!marker.safeProperties().isEmpty()) {
            send(source, "§fProperties: §7" + marker.safeProperties());
        }
        return 1;
    }

    /**
     * Removes a marker by id from the active session's map. The marker is fetched first so its
     * type and variant can still be printed afterwards; a false result from remove is reported as
     * an unknown id, and a successful removal triggers ObjectiveManager.reloadMapMarkers.
     */
    private static int markerRemove(CommandSourceStack source, String rawMarkerId) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = requireMarkerSession(source, player);
        if (session == null) {
            return 0;
        }
        String markerId = MapMarkerStore.normalizeToken(rawMarkerId);
        MapMarker marker = MapMarkerStore.get(session.mapId(), markerId).orElse(null);
        if (marker == null) {
            sendError(source, "Unknown marker: " + markerId);
            return 0;
        }
        try {
            if (!MapMarkerStore.remove(session.mapId(), markerId)) {
                sendError(source, "Unknown marker: " + markerId);
                return 0;
            }
            ObjectiveManager.get().reloadMapMarkers(source.m_81377_(), session.mapId());
            send(source, "§eMarker removed: §f" + markerId + " §8| §b" + marker.type
                    + ("default".equals(marker.variant()) ? "" : ":" + marker.variant()));
            return 1;
        } catch (IOException | RuntimeException exception) {
            sendError(source, "Unable to remove marker: " + safeMessage(exception));
            return 0;
        }
    }

    /**
     * Removes every marker that MapMarkerStore.isBombSite matches for site a or b, with no
     * confirmation step. The command result is the number removed, so clearing two markers for
     * site A yields 2.
     */
    private static int markerRemoveBombSite(CommandSourceStack source, String rawSite) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = requireMarkerSession(source, player);
        if (session == null) {
            return 0;
        }
        String site = BombSiteDefinition.normalizeSite(rawSite);
        if (!"a".equals(site) && !"b".equals(site)) {
            sendError(source, "Bomb site must be A or B");
            return 0;
        }
        List<MapMarker> matches = MapMarkerStore.list(session.mapId()).stream()
                .filter(marker -> MapMarkerStore.isBombSite(marker, site))
                .toList();
        if (matches.isEmpty()) {
            sendError(source, "Bomb site " + site.toUpperCase(Locale.ROOT) + " has no markers");
            return 0;
        }
        try {
            int removed = MapMarkerStore.removeAll(
                    session.mapId(), matches.stream().map(MapMarker::id).toList());
            ObjectiveManager.get().reloadMapMarkers(source.m_81377_(), session.mapId());
            send(source, "§eBomb site " + site.toUpperCase(Locale.ROOT)
                    + " removed §8(§f" + removed + " marker(s): "
                    + String.join(", ", matches.stream().map(MapMarker::id).toList()) + "§8)");
            send(source, "§7Stand at the correct point and use §f/lz mark bomb " + site);
            return removed;
        } catch (IOException | RuntimeException exception) {
            sendError(source, "Unable to remove bomb site: " + safeMessage(exception));
            return 0;
        }
    }

    /**
     * Picks the closest marker within radius through MapMarkerStore.nearest, comparing in
     * session-relative coordinates, prints its straight-line distance and delegates to
     * markerRemove. A marker offset by dx 3, dy 0, dz 4 is reported at distance 5.
     */
    private static int markerRemoveNearest(CommandSourceStack source, double radius) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = requireMarkerSession(source, player);
        if (session == null) {
            return 0;
        }
        if (!player.m_9236_().m_46472_().equals(session.dimension())) {
            sendError(source, "Marker editor belongs to dimension " + session.dimension().m_135782_());
            return 0;
        }
        Vec3 relative = session.relative(player.m_20182_());
        MapMarker marker = MapMarkerStore.nearest(
                MapMarkerStore.list(session.mapId()),
                relative.f_82479_, relative.f_82480_, relative.f_82481_, radius).orElse(null);
        if (marker == null) {
            sendError(source, "No marker within " + COORDINATE.format(radius) + " blocks. Use /lz marks to see exact IDs");
            return 0;
        }
        double dx = marker.x - relative.f_82479_;
        double dy = marker.y - relative.f_82480_;
        double dz = marker.z - relative.f_82481_;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        send(source, "§7Nearest marker: §f" + marker.id() + " §8| §7distance §f" + COORDINATE.format(distance));
        // markerRemove looks up the session again and re-normalizes the id, so this follows the
        // same path as an explicit unmark <id>.
        return markerRemove(source, marker.id());
    }

    /**
     * Deletes all markers of the session's map behind a confirmation keyed by map id. A map with
     * no markers returns 1 without arming anything. A confirmed call succeeds only while a pending
     * request for the same map is within its window; otherwise a fresh confirmation is armed, so a
     * late confirm restarts the 30-second window.
     */
    private static int markerClear(CommandSourceStack source, boolean confirmed) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = requireMarkerSession(source, player);
        if (session == null) {
            return 0;
        }
        String mapId = session.mapId();
        int count = MapMarkerStore.count(mapId);
        if (count == 0) {
            send(source, "§7Map has no markers to clear.");
            return 1;
        }
        // Confirmation is tied to the map id, so switching the session to another map between the
        // two calls makes the confirm fail and re-arm for the new map.
        if (confirmed && consumeConfirmation(MARKER_CLEAR_CONFIRMATIONS, player.m_20148_(), mapId)) {
            try {
                int removed = MapMarkerStore.clear(mapId);
                ObjectiveManager.get().reloadMapMarkers(source.m_81377_(), mapId);
                send(source, "§eRemoved all markers from §f" + mapId + " §8(" + removed + ")");
                return 1;
            } catch (IOException | RuntimeException exception) {
                sendError(source, "Unable to clear markers: " + safeMessage(exception));
                return 0;
            }
        }
        rememberConfirmation(MARKER_CLEAR_CONFIRMATIONS, player.m_20148_(), mapId);
        sendError(source, "Run /lz unmark all confirm within 30 seconds to delete all " + count + " markers from " + mapId);
        return 0;
    }

    /**
     * Changes only the session's visualization flag; markers are untouched, and the flag lives on
     * the session, so it goes with it.
     */
    private static int markerVisibility(CommandSourceStack source, boolean visible) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = requireMarkerSession(source, player);
        if (session == null) {
            return 0;
        }
        session.setVisible(visible);
        send(source, visible ? "§aMarker visualization enabled." : "§eMarker visualization hidden.");
        return 1;
    }

    /**
     * Validates the active session's map through markerValidate; 0 when no session exists.
     */
    private static int markerValidateActive(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = requireMarkerSession(source, player);
        return session == null ? 0 : markerValidate(source, session.mapId());
    }

    /**
     * Validates a map's markers. A map with a draft is not validated here: the Russian reply gives
     * the marker count, says coordinates, train and route are checked by /lz save, and returns 1.
     * Otherwise MapMarkerStore.validate runs and at most the first 10 issues are printed.
     */
    private static int markerValidate(CommandSourceStack source, String rawMapId) {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        if (MapMarkerStore.draftExists(mapId)) {
            send(source, "§eЧерновик маркеров записан: §f" + mapId
                    + " §8(" + MapMarkerStore.count(mapId) + ")");
            send(source, "§7Проверка координат, поезда и маршрута будет выполнена командой §f/lz save " + mapId);
            return 1;
        }
        MarkerValidationResult result =
                MapMarkerStore.validate(mapId);
        if (result.valid()) {
            send(source, "§aMarkers are valid: §f" + mapId + " §8(" + result.markerCount() + ")");
            return 1;
        }
        sendError(source, "Marker validation failed: " + mapId);
        result.issues().stream().limit(10).forEach(issue -> send(source, "§c- §f" + issue));
        return 0;
    }

    /**
     * Returns the player's editor session or null; on null the error has already been sent, so
     * every caller just returns 0.
     */
    private static MapMarkerEditorSession requireMarkerSession(CommandSourceStack source, ServerPlayer player) {
        MapMarkerEditorSession session = MapMarkerEditorManager.get(player.m_20148_()).orElse(null);
        if (session == null) {
            sendError(source, "Open an editor first with /lz edit <map>. "
                    + "Unsaved maps are supported after p1, p2 and anchor are set");
        }
        return session;
    }

    /**
     * Starts a snapshot save of the selection under a map id. Checks run in order: valid id,
     * selection with corners and anchor, volume within
     * FenvanexZeroConfig.effectiveMaxSnapshotVolume, then, for an existing id only, a geometry
     * check against its markers and a confirm within 30 seconds. A new id needs no confirmation.
     * Copying is done by MapTaskManager.startSave; this method only reports that it started.
     */
    private static int save(CommandSourceStack source, String rawId, boolean confirmed)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        String id = MapSnapshotStore.normalizeId(rawId);
        if (!MapSnapshotStore.validId(id)) {
            sendError(source, "Invalid map ID. Use 1-64 lowercase letters, digits, dot, underscore or hyphen");
            return 0;
        }

        MapSelection selection = SelectionManager.getOrCreate(player.m_20148_());
        if (!selection.readyToSave()) {
            sendError(source, "Set two selection points and an anchor before saving");
            return 0;
        }
        SelectionBounds bounds = selection.bounds().orElseThrow();
        long maximum = FenvanexZeroConfig.effectiveMaxSnapshotVolume();
        // If volume() reports 500000 and the configured maximum is 262144, the save is refused
        // here, before any task is queued.
        if (bounds.volume() > maximum) {
            sendError(source, "Selection contains " + bounds.volume() + " blocks; configured maximum is " + maximum);
            return 0;
        }

        if (MapSnapshotStore.exists(id)) {
            MapSnapshotInfo previous = MapSnapshotStore.readInfo(id).orElse(null);
            // Geometry matters only when the old snapshot has markers, which the error says are
            // tied to its size and anchor; the test matches selectionMatchesSnapshot. It runs
            // before the confirmation step, so confirm cannot override it.
            if (previous != null && MapMarkerStore.count(id) > 0) {
                BlockPos relativeAnchor = bounds.relative(selection.anchor());
                MapSnapshotManifest manifest = previous.manifest();
                boolean sameGeometry = bounds.sizeX() == manifest.sizeX
                        && bounds.sizeY() == manifest.sizeY
                        && bounds.sizeZ() == manifest.sizeZ
                        && relativeAnchor.m_123341_() == manifest.anchorX
                        && relativeAnchor.m_123342_() == manifest.anchorY
                        && relativeAnchor.m_123343_() == manifest.anchorZ;
                if (!sameGeometry) {
                    sendError(source, "Existing markers are tied to the old size and anchor. "
                            + "Keep the same geometry, clear the markers first, or save this build under a new map ID");
                    return 0;
                }
            }
            // With confirmed false, consumeConfirmation is skipped and a new entry replaces any
            // old one; with confirmed true but no valid pending entry, consume still discards
            // whatever was there and a new window starts.
            if (!confirmed || !consumeConfirmation(SAVE_CONFIRMATIONS, player.m_20148_(), id)) {
                rememberConfirmation(SAVE_CONFIRMATIONS, player.m_20148_(), id);
                sendError(source, "Snapshot already exists. Run /lz save " + id
                        + " confirm within 30 seconds to overwrite it");
                return 0;
            }
        }

        // The start result carries its own message, shown as is when MapTaskManager refuses to
        // start.
        MapTaskManager.StartResult result =
                MapTaskManager.startSave(player, id, selection);
        if (!result.success()) {
            sendError(source, result.message());
            return 0;
        }
        send(source, "§aSnapshot task started: §f" + id);
        send(source, "§7Size: §f" + bounds.sizeX() + "×" + bounds.sizeY() + "×" + bounds.sizeZ()
                + " §8(" + bounds.volume() + " blocks)");
        send(source, "§7Use §f/lz task §7to view progress.");
        return 1;
    }

    /**
     * Starts pasting a saved snapshot as a new deployment. The deployment id defaults to the map
     * id, so /lz paste arena creates deployment arena, and a second paste of that map needs as
     * <id>. The target is either the player's current dimension and BlockPos (here) or the stored
     * paste point, and is passed to startGenerate with the mode. An id already present in
     * MapDeploymentSavedData is refused.
     */
    private static int generate(
            CommandSourceStack source,
            String rawMapId,
            String rawDeploymentId,
            boolean here,
            MapPlacementMode mode
    ) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        // Both ids are normalized; the deployment id is checked with validId only after the map is
        // known to exist.
        String deploymentId = MapSnapshotStore.normalizeId(
                rawDeploymentId == null ? mapId : rawDeploymentId);
        if (!MapSnapshotStore.exists(mapId)) {
            sendError(source, "Unknown map snapshot: " + mapId);
            return 0;
        }
        if (!MapSnapshotStore.validId(deploymentId)) {
            sendError(source, "Invalid deployment ID");
            return 0;
        }

        MinecraftServer server = source.m_81377_();
        if (MapDeploymentSavedData.get(server).get(deploymentId).isPresent()) {
            sendError(source, "Deployment already exists: " + deploymentId
                    + ". Clear it first or choose another ID with /lz paste " + mapId + " as <id>");
            return 0;
        }

        // here ignores any stored paste point; otherwise a missing paste point stops the command
        // before a task is requested.
        MapPastePoint target;
        if (here) {
            target = new MapPastePoint(player.m_9236_().m_46472_(), player.m_20183_());
        } else {
            target = MapPastePointManager.get(player.m_20148_()).orElse(null);
            if (target == null) {
                sendError(source, "Set a paste point first with /lz point, or paste at the current position");
                return 0;
            }
        }

        MapTaskManager.StartResult result =
                MapTaskManager.startGenerate(
                        player, mapId, deploymentId, target.dimension(), target.position(), mode);
        if (!result.success()) {
            sendError(source, result.message());
            return 0;
        }
        // The snapshot info is read after the task has started, only to print its size; exists()
        // already held above.
        MapSnapshotInfo info = MapSnapshotStore.readInfo(mapId).orElseThrow();
        send(source, "§aMap generation started: §f" + mapId);
        send(source, "§fDeployment: §b" + deploymentId + " §8| §fMode: §b" + mode.commandName());
        send(source, "§fAnchor target: §b" + format(target.position()) + " §8in §b" + target.dimension().m_135782_());
        send(source, "§fSize: §b" + info.manifest().sizeX + "×" + info.manifest().sizeY + "×" + info.manifest().sizeZ);
        send(source, "§7Generation proceeds bottom-up in tick-limited batches.");
        return 1;
    }

    /**
     * Re-pastes a recorded deployment in EXACT mode at its stored dimension and anchor, passing
     * that record's own id to startGenerate. Unlike generate, it starts from an existing record
     * instead of refusing one, and asks for no confirmation.
     */
    private static int restoreDeployment(CommandSourceStack source, String rawDeploymentId)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        String deploymentId = MapSnapshotStore.normalizeId(rawDeploymentId);
        MapDeploymentRecord deployment = MapDeploymentSavedData.get(source.m_81377_())
                .get(deploymentId)
                .orElse(null);
        if (deployment == null) {
            sendError(source, "Unknown deployment: " + deploymentId);
            return 0;
        }
        MapTaskManager.StartResult result = MapTaskManager.startGenerate(
                player, deployment.mapId(), deployment.id(), deployment.dimension(),
                deployment.anchor(), MapPlacementMode.EXACT);
        if (!result.success()) {
            sendError(source, result.message());
            return 0;
        }
        send(source, "§aExact restoration started for deployment: §f" + deploymentId);
        return 1;
    }

    /**
     * Starts clearing the player's selection (blocks, entities or both) behind a confirmation
     * whose target is selection: plus the mode name, such as selection:BLOCKS. Confirming a
     * different mode from the one armed discards the armed request and arms the new mode instead
     * of running. Both corners are needed; the anchor is not.
     */
    private static int clearSelection(
            CommandSourceStack source,
            MapClearMode mode,
            boolean confirmed
    ) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapSelection selection = SelectionManager.getOrCreate(player.m_20148_());
        SelectionBounds bounds = selection.bounds().orElse(null);
        // bounds and dimension are both required because startClearSelection receives them
        // separately.
        if (bounds == null || selection.dimension() == null) {
            sendError(source, "Set both selection points first");
            return 0;
        }
        String token = "selection:" + mode.name();
        if (!confirmed || !consumeConfirmation(CLEAR_CONFIRMATIONS, player.m_20148_(), token)) {
            rememberConfirmation(CLEAR_CONFIRMATIONS, player.m_20148_(), token);
            // For ALL the hint reads /lz clear confirm; other modes insert the lower-cased mode
            // name, as in /lz clear entities confirm.
            sendError(source, "Run /lz clear" + (mode == MapClearMode.ALL ? "" : " " + mode.name().toLowerCase())
                    + " confirm within 30 seconds. This operation cannot be automatically rolled back");
            return 0;
        }
        MapTaskManager.StartResult result =
                MapTaskManager.startClearSelection(player, selection.dimension(), bounds, mode);
        if (!result.success()) {
            sendError(source, result.message());
            return 0;
        }
        send(source, "\u00a7eSelection clear started: \u00a7f" + mode.name().toLowerCase());
        send(source, "\u00a77Blocks are cleared top-down in tick-limited batches.");
        return 1;
    }

    /**
     * Starts clearing a recorded deployment behind a confirmation whose token holds both key and
     * mode, such as deployment:arena1:ENTITIES; arming for arena1 and confirming for arena2 runs
     * neither. The full record is passed to startClearDeployment.
     */
    private static int clearDeployment(CommandSourceStack source, String rawDeploymentId, MapClearMode mode, boolean confirm) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        String key = MapSnapshotStore.normalizeId(rawDeploymentId);
        MapDeploymentRecord deployment = MapDeploymentSavedData.get(source.m_81377_()).get(key).orElse(null);
        if (deployment == null) {
            sendError(source, "Unknown deployment: " + key);
            return 0;
        }
        String token = "deployment:" + key + ":" + mode.name();
        // The clear only starts when a confirmed call matches a pending confirmation for the same deployment and mode.
        if (!confirm || !consumeConfirmation(CLEAR_CONFIRMATIONS, player.m_20148_(), token)) {
            rememberConfirmation(CLEAR_CONFIRMATIONS, player.m_20148_(), token);
            sendError(source, "Run /lz clear " + key + (mode == MapClearMode.ALL ? "" : " " + mode.name().toLowerCase()) + " confirm within 30 seconds. This operation cannot be automatically rolled back");
            return 0;
        }
        MapTaskManager.StartResult result = MapTaskManager.startClearDeployment(player, deployment, mode);
        if (!result.success()) {
            sendError(source, result.message());
            return 0;
        }
        send(source, "§eDeployment clear started: §f" + key + " §8| §f" + mode.name().toLowerCase());
        return 1;
    }

    /**
     * Lists every deployment record sorted by id with its map, dimension and anchor; the heading
     * count is the size of the unsorted collection.
     */
    private static int deploymentList(CommandSourceStack source) {
        Collection<MapDeploymentRecord> records = MapDeploymentSavedData.get(source.m_81377_()).records();
        send(source, "§6Map deployments §7(" + records.size() + "):");
        if (records.isEmpty()) {
            send(source, "§8- none");
            return 1;
        }
        records.stream().sorted(Comparator.comparing(MapDeploymentRecord::id)).forEach(record ->
                send(source, "§7- §f" + record.id() + " §8| map §b" + record.mapId() + " §8| §7" + record.dimension().m_135782_() + " §8| §7" + format(record.anchor())));
        return 1;
    }

    /**
     * Shows one deployment; the marker count is looked up by map id, so deployments of the same
     * map report the same number.
     */
    private static int deploymentInfo(CommandSourceStack source, String rawDeploymentId) {
        String key = MapSnapshotStore.normalizeId(rawDeploymentId);
        MapDeploymentRecord record = MapDeploymentSavedData.get(source.m_81377_()).get(key).orElse(null);
        if (record == null) {
            sendError(source, "Unknown deployment: " + key);
            return 0;
        }
        send(source, "§6Map deployment: §f" + record.id());
        send(source, "§fSnapshot: §b" + record.mapId());
        send(source, "§fDimension: §b" + record.dimension().m_135782_());
        send(source, "§fAnchor: §b" + format(record.anchor()));
        send(source, "§fBounds: §7" + format(record.bounds().min()) + " §8-> §7" + format(record.bounds().max()));
        send(source, "§fMode: §b" + record.mode().commandName());
        send(source, "§fResolved markers: §b" + MapMarkerStore.count(record.mapId()));
        return 1;
    }

    /**
     * Prints a map's stored settings. Unlike list and info it does not substitute defaults when
     * MapMetadataStore.read is empty, and reports an error instead. Round time shows
     * formatDuration of the stored seconds when positive (900 as 15:00) and otherwise notes that
     * the general setting applies. The last line gives the absolute path of the settings file.
     */
    private static int metadataInfo(CommandSourceStack source, String rawMapId) {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        MapMetadata meta = MapMetadataStore.read(mapId).orElse(null);
        if (meta == null) {
            sendError(source, "Не удалось прочитать настройки карты: " + mapId);
            return 0;
        }
        send(source, "§6Настройки карты: §f" + mapId);
        send(source, "§fНазвание: §b" + meta.displayName);
        send(source, "§fОписание: §7" + emptyLabel(meta.description));
        send(source, "§fАвтор: §b" + emptyLabel(meta.author));
        send(source, "§fСостояние: " + (meta.enabled ? "§aвключена" : "§cотключена"));
        send(source, "§fИгроки: §b" + meta.minPlayers + "–" + meta.maxPlayers);
        send(source, "§fРежимы: §b" + joinOrNone(meta.supportedModes));
        send(source, "§fВес ротации: §b" + meta.weight + " §7| Повтор через: §b" + meta.cooldownMatches + " матч.");
        send(source, "§fВремя: §b" + meta.timeOfDay + " §7(" + timeName(meta.timeOfDay) + ")");
        send(source, "§fПогода: §b" + meta.weather);
        send(source, "§fРазрушение блоков: " + onOff(meta.allowBlockDamage) + " §7| §fParCool: " + onOff(meta.allowParCool));
        send(source, "§fРаунд S&D: §b" + (meta.searchDestroyRoundSeconds > 0 ? formatDuration(meta.searchDestroyRoundSeconds) : "общая настройка (15:00 по умолчанию)"));
        send(source, "§fТеги: §b" + joinOrNone(meta.tags));
        send(source, "§fФайл: §7" + MapMetadataStore.file(mapId).toAbsolutePath());
        return 1;
    }

    /**
     * Sets name, description or author. Text is trimmed, null becomes empty, and a blank name is
     * refused before anything is read or written; blank description or author count as cleared. An
     * unknown field throws IllegalArgumentException inside the updater, which metadataUpdate turns
     * into an error reply. The success text comes from a second switch evaluated as an argument,
     * before the update runs.
     */
    private static int metadataSetText(CommandSourceStack source, String rawMapId, String field, String value) {
        String text = value == null ? "" : value.trim();
        if ("name".equals(field) && text.isBlank()) {
            sendError(source, "Название карты не может быть пустым");
            return 0;
        }
        return metadataUpdate(source, rawMapId, meta -> {
            switch (field) {
                case "name" -> meta.displayName = text;
                case "description" -> meta.description = text;
                case "author" -> meta.author = text;
                default -> throw new IllegalArgumentException("Unknown text metadata field: " + field);
            }
        }, switch (field) {
            // Each success text matches the field; the description and author texts differ for a
            // blank value so a clear is reported as such.
            case "name" -> "Название карты обновлено";
            case "description" -> text.isBlank() ? "Описание очищено" : "Описание обновлено";
            case "author" -> text.isBlank() ? "Автор очищен" : "Автор обновлён";
            default -> "Настройка обновлена";
        });
    }

    /**
     * Both values are already limited to 1–256; the only extra rule is max not below min, so 4 8
     * and 8 8 pass and 8 4 is refused without touching the file.
     */
    private static int metadataSetPlayers(CommandSourceStack source, String rawMapId, int min, int max) {
        if (max < min) {
            sendError(source, "Максимум игроков не может быть меньше минимума");
            return 0;
        }
        return metadataUpdate(source, rawMapId, meta -> {
            meta.minPlayers = min;
            meta.maxPlayers = max;
        }, "Лимит игроков установлен: " + min + "–" + max);
    }

    /**
     * Writes weight, cooldown in matches, or Search and Destroy round time: 15 becomes 900, 120
     * becomes 7200, and 0 stays 0, which metadataInfo shows as using the general setting. Any
     * other field name throws inside the updater and is reported by metadataUpdate.
     */
    private static int metadataSetNumber(CommandSourceStack source, String rawMapId, String field, int value) {
        return metadataUpdate(source, rawMapId, meta -> {
            if ("weight".equals(field)) {
                meta.weight = value;
            } else if ("cooldown".equals(field)) {
                meta.cooldownMatches = value;
            } else if ("roundtime".equals(field)) {
                // Round time is given in minutes and stored in seconds.
                meta.searchDestroyRoundSeconds = value * 60;
            } else {
                throw new IllegalArgumentException("Unknown numeric metadata field: " + field);
            }
        }, switch (field) {
            case "weight" -> "Вес карты установлен: " + value;
            case "cooldown" -> "Задержка повторения установлена: " + value + " матч.";
            case "roundtime" -> value == 0 ? "Время раунда S&D наследуется из общей настройки" : "Время раунда S&D установлено: " + value + " мин.";
            default -> "Настройка карты обновлена";
        });
    }

    /**
     * Stores the raw tick value from a preset literal or 0–23999; the reply adds its band from
     * timeName, so 13000 falls in the fourth band.
     */
    private static int metadataSetTime(CommandSourceStack source, String rawMapId, int ticks) {
        return metadataUpdate(source, rawMapId, meta -> meta.timeOfDay = ticks,
                "Время карты установлено: " + ticks + " (" + timeName(ticks) + ")");
    }

    /**
     * Stores weather.commandName() as text, not the enum constant.
     */
    private static int metadataSetWeather(CommandSourceStack source, String rawMapId, MapWeather weather) {
        return metadataUpdate(source, rawMapId, meta -> meta.weather = weather.commandName(),
                "Погода карты установлена: " + weather.commandName());
    }

    /**
     * Maps the command words break, parkour and enabled to allowBlockDamage, allowParCool and
     * enabled; other words throw inside the updater.
     */
    private static int metadataSetFlag(CommandSourceStack source, String rawMapId, String field, boolean value) {
        return metadataUpdate(source, rawMapId, meta -> {
            switch (field) {
                case "break" -> meta.allowBlockDamage = value;
                case "parkour" -> meta.allowParCool = value;
                case "enabled" -> meta.enabled = value;
                default -> throw new IllegalArgumentException("Unknown boolean metadata field: " + field);
            }
        }, switch (field) {
            case "break" -> "Разрушение блоков: " + (value ? "включено" : "выключено");
            case "parkour" -> "ParCool: " + (value ? "включён" : "выключен");
            case "enabled" -> "Карта " + (value ? "включена" : "отключена");
            default -> "Настройка обновлена";
        });
    }

    /**
     * Read-only listing of supported modes; an unreadable settings file gives an error and 0.
     */
    private static int metadataModes(CommandSourceStack source, String rawMapId) {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        MapMetadata meta = MapMetadataStore.read(mapId).orElse(null);
        if (meta == null) {
            sendError(source, "Не удалось прочитать настройки карты: " + mapId);
            return 0;
        }
        send(source, "§6Режимы карты §f" + mapId + "§6: §b" + joinOrNone(meta.supportedModes));
        return 1;
    }

    /**
     * Adds or removes a supported mode id. The id is normalized with
     * DefinitionRules.normalizeSimpleId and must pass isSimpleId; it is not checked against the
     * registry keys that feed the suggestions, so any well-formed id is stored. Adding an id
     * already present changes nothing, removing deletes every equal entry, and a null list is
     * replaced with an empty one first.
     */
    private static int metadataModeChange(CommandSourceStack source, String rawMapId, String rawModeId, boolean add) {
        String modeId = DefinitionRules.normalizeSimpleId(rawModeId);
        if (!DefinitionRules.isSimpleId(modeId)) {
            sendError(source, "Некорректный ID режима: " + rawModeId);
            return 0;
        }
        return metadataUpdate(source, rawMapId, meta -> {
            if (meta.supportedModes == null) meta.supportedModes = new ArrayList<>();
            if (add) {
                if (!meta.supportedModes.contains(modeId)) meta.supportedModes.add(modeId);
            } else {
                meta.supportedModes.removeIf(modeId::equals);
            }
        }, add ? "Режим добавлен: " + modeId : "Режим удалён: " + modeId);
    }

    /**
     * Replaces the list with a new empty ArrayList rather than null, so later add calls have a
     * list to work on.
     */
    private static int metadataModeClear(CommandSourceStack source, String rawMapId) {
        return metadataUpdate(source, rawMapId, meta -> meta.supportedModes = new ArrayList<>(),
                "Список режимов очищен");
    }

    /**
     * Read-only listing of tags; an unreadable settings file gives an error and 0.
     */
    private static int metadataTags(CommandSourceStack source, String rawMapId) {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        MapMetadata meta = MapMetadataStore.read(mapId).orElse(null);
        if (meta == null) {
            sendError(source, "Не удалось прочитать настройки карты: " + mapId);
            return 0;
        }
        send(source, "§6Теги карты §f" + mapId + "§6: §b" + joinOrNone(meta.tags));
        return 1;
    }

    /**
     * Same rules as metadataModeChange applied to tags: normalized, simple-id check, no duplicate
     * on add, every equal entry removed on remove.
     */
    private static int metadataTagChange(CommandSourceStack source, String rawMapId, String rawTag, boolean add) {
        String tag = DefinitionRules.normalizeSimpleId(rawTag);
        if (!DefinitionRules.isSimpleId(tag)) {
            sendError(source, "Некорректный тег: " + rawTag);
            return 0;
        }
        return metadataUpdate(source, rawMapId, meta -> {
            if (meta.tags == null) meta.tags = new ArrayList<>();
            if (add) {
                if (!meta.tags.contains(tag)) meta.tags.add(tag);
            } else {
                meta.tags.removeIf(tag::equals);
            }
        }, add ? "Тег добавлен: " + tag : "Тег удалён: " + tag);
    }

    /**
     * Replaces the tag list with a new empty ArrayList.
     */
    private static int metadataTagClear(CommandSourceStack source, String rawMapId) {
        return metadataUpdate(source, rawMapId, metadata -> metadata.tags = new ArrayList<>(),
                "Список тегов очищен");
    }

    /**
     * Prints errors and warnings in both outcomes; the result depends only on valid(), so warnings
     * alone never make it 0.
     */
    private static int metadataCheck(CommandSourceStack source, String rawMapId) {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        MapMetadataValidationResult validation = MapMetadataStore.validate(mapId);
        if (validation.valid()) {
            send(source, "§aНастройки карты корректны: §f" + mapId);
        } else {
            sendError(source, "В настройках карты есть ошибки: " + mapId);
        }
        validation.errors().forEach(error -> send(source, "§c- §f" + error));
        validation.warnings().forEach(warning -> send(source, "§e- §f" + warning));
        return validation.valid() ? 1 : 0;
    }

    /**
     * Single write path for every metadata setter. MapMetadataStore.update receives the normalized
     * id and the updater; only IOException and IllegalArgumentException are caught, the latter
     * covering the unknown-field throws in the setters. The success text is sent after update
     * returns, with the map id appended.
     */
    private static int metadataUpdate(CommandSourceStack source, String rawMapId,
            Consumer<MapMetadata> updater, String successMessage) {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        try {
            MapMetadataStore.update(mapId, updater);
            send(source, "§a" + successMessage + " §8| §f" + mapId);
            return 1;
        } catch (IOException | IllegalArgumentException exception) {
            sendError(source, "Не удалось изменить настройки карты: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * null and an empty list both give the word for none; otherwise entries are joined with comma
     * and space.
     */
    private static String joinOrNone(List<String> values) {
        return values == null || values.isEmpty() ? "нет" : String.join(", ", values);
    }

    /**
     * null, empty and whitespace-only values all show the "not specified" word.
     */
    private static String emptyLabel(String value) {
        return value == null || value.isBlank() ? "не указано" : value;
    }

    /**
     * Boolean shown as an on or off word with its colour prefix.
     */
    private static String onOff(boolean value) {
        return value ? "§aвключено" : "§cвыключено";
    }

    /**
     * Sorts a day-time tick into five bands: below 1000 or from 23000 up is the first, 1000–5999
     * the second, 6000–11999 the third, 12000–17999 the fourth, 18000–22999 the last. The presets
     * land as dawn 0 in the first, day 1000 in the second, noon 6000 in the third, night 13000 in
     * the fourth and midnight 18000 in the last.
     */
    private static String timeName(int dayTime) {
        if (dayTime < 1000 || dayTime >= 23000) return "рассвет";
        if (dayTime < 6000) return "день";
        if (dayTime < 12000) return "полдень";
        if (dayTime < 18000) return "ночь";
        return "полночь";
    }

    /**
     * m:ss with seconds zero-padded; negatives are clamped to 0, so 75 gives 1:15, 900 gives 15:00
     * and -5 gives 0:00.
     */
    private static String formatDuration(int seconds) {
        int safe = Math.max(0, seconds);
        return String.format(Locale.ROOT, "%d:%02d", safe / 60, safe % 60);
    }

    /**
     * Lists every saved snapshot with display name, size, player range and a disabled flag;
     * unreadable settings fall back to MapMetadataStore.defaults, so a broken settings file does
     * not drop a map from the list.
     */
    private static int list(CommandSourceStack source) {
        List<MapSnapshotInfo> snapshots = MapSnapshotStore.list();
        send(source, "§6Saved map snapshots §7(" + snapshots.size() + "):");
        if (snapshots.isEmpty()) {
            send(source, "§8- none");
            return 1;
        }
        for (MapSnapshotInfo info : snapshots) {
            MapSnapshotManifest manifest = info.manifest();
            MapMetadata metadata = MapMetadataStore.read(info.id())
                    .orElseGet(() -> MapMetadataStore.defaults(info.id()));
            send(source, "§7- §f" + info.id()
                    + " §8| §e" + metadata.displayName
                    + " §8| §b" + manifest.sizeX + "×" + manifest.sizeY + "×" + manifest.sizeZ
                    + " §8| §7" + metadata.minPlayers + "–" + metadata.maxPlayers + " игроков"
                    + (metadata.enabled ? "" : " §8| §cвыключена"));
        }
        return 1;
    }

    /**
     * Prints manifest details, marker count, Convoy layer state and selected settings for one
     * snapshot. The Convoy summary appears only when ConvoyMapStore.validate reports the layer
     * present, and track and curve counts are added only if the definition can also be read.
     * Settings fall back to defaults as in list.
     */
    private static int info(CommandSourceStack source, String rawId) {
        String id = MapSnapshotStore.normalizeId(rawId);
        MapSnapshotInfo info = MapSnapshotStore.readInfo(id).orElse(null);
        if (info == null) {
            sendError(source, "Unknown map snapshot: " + id);
            return 0;
        }
        MapSnapshotManifest manifest = info.manifest();
        send(source, "§6Map snapshot: §f" + info.id());
        send(source, "§fFormat: §b" + manifest.formatVersion);
        send(source, "§fSaved at: §b" + manifest.savedAt);
        send(source, "§fSource dimension: §b" + manifest.sourceDimension);
        send(source, "§fSize: §b" + manifest.sizeX + "×" + manifest.sizeY + "×" + manifest.sizeZ);
        send(source, "§fVolume: §b" + manifest.volume);
        send(source, "§fAnchor: §b" + manifest.anchorX + " " + manifest.anchorY + " " + manifest.anchorZ);
        send(source, "§fPalette: §b" + manifest.paletteSize + " §7| Block entities: §b" + manifest.blockEntityCount);
        send(source, "§fMarkers: §b" + MapMarkerStore.count(info.id()));
        // Validation runs even for maps without a Convoy layer; present() decides whether the
        // summary or the "none" line is printed.
        ConvoyMapValidationResult convoyValidation = ConvoyMapStore.validate(info.id());
        if (convoyValidation.present()) {
            send(source, "§fConvoy layer: " + (convoyValidation.valid() ? "§aготов" : "§cошибка")
                    + " §7| §fпоезд: §b" + convoyValidation.trainBlockCount()
                    + " блоков §7| §fBE: §b" + convoyValidation.trainBlockEntityCount()
                    + " §7| §fклей: §b" + convoyValidation.glueVolumeCount()
                    + " §7| §fчекпоинты: §b" + convoyValidation.checkpointCount());
            ConvoyMapDefinition definition = ConvoyMapStore.readDefinition(id).orElse(null);
            if (definition != null)
                send(source, "§7  Рельсы Create: §f" + definition.trackBlockCount
                        + " §8| §7кривые: §f" + definition.curveConnectionCount);
        } else {
            send(source, "§fConvoy layer: §8нет");
        }
        MapMetadata metadata = MapMetadataStore.read(info.id())
                .orElseGet(() -> MapMetadataStore.defaults(info.id()));
        send(source, "§fDisplay name: §b" + metadata.displayName);
        send(source, "§fPlayers: §b" + metadata.minPlayers + "–" + metadata.maxPlayers
                + " §7| Modes: §b" + joinOrNone(metadata.supportedModes));
        send(source, "§fRotation: §bweight " + metadata.weight
                + " §7| cooldown §b" + metadata.cooldownMatches);
        send(source, "§fPath: §7" + info.directory().toAbsolutePath());
        send(source, "§7Detailed settings: §f/lz config " + info.id());
        return 1;
    }

    /**
     * Runs snapshot, marker, settings and Convoy validation for one id and passes only when all
     * four are valid. On success all settings warnings are printed; on failure each category
     * prints at most 10 entries, errors first and warnings last, and the result is 0.
     */
    private static int validate(CommandSourceStack source, String rawId) {
        String id = MapSnapshotStore.normalizeId(rawId);
        SnapshotValidationResult snapshot = MapSnapshotStore.validate(id);
        MarkerValidationResult markers = MapMarkerStore.validate(id);
        MapMetadataValidationResult metadata = MapMetadataStore.validate(id);
        ConvoyMapValidationResult convoy = ConvoyMapStore.validate(id);
        if (snapshot.valid() && markers.valid() && metadata.valid() && convoy.valid()) {
            send(source, "§aКарта прошла проверку: §f" + id + " §8("
                    + markers.markerCount() + " маркеров"
                    + (convoy.present() ? ", Convoy-поезд " + convoy.trainBlockCount()
                    + " блоков" : "") + ")");
            metadata.warnings().forEach(warning -> send(source, "§e- §fMetadata: " + warning));
            return 1;
        }
        sendError(source, "Map validation failed: " + id);
        snapshot.issues().stream().limit(10).forEach(error -> send(source, "§c- §fSnapshot: " + error));
        markers.issues().stream().limit(10).forEach(error -> send(source, "§c- §fMarkers: " + error));
        metadata.errors().stream().limit(10).forEach(error -> send(source, "§c- §fMetadata: " + error));
        convoy.issues().stream().limit(10).forEach(error -> send(source, "§c- §fConvoy: " + error));
        metadata.warnings().stream().limit(10).forEach(warning -> send(source, "§e- §fMetadata: " + warning));
        return 0;
    }

    /**
     * Deletes a snapshot after a confirm within 30 seconds. When MapSnapshotStore.delete reports
     * success, editor sessions for that map are cleared with MapMarkerEditorManager.clearMap and
     * MapMarkerStore.invalidate is called for it, so no session keeps pointing at the deleted map.
     * Deployments already pasted from it are not touched here.
     */
    private static int delete(CommandSourceStack source, String rawId, boolean confirmed)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        String id = MapSnapshotStore.normalizeId(rawId);
        if (!MapSnapshotStore.exists(id)) {
            sendError(source, "Unknown map snapshot: " + id);
            return 0;
        }
        // Only IOException is caught around the delete; a false result is reported as the snapshot
        // not being found.
        if (confirmed && consumeConfirmation(DELETE_CONFIRMATIONS, player.m_20148_(), id)) {
            try {
                if (MapSnapshotStore.delete(id)) {
                    MapMarkerEditorManager.clearMap(id);
                    MapMarkerStore.invalidate(id);
                    send(source, "§eMap snapshot and its markers deleted: §f" + id);
                    return 1;
                }
                sendError(source, "Snapshot was not found");
                return 0;
            } catch (IOException exception) {
                sendError(source, "Unable to delete snapshot: " + exception.getMessage());
                return 0;
            }
        }
        rememberConfirmation(DELETE_CONFIRMATIONS, player.m_20148_(), id);
        sendError(source, "Run /lz delete " + id + " confirm within 30 seconds to permanently delete it");
        return 0;
    }

    /**
     * Shows the player's current or most recent map task from MapTaskManager.view: type, map id,
     * status, stage, progress through PERCENT with processed/total, and the error text when it is
     * non-blank. No task returns 1; a FAILED task returns 0.
     */
    private static int taskStatus(CommandSourceStack source)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapTaskView task = MapTaskManager.view(player.m_20148_()).orElse(null);
        if (task == null) {
            send(source, "§7No current or previous map task.");
            return 1;
        }
        send(source, "§6Map task: §f" + task.type().commandName()
                + " §8| §b" + task.mapId());
        send(source, "§fStatus: §b" + task.status().name().toLowerCase());
        send(source, "§fStage: §b" + task.stage());
        send(source, "§fProgress: §b" + PERCENT.format(task.progressPercent()) + "% §8("
                + task.processed() + "/" + task.total() + ")");
        // Blank or null error text is skipped so a healthy task prints no message line.
        if (task.error() != null && !task.error().isBlank())
            send(source, "§fMessage: §c" + task.error());
        return task.status() == MapTaskStatus.FAILED ? 0 : 1;
    }

    /**
     * MapTaskManager decides whether a pause is possible; this method only relays its refusal
     * message or confirms.
     */
    private static int taskPause(CommandSourceStack source)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        var result = MapTaskManager.pause(player.m_20148_());
        if (!result.success()) {
            sendError(source, result.message());
            return 0;
        }
        send(source, "§eMap task paused.");
        return 1;
    }

    /**
     * Relays the outcome of MapTaskManager.resume for the player's task, with its message on
     * refusal.
     */
    private static int taskResume(CommandSourceStack source)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        var result = MapTaskManager.resume(player.m_20148_());
        if (!result.success()) {
            sendError(source, result.message());
            return 0;
        }
        send(source, "§aMap task resumed.");
        return 1;
    }

    /**
     * Relays the outcome of MapTaskManager.cancel; the reply warns that a cancelled clear or
     * generation may have left a partly processed region.
     */
    private static int taskCancel(CommandSourceStack source)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        var result = MapTaskManager.cancel(player.m_20148_());
        if (!result.success()) {
            sendError(source, result.message());
            return 0;
        }
        send(source, "§eMap task cancelled. A clear or generation task may have "
                + "left a partial region.");
        return 1;
    }

    /**
     * Arms or re-arms a confirmation for one player in the given map; put replaces any earlier
     * entry, so only the latest target per player and per map can be confirmed.
     */
    private static void rememberConfirmation(Map<UUID, Confirmation> confirmations,
                                             UUID playerId, String target) {
        confirmations.put(playerId,
                new Confirmation(target, System.currentTimeMillis() + CONFIRMATION_WINDOW_MILLIS));
    }

    /**
     * Removes the player's entry before checking it, so each armed confirmation can be used at
     * most once and a mismatching or expired one is discarded as well. It succeeds only if the
     * target matches exactly and now is not later than expiresAt.
     */
    private static boolean consumeConfirmation(Map<UUID, Confirmation> confirmations,
                                               UUID playerId, String target) {
        Confirmation confirmation = confirmations.remove(playerId);
        return confirmation != null
                && confirmation.id.equals(target)
                && confirmation.expiresAt >= System.currentTimeMillis();
    }

    /**
     * Null positions print as "not set" instead of failing inside format.
     */
    private static String optionalPosition(BlockPos position) {
        return position == null ? "not set" : format(position);
    }

    /**
     * Vec3 positions are printed through the COORDINATE pattern, axis by axis.
     */
    private static String format(Vec3 position) {
        return format(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    /**
     * Three coordinates joined by single spaces, each with up to three fractional digits: 1.5,
     * 64.0 and -2.25 print as 1.5 64 -2.25.
     */
    private static String format(double x, double y, double z) {
        return COORDINATE.format(x) + " " + COORDINATE.format(y) + " " + COORDINATE.format(z);
    }

    /**
     * Block positions print as plain integers, for example 10 64 -3.
     */
    private static String format(BlockPos position) {
        return position.m_123341_() + " " + position.m_123342_() + " " + position.m_123343_();
    }

    /**
     * Uses the exception's message, or its simple class name when the message is null, so an
     * exception thrown without text shows as, for example, NullPointerException.
     */
    private static String safeMessage(Throwable throwable) {
        return throwable.getMessage() == null
                ? throwable.getClass().getSimpleName()
                : throwable.getMessage();
    }

    /**
     * Converts the text with LocalizedText.component for this source and hands it to m_288197_ as
     * a supplier, with false as the second argument.
     */
    private static void send(CommandSourceStack source, String message) {
        source.m_288197_(() -> LocalizedText.component(source, message), false);
    }

    /**
     * Errors go through m_81352_ instead of the send path, with the same LocalizedText conversion.
     */
    private static void sendError(CommandSourceStack source, String message) {
        // Every error line carries the "FenvanexZERO: " prefix.
        source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + message));
    }
    /**
     * Private constructor: the class holds only static builders, handlers and shared state.
     */
    private FenvanexMapCommands() {}
}
