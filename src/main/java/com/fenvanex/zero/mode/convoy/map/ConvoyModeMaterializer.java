/*
 * Rebuilds a saved Convoy train inside an arena one bounded slice per call, so a caller can drive
 * it from the server tick until it reports ready or failed. step finds or creates the arena's Job,
 * and advance runs only the Job's current phase. The phases ticket and await chunks, write
 * blueprint blocks and block entities in fixed batches, spawn Create glue, prepare the station,
 * check and repair the rail route, assemble the train and then bind it. On success the job
 * registers a PreparedConvoyDeployment with ConvoyMapRuntimeRegistry, stores the absolute route in
 * ConvoyRouteSavedData and removes itself from JOBS. On failure it either removes what it placed
 * or, once assembly has been tried, rewrites the blueprint as blocks. Every public static method
 * is synchronized, so JOBS and the job state are only touched under the class lock.
 */
package com.fenvanex.zero.mode.convoy.map;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.arena.ArenaRecord;
import com.fenvanex.zero.arena.ArenaSavedData;
import com.fenvanex.zero.map.selection.SelectionBounds;
import com.fenvanex.zero.mode.convoy.create.ConvoyTrainBinding;
import com.fenvanex.zero.mode.convoy.create.CreateRailGraphBridge;
import com.fenvanex.zero.mode.convoy.create.CreateTrainBridge;
import com.fenvanex.zero.mode.convoy.route.ConvoyCheckpoint;
import com.fenvanex.zero.mode.convoy.route.ConvoyRouteDefinition;
import com.fenvanex.zero.mode.convoy.route.ConvoyRouteSavedData;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Bounded-time server-tick transaction that restores one Convoy train from a saved map. */
public final class ConvoyModeMaterializer {
    /**
     * Single flags value shared by every block write in this class, whether placing, rolling back
     * or clearing, so all of them behave alike.
     */
    private static final int UPDATE_FLAGS = 50;
    /**
     * Blocks written per BLOCKS call. A blueprint of 5000 blocks takes three calls: 2048, 2048,
     * then 904.
     */
    private static final int BLOCKS_PER_STEP = 2048;
    /**
     * Block entities restored per BLOCK_ENTITIES call. For example, 300 entries take three calls:
     * 128, 128, then 44.
     */
    private static final int BLOCK_ENTITIES_PER_STEP = 128;
    /**
     * Ticks WAIT_STATION lets pass after prepareStation before it first validates the rail route.
     */
    private static final int STATION_SETTLE_TICKS = 8;
    /**
     * WAIT_STATION fails once more than this many ticks have passed since prepareStation, whatever
     * the route's state.
     */
    private static final int STATION_READY_TIMEOUT_TICKS = 240;
    /**
     * Minimum gap in ticks between two assembleStation calls, and also between two forced rail
     * rebuilds in WAIT_STATION.
     */
    private static final int ASSEMBLY_RETRY_INTERVAL_TICKS = 10;
    /**
     * ASSEMBLE rolls back to the blueprint once more than this many ticks have passed since its
     * first call.
     */
    private static final int ASSEMBLY_TIMEOUT_TICKS = 300;
    /**
     * WAIT_TRAIN rolls back once more than this many ticks pass without a train binding.
     */
    private static final int TRAIN_VISIBLE_TIMEOUT_TICKS = 600;
    /**
     * Chunk radius ticketed around the station. A radius of 2 covers a 5 by 5 square, which is 25
     * chunks.
     */
    private static final int STATION_CHUNK_RADIUS = 2;
    /**
     * Chunk radius around the core, start, checkpoints and finish. A radius of 1 covers a 3 by 3
     * square of 9 chunks per point.
     */
    private static final int ROUTE_POINT_CHUNK_RADIUS = 1;
    /**
     * Running jobs keyed by normalized arena id, so an arena has at most one job. A job is removed
     * on READY, on cancel and on shutdown. Failed jobs stay in the map, so later calls keep
     * reporting their error.
     */
    private static final java.util.Map<String, Job> JOBS = new java.util.HashMap<>();

    /**
     * Advances this arena's materialization by one slice. Early checks run in order: a non-Convoy
     * mode or an already registered deployment answers ready, while missing Create, a missing map
     * layer, a different loaded map or a missing dimension answer failed. Callers call again while
     * the result is pending.
     */
    public static synchronized MaterializationResult step(MinecraftServer server, String rawArenaId, String rawMapId,
            String rawModeId) {
        // Ids are trimmed and lower-cased so JOBS and registry lookups match however the caller
        // spelled them. A null id becomes the empty string.
        String arenaId = normalize(rawArenaId);
        String mapId = normalize(rawMapId);
        // A mode other than convoy, payload or escort has no train to build, so it reports ready
        // at once.
        if (!isConvoyMode(rawModeId)) {
            return MaterializationResult.ready("У выбранного режима нет слоя Convoy");
        }
        // A deployment already registered for this arena and map means an earlier call finished.
        // The method reports ready without touching the world.
        PreparedConvoyDeployment prepared = ConvoyMapRuntimeRegistry.get(arenaId, mapId).orElse(null);
        if (prepared != null) {
            return MaterializationResult.ready("Поезд Convoy уже создан");
        }
        if (!CreateTrainBridge.available()) {
            return MaterializationResult.failed("Интеграция с Create недоступна");
        }
        if (!ConvoyMapStore.exists(mapId)) {
            return MaterializationResult.failed("Карта " + mapId
                    + " не содержит собранного слоя Convoy. Откройте карту через /lz edit и сохраните её заново");
        }
        ArenaRecord arena = ArenaSavedData.get(server).get(arenaId).orElse(null);
        // The arena must currently hold this exact map, since its anchor and bounds position every
        // saved relative coordinate.
        if (arena == null || !mapId.equals(arena.currentMapId())) {
            return MaterializationResult.failed("На арене не загружена ожидаемая карта Convoy");
        }
        ServerLevel level = server.m_129880_(arena.dimension());
        if (level == null) {
            return MaterializationResult.failed("Измерение арены недоступно");
        }
        // A job is reused only for the same map and anchor. Any other job for the arena is
        // cancelled first, which undoes its partial work. Because cancel receives false, a
        // registered deployment survives.
        Job job = JOBS.get(arenaId);
        if (job == null || !job.mapId.equals(mapId) || !job.anchor.equals(arena.anchor())) {
            cancel(server, arenaId, false);
            // Validation and reading run only when a job is created, so each job checks the map
            // layer once.
            ConvoyMapValidationResult validation = ConvoyMapStore.validate(mapId);
            if (!validation.valid()) {
                return MaterializationResult.failed("Повреждён слой карты Convoy: "
                        + String.join("; ", validation.issues()));
            }
            try {
                ConvoyMapDefinition definition = ConvoyMapStore.readDefinition(mapId)
                        .orElseThrow(() -> new IOException("Не удалось прочитать convoy.json"));
                ConvoyTrainBlueprint blueprint = ConvoyTrainBlueprint.decode(
                        ConvoyMapStore.readTrainBlueprint(mapId));
                // The Job constructor builds the chunk plan, which throws for an oversized plan.
                // That exception lands in the catch below, before JOBS.put, so no job is stored.
                job = new Job(arenaId, mapId, arena.anchor(), arena.bounds(), level, definition,
                        blueprint, server.m_129921_());
                JOBS.put(arenaId, job);
            } catch (IOException | RuntimeException exception) {
                return MaterializationResult.failed("Не удалось прочитать слой Convoy: "
                        + safeMessage(exception));
            }
        }
        // A runtime exception from any phase marks the job failed. Once assembly has been
        // attempted the blueprint is written back as blocks; before that, everything placed so far
        // is removed.
        try {
            return advance(server, job);
        } catch (RuntimeException exception) {
            FenvanexZero.LOGGER.error("Convoy map materialization failed for {}", mapId, exception);
            job.error = safeMessage(exception);
            job.phase = Phase.FAILED;
            if (job.assemblyAttempted) {
                rollbackToBlueprint(server, job, job.error);
            } else {
                cleanupPartial(server, job, true);
            }
            return MaterializationResult.failed(job.error);
        }
    }

