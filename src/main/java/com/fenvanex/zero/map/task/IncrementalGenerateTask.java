/*
 * Deploys a saved map snapshot into a world region a few blocks at a time, driven by repeated tick
 * calls from a server task runner. The snapshot is read and planned on the map I/O executor, then
 * the task moves through phases: reading, placing blocks, restoring block entities, optionally
 * repairing Create tracks and checking the Convoy route in the rail graph, then a lighting and
 * update pass over changed cells. Each phase keeps its own cursor fields, so work resumes where
 * the previous tick stopped. Chunks are held through a lease that complete, fail and cancel
 * release, and completion records the deployment in saved data.
 */
package com.fenvanex.zero.map.task;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.map.deployment.MapDeploymentRecord;
import com.fenvanex.zero.map.deployment.MapDeploymentSavedData;
import com.fenvanex.zero.map.placement.MapPlacementMode;
import com.fenvanex.zero.map.selection.SelectionBounds;
import com.fenvanex.zero.map.snapshot.LoadedMapSnapshot;
import com.fenvanex.zero.map.snapshot.MapSnapshotInfo;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.fenvanex.zero.mode.convoy.create.CreateRailGraphBridge;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapDefinition;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapStore;
import com.fenvanex.zero.mode.convoy.route.ConvoyCheckpoint;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Not thread-safe: every method except the load future's supplier touches shared cursors and must
 * run on the server thread.
 */
final class IncrementalGenerateTask implements RegionMapTask {
    /**
     * Flags passed to every block write in placeOne.
     */
    private static final int UPDATE_FLAGS = 50;

    /**
     * Phases normally run in declaration order; TRACK_GRAPH_WAIT and TRACK_GRAPH_VALIDATE may
     * alternate, and the three track phases are skipped when Create is absent or no track was
     * restored.
     */
    private enum Phase {
        READING,
        BLOCKS,
        BLOCK_ENTITIES,
        TRACK_CONNECTIONS,
        TRACK_GRAPH_WAIT,
        TRACK_GRAPH_VALIDATE,
        LIGHTING
    }
    private final UUID ownerId;
    private final String mapId;
    private final String deploymentId;
    private final ResourceKey<Level> dimension;
    private final BlockPos targetAnchor;
    private final SelectionBounds bounds;
    private final MapPlacementMode mode;
    /**
     * Volume of the snapshot, used both for progress and to size placedIndices.
     */
    private final long total;
    private final ChunkForceLease chunkLease = new ChunkForceLease();
    private final BlockPos.MutableBlockPos workCursor = new BlockPos.MutableBlockPos();
    /**
     * Bit per linear cell, set when the placement pass takes the cell over; restoreBlockEntity
     * checks it.
     */
    private final BitSet placedIndices;
    private final CompletableFuture<DeploymentPlan> loadFuture;
    /**
     * Insertion-ordered and deduplicated, so track repair follows the order in which tracks were
     * first met during placement.
     */
    private final Set<BlockPos> restoredTrackPositions = new LinkedHashSet<>();
    private MapTaskStatus status = MapTaskStatus.READING;
    private String stage = "Reading and verifying snapshot";
    private String error = "";
    private Phase phase = Phase.READING;
    private LoadedMapSnapshot snapshot;
    private List<DeploymentPlan.Section> sections = List.of();
    /**
     * Advanced only when a whole section finishes; view adds the in-section offset for a finer
     * figure.
     */
    private long processed;
    private int sectionIndex;
    /**
     * Next local offset to examine in the current section; reset to zero when the section ends.
     */
    private int sectionOffset;
    private int blockEntityIndex;
    private int trackRepairIndex;
    private int graphWaitTicks;
    private int graphValidationAttempts;
    private List<BlockPos> trackRepairOrder = List.of();
    private ConvoyMapDefinition convoyDefinition;
    private String lastRailGraphMessage = "";
    private int lightingSectionIndex;
    private int lightingOffset;
    /**
     * Set only after the dimension resolves; every chunk acquisition happens after this, so
     * releaseChunks can skip release while it is null.
     */
    private ServerLevel activeLevel;

