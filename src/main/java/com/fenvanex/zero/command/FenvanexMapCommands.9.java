package com.fenvanex.zero.command;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.map.marker.MapMarkerEditorManager;
import com.fenvanex.zero.map.marker.MapMarkerStore;
import com.fenvanex.zero.map.marker.MarkerValidationResult;
import com.fenvanex.zero.map.metadata.MapMetadata;
import com.fenvanex.zero.map.metadata.MapMetadataStore;
import com.fenvanex.zero.map.metadata.MapMetadataValidationResult;
import com.fenvanex.zero.map.snapshot.MapSnapshotInfo;
import com.fenvanex.zero.map.snapshot.MapSnapshotManifest;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.fenvanex.zero.map.snapshot.SnapshotValidationResult;
import com.fenvanex.zero.map.task.MapTaskManager;
import com.fenvanex.zero.map.task.MapTaskStatus;
import com.fenvanex.zero.map.task.MapTaskView;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapDefinition;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapStore;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapValidationResult;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Static command handlers for map snapshots, metadata and map tasks. Each handler returns 1 on
 * success and 0 on failure or refusal.
 */
public final class FenvanexMapCommands {
    /**
     * "0.0" always shows one decimal, so 12.345 becomes "12.3". The separator follows the JVM
     * default locale.
     */
    private static final DecimalFormat PERCENT = new DecimalFormat("0.0");
    /**
     * Up to three decimals with trailing zeros dropped: 1.5 gives "1.5" and 2.0 gives "2".
     */
    private static final DecimalFormat COORDINATE = new DecimalFormat("0.###");
    /**
     * One pending delete confirmation per player UUID; a new request replaces the player's
     * previous one. Entries are removed only when that player next confirms.
     */
    private static final Map<UUID, Confirmation> DELETE_CONFIRMATIONS = new HashMap<>();

    private static int metadataTagClear(CommandSourceStack source, String rawMapId) {
        return metadataUpdate(source, rawMapId, metadata -> metadata.tags = new ArrayList<>(),
                "Список тегов очищен");
    }

    private static int metadataCheck(CommandSourceStack source, String rawMapId) {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        MapMetadataValidationResult validation = MapMetadataStore.validate(mapId);
        if (validation.valid()) {
            send(source, "§aНастройки карты корректны: §f" + mapId);
        } else {
            sendError(source, "В настройках карты есть ошибки: " + mapId);
        }
        // Errors and warnings are listed whether or not validation passed.
        validation.errors().forEach(error -> send(source, "§c- §f" + error));
        validation.warnings().forEach(warning -> send(source, "§e- §f" + warning));
        return validation.valid() ? 1 : 0;
    }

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

    private static String joinOrNone(List<String> values) {
        // Null and empty lists both show the "none" placeholder.
        return values == null || values.isEmpty() ? "нет" : String.join(", ", values);
    }

    private static String emptyLabel(String value) {
        // Null, empty and whitespace-only values all show the placeholder.
        return value == null || value.isBlank() ? "не указано" : value;
    }

    private static String onOff(boolean value) {
        return value ? "§aвключено" : "§cвыключено";
    }

    /**
     * Buckets by tick of day: below 1000 or from 23000 up gives the first label, so 500 and 23500
     * both map there. Negative values and values of 24000 or more also land in that first bucket.
     */
    private static String timeName(int dayTime) {
        if (dayTime < 1000 || dayTime >= 23000) return "рассвет";
        if (dayTime < 6000) return "день";
        if (dayTime < 12000) return "полдень";
        if (dayTime < 18000) return "ночь";
        return "полночь";
    }

    /**
     * Negative input is clamped to 0. Minutes are not wrapped into hours: 125 gives "2:05" and
     * 3600 gives "60:00".
     */
    private static String formatDuration(int seconds) {
        int safe = Math.max(0, seconds);
        return String.format(Locale.ROOT, "%d:%02d", safe / 60, safe % 60);
    }