    /**
     * Reports progress without doing any world work. A job that belongs to a different map reads
     * as not started, and a failed job returns its stored error.
     */
    public static synchronized MaterializationResult status(String rawArenaId, String rawMapId) {
        String arenaId = normalize(rawArenaId);
        String mapId = normalize(rawMapId);
        if (ConvoyMapRuntimeRegistry.get(arenaId, mapId).isPresent()) {
            return MaterializationResult.ready("Поезд Convoy готов");
        }
        Job job = JOBS.get(arenaId);
        if (job == null || !job.mapId.equals(mapId)) {
            return MaterializationResult.pending("Подготовка ещё не началась");
        }
        if (job.phase == Phase.FAILED) {
            return MaterializationResult.failed(job.error);
        }
        return MaterializationResult.pending(job.describe());
    }

    /**
     * Diagnostic view of chunk residency: prepared once the deployment is registered, none without
     * a matching job, otherwise the phase, plan group sizes and lease counts of the job.
     */
    public static synchronized ChunkResidencyStatus chunkResidencyStatus(String rawArenaId, String rawMapId) {
        String arenaId = normalize(rawArenaId);
        String mapId = normalize(rawMapId);
        if (ConvoyMapRuntimeRegistry.get(arenaId, mapId).isPresent()) {
            return ChunkResidencyStatus.prepared();
        }
        Job job = JOBS.get(arenaId);
        if (job == null || !job.mapId.equals(mapId)) {
            return ChunkResidencyStatus.none();
        }
        // The loaded and ticketed counts read zero until RESERVE_CHUNKS has acquired the lease.
        int loaded = job.chunkLease.acquired() ? job.chunkLease.loadedCount(job.level) : 0;
        return new ChunkResidencyStatus(true, false, job.phase.name().toLowerCase(Locale.ROOT),
                job.residencyPlan.all().size(), loaded,
                job.chunkLease.acquired() ? job.chunkLease.requiredCount() : 0,
                job.residencyPlan.arenaChunks(), job.residencyPlan.blueprintChunks(),
                job.residencyPlan.glueChunks(), job.residencyPlan.stationChunks(),
                job.residencyPlan.routeChunks(), job.chunkLease.owner().m_123344_());
    }

    /**
     * Drops the arena's job and undoes its partial work. With removePreparedTrain it also tears
     * down the registered deployment. If none is registered, it looks for a train left at the
     * current map's station instead.
     */
    public static synchronized void cancel(MinecraftServer server, String rawArenaId,
            boolean removePreparedTrain) {
        String arenaId = normalize(rawArenaId);
        Job job = JOBS.remove(arenaId);
        if (job != null) {
            cleanupPartial(server, job, true);
        }
        if (removePreparedTrain) {
            PreparedConvoyDeployment prepared = ConvoyMapRuntimeRegistry.get(arenaId).orElse(null);
            if (prepared != null) {
                cleanupPrepared(server, prepared);
            } else {
                removeOrphanMapTrain(server, arenaId);
            }
            // The registry entry is removed even when neither cleanup found anything.
            ConvoyMapRuntimeRegistry.remove(arenaId);
        }
    }

    /**
     * Undoes each running job's partial work and forgets all jobs. Registered deployments are left
     * in place.
     */
    public static synchronized void shutdownJobs(MinecraftServer server) {
        for (Job job : List.copyOf(JOBS.values())) {
            cleanupPartial(server, job, true);
        }
        JOBS.clear();
    }

    /**
     * Full teardown: running jobs first, then every registered deployment is removed from the
     * world before the registry is cleared.
     */
    public static synchronized void cleanupAll(MinecraftServer server) {
        shutdownJobs(server);
        for (PreparedConvoyDeployment value : ConvoyMapRuntimeRegistry.all()) {
            cleanupPrepared(server, value);
        }
        ConvoyMapRuntimeRegistry.clear();
    }

    private static MaterializationResult advance(MinecraftServer server, Job job) {
        // The lease is refreshed on every call before dispatch, including calls made before
        // RESERVE_CHUNKS has acquired it.
        job.chunkLease.refresh(job.level, server.m_129921_());
        // Each handler performs one phase and sets the phase for the next call, so one call never
        // spans two phases.
        return switch (job.phase) {
            case RESERVE_CHUNKS -> reserveChunks(server, job);
            case WAIT_CHUNKS -> waitForChunks(server, job);
            case BLOCKS -> placeBlocks(job);
            case BLOCK_ENTITIES -> restoreBlockEntities(job);
            case GLUE -> restoreGlue(server, job);
            case PREPARE_STATION -> prepareStation(server, job);
            case WAIT_STATION -> waitForStation(server, job);
            case ASSEMBLE -> assemble(server, job);
            case WAIT_TRAIN -> waitForTrain(server, job);
            case READY -> MaterializationResult.ready("Поезд Convoy готов");
            // A failed job stays in JOBS, so later step calls for the same map and anchor return
            // its stored error here until the job is cancelled or replaced.
            case FAILED -> MaterializationResult.failed(job.error);
        };
    }