    IncrementalGenerateTask(UUID ownerId, String mapId, String deploymentId,
                            ResourceKey<Level> dimension, BlockPos targetAnchor, SelectionBounds bounds,
                            MapPlacementMode mode, MapSnapshotInfo info) {
        this.ownerId = ownerId;
        this.mapId = mapId;
        this.deploymentId = deploymentId;
        this.dimension = dimension;
        this.targetAnchor = targetAnchor.m_7949_();
        this.bounds = bounds;
        this.mode = mode;
        this.total = info.manifest().volume;
        // The BitSet and all linear indices are ints, so a larger volume cannot be addressed.
        if (total > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Snapshot is too large for deployment format v1");
        }
        this.placedIndices = new BitSet((int) total);
        // Loading starts at construction; IOException is wrapped so join rethrows it as a
        // CompletionException, which pollLoad unwraps.
        this.loadFuture = CompletableFuture.supplyAsync(() -> {
            try {
                LoadedMapSnapshot loaded = LoadedMapSnapshot.decode(MapSnapshotStore.load(mapId));
                return DeploymentPlan.create(loaded, bounds, mode != MapPlacementMode.EXACT);
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, MapIoExecutor.executor());
    }

    @Override
    public UUID ownerId() {
        return ownerId;
    }

    @Override
    public String mapId() {
        return mapId;
    }

    @Override
    public MapTaskType type() {
        return MapTaskType.GENERATE;
    }

    @Override
    public MapTaskStatus status() {
        return status;
    }

    @Override
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public SelectionBounds bounds() {
        return bounds;
    }

    @Override
    public void tick(MinecraftServer server) {
        // Paused and finished tasks do nothing; a pause just stops calling the phase method, so
        // the cursors stay intact.
        if (terminal() || status == MapTaskStatus.PAUSED) return;
        if (phase == Phase.READING) {
            pollLoad(server);
            return;
        }

        // The level is looked up again on each tick, so a dimension unloaded mid-deployment fails
        // the task instead of writing to a stale reference.
        ServerLevel level = server.m_129880_(dimension);
        if (level == null) {
            fail(server, "Target dimension is no longer available");
            return;
        }
        activeLevel = level;
        try {
            switch (phase) {
                case BLOCKS -> placeBlocks(server, level);
                case BLOCK_ENTITIES -> restoreBlockEntities(server, level);
                case TRACK_CONNECTIONS -> repairTrackConnections(server, level);
                case TRACK_GRAPH_WAIT -> waitForTrackGraph(server, level);
                case TRACK_GRAPH_VALIDATE -> validateTrackGraph(server, level);
                case LIGHTING -> finalizeLighting(server, level);
                default -> {
                }
            }
        } catch (RuntimeException exception) {
            FenvanexZero.LOGGER.error("Unable to deploy FenvanexZERO map {}", mapId, exception);
            fail(server, "Map deployment failed: " + safeMessage(exception));
        }
    }

    private void pollLoad(MinecraftServer server) {
        // Polling rather than joining keeps the server thread from blocking on snapshot I/O.
        if (!loadFuture.isDone()) return;
        try {
            DeploymentPlan plan = loadFuture.join();
            snapshot = plan.snapshot();
            sections = plan.sections();
            // A missing Convoy definition leaves convoyDefinition null, which later makes the
            // route list empty and skips route validation.
            convoyDefinition = ConvoyMapStore.readDefinition(mapId).orElse(null);
            ServerLevel level = server.m_129880_(dimension);
            if (level == null) {
                fail(server, "Target dimension is not available");
                return;
            }
            activeLevel = level;
            phase = Phase.BLOCKS;
            status = MapTaskStatus.RUNNING;
            stage = "Streaming chunk sections";
            notifyPlayer(server, "§eSnapshot verified. Generating §f" + mapId + "§e in §f" + mode.commandName() + "§e mode...");
        } catch (CompletionException exception) {
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            fail(server, "Unable to read snapshot: " + safeMessage(cause));
        } catch (RuntimeException exception) {
            fail(server, "Unable to decode snapshot: " + safeMessage(exception));
        }
    }

    /**
     * Stops at whichever comes first: the write budget, the comparison budget, or the per-tick
     * time deadline.
     */
    private void placeBlocks(MinecraftServer server, ServerLevel level) {
        int blockBudget = FenvanexZeroConfig.effectiveDeployBlocksPerTick();
        // Comparisons may exceed writes because unchanged cells cost no write; e.g. blockBudget
        // 1000 gives max(1000, min(65536, 8000)) = 8000, while 100000 gives 100000.
        int comparisonBudget = Math.max(blockBudget, Math.min(65_536, blockBudget * 8));
        // Milliseconds from config turned into a System.nanoTime deadline.
        long deadline = System.nanoTime() + FenvanexZeroConfig.effectiveDeployMillisecondsPerTick() * 1_000_000L;
        int writes = 0;
        int compared = 0;

        while (sectionIndex < sections.size() && writes < blockBudget
                && compared < comparisonBudget && System.nanoTime() < deadline) {
            DeploymentPlan.Section section = sections.get(sectionIndex);
            // EXACT walks every cell of the section; MERGE/SAFE skip cells that are air in the snapshot.
            int localOffset = mode == MapPlacementMode.EXACT
                    ? sectionOffset
                    : section.nonAir().nextSetBit(sectionOffset);
            // No further cell to visit in this section: count its whole volume as processed,
            // capped at total, and move on.
            if (localOffset < 0 || localOffset >= section.volume()) {
                processed = Math.min(total, processed + section.volume());
                sectionIndex++;
                sectionOffset = 0;
                continue;
            }

            // The section's chunk is acquired before it is read or written so the lease keeps it
            // available.
            LevelChunk chunk = chunkLease.acquireChunk(level, section.chunkX(), section.chunkZ());
            int linearIndex = section.linearIndex(localOffset, bounds.sizeX(), bounds.sizeZ());
            if (placeOne(level, chunk, section, localOffset, linearIndex)) {
                writes++;
            }
            // The cursor moves past the examined cell whether or not a write happened.
            sectionOffset = localOffset + 1;
            compared++;
        }

        // Reached only after every section has been walked; processed is forced to total so the
        // view shows full progress.
        if (sectionIndex >= sections.size()) {
            processed = total;
            phase = Phase.BLOCK_ENTITIES;
            status = MapTaskStatus.FINALIZING;
            stage = "Restoring block entities";
        }
    }

    /**
     * Returns true only when a block was actually written, which is what placeBlocks counts
     * against the write budget.
     */
    private boolean placeOne(
            ServerLevel level,
            LevelChunk chunk,
            DeploymentPlan.Section section,
            int localOffset,
            int linearIndex
    ) {
        BlockState savedState = snapshot.palette().get(snapshot.blocks()[linearIndex]);
        BlockPos position = positionFor(linearIndex);
        // Tracks are recorded even when the mode later declines to place them; the set receives
        // the result of m_7949_ on the position, not the shared cursor.
        if (CreateRailGraphBridge.isTrackBlock(savedState)) restoredTrackPositions.add(position.m_7949_());
        BlockState currentState = chunk.m_8055_(position);

        // EXACT always claims the cell, MERGE requires the saved state to fail the m_60795_ test,
        // and SAFE additionally requires the current state to pass it.
        boolean shouldPlace = switch (mode) {
            case EXACT -> true;
            case MERGE -> !savedState.m_60795_();
            case SAFE -> !savedState.m_60795_() && currentState.m_60795_();
        };
        if (!shouldPlace) return false;
        // Cells owned by the map accept their block entity later, even if the block already matched.
        placedIndices.set(linearIndex);
        if (currentState.equals(savedState)) return false;

        level.m_46747_(position);
        // A write that returns false leaves the changed bit unset, so the lighting pass skips that
        // cell.
        if (!level.m_7731_(position, savedState, UPDATE_FLAGS)) return false;
        // Only cells really written get a changed bit, keeping finalizeLighting to the cells that
        // differ.
        section.changed().set(localOffset);
        return true;
    }

    private void restoreBlockEntities(MinecraftServer server, ServerLevel level) {
        ListTag entries = snapshot.blockEntities();
        // Block entities get a smaller budget, e.g. 1000 blocks per tick gives 125 entries, with a
        // floor of 32.
        int budget = Math.max(32, FenvanexZeroConfig.effectiveDeployBlocksPerTick() / 8);
        long deadline = System.nanoTime() + FenvanexZeroConfig.effectiveDeployMillisecondsPerTick() * 1_000_000L;
        for (int handled = 0;
             blockEntityIndex < entries.size() && handled < budget && System.nanoTime() < deadline;
             handled++) {
            restoreBlockEntity(level, entries.m_128728_(blockEntityIndex));
            blockEntityIndex++;
        }
        // Track repair is entered only when the Create bridge is available and at least one track
        // position was seen.
        if (blockEntityIndex >= entries.size()) {
            if (CreateRailGraphBridge.available() && !restoredTrackPositions.isEmpty()) {
                trackRepairOrder = List.copyOf(restoredTrackPositions);
                phase = Phase.TRACK_CONNECTIONS;
                stage = "Восстановление соединений рельсов Create";
            } else beginLighting();
        }
    }

    /**
     * Entries with a missing or out-of-bounds relative Pos are ignored rather than failing the
     * deployment.
     */
    private void restoreBlockEntity(ServerLevel level, CompoundTag entry) {
        int[] relative = entry.m_128465_("Pos");
        if (relative.length != 3
                || relative[0] < 0 || relative[0] >= bounds.sizeX()
                || relative[1] < 0 || relative[1] >= bounds.sizeY()
                || relative[2] < 0 || relative[2] >= bounds.sizeZ()) return;
        // Same layout that positionFor decodes, x fastest then z then y; e.g. sizeX 4, sizeZ 3 and
        // Pos (1,1,1) give 1 + 4 * (1 + 3 * 1) = 17.
        int linearIndex = relative[0] + bounds.sizeX() * (relative[2] + bounds.sizeZ() * relative[1]);
        // Only restore block entities for cells the placement pass took over.
        if (!placedIndices.get(linearIndex)) return;

        BlockPos position = bounds.min().m_7918_(relative[0], relative[1], relative[2]);
        // Keep the containing chunk loaded while the block entity is written.
        chunkLease.acquireChunk(level, position.m_123341_() >> 4, position.m_123343_() >> 4);
        CompoundTag data = entry.m_128469_("Data").m_6426_();
        // Coordinates in the data are set to the deployed world position, not the
        // snapshot-relative one.
        data.m_128405_("x", position.m_123341_());
        data.m_128405_("y", position.m_123342_());
        data.m_128405_("z", position.m_123343_());
        BlockState state = level.m_8055_(position);
        BlockEntity blockEntity = BlockEntity.m_155241_(position, state, data);
        // Entries the factory cannot turn into a block entity are skipped silently.
        if (blockEntity == null) return;
        level.m_151523_(blockEntity);
        blockEntity.m_6596_();
        level.m_7260_(position, state, state, 2);
    }

    /**
     * Repairs tracks in first-seen order; the first failed repair fails the whole task.
     */
    private void repairTrackConnections(MinecraftServer server, ServerLevel level) {
        int budget = Math.max(32, FenvanexZeroConfig.effectiveDeployBlocksPerTick() / 8);
        long deadline = System.nanoTime() + FenvanexZeroConfig.effectiveDeployMillisecondsPerTick() * 1_000_000L;
        for (int handled = 0;
             trackRepairIndex < trackRepairOrder.size() && handled < budget && System.nanoTime() < deadline;
             handled++) {
            BlockPos position = trackRepairOrder.get(trackRepairIndex++);
            CreateRailGraphBridge.RepairResult result = CreateRailGraphBridge.repairRestoredTrack(level, position);
            if (!result.success()) {
                fail(server, "Не удалось восстановить рельс Create в " + position.m_123344_() + ": " + result.message());
                return;
            }
        }
        // Resume on a later tick when the budget or deadline ran out before every track was
        // handled.
        if (trackRepairIndex < trackRepairOrder.size()) return;
        List<CreateRailGraphBridge.RequestedPoint> route = convoyRoutePoints();
        // With a Convoy route the rebuild is requested along its points; otherwise one rebuild is
        // requested at the first repaired track.
        if (!route.isEmpty()) CreateRailGraphBridge.forceRouteRebuild(level, route);
        else if (!trackRepairOrder.isEmpty()) CreateRailGraphBridge.forceGraphRebuildAt(level, trackRepairOrder.get(0));
        graphWaitTicks = 0;
        phase = Phase.TRACK_GRAPH_WAIT;
        stage = "Перестройка железнодорожного графа Create";
    }

    /**
     * Counts calls; the eighth call switches to validation, so the graph check runs on the
     * following tick.
     */
    private void waitForTrackGraph(MinecraftServer server, ServerLevel level) {
        graphWaitTicks++;
        if (graphWaitTicks < 8) return;
        phase = Phase.TRACK_GRAPH_VALIDATE;
        stage = "Проверка маршрута Convoy в графе Create";
    }

    private void validateTrackGraph(MinecraftServer server, ServerLevel level) {
        List<CreateRailGraphBridge.RequestedPoint> route = convoyRoutePoints();
        if (route.isEmpty()) {
            beginLighting();
            return;
        }
        CreateRailGraphBridge.RouteValidation validation = CreateRailGraphBridge.validateConnectedRoute(level, route);
        lastRailGraphMessage = validation.message();
        int actualCurves = 0;
        // Sums curve connections over every restored track to compare with the count stored in the
        // Convoy definition.
        for (BlockPos position : trackRepairOrder) {
            actualCurves += CreateRailGraphBridge.primaryCurveConnectionCount(level.m_7702_(position));
        }
        // The curve check passes when there is no definition, the stored count is zero or less, or
        // enough curves exist.
        boolean curveCountReady = convoyDefinition == null || convoyDefinition.curveConnectionCount <= 0
                || actualCurves >= convoyDefinition.curveConnectionCount;
        if (validation.ready() && curveCountReady) {
            beginLighting();
            return;
        }
        graphValidationAttempts++;
        // Up to eight retries each request another rebuild and wait again; the ninth failed check
        // fails the task.
        if (graphValidationAttempts <= 8) {
            CreateRailGraphBridge.forceRouteRebuild(level, route);
            graphWaitTicks = 0;
            phase = Phase.TRACK_GRAPH_WAIT;
            stage = curveCountReady
                    ? "Create завершает соединение рельсов: " + validation.message()
                    : "Create восстанавливает кривые рельсов: " + actualCurves + '/' + convoyDefinition.curveConnectionCount;
            return;
        }
        String detail = !curveCountReady
                ? "ожидалось кривых: " + convoyDefinition.curveConnectionCount + ", восстановлено: " + actualCurves
                : validation.message();
        fail(server, "Железнодорожный маршрут Convoy разорван: " + detail);
    }

    /**
     * Start, each checkpoint in definition order, then finish, all offset from the target anchor;
     * the start point is given 8 as its third argument and the others 2.
     */
    private List<CreateRailGraphBridge.RequestedPoint> convoyRoutePoints() {
        if (convoyDefinition == null) return List.of();
        List<CreateRailGraphBridge.RequestedPoint> points = new ArrayList<>();
        points.add(new CreateRailGraphBridge.RequestedPoint("старт", targetAnchor.m_121955_(convoyDefinition.stationPos()), 8));
        for (ConvoyCheckpoint checkpoint : convoyDefinition.checkpointDefinitions()) {
            points.add(new CreateRailGraphBridge.RequestedPoint("чекпоинт " + checkpoint.id(), targetAnchor.m_121955_(checkpoint.pos()), 2));
        }
        points.add(new CreateRailGraphBridge.RequestedPoint("финиш", targetAnchor.m_121955_(convoyDefinition.finishPos()), 2));
        return List.copyOf(points);
    }

    private void beginLighting() {
        phase = Phase.LIGHTING;
        stage = "Finalizing changed blocks";
        lightingSectionIndex = 0;
        lightingOffset = 0;
    }

    /**
     * Walks only changed bits, running the two level calls on each written position with its
     * current block.
     */
    private void finalizeLighting(MinecraftServer server, ServerLevel level) {
        int blockBudget = FenvanexZeroConfig.effectiveFinalizeBlocksPerTick();
        long deadline = System.nanoTime() + FenvanexZeroConfig.effectiveDeployMillisecondsPerTick() * 1_000_000L;
        int handled = 0;
        while (lightingSectionIndex < sections.size() && handled < blockBudget && System.nanoTime() < deadline) {
            DeploymentPlan.Section section = sections.get(lightingSectionIndex);
            int localOffset = section.changed().nextSetBit(lightingOffset);
            if (localOffset < 0) {
                lightingSectionIndex++;
                lightingOffset = 0;
                continue;
            }

            int index = section.linearIndex(localOffset, bounds.sizeX(), bounds.sizeZ());
            BlockPos position = positionFor(index);
            chunkLease.acquireChunk(level, section.chunkX(), section.chunkZ());
            level.m_7726_().m_7827_().m_7174_(position);
            level.m_6289_(position, level.m_8055_(position).m_60734_());
            handled++;
            lightingOffset = localOffset + 1;
        }
        // Completion happens only after every section's changed bits have been visited.
        if (lightingSectionIndex >= sections.size()) complete(server);
    }

    /**
     * Returns the shared workCursor, so each call overwrites the previous result; a caller that
     * keeps a position must store something other than the returned cursor.
     */
    private BlockPos positionFor(int linearIndex) {
        int sizeX = bounds.sizeX();
        int sizeZ = bounds.sizeZ();
        // E.g. sizeX 4, sizeZ 3, index 17: x = 1, remainder 4, z = 1, y = 1.
        int x = linearIndex % sizeX;
        int remainder = linearIndex / sizeX;
        int z = remainder % sizeZ;
        int y = remainder / sizeZ;
        return workCursor.m_122178_(
                bounds.min().m_123341_() + x,
                bounds.min().m_123342_() + y,
                bounds.min().m_123343_() + z
        );
    }

    private void complete(MinecraftServer server) {
        status = MapTaskStatus.COMPLETED;
        stage = "Completed";
        releaseChunks();
        // The record is stored only on success; failed or cancelled runs leave no deployment
        // record.
        MapDeploymentSavedData.get(server).put(new MapDeploymentRecord(
                deploymentId,
                mapId,
                dimension,
                targetAnchor,
                bounds,
                mode,
                Instant.now().toEpochMilli()
        ));
        notifyPlayer(server, "§aMap generated: §f" + mapId + " §8| §7deployment: §f" + deploymentId
                + " §8| §7mode: §f" + mode.commandName());
    }

    /**
     * Marks the task terminal, so tick stops; the error text is kept for view and also sent to the
     * owner.
     */
    private void fail(MinecraftServer server, String message) {
        status = MapTaskStatus.FAILED;
        stage = "Failed";
        error = message;
        releaseChunks();
        notifyPlayer(server, "§c" + message);
    }

    private void releaseChunks() {
        if (activeLevel != null) chunkLease.release(activeLevel);
    }

    @Override
    public boolean pause() {
        // Pausing is refused while the snapshot is still loading and once the task has ended.
        if (terminal() || status == MapTaskStatus.READING || status == MapTaskStatus.PAUSED) return false;
        status = MapTaskStatus.PAUSED;
        stage = "Paused";
        return true;
    }

    @Override
    public boolean resume() {
        if (status != MapTaskStatus.PAUSED) return false;
        // Matches the statuses the phase methods set: RUNNING while placing blocks, FINALIZING
        // afterwards.
        status = phase == Phase.BLOCKS ? MapTaskStatus.RUNNING : MapTaskStatus.FINALIZING;
        stage = switch (phase) {
            case BLOCKS -> "Streaming chunk sections";
            case BLOCK_ENTITIES -> "Restoring block entities";
            case TRACK_CONNECTIONS -> "Восстановление соединений рельсов Create";
            case TRACK_GRAPH_WAIT -> "Перестройка железнодорожного графа Create";
            case TRACK_GRAPH_VALIDATE -> "Проверка маршрута Convoy в графе Create";
            case LIGHTING -> "Finalizing changed blocks";
            case READING -> "Reading and verifying snapshot";
        };
        return true;
    }

    @Override
    public boolean cancel() {
        if (terminal()) return false;
        // Cancelling has no effect on a load that already finished; blocks already written are not
        // undone.
        loadFuture.cancel(true);
        status = MapTaskStatus.CANCELLED;
        stage = "Cancelled";
        error = "Cancelled by administrator. The target region may contain a partial map.";
        releaseChunks();
        return true;
    }

    @Override
    public boolean terminal() {
        return status == MapTaskStatus.COMPLETED || status == MapTaskStatus.CANCELLED || status == MapTaskStatus.FAILED;
    }

    @Override
    public MapTaskView view() {
        // Before the plan is loaded no progress is reported.
        long visibleProcessed = phase == Phase.READING ? 0L : processed;
        if (phase == Phase.BLOCKS && sectionIndex < sections.size()) {
            // Adds the offset within the current section, capped by its volume and by total; e.g.
            // processed 4096 and offset 100 show 4196.
            visibleProcessed = Math.min(total, visibleProcessed + Math.min(
                    sectionOffset,
                    sections.get(sectionIndex).volume()
            ));
        }
        return new MapTaskView(type(), status, mapId, visibleProcessed, total, stage, error);
    }

    private void notifyPlayer(MinecraftServer server, String message) {
        // Messages are dropped when the owner is not online.
        ServerPlayer player = server.m_6846_().m_11259_(ownerId);
        if (player != null) player.m_213846_(LocalizedText.component(player,"§6FenvanexZERO §8» §r" + message));
    }

    /**
     * Falls back to the exception class name when there is no message, so error text is never the
     * string "null".
     */
    private static String safeMessage(Throwable throwable) {
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }
}
