package com.fenvanex.zero.command;

import com.fenvanex.zero.bomb.BombSiteDefinition;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.map.deployment.MapDeploymentRecord;
import com.fenvanex.zero.map.deployment.MapDeploymentSavedData;
import com.fenvanex.zero.map.marker.MapMarker;
import com.fenvanex.zero.map.marker.MapMarkerEditorManager;
import com.fenvanex.zero.map.marker.MapMarkerEditorSession;
import com.fenvanex.zero.map.marker.MapMarkerStore;
import com.fenvanex.zero.map.marker.MarkerValidationResult;
import com.fenvanex.zero.map.placement.MapPastePoint;
import com.fenvanex.zero.map.placement.MapPastePointManager;
import com.fenvanex.zero.map.placement.MapPlacementMode;
import com.fenvanex.zero.map.selection.MapSelection;
import com.fenvanex.zero.map.selection.SelectionBounds;
import com.fenvanex.zero.map.selection.SelectionManager;
import com.fenvanex.zero.map.snapshot.MapSnapshotInfo;
import com.fenvanex.zero.map.snapshot.MapSnapshotManifest;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.fenvanex.zero.map.task.MapClearMode;
import com.fenvanex.zero.map.task.MapTaskManager;
import com.fenvanex.zero.objective.ObjectiveManager;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Handlers for the /lz map commands. Each one tells the player why it refused or failed and then
 * returns 0, or returns 1 once its work is done or started. Bomb site removal returns the count
 * instead.
 */
public final class FenvanexMapCommands {
    /**
     * Prints up to three decimals with trailing zeros dropped: 12.5 prints as "12.5", 3.0 as "3"
     * and 1.23456 as "1.235".
     */
    private static final DecimalFormat COORDINATE = new DecimalFormat("0.###");
    /**
     * Pending confirmations keyed by player UUID. There is one map per command, so a pending save
     * cannot be consumed by a clear.
     */
    private static final Map<UUID, Confirmation> SAVE_CONFIRMATIONS = new HashMap<>();
    private static final Map<UUID, Confirmation> CLEAR_CONFIRMATIONS = new HashMap<>();
    private static final Map<UUID, Confirmation> MARKER_CLEAR_CONFIRMATIONS = new HashMap<>();

    private static int markerListActive(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = requireMarkerSession(source, player);
        return session == null ? 0 : markerList(source, session.mapId());
    }

    /**
     * Accepts a map that has a saved snapshot, an editor draft, or both; it is refused only when
     * neither exists.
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
     * The marker is read before removal so its type and variant can still be printed afterwards.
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
            // A false result covers the marker disappearing between the lookup above and this
            // removal.
            if (!MapMarkerStore.remove(session.mapId(), markerId)) {
                sendError(source, "Unknown marker: " + markerId);
                return 0;
            }
            // Objectives reload only after the store changed. If removal throws, no reload
            // happens.
            ObjectiveManager.get().reloadMapMarkers(source.m_81377_(), session.mapId());
            send(source, "§eMarker removed: §f" + markerId + " §8| §b" + marker.type
                    + ("default".equals(marker.variant()) ? "" : ":" + marker.variant()));
            return 1;
        } catch (IOException | RuntimeException exception) {
            sendError(source, "Unable to remove marker: " + safeMessage(exception));
            return 0;
        }
    }

    private static int markerRemoveBombSite(CommandSourceStack source, String rawSite) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = requireMarkerSession(source, player);
        if (session == null) {
            return 0;
        }
        String site = BombSiteDefinition.normalizeSite(rawSite);
        // Only sites that normalize to "a" or "b" are accepted. Anything else is refused before
        // the store is read.
        if (!"a".equals(site) && !"b".equals(site)) {
            sendError(source, "Bomb site must be A or B");
            return 0;
        }
        // Matches are collected first so their IDs can be listed in the reply after they are
        // removed.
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
            // Returns the number removed rather than 1, so the command result reflects how many
            // markers went.
            return removed;
        } catch (IOException | RuntimeException exception) {
            sendError(source, "Unable to remove bomb site: " + safeMessage(exception));
            return 0;
        }
    }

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
        // Marker coordinates are relative to the session, so the player's world position is
        // converted into that frame before searching. The dimension check above is what makes this
        // conversion meaningful.
        Vec3 relative = session.relative(player.m_20182_());
        MapMarker marker = MapMarkerStore.nearest(
                MapMarkerStore.list(session.mapId()),
                relative.f_82479_, relative.f_82480_, relative.f_82481_, radius).orElse(null);
        if (marker == null) {
            sendError(source, "No marker within " + COORDINATE.format(radius) + " blocks. Use /lz marks to see exact IDs");
            return 0;
        }
        // The distance is recomputed only for the message. Offsets of 3, 0 and 4 report a distance
        // of 5.
        double dx = marker.x - relative.f_82479_;
        double dy = marker.y - relative.f_82480_;
        double dz = marker.z - relative.f_82481_;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        send(source, "§7Nearest marker: §f" + marker.id() + " §8| §7distance §f" + COORDINATE.format(distance));
        // Removal goes through markerRemove by ID, so the lookup, store failures and objective
        // reload are all handled there.
        return markerRemove(source, marker.id());
    }

    private static int markerClear(CommandSourceStack source, boolean confirmed) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = requireMarkerSession(source, player);
        if (session == null) {
            return 0;
        }
        String mapId = session.mapId();
        int count = MapMarkerStore.count(mapId);
        // An empty map reports success and records no confirmation.
        if (count == 0) {
            send(source, "§7Map has no markers to clear.");
            return 1;
        }
        // Same two-step pattern as save. Without a consumable confirmation, the call records one,
        // asks again and returns 0.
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

    private static int markerValidateActive(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapMarkerEditorSession session = requireMarkerSession(source, player);
        return session == null ? 0 : markerValidate(source, session.mapId());
    }

    private static int markerValidate(CommandSourceStack source, String rawMapId) {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        // A draft is not validated here; the reply defers coordinate and route checks to /lz save.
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
        // Only the first 10 issues are printed.
        result.issues().stream().limit(10).forEach(issue -> send(source, "§c- §f" + issue));
        return 0;
    }

    /**
     * Sends the error itself and returns null; every caller turns null into a 0 result.
     */
    private static MapMarkerEditorSession requireMarkerSession(CommandSourceStack source, ServerPlayer player) {
        MapMarkerEditorSession session = MapMarkerEditorManager.get(player.m_20148_()).orElse(null);
        if (session == null) {
            sendError(source, "Open an editor first with /lz edit <map>. "
                    + "Unsaved maps are supported after p1, p2 and anchor are set");
        }
        return session;
    }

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
        // Volume is compared with the effective configured limit before any task starts.
        if (bounds.volume() > maximum) {
            sendError(source, "Selection contains " + bounds.volume() + " blocks; configured maximum is " + maximum);
            return 0;
        }