    /**
     * Tickets every chunk of the plan in one call and starts the WAIT_CHUNKS clock from this tick.
     */
    private static MaterializationResult reserveChunks(MinecraftServer server, Job job) {
        job.chunkLease.acquire(job.level, job.residencyPlan.all(), server.m_129921_());
        job.phase = Phase.WAIT_CHUNKS;
        job.phaseTick = server.m_129921_();
        return MaterializationResult.pending("Загрузка чанков Convoy: 0/" + job.residencyPlan.all().size());
    }

    /**
     * Leaves readiness and timeout decisions to ConvoyChunkResidencyRules, passing the ticketed
     * count, the loaded count and the ticks since tickets were taken.
     */
    private static MaterializationResult waitForChunks(MinecraftServer server, Job job) {
        int elapsed = server.m_129921_() - job.phaseTick;
        int required = job.chunkLease.requiredCount();
        int loaded = job.chunkLease.loadedCount(job.level);
        if (ConvoyChunkResidencyRules.ready(required, loaded, elapsed)) {
            job.phase = Phase.BLOCKS;
            return MaterializationResult.pending(
                    "Все чанки Convoy тикают; начинается размещение структуры");
        }
        if (ConvoyChunkResidencyRules.timedOut(required, loaded, elapsed)) {
            job.phase = Phase.FAILED;
            job.error = "Не удалось загрузить все чанки Convoy: " + loaded + "/" + required;
            // No blocks have been placed yet, but cleanupPartial with true still removes any train
            // Create finds near the expected core, because no train id is known yet.
            cleanupPartial(server, job, true);
            return MaterializationResult.failed(job.error);
        }
        return MaterializationResult.pending(
                "Загрузка чанков Convoy: " + loaded + "/" + required);
    }

    /**
     * Continues from blockIndex and writes each entry's palette state at anchor plus relative
     * position. With 3000 blocks, the first call writes entries 0 to 2047 and the second writes
     * 2048 to 2999, then switches to BLOCK_ENTITIES.
     */
    private static MaterializationResult placeBlocks(Job job) {
        int end = Math.min(job.blueprint.blocks().size(), job.blockIndex + BLOCKS_PER_STEP);
        while (job.blockIndex < end) {
            // The index advances before the write, so an exception leaves it past the failing
            // entry.
            ConvoyTrainBlueprint.BlockEntry entry = job.blueprint.blocks().get(job.blockIndex++);
            BlockPos world = job.anchor.m_121955_(entry.relativePos());
            BlockState state = job.blueprint.palette().get(entry.paletteIndex());
            job.level.m_46747_(world);
            job.level.m_7731_(world, state, UPDATE_FLAGS);
            // Each written position is recorded so cleanupPartial, cleanupPrepared and the
            // deployment can later clear it.
            job.placed.add(world.m_7949_());
        }
        // An empty block list moves to BLOCK_ENTITIES on the first call.
        if (job.blockIndex >= job.blueprint.blocks().size()) {
            job.phase = Phase.BLOCK_ENTITIES;
        }
        return MaterializationResult.pending(job.describe());
    }

    /**
     * Restores saved block entities in batches from blockEntityIndex. The x, y and z entries of
     * each tag are overwritten with the world position, so the entity is created at anchor plus
     * relative position rather than where it was captured.
     */
    private static MaterializationResult restoreBlockEntities(Job job) {
        int end = Math.min(job.blueprint.blockEntities().size(),
                job.blockEntityIndex + BLOCK_ENTITIES_PER_STEP);
        while (job.blockEntityIndex < end) {
            ConvoyTrainBlueprint.BlockEntityEntry entry =
                    job.blueprint.blockEntities().get(job.blockEntityIndex++);
            BlockPos world = job.anchor.m_121955_(entry.relativePos());
            CompoundTag data = entry.data().m_6426_();
            data.m_128405_("x", world.m_123341_());
            data.m_128405_("y", world.m_123342_());
            data.m_128405_("z", world.m_123343_());
            // The entity is built against the state already written in BLOCKS, so this phase
            // depends on BLOCKS having finished.
            BlockState state = job.level.m_8055_(world);
            BlockEntity blockEntity = BlockEntity.m_155241_(world, state, data);
            // Entries that yield no block entity are skipped without error.
            if (blockEntity != null) {
                // Only the station's block entity goes through Create's preparation. A failure
                // throws, and step then cleans up, because assemblyAttempted is still false.
                if (world.equals(job.anchor.m_121955_(job.definition.stationPos()))) {
                    CreateTrainBridge.BridgeActionResult prepared =
                            CreateTrainBridge.prepareCopiedStationBlockEntity(blockEntity);
                    if (!prepared.success()) {
                        throw new IllegalStateException(prepared.message());
                    }
                }
                job.level.m_151523_(blockEntity);
                blockEntity.m_6596_();
                job.level.m_7260_(world, state, state, 2);
            }
        }
        if (job.blockEntityIndex >= job.blueprint.blockEntities().size()) {
            job.phase = Phase.GLUE;
        }
        return MaterializationResult.pending(job.describe());
    }

    /**
     * Spawns every glue box in one call, each shifted from blueprint space by the anchor. A box
     * Create cannot spawn throws, and step then removes the glue ids recorded so far along with
     * the placed blocks.
     */
    private static MaterializationResult restoreGlue(MinecraftServer server, Job job) {
        for (AABB relative : job.blueprint.glue()) {
            AABB absolute = relative.m_82386_(job.anchor.m_123341_(), job.anchor.m_123342_(), job.anchor.m_123343_());
            java.util.UUID entityId = CreateTrainBridge.spawnSuperGlue(job.level, absolute)
                    .orElseThrow(() -> new IllegalStateException(
                            "Не удалось восстановить клей Create"));
            job.glueEntities.add(entityId);
        }
        job.phase = Phase.PREPARE_STATION;
        job.phaseTick = server.m_129921_();
        return MaterializationResult.pending("Клей Create восстановлен; подготавливается станция");
    }

