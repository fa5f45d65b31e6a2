/*
 * Builds and caches a runtime view of each arena whose map has been deployed. prepare checks the
 * arena against its snapshot, metadata, markers, convoy map and persistent deployment record, and
 * collects errors and warnings as it goes. Only when there are no errors does it load the chunks
 * inside the bounds (up to a configured limit), group the resolved markers by type, and store an
 * ArenaRuntime in the shared RUNTIMES map under the arena id. It can then also apply the map's
 * time and weather. initialize clears that map and runs prepare again for every READY or ACTIVE
 * record, and stores each failure as an ERROR state in ArenaSavedData. All public methods
 * synchronize on the class, so one lock guards the map.
 */
package com.fenvanex.zero.arena;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.map.deployment.MapDeploymentRecord;
import com.fenvanex.zero.map.deployment.MapDeploymentSavedData;
import com.fenvanex.zero.map.marker.MapMarkerResolver;
import com.fenvanex.zero.map.marker.MapMarkerStore;
import com.fenvanex.zero.map.marker.MapMarkerType;
import com.fenvanex.zero.map.marker.MarkerValidationResult;
import com.fenvanex.zero.map.marker.ResolvedMapMarker;
import com.fenvanex.zero.map.metadata.MapMetadata;
import com.fenvanex.zero.map.metadata.MapMetadataStore;
import com.fenvanex.zero.map.metadata.MapMetadataValidationResult;
import com.fenvanex.zero.map.metadata.MapWeather;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.fenvanex.zero.map.snapshot.SnapshotValidationResult;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapStore;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapValidationResult;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Séquence de préparation d'une arène validée.
 */
public final class ArenaRuntimeRegistry {
    /**
     * Holds a runtime only for arenas whose latest full prepare succeeded. prepare keys entries by
     * arena.id() as stored, while get and remove first normalize the raw id through ArenaManager.
     */
    private static final Map<String, ArenaRuntime> RUNTIMES = new HashMap<>();

    /**
     * Clearing first means no runtime from an earlier start survives. Arenas in any state other
     * than READY or ACTIVE get no runtime. records() sorts by id, so arenas are visited in id
     * order.
     */
    public static synchronized void initialize(MinecraftServer server) {
        RUNTIMES.clear();
        ArenaSavedData data = ArenaSavedData.get(server);
        for (ArenaRecord arena : data.records()) {
            if (arena.state() != ArenaState.READY && arena.state() != ArenaState.ACTIVE) {
                continue;
            }
            // Passing true means recovery also reapplies the map time and weather, when the config
            // allows it.
            ArenaRuntimeValidation validation = prepare(server, arena, true);
            if (!validation.valid()) {
                String error = String.join("; ", validation.errors());
                // The errors are joined into one text, so ["a", "b"] is stored as "a; b".
                // Replacing records inside this loop works because records() returns a separate
                // list. An arena marked ERROR is skipped by the next initialize.
                data.put(arena.withState(ArenaState.ERROR, error, now()));
                FenvanexZero.LOGGER.warn("Arena {} failed runtime recovery: {}", arena.id(), error);
            }
        }
    }

    public static synchronized ArenaRuntimeValidation prepare(MinecraftServer server, ArenaRecord arena,
            boolean applyEnvironment) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // This return and the next one come before RUNTIMES.remove, so any cached runtime for this
        // arena stays in place on these two paths.
        if (!arena.hasMap() || arena.bounds() == null) {
            errors.add("Arena has no loaded map or bounds");
            return ArenaRuntimeValidation.failure(errors, warnings);
        }
        ServerLevel level = server.m_129880_(arena.dimension());
        if (level == null) {
            errors.add("Arena dimension is not available: " + arena.dimension().m_135782_());
            return ArenaRuntimeValidation.failure(errors, warnings);
        }
        // With full validation turned off, the only check is that the snapshot info exists.
        if (FenvanexZeroConfig.ARENA_FULL_SNAPSHOT_VALIDATION.get()) {
            SnapshotValidationResult snapshot = MapSnapshotStore.validate(arena.currentMapId());
            if (!snapshot.valid()) {
                for (String issue : snapshot.issues()) {
                    errors.add("snapshot: " + issue);
                }
            }
        } else if (MapSnapshotStore.readInfo(arena.currentMapId()).isEmpty()) {
            errors.add("snapshot: snapshot or manifest is missing");
        }