        if (MapSnapshotStore.exists(id)) {
            MapSnapshotInfo previous = MapSnapshotStore.readInfo(id).orElse(null);
            // The geometry check runs only when the old info can be read and the map already has
            // markers; with no markers nothing can end up misplaced.
            if (previous != null && MapMarkerStore.count(id) > 0) {
                BlockPos relativeAnchor = bounds.relative(selection.anchor());
                MapSnapshotManifest manifest = previous.manifest();
                // Markers are stored relative to the snapshot's bounds and anchor, so overwriting
                // is refused unless all three sizes and the bounds-relative anchor match the old
                // manifest. For example, growing the selection by one block in X is rejected.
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
            // The geometry check comes first, so a refused overwrite never records a confirmation.
            // A first call, or a "confirm" with nothing to consume, records one and returns 0.
            // Only a "confirm" that consumes a recorded entry falls through to start the task.
            if (!confirmed || !consumeConfirmation(SAVE_CONFIRMATIONS, player.m_20148_(), id)) {
                rememberConfirmation(SAVE_CONFIRMATIONS, player.m_20148_(), id);
                sendError(source, "Snapshot already exists. Run /lz save " + id
                        + " confirm within 30 seconds to overwrite it");
                return 0;
            }
        }

        // New IDs reach this point without any confirmation. The save runs as a task, so success
        // here only means it started.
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

    private static int generate(
            CommandSourceStack source,
            String rawMapId,
            String rawDeploymentId,
            boolean here,
            MapPlacementMode mode
    ) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        // The deployment ID defaults to the map ID, so pasting the same map a second time needs an
        // explicit "as <id>".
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
        // An existing deployment is refused here rather than replaced.
        if (MapDeploymentSavedData.get(server).get(deploymentId).isPresent()) {
            sendError(source, "Deployment already exists: " + deploymentId
                    + ". Clear it first or choose another ID with /lz paste " + mapId + " as <id>");
            return 0;
        }

        MapPastePoint target;
        if (here) {
            // With "here", the player's current block position becomes the anchor target and any
            // stored paste point is ignored.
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
        // This read relies on the existence check above and only feeds the reply.
        MapSnapshotInfo info = MapSnapshotStore.readInfo(mapId).orElseThrow();
        send(source, "§aMap generation started: §f" + mapId);
        send(source, "§fDeployment: §b" + deploymentId + " §8| §fMode: §b" + mode.commandName());
        send(source, "§fAnchor target: §b" + format(target.position()) + " §8in §b" + target.dimension().m_135782_());
        send(source, "§fSize: §b" + info.manifest().sizeX + "×" + info.manifest().sizeY + "×" + info.manifest().sizeZ);
        send(source, "§7Generation proceeds bottom-up in tick-limited batches.");
        return 1;
    }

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
        // Restoration replays the stored map, dimension and anchor in EXACT mode, so the
        // deployment is rebuilt where it was placed. Unlike generate, it requires the deployment
        // to exist.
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

    private static int clearSelection(
            CommandSourceStack source,
            MapClearMode mode,
            boolean confirmed
    ) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapSelection selection = SelectionManager.getOrCreate(player.m_20148_());
        SelectionBounds bounds = selection.bounds().orElse(null);
        // Clearing needs both points and a dimension but, unlike save, no anchor.
        if (bounds == null || selection.dimension() == null) {
            sendError(source, "Set both selection points first");
            return 0;
        }
        // The token carries the mode name. The hint shows a bare "/lz clear" for ALL and the
        // lowercase mode name otherwise.
        String token = "selection:" + mode.name();
        if (!confirmed || !consumeConfirmation(CLEAR_CONFIRMATIONS, player.m_20148_(), token)) {
            rememberConfirmation(CLEAR_CONFIRMATIONS, player.m_20148_(), token);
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

}