    /**
     * Lets Create prepare the copied station at its world position. A failure cleans up and fails
     * at once, without retrying.
     */
    private static MaterializationResult prepareStation(MinecraftServer server, Job job) {
        BlockPos station = job.anchor.m_121955_(job.definition.stationPos());
        CreateTrainBridge.BridgeActionResult result =
                CreateTrainBridge.prepareCopiedStation(job.level, station);
        if (!result.success()) {
            job.phase = Phase.FAILED;
            job.error = result.message();
            cleanupPartial(server, job, true);
            return MaterializationResult.failed(result.message());
        }
        job.phase = Phase.WAIT_STATION;
        job.phaseTick = server.m_129921_();
        return MaterializationResult.pending(
                "Станция Create обновлена; ожидание железнодорожного графа");
    }

    /**
     * Nothing is checked for the first STATION_SETTLE_TICKS ticks. After that, each call validates
     * the route from station through each checkpoint to finish. While the route is not connected,
     * a forced rebuild runs at most once per interval. Once connected, the phase moves on only
     * when Create also finds an assembly area at the station. Example: prepared at tick 1000,
     * first validation at 1008, failure from tick 1241.
     */
    private static MaterializationResult waitForStation(MinecraftServer server, Job job) {
        int elapsed = server.m_129921_() - job.phaseTick;
        if (elapsed >= STATION_SETTLE_TICKS) {
            java.util.List<CreateRailGraphBridge.RequestedPoint> routePoints = railRoutePoints(job);
            CreateRailGraphBridge.RouteValidation railValidation =
                    CreateRailGraphBridge.validateConnectedRoute(job.level, routePoints);
            // The latest message is kept so the timeout error and the pending text can say why the
            // route is not ready.
            job.lastRailGraphError = railValidation.message();
            if (!railValidation.ready()) {
                // lastRailRepairTick starts at zero, so the first failed validation rebuilds at
                // once unless the server tick count is still below the interval.
                if (server.m_129921_() - job.lastRailRepairTick >= ASSEMBLY_RETRY_INTERVAL_TICKS) {
                    CreateRailGraphBridge.forceRouteRebuild(job.level, routePoints);
                    job.lastRailRepairTick = server.m_129921_();
                }
            } else {
                BlockPos station = job.anchor.m_121955_(job.definition.stationPos());
                if (CreateTrainBridge.inspectStationAssembly(job.level, station).isPresent()) {
                    job.phase = Phase.ASSEMBLE;
                    return MaterializationResult.pending(
                            "Маршрут Create соединён; зона сборки станции готова");
                }
            }
        }
        // The timeout is checked even after a connected route, so a station that never shows an
        // assembly area also fails here.
        if (elapsed > STATION_READY_TIMEOUT_TICKS) {
            job.phase = Phase.FAILED;
            job.error = job.lastRailGraphError.isBlank()
                    ? "Станция Create не подключилась к восстановленному железнодорожному графу"
                    : "Железнодорожный маршрут Convoy не готов: " + job.lastRailGraphError;
            cleanupPartial(server, job, true);
            return MaterializationResult.failed(job.error);
        }
        return MaterializationResult.pending(job.lastRailGraphError.isBlank()
                ? "Ожидание станции и железнодорожного графа Create"
                : "Восстановление рельсов Create: " + job.lastRailGraphError);
    }

    /**
     * Lists the route points in travel order, each moved into world space by the anchor. The
     * station position is the start point, and the trailing number given to the rail validator is
     * 8 for it and 2 for checkpoints and finish.
     */
    private static java.util.List<CreateRailGraphBridge.RequestedPoint> railRoutePoints(Job job) {
        java.util.ArrayList<CreateRailGraphBridge.RequestedPoint> points = new java.util.ArrayList<>();
        points.add(new CreateRailGraphBridge.RequestedPoint(
                "старт", job.anchor.m_121955_(job.definition.stationPos()), 8));
        for (ConvoyCheckpoint checkpoint : job.definition.checkpointDefinitions()) {
            points.add(new CreateRailGraphBridge.RequestedPoint(
                    "чекпоинт " + checkpoint.id(), job.anchor.m_121955_(checkpoint.pos()),
                    2));
        }
        points.add(new CreateRailGraphBridge.RequestedPoint(
                "финиш", job.anchor.m_121955_(job.definition.finishPos()), 2));
        return java.util.List.copyOf(points);
    }

    /**
     * The first call snapshots the loaded carriage ids and backdates lastAssemblyAttemptTick by
     * one interval. Each call then checks, in order, for a train at the station, a carriage near
     * the core absent from the snapshot, the timeout, and only then the retry gap before calling
     * assembleStation. Example: first call at tick 2000 stores 1990, 2000 - 1990 = 10 is not below
     * 10, so assembly runs now; the next try is at 2010, and rollback comes from tick 2301.
     */
    private static MaterializationResult assemble(MinecraftServer server, Job job) {
        int tick = server.m_129921_();
        BlockPos station = job.anchor.m_121955_(job.definition.stationPos());
        Vec3 expectedCore = Vec3.m_82512_(job.anchor.m_121955_(job.definition.corePos()));
        if (!job.assemblyAttempted) {
            job.preAssemblyCarriages = CreateTrainBridge.loadedCarriageIds(job.level);
            // From here on, a failure in step rolls back to the blueprint instead of removing the
            // placed blocks.
            job.assemblyAttempted = true;
            job.assemblyStartTick = tick;
            job.lastAssemblyAttemptTick =
                    tick - ASSEMBLY_RETRY_INTERVAL_TICKS;
        }
        java.util.UUID stationTrainId = CreateTrainBridge
                .findPresentTrainIdAtStation(job.level, station).orElse(null);
        if (stationTrainId != null) {
            job.assembledTrainId = stationTrainId;
            job.phase = Phase.WAIT_TRAIN;
            job.phaseTick = tick;
            return MaterializationResult.pending(
                    "Станция Create зарегистрировала поезд; ожидание вагонов");
        }
        // The snapshot keeps carriages that existed before assembly from being mistaken for the
        // new train. The search radius is 96 blocks around the core block's centre.
        ConvoyTrainBinding freshBinding = CreateTrainBridge.findFreshTrainBindingNear(
                job.level, expectedCore, 96.0D, job.preAssemblyCarriages).orElse(null);
        if (freshBinding != null) {
            job.assembledTrainId = freshBinding.trainId();
            job.phase = Phase.WAIT_TRAIN;
            job.phaseTick = tick;
            return MaterializationResult.pending(
                    "Вагон Create найден; завершается привязка поезда");
        }
        int elapsed = tick - job.assemblyStartTick;
        if (elapsed > ASSEMBLY_TIMEOUT_TICKS) {
            String detail = job.lastAssemblyError.isBlank()
                    ? "Create не завершил сборку поезда"
                    : job.lastAssemblyError;
            rollbackToBlueprint(server, job, detail);
            return MaterializationResult.failed(job.error);
        }
        if (tick - job.lastAssemblyAttemptTick < ASSEMBLY_RETRY_INTERVAL_TICKS) {
            return MaterializationResult.pending("Станция Create завершает сборку поезда");
        }
        job.lastAssemblyAttemptTick = tick;
        job.assemblyAttempts++;
        CreateTrainBridge.TrainAssemblyResult result =
                CreateTrainBridge.assembleStation(job.level, station);
        // A success without a train id is handled like a failure: its message is kept and the next
        // attempt waits one interval.
        if (result.success() && result.trainId() != null) {
            job.assembledTrainId = result.trainId();
            job.phase = Phase.WAIT_TRAIN;
            job.phaseTick = tick;
            return MaterializationResult.pending(
                    "Create зарегистрировал поезд; ожидается появление вагонов");
        }
        job.lastAssemblyError = result.message();
        return MaterializationResult.pending("Create подготавливает поезд, попытка "
                + job.assemblyAttempts);
    }