        // ensure runs before validate, so a metadata file is created or read before it is checked.
        // If ensure throws, the failure becomes an error but validation still goes ahead.
        try {
            MapMetadataStore.ensure(arena.currentMapId());
        } catch (IOException | RuntimeException exception) {
            errors.add("metadata: unable to create or read metadata.json: " + safeMessage(exception));
        }
        MapMetadataValidationResult metadataValidation = MapMetadataStore.validate(arena.currentMapId());
        for (String issue : metadataValidation.errors()) {
            errors.add("metadata: " + issue);
        }
        for (String warning : metadataValidation.warnings()) {
            warnings.add("metadata: " + warning);
        }

        // Every marker and convoy issue counts as an error, never as a warning.
        MarkerValidationResult markerValidation = MapMarkerStore.validate(arena.currentMapId());
        for (String issue : markerValidation.issues()) {
            errors.add("markers: " + issue);
        }
        ConvoyMapValidationResult convoyValidation = ConvoyMapStore.validate(arena.currentMapId());
        for (String issue : convoyValidation.issues()) {
            errors.add("convoy: " + issue);
        }

        // Le déploiement persistant reste la source de vérité des marqueurs.
        MapDeploymentRecord deployment = MapDeploymentSavedData.get(server).get(arena.deploymentId()).orElse(null);
        // The four comparisons run independently, so every mismatch is reported rather than only
        // the first.
        if (deployment == null) {
            errors.add("Deployment record is missing: " + arena.deploymentId());
        } else {
            if (!arena.currentMapId().equals(deployment.mapId())) {
                errors.add("Deployment references a different map: " + deployment.mapId());
            }
            if (!arena.dimension().equals(deployment.dimension())) {
                errors.add("Deployment dimension does not match the arena");
            }
            if (!arena.anchor().equals(deployment.anchor())) {
                errors.add("Deployment anchor does not match the arena");
            }
            if (!arena.bounds().equals(deployment.bounds())) {
                errors.add("Deployment bounds do not match the arena");
            }
        }

        // If no metadata can be read, the success branch below is skipped even when errors is
        // empty.
        MapMetadata metadata = MapMetadataStore.read(arena.currentMapId()).orElse(null);
        // Without a deployment no markers are resolved, so both counts below come out as zero.
        List<ResolvedMapMarker> resolved = deployment == null
                ? List.of()
                : MapMarkerResolver.resolve(deployment);
        for (ResolvedMapMarker marker : resolved) {
            // Each marker position is turned into a BlockPos and must lie inside the bounds. Every
            // marker outside adds one error that names its id.
            BlockPos position = BlockPos.m_274561_(marker.position().f_82479_, marker.position().f_82480_,
                    marker.position().f_82481_);
            if (!arena.bounds().contains(position)) {
                errors.add("Resolved marker is outside arena bounds: " + marker.marker().id());
            }
        }

        // A marker with no type falls into neither count. Missing spawns or spectators only add
        // warnings.
        long playerSpawns = resolved.stream()
                .filter(entry -> entry.marker().markerType().orElse(null) == MapMarkerType.PLAYER_SPAWN)
                .count();
        long spectators = resolved.stream()
                .filter(entry -> entry.marker().markerType().orElse(null) == MapMarkerType.SPECTATOR)
                .count();
        if (playerSpawns == 0) {
            warnings.add("No player spawn markers are configured");
        }
        if (spectators == 0) {
            warnings.add("No spectator marker is configured; the waiting point will be used as fallback");
        }
        // The inside-map warning needs the same dimension as well. A waiting point in another
        // dimension whose coordinates fall inside the bounds gives no warning.
        if (arena.waitingPoint() == null) {
            warnings.add("Arena waiting point is not set; the overworld spawn will be used");
        } else if (arena.waitingPoint().dimension().equals(arena.dimension())
                && arena.bounds().contains(BlockPos.m_274561_(
                        arena.waitingPoint().x(), arena.waitingPoint().y(), arena.waitingPoint().z()))) {
            warnings.add("Arena waiting point is inside the loaded map; overworld spawn will be used as fallback");
        }

