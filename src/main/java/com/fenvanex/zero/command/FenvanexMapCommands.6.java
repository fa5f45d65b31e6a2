package com.fenvanex.zero.command;

import com.fenvanex.zero.bomb.BombSiteDefinition;
import com.fenvanex.zero.map.deployment.MapDeploymentRecord;
import com.fenvanex.zero.map.marker.MapMarker;
import com.fenvanex.zero.map.marker.MapMarkerEditorManager;
import com.fenvanex.zero.map.marker.MapMarkerEditorSession;
import com.fenvanex.zero.map.marker.MapMarkerStore;
import com.fenvanex.zero.map.marker.MapMarkerType;
import com.fenvanex.zero.map.selection.MapSelection;
import com.fenvanex.zero.map.selection.SelectionBounds;
import com.fenvanex.zero.map.snapshot.MapSnapshotInfo;
import com.fenvanex.zero.map.snapshot.MapSnapshotManifest;
import com.fenvanex.zero.mode.convoy.create.CreateRailGraphBridge;
import com.fenvanex.zero.mode.convoy.route.ConvoyCheckpoint;
import com.fenvanex.zero.objective.ObjectiveLabels;
import com.fenvanex.zero.objective.ObjectiveManager;
import com.fenvanex.zero.spawn.ConvoySpawnMarkerRules;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Brigadier handlers for the map marker editor. Each returns 1 when it succeeds and 0 when it
 * stops early or the store throws, after sending the player a message either way.
 */
public final class FenvanexMapCommands {
    /**
     * Prints at most three decimals and drops trailing zeros, so 12.5 prints as "12.5" and 3.14159
     * as "3.142". The decimal separator follows the JVM default locale.
     */
    private static final DecimalFormat COORDINATE = new DecimalFormat("0.###");

    private static int bindMarkerDeployment(CommandSourceStack source, ServerPlayer player, String mapId, MapDeploymentRecord deployment) {
        // The source text "deployment:" plus the deployment id is what markerEditInfo later shows
        // as the session source.
        MapMarkerEditorManager.set(player.m_20148_(), new MapMarkerEditorSession(mapId, deployment.dimension(), deployment.anchor(), deployment.bounds(), "deployment:" + deployment.id()));
        send(source, "§aMarker editor attached to §f" + mapId + " §8using deployment §b" + deployment.id());
        return 1;
    }

    /**
     * Sizes must match exactly on all three axes, and the corner computed from bounds and anchor
     * must equal the manifest anchor. A selection with no bounds or no anchor never matches.
     */
    private static boolean selectionMatchesSnapshot(MapSelection selection, MapSnapshotInfo info) {
        SelectionBounds bounds = selection.bounds().orElse(null);
        if (bounds == null) {
            return false;
        }
        MapSnapshotManifest manifest = info.manifest();
        // This check must come before bounds.relative, which is given the anchor as its argument.
        if (selection.anchor() == null) {
            return false;
        }
        net.minecraft.core.BlockPos expectedMinimum = bounds.relative(selection.anchor());
        return bounds.sizeX() == manifest.sizeX
                && bounds.sizeY() == manifest.sizeY
                && bounds.sizeZ() == manifest.sizeZ
                && expectedMinimum.m_123341_() == manifest.anchorX
                && expectedMinimum.m_123342_() == manifest.anchorY
                && expectedMinimum.m_123343_() == manifest.anchorZ;
    }