    /**
     * Looks for a binding by the known train id, then the station's train, then any carriage near
     * the core absent from the snapshot, adopting the id found. Once bound, it stores the route,
     * registers the deployment with copies of placed positions and glue ids, releases the tickets
     * and removes the job, so later step calls answer from the registry. Without a binding it
     * rolls back from elapsed 601.
     */
    private static MaterializationResult waitForTrain(MinecraftServer server, Job job) {
        int elapsed = server.m_129921_() - job.phaseTick;
        BlockPos station = job.anchor.m_121955_(job.definition.stationPos());
        Vec3 expectedCore = Vec3.m_82512_(job.anchor.m_121955_(job.definition.corePos()));
        if (job.assembledTrainId == null) {
            job.assembledTrainId = CreateTrainBridge.findPresentTrainIdAtStation(
                    job.level, station).orElse(null);
        }
        ConvoyTrainBinding binding = null;
        if (job.assembledTrainId != null) {
            binding = CreateTrainBridge.findAssembledTrainBinding(
                    job.level, job.assembledTrainId, expectedCore, 96.0D,
                    job.preAssemblyCarriages).orElse(null);
        }
        if (binding == null) {
            ConvoyTrainBinding fresh = CreateTrainBridge.findFreshTrainBindingNear(
                    job.level, expectedCore, 96.0D, job.preAssemblyCarriages).orElse(null);
            if (fresh != null) {
                binding = fresh;
                job.assembledTrainId = fresh.trainId();
            }
        }
        if (binding == null) {
            if (elapsed > TRAIN_VISIBLE_TIMEOUT_TICKS) {
                job.error = job.assembledTrainId == null
                        ? "Create не создал видимый поезд и не сообщил его идентификатор"
                        : "Create зарегистрировал поезд, но не создал видимые вагоны";
                rollbackToBlueprint(server, job, job.error);
                return MaterializationResult.failed(job.error);
            }
            // The registration check only changes the pending message; it never advances the
            // phase.
            boolean registered = job.assembledTrainId != null
                    && CreateTrainBridge.trainRegistered(server, job.assembledTrainId);
            return MaterializationResult.pending(registered
                    ? "Поезд зарегистрирован; ожидание видимых вагонов Create"
                    : "Ожидание завершения регистрации и появления вагонов Create");
        }
        ConvoyRouteDefinition route = absoluteRoute(job, server);
        ConvoyRouteSavedData.get(server).set(route);
        PreparedConvoyDeployment prepared = new PreparedConvoyDeployment(job.arenaId, job.mapId, binding,
                route, List.copyOf(job.placed), List.copyOf(job.glueEntities));
        ConvoyMapRuntimeRegistry.put(prepared);
        job.phase = Phase.READY;
        job.chunkLease.release(job.level);
        JOBS.remove(job.arenaId);
        return MaterializationResult.ready("Поезд Convoy создан: " + binding.trainName());
    }

    /**
     * Turns the map-relative start, checkpoints and finish into world positions, keeping each
     * checkpoint's id and bonus seconds. The route also gets a string taken from the level's key
     * and the current wall-clock time in epoch milliseconds.
     */
    private static ConvoyRouteDefinition absoluteRoute(Job job, MinecraftServer server) {
        java.util.ArrayList<ConvoyCheckpoint> checkpoints = new java.util.ArrayList<>();
        for (ConvoyCheckpoint checkpoint : job.definition.checkpointDefinitions()) {
            checkpoints.add(new ConvoyCheckpoint(checkpoint.id(),
                    job.anchor.m_121955_(checkpoint.pos()), checkpoint.bonusSeconds()));
        }
        return new ConvoyRouteDefinition(job.arenaId,
                job.level.m_46472_().m_135782_().toString(),
                job.anchor.m_121955_(job.definition.startPos()), checkpoints,
                job.anchor.m_121955_(job.definition.finishPos()),
                Instant.now().toEpochMilli());
    }