        if (errors.isEmpty() && metadata != null && deployment != null) {
            int chunks = chunkCount(arena);
            int preloadLimit = FenvanexZeroConfig.ARENA_MAX_PRELOAD_CHUNKS.get();
            // For example, bounds with x from 0 to 47 and z from 0 to 31 span 3 × 2 = 6 chunks,
            // and they are loaded only if 6 is at most the limit. Going over the limit only adds a
            // warning; the runtime is still built.
            if (chunks > preloadLimit) {
                warnings.add("Arena spans " + chunks
                        + " chunks; full preloading was skipped because the limit is " + preloadLimit);
            } else {
                preload(level, arena, chunks);
            }
            // Every MapMarkerType gets a key, with an empty list when it has no markers, so a
            // lookup by type never returns null. Markers with no type appear only in resolved.
            EnumMap<MapMarkerType, List<ResolvedMapMarker>> byType = new EnumMap<>(MapMarkerType.class);
            for (MapMarkerType type : MapMarkerType.values()) {
                byType.put(type, resolved.stream()
                        .filter(entry -> entry.marker().markerType().orElse(null) == type)
                        .toList());
            }
            ArenaRuntime runtime = new ArenaRuntime(arena.id(), arena.currentMapId(), arena.dimension(),
                    arena.bounds(), metadata, resolved, byType, chunks, now());
            // Replaces any earlier runtime stored under the same id.
            RUNTIMES.put(arena.id(), runtime);
            if (applyEnvironment && FenvanexZeroConfig.ARENA_APPLY_MAP_ENVIRONMENT.get()) {
                applyEnvironment(level, metadata);
            }
            return ArenaRuntimeValidation.success(runtime, warnings);
        }
        // Any failure that reaches this point drops the cached runtime, so get then returns empty
        // for the arena.
        RUNTIMES.remove(arena.id());
        return ArenaRuntimeValidation.failure(errors, warnings);
    }

    public static synchronized Optional<ArenaRuntime> get(String rawArenaId) {
        return Optional.ofNullable(RUNTIMES.get(ArenaManager.normalizeArenaId(rawArenaId)));
    }

    public static synchronized void remove(String rawArenaId) {
        RUNTIMES.remove(ArenaManager.normalizeArenaId(rawArenaId));
    }

    public static synchronized void clear() {
        RUNTIMES.clear();
    }

    /**
     * timeOfDay is passed on unchanged. A missing or unknown weather name falls back to CLEAR, and
     * each of the three cases passes its own fixed pair of 12000-tick durations and flags to
     * m_8606_.
     */
    private static void applyEnvironment(ServerLevel level, MapMetadata metadata) {
        level.m_8615_(metadata.timeOfDay);
        MapWeather weather = MapWeather.fromCommand(metadata.weather).orElse(MapWeather.CLEAR);
        switch (weather) {
            case CLEAR -> level.m_8606_(12000, 0, false, false);
            case RAIN -> level.m_8606_(0, 12000, true, false);
            case THUNDER -> level.m_8606_(0, 12000, true, true);
            // Any other MapWeather value leaves the weather as it is.
            default -> {
            }
        }
    }

    /**
     * Shifting right by 4 floor-divides by 16, negative values included. x from -1 to 16 gives
     * chunk columns -1 to 1, so 3 columns. Y is ignored, so the result counts whole chunk columns.
     */
    private static int chunkCount(ArenaRecord arena) {
        int minX = arena.bounds().min().m_123341_() >> 4;
        int maxX = arena.bounds().max().m_123341_() >> 4;
        int minZ = arena.bounds().min().m_123343_() >> 4;
        int maxZ = arena.bounds().max().m_123343_() >> 4;
        return (maxX - minX + 1) * (maxZ - minZ + 1);
    }

    /**
     * Walks the same chunk range as chunkCount, calling m_6325_ for each chunk. The loaded count
     * is only used in the debug log.
     */
    private static void preload(ServerLevel level, ArenaRecord arena, int expectedChunks) {
        int minX = arena.bounds().min().m_123341_() >> 4;
        int maxX = arena.bounds().max().m_123341_() >> 4;
        int minZ = arena.bounds().min().m_123343_() >> 4;
        int maxZ = arena.bounds().max().m_123343_() >> 4;
        int loaded = 0;
        for (int chunkX = minX; chunkX <= maxX; chunkX++) {
            for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
                level.m_6325_(chunkX, chunkZ);
                loaded++;
            }
        }
        FenvanexZero.LOGGER.debug("Preloaded {}/{} chunks for arena {}",
                loaded, expectedChunks, arena.id());
    }

    /**
     * Wall-clock milliseconds, used as the record update time and the runtime creation time.
     */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    /**
     * When the message is null or blank the class simple name is used instead, so new
     * IOException() yields "IOException".
     */
    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }

    private ArenaRuntimeRegistry() {
    }
}
