package com.fenvanex.zero.command;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.map.deployment.MapDeploymentRecord;
import com.fenvanex.zero.map.deployment.MapDeploymentSavedData;
import com.fenvanex.zero.map.marker.MapMarker;
import com.fenvanex.zero.map.marker.MapMarkerEditorManager;
import com.fenvanex.zero.map.marker.MapMarkerEditorSession;
import com.fenvanex.zero.map.marker.MapMarkerStore;
import com.fenvanex.zero.map.placement.MapPlacementMode;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

/**
 * Builds the short /lz command tree and holds the per-player state that its subcommands share,
 * such as pending confirmations.
 */
public final class FenvanexMapCommands {

    // Pending confirmation of a destructive command for the given id, valid until expiresAt.
    private record Confirmation(String id, long expiresAt) {}
    /**
     * This is the length of the confirmation window: 30 * 1000 = 30,000 ms, which is 30 seconds.
     */
    private static final long CONFIRMATION_WINDOW_MILLIS = 30L * 1000L;
    /**
     * DecimalFormat is not thread-safe, so these shared instances must be used by only one thread
     * at a time. The pattern "0.0" always prints exactly one decimal place: 12.34 becomes "12.3"
     * and 5 becomes "5.0".
     */
    private static final DecimalFormat PERCENT = new DecimalFormat("0.0");
    /**
     * This pattern prints at most three decimals and drops trailing zeros: 1.23456 becomes "1.235"
     * and 2.0 becomes "2".
     */
    private static final DecimalFormat COORDINATE = new DecimalFormat("0.###");
    /**
     * There is one map per command kind, so a pending save confirmation never satisfies a delete
     * or clear, and the reverse also holds. Each map holds at most one pending entry per UUID key.
     * These are plain HashMaps without synchronization.
     */
    private static final Map<UUID, Confirmation> SAVE_CONFIRMATIONS = new HashMap<>();
    private static final Map<UUID, Confirmation> DELETE_CONFIRMATIONS = new HashMap<>();
    private static final Map<UUID, Confirmation> CLEAR_CONFIRMATIONS = new HashMap<>();
    private static final Map<UUID, Confirmation> MARKER_CLEAR_CONFIRMATIONS = new HashMap<>();
    /**
     * The snapshot ids are read again on every completion request, so maps saved or deleted after
     * registration show up without rebuilding the command tree.
     */
    private static final SuggestionProvider<CommandSourceStack> SNAPSHOT_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82981_(MapSnapshotStore.listIds().stream(), builder);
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
     * Deployment ids come from the saved data of the source's server and are read anew for each
     * completion.
     */
    private static final SuggestionProvider<CommandSourceStack> DEPLOYMENT_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82981_(
                    MapDeploymentSavedData.get(context.getSource().m_81377_()).records().stream()
                            .map(MapDeploymentRecord::id),
                    builder
            );
    /**
     * Fixed word lists like this one only offer suggestions. They do not limit what a word
     * argument accepts.
     */
    private static final SuggestionProvider<CommandSourceStack> SPAWN_GROUP_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82970_(List.of("red", "blue", "ffa"), builder);
    private static final SuggestionProvider<CommandSourceStack> COVER_KIND_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82970_(
                    List.of("low", "high", "left", "right", "sniper", "retreat"),
                    builder
            );
    private static final SuggestionProvider<CommandSourceStack> BOMB_SITE_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82970_(List.of("a", "b"), builder);
    /**
     * Marker ids are suggested only when the source resolves to a player with an open editor
     * session. In every other case the completion is empty rather than an error.
     */
    private static final SuggestionProvider<CommandSourceStack> MARKER_SUGGESTIONS =
            (context, builder) -> {
                try {
                    ServerPlayer player = context.getSource().m_81375_();
                    // Sessions are keyed by the player's UUID. Without a session there is no map
                    // id, so there are no markers to list.
                    MapMarkerEditorSession session = MapMarkerEditorManager.get(player.m_20148_()).orElse(null);
                    if (session == null) {
                        return builder.buildFuture();
                    }
                    return SharedSuggestionProvider.m_82981_(
                            MapMarkerStore.list(session.mapId()).stream().map(MapMarker::id),
                            builder
                    );
                } catch (CommandSyntaxException exception) {
                    // If the source cannot be resolved to a player, completion returns nothing
                    // instead of passing the exception on.
                    return builder.buildFuture();
                }
            };

    /**
     * Every top-level branch repeats the same requires(source -> source.m_6761_(2)) check, so a
     * branch added without it has no such gate. Children such as "anchor show" or "point clear"
     * have no check of their own and rely on their parent's, because Brigadier cannot reach a
     * child once its parent's requirement fails.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> createShortRoot() {
        // "save", "delete" and "unmark all" pass false when run alone and true when followed by
        // the "confirm" literal. "config" and "cfg" come from the same metadataCommands call, so
        // the two aliases always stay identical. Under "edit", the literal "new" takes priority
        // over the map argument, so a map whose id is "new" cannot be opened through "edit <map>".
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

}