    /**
     * Undoes a failed assembly by removing the train and new carriages, then despawning the glue
     * and writing every blueprint block, block entity and glue box again, so the arena shows the
     * train as static blocks. rollbackRestored guards a second call, which only updates the error
     * and releases the tickets. The job stays in JOBS as FAILED.
     */
    private static void rollbackToBlueprint(MinecraftServer server, Job job, String reason) {
        if (job.rollbackRestored) {
            job.phase = Phase.FAILED;
            job.error = reason;
            job.chunkLease.release(job.level);
            return;
        }
        Vec3 expectedCore = Vec3.m_82512_(job.anchor.m_121955_(job.definition.corePos()));
        if (job.assembledTrainId != null) {
            CreateTrainBridge.removeTrain(server, job.assembledTrainId);
        }
        // Runs even when no train id is known. It uses a 48 block radius, narrower than the 96
        // used to find the train.
        CreateTrainBridge.discardNewCarriagesNear(job.level, job.assembledTrainId, expectedCore,
                48.0D, job.preAssemblyCarriages);
        for (java.util.UUID entityId : List.copyOf(job.glueEntities)) {
            Entity entity = job.level.m_8791_(entityId);
            if (entity != null) {
                entity.m_146870_();
            }
        }
        job.glueEntities.clear();
        for (ConvoyTrainBlueprint.BlockEntry entry : job.blueprint.blocks()) {
            BlockPos world = job.anchor.m_121955_(entry.relativePos());
            BlockState state = job.blueprint.palette().get(entry.paletteIndex());
            job.level.m_46747_(world);
            job.level.m_7731_(world, state, UPDATE_FLAGS);
            // Positions not already recorded are added, so a later cleanup also clears them.
            if (!job.placed.contains(world)) {
                job.placed.add(world.m_7949_());
            }
        }
        for (ConvoyTrainBlueprint.BlockEntityEntry entry : job.blueprint.blockEntities()) {
            BlockPos world = job.anchor.m_121955_(entry.relativePos());
            CompoundTag data = entry.data().m_6426_();
            data.m_128405_("x", world.m_123341_());
            data.m_128405_("y", world.m_123342_());
            data.m_128405_("z", world.m_123343_());
            BlockState state = job.level.m_8055_(world);
            BlockEntity blockEntity = BlockEntity.m_155241_(world, state, data);
            if (blockEntity != null) {
                if (world.equals(job.anchor.m_121955_(job.definition.stationPos()))) {
                    CreateTrainBridge.BridgeActionResult prepared =
                            CreateTrainBridge.prepareCopiedStationBlockEntity(blockEntity);
                    // Unlike BLOCK_ENTITIES, a station preparation failure here is only logged, so
                    // the rest of the rollback still runs.
                    if (!prepared.success()) {
                        FenvanexZero.LOGGER.warn(
                                "Unable to prepare restored Convoy station: {}",
                                prepared.message());
                    }
                }
                job.level.m_151523_(blockEntity);
                blockEntity.m_6596_();
                job.level.m_7260_(world, state, state, 2);
            }
        }
        for (AABB relative : job.blueprint.glue()) {
            AABB absolute =
                    relative.m_82386_(job.anchor.m_123341_(), job.anchor.m_123342_(), job.anchor.m_123343_());
            // Glue that fails to spawn during rollback is ignored; only spawned ids are recorded.
            CreateTrainBridge.spawnSuperGlue(job.level, absolute)
                    .ifPresent(job.glueEntities::add);
        }
        job.rollbackRestored = true;
        job.phase = Phase.FAILED;
        job.error = reason + ". Исходная конструкция восстановлена блоками";
        job.chunkLease.release(job.level);
        FenvanexZero.LOGGER.warn("Convoy assembly transaction rolled back in arena {}: {}",
                job.arenaId, reason);
    }

    /**
     * Removes the deployment's train by id, despawns its glue, clears its recorded positions, and
     * drops the arena's stored route. If the arena record or its level is gone, only the train and
     * the route are removed.
     */
    private static void cleanupPrepared(MinecraftServer server, PreparedConvoyDeployment prepared) {
        CreateTrainBridge.removeTrain(server, prepared.binding().trainId());
        ArenaRecord arena = ArenaSavedData.get(server).get(prepared.arenaId()).orElse(null);
        ServerLevel level = arena == null ? null : server.m_129880_(arena.dimension());
        if (level != null) {
            for (java.util.UUID entityId : prepared.glueEntities()) {
                Entity entity = level.m_8791_(entityId);
                if (entity != null) {
                    entity.m_146870_();
                }
            }
            for (BlockPos position : prepared.placedBlocks()) {
                // Positions that are already air are skipped, so only leftover blocks are
                // rewritten.
                if (!level.m_8055_(position).m_60795_()) {
                    level.m_7731_(position, Blocks.f_50016_.m_49966_(), UPDATE_FLAGS);
                }
            }
        }
        ConvoyRouteSavedData.get(server).remove(prepared.arenaId());
    }

    /**
     * Despawns recorded glue, removes the train when tryNearbyTrain is set (by id if known,
     * otherwise any train found within 96 blocks of the core), clears non-air placed positions,
     * and releases the chunk tickets. placed and glueEntities are not emptied, so a second run
     * repeats the same removals.
     */
    private static void cleanupPartial(MinecraftServer server, Job job, boolean tryNearbyTrain) {
        for (java.util.UUID entityId : job.glueEntities) {
            Entity entity = job.level.m_8791_(entityId);
            if (entity != null) entity.m_146870_();
        }
        if (tryNearbyTrain) {
            if (job.assembledTrainId != null) {
                CreateTrainBridge.removeTrain(server, job.assembledTrainId);
            } else {
                Vec3 expected = Vec3.m_82512_(job.anchor.m_121955_(job.definition.corePos()));
                CreateTrainBridge.findTrainByCoreNear(job.level, expected, 96D)
                        .ifPresent(binding -> CreateTrainBridge.removeTrain(server, binding.trainId()));
            }
        }
        for (BlockPos position : job.placed) {
            if (!job.level.m_8055_(position).m_60795_()) {
                job.level.m_7731_(position, Blocks.f_50016_.m_49966_(), UPDATE_FLAGS);
            }
        }
        job.chunkLease.release(job.level);
    }

    /**
     * Used when no deployment is registered. Rereads the current map definition and removes the
     * train Create reports at the station, otherwise one found within 24 blocks of the expected
     * core. Blocks and glue are left alone.
     */
    private static void removeOrphanMapTrain(MinecraftServer server, String arenaId) {
        ArenaRecord arena = ArenaSavedData.get(server).get(arenaId).orElse(null);
        if (arena == null || !arena.hasMap() || !ConvoyMapStore.exists(arena.currentMapId())) {
            return;
        }
        ServerLevel level = server.m_129880_(arena.dimension());
        if (level == null) return;
        ConvoyMapDefinition definition = ConvoyMapStore.readDefinition(arena.currentMapId()).orElse(null);
        if (definition == null) return;
        BlockPos station = arena.anchor().m_121955_(definition.stationPos());
        java.util.UUID stationTrainId = CreateTrainBridge.findPresentTrainIdAtStation(
                level, station).orElse(null);
        if (stationTrainId != null) {
            CreateTrainBridge.removeTrain(server, stationTrainId);
            return;
        }
        Vec3 expected = Vec3.m_82512_(arena.anchor().m_121955_(definition.corePos()));
        CreateTrainBridge.findTrainNearExpectedCore(level, expected, 24.0D)
                .ifPresent(binding -> CreateTrainBridge.removeTrain(server, binding.trainId()));
    }