    private static int list(CommandSourceStack source) {
        List<MapSnapshotInfo> snapshots = MapSnapshotStore.list();
        send(source, "§6Saved map snapshots §7(" + snapshots.size() + "):");
        if (snapshots.isEmpty()) {
            send(source, "§8- none");
            return 1;
        }
        for (MapSnapshotInfo info : snapshots) {
            MapSnapshotManifest manifest = info.manifest();
            // A map without stored metadata is listed using the defaults for its id.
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

    private static int info(CommandSourceStack source, String rawId) {
        String id = MapSnapshotStore.normalizeId(rawId);
        MapSnapshotInfo info = MapSnapshotStore.readInfo(id).orElse(null);
        if (info == null) {
            sendError(source, "Unknown map snapshot: " + id);
            return 0;
        }
        MapSnapshotManifest m = info.manifest();
        send(source, "§6Map snapshot: §f" + info.id());
        send(source, "§fFormat: §b" + m.formatVersion);
        send(source, "§fSaved at: §b" + m.savedAt);
        send(source, "§fSource dimension: §b" + m.sourceDimension);
        send(source, "§fSize: §b" + m.sizeX + "×" + m.sizeY + "×" + m.sizeZ);
        send(source, "§fVolume: §b" + m.volume);
        send(source, "§fAnchor: §b" + m.anchorX + " " + m.anchorY + " " + m.anchorZ);
        send(source, "§fPalette: §b" + m.paletteSize + " §7| Block entities: §b" + m.blockEntityCount);
        send(source, "§fMarkers: §b" + MapMarkerStore.count(info.id()));
        ConvoyMapValidationResult convoyValidation = ConvoyMapStore.validate(info.id());
        if (convoyValidation.present()) {
            send(source, "§fConvoy layer: " + (convoyValidation.valid() ? "§aготов" : "§cошибка")
                    + " §7| §fпоезд: §b" + convoyValidation.trainBlockCount()
                    + " блоков §7| §fBE: §b" + convoyValidation.trainBlockEntityCount()
                    + " §7| §fклей: §b" + convoyValidation.glueVolumeCount()
                    + " §7| §fчекпоинты: §b" + convoyValidation.checkpointCount());
            // The definition is read separately, so its track line is skipped when it is absent
            // even though the convoy layer is present.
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

    private static int validate(CommandSourceStack source, String rawId) {
        String id = MapSnapshotStore.normalizeId(rawId);
        // All four validators run before any result is checked, so every failing layer is reported
        // in one pass.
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
        // Each section is capped at 10 lines to keep chat readable. Warnings on the success path
        // above are not capped.
        snapshot.issues().stream().limit(10).forEach(error -> send(source, "§c- §fSnapshot: " + error));
        markers.issues().stream().limit(10).forEach(error -> send(source, "§c- §fMarkers: " + error));
        metadata.errors().stream().limit(10).forEach(error -> send(source, "§c- §fMetadata: " + error));
        convoy.issues().stream().limit(10).forEach(error -> send(source, "§c- §fConvoy: " + error));
        metadata.warnings().stream().limit(10).forEach(warning -> send(source, "§e- §fMetadata: " + warning));
        return 0;
    }

    private static int delete(CommandSourceStack source, String rawId, boolean confirmed)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        String id = MapSnapshotStore.normalizeId(rawId);
        // Checked first so that no confirmation is stored for an id that does not exist.
        if (!MapSnapshotStore.exists(id)) {
            sendError(source, "Unknown map snapshot: " + id);
            return 0;
        }
        // An unconfirmed call, or a failed confirmation, falls through and arms a fresh 30-second
        // confirmation, so the player must run the confirm form again.
        if (confirmed && consumeConfirmation(DELETE_CONFIRMATIONS, player.m_20148_(), id)) {
            try {
                if (MapSnapshotStore.delete(id)) {
                    // Only after the snapshot is gone are open marker editors for the map cleared
                    // and the cached markers dropped.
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

    private static int taskStatus(CommandSourceStack source)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MapTaskView task = MapTaskManager.view(player.m_20148_()).orElse(null);
        // Having no task is not an error and returns 1.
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
        if (task.error() != null && !task.error().isBlank())
            send(source, "§fMessage: §c" + task.error());
        // Only a FAILED task yields 0; paused, cancelled or finished tasks report success.
        return task.status() == MapTaskStatus.FAILED ? 0 : 1;
    }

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

    private static int taskCancel(CommandSourceStack source)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        var result = MapTaskManager.cancel(player.m_20148_());
        if (!result.success()) {
            sendError(source, result.message());
            return 0;
        }
        // Cancelling does not roll back blocks already placed or cleared.
        send(source, "§eMap task cancelled. A clear or generation task may have "
                + "left a partial region.");
        return 1;
    }

    private static void rememberConfirmation(Map<UUID, Confirmation> confirmations,
                                             UUID playerId, String target) {
        // 30000 ms matches the 30 seconds named in the prompt sent by delete.
        confirmations.put(playerId,
                new Confirmation(target, System.currentTimeMillis() + 30000L));
    }

    /**
     * The entry is removed before it is checked, so a confirm with the wrong id or after expiry
     * still uses up the pending confirmation. The expiry check is inclusive: expiresAt equal to
     * now still passes.
     */
    private static boolean consumeConfirmation(Map<UUID, Confirmation> confirmations,
                                               UUID playerId, String target) {
        Confirmation confirmation = confirmations.remove(playerId);
        return confirmation != null
                && confirmation.id.equals(target)
                && confirmation.expiresAt >= System.currentTimeMillis();
    }

    private static String optionalPosition(BlockPos position) {
        return position == null ? "not set" : format(position);
    }

    private static String format(Vec3 position) {
        return format(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    private static String format(double x, double y, double z) {
        return COORDINATE.format(x) + " " + COORDINATE.format(y) + " " + COORDINATE.format(z);
    }

    private static String format(BlockPos position) {
        return position.m_123341_() + " " + position.m_123342_() + " " + position.m_123343_();
    }

    /**
     * Falls back to the simple class name when the exception has no message.
     */
    private static String safeMessage(Throwable throwable) {
        return throwable.getMessage() == null
                ? throwable.getClass().getSimpleName()
                : throwable.getMessage();
    }

    private static void send(CommandSourceStack source, String message) {
        source.m_288197_(() -> LocalizedText.component(source, message), false);
    }

    private static void sendError(CommandSourceStack source, String message) {
        // Every error line carries the "FenvanexZERO: " prefix.
        source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + message));
    }

    /**
     * The target map id and an absolute expiry time in epoch milliseconds.
     */
    private record Confirmation(String id, long expiresAt) {}
    private FenvanexMapCommands() {}
}