    private static int markerEditInfo(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // Without a session there is nothing to report, so the command returns 0 rather than
        // printing empty fields.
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

    private static int markerEditClear(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // Reports success whether or not a session existed.
        MapMarkerEditorManager.clear(player.m_20148_());
        send(source, "§eMarker editing target cleared.");
        return 1;
    }

    /**
     * Checks run in a fixed order: session, dimension, player inside bounds, variant. The first
     * failing check sends its own error and returns 0.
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

        // Normalizing first means validation sees the stored form, not what was typed.
        String variant = MapMarkerStore.normalizeToken(rawVariant);
        if (!MapMarkerStore.validToken(variant)) {
            sendError(source, "Invalid marker variant. Use lowercase letters, digits, dot, underscore or hyphen");
            return 0;
        }
        // Markers are saved in session-relative coordinates, together with the player's current
        // rotation.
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
     * Convoy spawns are saved as PLAYER_SPAWN markers tagged "convoy", with role and stage kept in
     * properties.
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
        // An empty normalized role means the role was not recognized.
        if (role.isEmpty()) {
            sendError(source, "Неизвестная роль Convoy: " + rawRole);
            return 0;
        }
        // Negative stages are clamped, so stage -2 becomes variant "convoy_escort_0".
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
            // Every role other than "escort" is displayed with the defense wording.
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
     * Checkpoints are CONVOY markers whose "kind" property is "checkpoint". The ID is checked
     * before the session lookup, so an invalid ID fails even when no editor is attached.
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

        // Only existing checkpoints are considered here. The finish marker and other CONVOY kinds
        // affect neither the duplicate check nor the order.
        List<MapMarker> existing = MapMarkerStore.list(session.mapId()).stream()
                .filter(marker -> marker.markerType().orElse(null) == MapMarkerType.CONVOY)
                .filter(marker -> "checkpoint".equals(MapMarkerStore.normalizeToken(marker.safeProperties().get("kind"))))
                .toList();
        // Both sides are normalized, so IDs that differ only in a way normalizeId removes count as
        // duplicates.
        boolean duplicate = existing.stream().anyMatch(marker ->
                checkpointId.equals(ConvoyCheckpoint.normalizeId(marker.safeProperties().get("checkpointId"))));
        if (duplicate) {
            sendError(source, "Convoy checkpoint already exists: " + checkpointId);
            return 0;
        }

        // The marker is placed on a track block rather than at the player, so the player's own
        // position is not bounds-checked. The search only accepts in-bounds tracks.
        Vec3 world = nearestConvoyTrackPoint(player, session);
        if (world == null) {
            sendError(source, "Look at or stand near a Create track inside the edited map");
            return 0;
        }
        Vec3 relative = session.relative(world);
        // Order is one more than the highest parsable existing order, or 0 when there is none.
        // Existing orders 0, 2 and "x" give 3, because unparsable values count as -1.
        int order = existing.stream()
                .mapToInt(marker -> parseInteger(marker.safeProperties().get("order"), -1))
                .max()
                .orElse(-1) + 1;
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("engine", "convoy_route");
        properties.put("kind", "checkpoint");
        properties.put("checkpointId", checkpointId);
        properties.put("order", Integer.toString(order));
        // bonusSeconds is stored exactly as given, with no range check in this method.
        properties.put("bonusSeconds", Integer.toString(bonusSeconds));

        try {
            MapMarker marker = MapMarkerStore.addAuto(
                    session.mapId(), MapMarkerType.CONVOY, "checkpoint_" + checkpointId,
                    relative.f_82479_, relative.f_82480_, relative.f_82481_,
                    player.m_146908_(), player.m_146909_(), List.of("convoy"), properties
            );
            send(source, "§aConvoy checkpoint added: §f" + checkpointId
                    + " §8| §7order §f" + order + " §8| §7bonus §f" + bonusSeconds + " sec.");
            send(source, "§7Marker: §f" + marker.id() + " §8| §7track: §f" + format(BlockPos.m_274446_(world)));
            return 1;
        } catch (IOException | RuntimeException exception) {
            sendError(source, "Unable to save Convoy checkpoint: " + safeMessage(exception));
            return 0;
        }
    }

    /**
     * A map keeps a single finish. Any earlier CONVOY finish markers are removed before the new
     * one is added.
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
        // IDs are collected before the store is changed, so the new marker cannot land in the
        // removal list.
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
     * Sends the error itself. Callers only need to return 0 when this is false.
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
     * First tries the block hit by a 24-block ray, accepted only if it is inside the edited bounds
     * and is a track. Otherwise it scans a box 4 blocks either side horizontally and 3 vertically
     * around the player, 9×7×9 = 567 positions. Returns null when no in-bounds track is found.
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
            double distance = Vec3.m_82512_(candidate).m_82557_(player.m_20182_());
            // Strict less-than keeps the first candidate found among equally distant ones.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate.m_7949_();
            }
        }
        return best == null ? null : Vec3.m_82512_(best);
    }

    private static boolean isCreateTrack(BlockState state) {
        return CreateRailGraphBridge.isTrackBlock(state);
    }

    /**
     * Integer.parseInt throws NumberFormatException on null, blank or non-numeric text, so all of
     * these return the fallback.
     */
    private static int parseInteger(String raw, int fallback) {
        try {
            return Integer.parseInt(raw);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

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

        // Mode and objective ID are each normalized and validated on their own. Their joined form
        // is then checked again below.
        String mode = MapMarkerStore.normalizeToken(rawMode);
        String objectiveId = MapMarkerStore.normalizeToken(rawObjectiveId);
        if (!MapMarkerStore.validToken(mode) || !MapMarkerStore.validToken(objectiveId)) {
            sendError(source, "Invalid mode or objective ID");
            return 0;
        }
        // Two valid tokens can still form an invalid joined one. The error message treats that
        // case as too long.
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
        // The same short label fills both "shortLabel" and "displayName".
        String shortLabel = ObjectiveLabels.shortLabel(objectiveId, "", "");
        properties.put("shortLabel", shortLabel);
        properties.put("displayName", shortLabel);
        properties.put("shape", "cylinder");
        properties.put("radius", Double.toString(radius));
        properties.put("height", Double.toString(height));
        // 200 ticks is 10 seconds at the standard 20 ticks per second, for both capture and
        // neutralize.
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
            // The objective manager is reloaded only after addAuto returns. A failed save
            // therefore never reaches the reload.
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
     * Same as the five-argument form with quickPlant off.
     */
    private static int markerAddBombSite(
            CommandSourceStack source,
            String rawSite,
            double radius,
            double height
    ) throws CommandSyntaxException {
        return markerAddBombSite(source, rawSite, radius, height, false);
    }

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
        // Only sites that normalize to "a" or "b" are accepted. Site "a" gives objectiveId
        // "site_a", label "A" and variant "bomb_a".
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
        if (quickPlant) {
            properties.put("quickPlant", "true");
            // 60 ticks is 3 seconds at 20 ticks per second, which matches the "3 сек." shown in
            // the success message.
            properties.put("plantTicks", "60");
        }
        try {
            MapMarker marker = MapMarkerStore.addAuto(
                    session.mapId(), MapMarkerType.OBJECTIVE, "bomb_" + site,
                    relative.f_82479_, relative.f_82480_, relative.f_82481_,
                    player.m_146908_(), player.m_146909_(), List.of("search_destroy"), properties
            );
            // As with objective zones, the reload runs only after a successful save, so the new
            // site takes effect without a separate reload.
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

}