    /**
     * Compared after normalization, so " Payload " matches as well.
     */
    private static boolean isConvoyMode(String rawModeId) {
        String mode = normalize(rawModeId);
        return mode.equals("convoy") || mode.equals("payload") || mode.equals("escort");
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Falls back to the simple class name, so a NullPointerException without a message reports
     * "NullPointerException".
     */
    private static String safeMessage(Throwable throwable) {
        return throwable.getMessage() == null
                ? throwable.getClass().getSimpleName()
                : throwable.getMessage();
    }

    /**
     * Collects chunk keys into five groups: arena bounds, each blueprint block and block entity,
     * each glue box, squares around station and core, and squares around start, checkpoints and
     * finish. Duplicates vanish within a group and again in the union, so the group sizes can add
     * up to more than all.size(). A core in the station's chunk adds nothing, since its 3 by 3
     * square lies inside the station's 5 by 5.
     */
    private static ChunkResidencyPlan buildResidencyPlan(BlockPos anchor,
            SelectionBounds arenaBounds, ConvoyMapDefinition definition,
            ConvoyTrainBlueprint blueprint) {
        java.util.LinkedHashSet<Long> arena = new java.util.LinkedHashSet<>();
        java.util.LinkedHashSet<Long> blueprintChunks = new java.util.LinkedHashSet<>();
        java.util.LinkedHashSet<Long> glue = new java.util.LinkedHashSet<>();
        java.util.LinkedHashSet<Long> station = new java.util.LinkedHashSet<>();
        java.util.LinkedHashSet<Long> route = new java.util.LinkedHashSet<>();
        if (arenaBounds != null) {
            addBounds(arena, arenaBounds.min(), arenaBounds.max());
        }
        for (ConvoyTrainBlueprint.BlockEntry entry : blueprint.blocks()) {
            addPosition(blueprintChunks, anchor.m_121955_(entry.relativePos()));
        }
        for (ConvoyTrainBlueprint.BlockEntityEntry entry : blueprint.blockEntities()) {
            addPosition(blueprintChunks, anchor.m_121955_(entry.relativePos()));
        }
        for (AABB relative : blueprint.glue()) {
            AABB absolute =
                    relative.m_82386_(anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_());
            addAabb(glue, absolute);
        }
        addRadius(station, anchor.m_121955_(definition.stationPos()), STATION_CHUNK_RADIUS);
        addRadius(station, anchor.m_121955_(definition.corePos()), ROUTE_POINT_CHUNK_RADIUS);
        addRadius(route, anchor.m_121955_(definition.startPos()), ROUTE_POINT_CHUNK_RADIUS);
        for (ConvoyCheckpoint checkpoint : definition.checkpointDefinitions()) {
            addRadius(route, anchor.m_121955_(checkpoint.pos()), ROUTE_POINT_CHUNK_RADIUS);
        }
        addRadius(route, anchor.m_121955_(definition.finishPos()), ROUTE_POINT_CHUNK_RADIUS);
        java.util.LinkedHashSet<Long> all = new java.util.LinkedHashSet<>();
        all.addAll(arena); all.addAll(blueprintChunks); all.addAll(glue);
        all.addAll(station); all.addAll(route);
        // The limit is decided by ConvoyChunkResidencyRules.safeSize. The 4096 in the message is a
        // literal and is not read from that rule.
        if (!ConvoyChunkResidencyRules.safeSize(all.size())) {
            throw new IllegalStateException(
                    "План загрузки Convoy содержит недопустимое число чанков: "
                            + all.size() + " (максимум 4096)");
        }
        return new ChunkResidencyPlan(java.util.Set.copyOf(all), arena.size(),
                blueprintChunks.size(), glue.size(), station.size(), route.size());
    }

    /**
     * Corners are ordered with min and max first, so swapped bounds still work. A shift by 4
     * floors to chunk coordinates even for negatives: x = -1 gives chunk -1, x = 15 gives 0, x =
     * 16 gives 1.
     */
    private static void addBounds(java.util.Set<Long> target, BlockPos min, BlockPos max) {
        int minChunkX = Math.min(min.m_123341_(), max.m_123341_()) >> 4;
        int maxChunkX = Math.max(min.m_123341_(), max.m_123341_()) >> 4;
        int minChunkZ = Math.min(min.m_123343_(), max.m_123343_()) >> 4;
        int maxChunkZ = Math.max(min.m_123343_(), max.m_123343_()) >> 4;
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                target.add(ChunkPos.m_45589_(x, z));
            }
        }
    }

    private static void addPosition(java.util.Set<Long> target, BlockPos position) {
        target.add(ChunkPos.m_45589_(position.m_123341_() >> 4, position.m_123343_() >> 4));
    }

    /**
     * Adds a square of (2r + 1) squared chunks centred on the position's chunk, so r = 2 gives 25.
     */
    private static void addRadius(java.util.Set<Long> target, BlockPos position,
            int radius) {
        int centerX = position.m_123341_() >> 4;
        int centerZ = position.m_123343_() >> 4;
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                target.add(ChunkPos.m_45589_(x, z));
            }
        }
    }

    /**
     * The maximum edge is stepped down first, so a box ending exactly on a chunk border stays
     * inside the last chunk. A maxX of 32.0 gives block 31 and chunk 1, not chunk 2.
     */
    private static void addAabb(java.util.Set<Long> target, AABB box) {
        int minX = (int) Math.floor(box.f_82288_) >> 4;
        int maxX = (int) Math.floor(Math.nextDown(box.f_82291_)) >> 4;
        int minZ = (int) Math.floor(box.f_82290_) >> 4;
        int maxZ = (int) Math.floor(Math.nextDown(box.f_82293_)) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                target.add(ChunkPos.m_45589_(x, z));
            }
        }
    }

    /**
     * The union of all chunk keys, plus each group's size counted before merging.
     */
    private record ChunkResidencyPlan(java.util.Set<Long> all, int arenaChunks,
            int blueprintChunks, int glueChunks, int stationChunks, int routeChunks) {
    }

    /**
     * Mutable state of one materialization, changed only through the synchronized static methods
     * of the enclosing class.
     */
    private static final class Job {
        private final String arenaId;
        private final String mapId;
        private final BlockPos anchor;
        private final ServerLevel level;
        private final ConvoyMapDefinition definition;
        private final ConvoyTrainBlueprint blueprint;
        private final ChunkResidencyPlan residencyPlan;
        private final ConvoyMaterializationChunkLease chunkLease;
        /**
         * World positions written so far, in write order. The cleanups read them, and they are
         * copied into the deployment.
         */
        private final ArrayList<BlockPos> placed = new ArrayList<>();
        /**
         * Ids of glue entities spawned for this job. They are despawned by cleanup and rollback,
         * and copied into the deployment.
         */
        private final ArrayList<java.util.UUID> glueEntities = new ArrayList<>();
        private Phase phase = Phase.RESERVE_CHUNKS;
        private int blockIndex;
        private int blockEntityIndex;
        /**
         * Tick at which the current timed phase began. It is set by the constructor,
         * reserveChunks, restoreGlue, prepareStation and on entering WAIT_TRAIN.
         */
        private int phaseTick;
        /**
         * Train id learned from the station, assembly or a carriage binding. It stays null until
         * one of these succeeds.
         */
        private java.util.UUID assembledTrainId;
        /**
         * Carriage ids loaded before the first assembly attempt. The set stays empty until
         * ASSEMBLE first runs.
         */
        private java.util.Set<java.util.UUID> preAssemblyCarriages = java.util.Set.of();
        /**
         * Once true, step's failure path rolls back to the blueprint instead of removing placed
         * blocks.
         */
        private boolean assemblyAttempted;
        private int assemblyStartTick;
        private int lastAssemblyAttemptTick;
        private int assemblyAttempts;
        private String lastAssemblyError = "";
        private String lastRailGraphError = "";
        /**
         * Tick of the last forced rail rebuild. Starting at zero lets the first rebuild run
         * immediately.
         */
        private int lastRailRepairTick;
        /**
         * Set after a full rollback so a second rollback does not write the blueprint again.
         */
        private boolean rollbackRestored;
        /**
         * Failure text returned by status and by later step calls. It stays empty until the job
         * fails.
         */
        private String error = "";

        private Job(String arenaId, String mapId, BlockPos anchor, SelectionBounds arenaBounds,
                ServerLevel level,
                ConvoyMapDefinition definition, ConvoyTrainBlueprint blueprint, int phaseTick) {
            this.arenaId = arenaId;
            this.mapId = mapId;
            this.anchor = anchor.m_7949_();
            this.level = level;
            this.definition = definition;
            this.blueprint = blueprint;
            this.residencyPlan = buildResidencyPlan(anchor, arenaBounds, definition, blueprint);
            this.chunkLease = new ConvoyMaterializationChunkLease(
                    ConvoyMaterializationChunkTickets.owner(arenaId, mapId, anchor));
            this.phaseTick = phaseTick;
        }

        /**
         * Progress text for the current phase, used in pending results and by status. WAIT_TRAIN
         * shows only the first 8 characters of the train id.
         */
        private String describe() {
            return switch (phase) {
                case RESERVE_CHUNKS -> "Подготовка временных Forge tickets для чанков Convoy";
                case WAIT_CHUNKS -> "Загрузка чанков Convoy: " +
                        chunkLease.loadedCount(level) + "/" + residencyPlan.all().size();
                case BLOCKS -> "Размещение блоков поезда Convoy: "
                        + blockIndex + "/" + blueprint.blocks().size();
                case BLOCK_ENTITIES -> "Восстановление данных поезда Convoy: "
                        + blockEntityIndex + "/" + blueprint.blockEntities().size();
                case GLUE -> "Восстановление клея Create";
                case PREPARE_STATION -> "Подготовка станции Create";
                case WAIT_STATION -> "Ожидание железнодорожного графа Create";
                case ASSEMBLE -> "Сборка поезда Create, попытка "
                        + Math.max(1, assemblyAttempts);
                case WAIT_TRAIN -> assembledTrainId == null
                        ? "Ожидание регистрации поезда Create"
                        : "Проверка видимых вагонов Create: "
                                + assembledTrainId.toString().substring(0, 8);
                case READY -> "Поезд Convoy готов";
                case FAILED -> error;
            };
        }
    }

    /**
     * Phases in execution order, one handled per advance call. READY and FAILED are terminal, and
     * any phase up to WAIT_TRAIN can end in FAILED.
     */
    private enum Phase {
        RESERVE_CHUNKS, WAIT_CHUNKS, BLOCKS, BLOCK_ENTITIES, GLUE, PREPARE_STATION,
        WAIT_STATION, ASSEMBLE, WAIT_TRAIN, READY, FAILED
    }

    public enum Status { PENDING, READY, FAILED }

    /**
     * Outcome of one call. Only PENDING means the caller should call again.
     */
    public record MaterializationResult(Status status, String message) {
        public boolean ready() { return status == Status.READY; }
        public boolean failed() { return status == Status.FAILED; }
        public static MaterializationResult pending(String message) {
            return new MaterializationResult(Status.PENDING, message);
        }
        public static MaterializationResult ready(String message) {
            return new MaterializationResult(Status.READY, message);
        }
        public static MaterializationResult failed(String message) {
            return new MaterializationResult(Status.FAILED, message);
        }
    }

    /**
     * Snapshot for chunk diagnostics. active is true only for a running job, and ready only once
     * the deployment is registered.
     */
    public record ChunkResidencyStatus(boolean active, boolean ready, String phase,
            int requiredChunks, int loadedChunks, int ticketedChunks, int arenaChunks,
            int blueprintChunks, int glueChunks, int stationChunks, int routeChunks,
            String owner) {
        /**
         * Used once the deployment is registered; all counts read zero because the tickets were
         * released.
         */
        static ChunkResidencyStatus prepared() {
            return new ChunkResidencyStatus(false, true, "ready", 0, 0, 0, 0, 0, 0, 0, 0,
                    "released");
        }

        /**
         * Used when no job exists for the arena and map.
         */
        static ChunkResidencyStatus none() {
            return new ChunkResidencyStatus(false, false, "inactive", 0, 0, 0, 0, 0, 0, 0, 0,
                    "none");
        }
    }

    /**
     * Only static methods are used, so no instance is created.
     */
    private ConvoyModeMaterializer() {
    }
}
