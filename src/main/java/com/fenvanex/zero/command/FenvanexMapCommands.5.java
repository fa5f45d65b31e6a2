package com.fenvanex.zero.command;
import com.fenvanex.zero.map.deployment.MapDeploymentRecord;
import com.fenvanex.zero.map.deployment.MapDeploymentSavedData;
import com.fenvanex.zero.map.item.FenvanexZeroItems;
import com.fenvanex.zero.map.marker.MapMarkerEditorManager;
import com.fenvanex.zero.map.marker.MapMarkerEditorSession;
import com.fenvanex.zero.map.marker.MapMarkerStore;
import com.fenvanex.zero.map.placement.MapPastePoint;
import com.fenvanex.zero.map.placement.MapPastePointManager;
import com.fenvanex.zero.map.placement.MapPlacementMode;
import com.fenvanex.zero.map.selection.MapSelection;
import com.fenvanex.zero.map.selection.SelectionBounds;
import com.fenvanex.zero.map.selection.SelectionManager;
import com.fenvanex.zero.map.snapshot.MapSnapshotInfo;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.fenvanex.zero.map.task.MapTaskManager;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class FenvanexMapCommands {
    /**
     * Ids are read from MapSnapshotStore each time suggestions are asked for, so snapshots saved
     * after registration show up without re-registering the command.
     */
    private static final SuggestionProvider<CommandSourceStack> SNAPSHOT_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82981_(
                    MapSnapshotStore.listIds().stream(),
                    builder
            );

    /**
     * Offers the commandName of every MapPlacementMode. A word() argument still accepts any token,
     * so typed modes are checked again in generate.
     */
    private static final SuggestionProvider<CommandSourceStack> MODE_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82981_(
                    Arrays.stream(MapPlacementMode.values())
                            .map(MapPlacementMode::commandName),
                    builder
            );

    /**
     * Builds the branches under the map id. Each branch fixes the deployment id, the here flag and
     * the mode. Without "as" the deployment id is null, without "here" the flag is false, and
     * without "mode" the mode is EXACT. "here" and "mode" can be combined only on the branch
     * without "as".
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
        // The mode arrives as free text from a word() argument, so an unknown name can reach this
        // point despite the suggestions.
        MapPlacementMode mode = MapPlacementMode
                .fromCommandName(rawMode)
                .orElse(null);

        // An unknown mode ends the command with result 0 before anything is generated.
        if (mode == null) {
            sendError(
                    source,
                    "Unknown placement mode: " + rawMode
            );
            return 0;
        }

        // Hands off to the generate overload that takes a resolved MapPlacementMode.
        return generate(
                source,
                rawMapId,
                rawDeploymentId,
                here,
                mode
        );
    }

    /**
     * Always reports success with 1 once a player is resolved, whichever of the two inventory
     * calls ends up taking the wand.
     */
    private static int giveWand(CommandSourceStack source) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        var wand = new ItemStack(
                FenvanexZeroItems.MAP_WAND.get()
        );

        // m_36176_ is used only when m_150109_().m_36054_ returns false for the wand.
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

    private static int setPoint(
            CommandSourceStack source,
            boolean first
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        BlockPos position = player.m_20183_();

        // getOrCreate keeps these commands from seeing a null selection, even for a player who has
        // never selected anything.
        MapSelection selection =
                SelectionManager.getOrCreate(
                        player.m_20148_()
                );

        // Each point is stored together with the current dimension, so the selection records where
        // the point was taken.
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

        // Size, volume and bounds lines are printed only when bounds are present. Dimension,
        // points, anchor and outline are always printed, with "not set" or the optionalPosition
        // text for missing values.
        selection.bounds().ifPresent(bounds -> {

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

        // The command result shows whether the selection is complete: 1 when complete, 0
        // otherwise. The info lines above are sent either way.
        return selection.complete() ? 1 : 0;
    }

    private static int selectionClear(
            CommandSourceStack source
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        // The selection cannot be cleared while a map task is active for this player, because the
        // task is treated as owning it. The player must cancel the task first.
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

    private static int anchorSet(
            CommandSourceStack source
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        MapSelection selection =
                SelectionManager.getOrCreate(
                        player.m_20148_()
                );

        // Both points are required before the dimension check, since a selection with no dimension
        // could not be compared.
        if (!selection.complete()) {

            sendError(
                    source,
                    "Set both selection points first"
            );

            return 0;
        }

        // The anchor must be taken in the selection's dimension; a matching position in another
        // dimension is refused.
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

        // setAnchor reports false to refuse the position. The error text ties this to standing
        // outside the selected area, and nothing is changed or printed besides the error.
        if (!selection.setAnchor(position)) {

            sendError(
                    source,
                    "Stand inside the selected area before setting the anchor"
            );

            return 0;
        }

        // orElseThrow relies on a complete selection that accepted an anchor having bounds.
        SelectionBounds bounds = selection
                .bounds()
                .orElseThrow();

        // Printed as the offset from the selection minimum, next to the absolute anchor position.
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

    private static int anchorShow(
            CommandSourceStack source
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        MapSelection selection =
                SelectionManager.getOrCreate(
                        player.m_20148_()
                );

        // Only the anchor is required here. The relative line is added only if the selection still
        // has bounds.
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

    private static int anchorClear(
            CommandSourceStack source
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        // Runs whether or not an anchor exists and always returns 1.
        SelectionManager
                .getOrCreate(player.m_20148_())
                .clearAnchor();

        send(
                source,
                "§eMap anchor cleared."
        );

        return 1;
    }

    private static int pastePointSet(
            CommandSourceStack source
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        // The paste point comes from the player's current dimension and position and does not
        // depend on the selection. Setting it replaces any earlier point for this player.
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

    private static int pastePointShow(
            CommandSourceStack source
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();

        MapPastePoint point =
                MapPastePointManager
                        .get(player.m_20148_())
                        .orElse(null);

        // A missing paste point is an error with result 0, unlike clearing, which succeeds either
        // way.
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

    private static int markerEditNewConvoy(
            CommandSourceStack source,
            String rawMapId
    ) throws CommandSyntaxException {

        ServerPlayer player = source.m_81375_();
        // The id is normalized before validation, so the check and every later use see the same
        // form.
        String mapId = MapSnapshotStore.normalizeId(rawMapId);

        if (!MapSnapshotStore.validId(mapId)) {
            sendError(source, "Invalid map ID");
            return 0;
        }
        // This path only creates new maps. An existing snapshot is refused and the player is
        // pointed to /lz edit.
        if (MapSnapshotStore.exists(mapId)) {
            sendError(source, "Map already exists. Use /lz edit " + mapId);
            return 0;
        }

        MapSelection selection = SelectionManager.getOrCreate(player.m_20148_());
        // readyToSave covers both points and the anchor, which the session below needs.
        if (!selection.readyToSave()) {
            sendError(source, "Set two selection points and an anchor before creating a map editor session");
            return 0;
        }
        if (!player.m_9236_().m_46472_().equals(selection.dimension())) {
            sendError(source, "Return to the selection dimension first");
            return 0;
        }

        // A failed draft creation aborts before any editor session is set, so no session points at
        // a draft that could not be made. Runtime exceptions are reported the same way as IO
        // errors.
        try {
            MapMarkerStore.createDraft(mapId);
        } catch (IOException | RuntimeException exception) {
            sendError(source, "Не удалось создать черновик редактора карты: " + safeMessage(exception));
            return 0;
        }

        // Reached only after readyToSave, which this orElseThrow depends on.
        SelectionBounds bounds = selection.bounds().orElseThrow();
        // Replaces any editor session the player already had. The "new:convoy" tag marks a new
        // Convoy map.
        MapMarkerEditorManager.set(player.m_20148_(), new MapMarkerEditorSession(
                mapId, selection.dimension(), selection.anchor(), bounds, "new:convoy"
        ));

        send(source, "§aОткрыт редактор новой карты Convoy: §f" + mapId);
        send(source, "§7Постройте один склеенный поезд Create с ровно одним управляющим модулем Convoy.");
        send(source, "§7Разметьте маршрут командами §f/lz mark convoy checkpoint <id> [bonus] §7и §f/lz mark convoy finish§7.");
        send(source, "§7Когда всё готово, сохраните и скомпилируйте карту: §f/lz save " + mapId);
        return 1;
    }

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

        // A missing snapshot info sends the player down the unsaved-draft branch. An existing
        // snapshot goes through the copy-resolution steps below.
        MapSnapshotInfo info =
                MapSnapshotStore
                        .readInfo(mapId)
                        .orElse(null);

        MapSelection selection =
                SelectionManager.getOrCreate(
                        player.m_20148_()
                );

        if (info == null) {

            // An unsaved map needs a ready selection in the current dimension, because the new
            // session takes its dimension, anchor and bounds from it.
            if (!selection.readyToSave()) {

                sendError(
                        source,
                        "Map is not saved yet. Set two selection points and an anchor, then run /lz edit "
                                + mapId
                                + " again"
                );

                return 0;
            }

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

            // As with the Convoy path, a draft failure returns before a session is set.
            try {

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

            // Evaluated after createDraft, so a draft counts as reopened only when it already
            // holds at least one marker.
            boolean resumed =
                    MapMarkerStore.draftExists(
                            mapId
                    )
                            && MapMarkerStore.count(
                            mapId
                    ) > 0;

            // The "new:auto" tag marks a session opened on a map that has no snapshot yet.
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
        // position. Sorting by id keeps the list order stable.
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

        // Exactly one containing deployment is bound directly.
        if (inside.size() == 1) {

            return bindMarkerDeployment(
                    source,
                    player,
                    mapId,
                    inside.get(0)
            );
        }

        // Overlapping copies cannot be told apart by position, so the player must name the
        // deployment.
        if (inside.size() > 1) {

            sendError(
                    source,
                    "You are inside multiple deployments. Use /lz edit "
                            + mapId
                            + " deployment <id>"
            );

            return 0;
        }

        // With no containing deployment, position is ignored. A copy is picked only if it is the
        // sole one of this map in the dimension.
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

        // Reached when there are no copies in the dimension or more than one and the player is
        // inside none. The result is 0 and nothing is bound.
        sendError(
                source,
                "Unable to determine the editing copy. Recreate the original selection and anchor, stand inside a deployed copy, or use /lz edit "
                        + mapId
                        + " deployment <id>"
        );

        return 0;
    }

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

        // Editing through the selection requires a saved snapshot to compare against.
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

        // selectionMatchesSnapshot decides the match; the error reports a size mismatch.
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

        // The deployment id goes through the same normalization as map ids before lookup.
        String deploymentId =
                MapSnapshotStore.normalizeId(
                        rawDeploymentId
                );

        // The snapshot is checked before the deployment lookup, so an unknown map is reported even
        // if the deployment id is also wrong.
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

        // A deployment of a different snapshot is refused, and the message names the snapshot it
        // actually uses.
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
     * Binds the editor to the selection's dimension, anchor and bounds rather than to the player's
     * position. It replaces any existing session for this player and always returns 1.
     */
    private static int bindMarkerSelection(
            CommandSourceStack source,
            ServerPlayer player,
            String mapId,
            MapSelection selection
    ) {

        // Every caller checks readyToSave before reaching here, which this orElseThrow depends on.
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

}
