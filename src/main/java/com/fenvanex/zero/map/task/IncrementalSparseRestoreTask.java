/*
 * Restores only those positions in a given list whose block or block-entity data differs from a
 * saved map snapshot, spreading the work over many server ticks. tick drives a phase machine: wait
 * for the snapshot future, scan candidates against the snapshot, rewrite changed blocks, reapply
 * saved block-entity data, optionally repair Create track links and wait a few ticks, then refresh
 * lighting. Each working phase resumes from its own cursor and stops per tick at a count budget or
 * a time deadline taken from config. Chunks around the positions are leased once the snapshot is
 * validated and released on completion, failure or cancellation.
 */
package com.fenvanex.zero.map.task;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.map.selection.SelectionBounds;
import com.fenvanex.zero.map.snapshot.LoadedMapSnapshot;
import com.fenvanex.zero.mode.convoy.create.CreateRailGraphBridge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class IncrementalSparseRestoreTask implements RegionMapTask {
    /**
     * Passed as the flag argument of the block placement call in restoreBlocks; the block-entity
     * notify in restoreBlockEntities passes 2 instead.
     */
    private static final int UPDATE_FLAGS = 50;

    private final UUID ownerId;
    private final String mapId;
    private final ResourceKey<Level> dimension;
    private final SelectionBounds bounds;
    /**
     * Positions unpacked from longs, kept only if inside bounds and deduplicated, so each position
     * is scanned once, each paired with its snapshot index.
     */
    private final List<Candidate> candidates;
    private final CompletableFuture<LoadedMapSnapshot> snapshotFuture;
    private final ChunkForceLease chunkLease = new ChunkForceLease();
    /**
     * Saved block-entity tags keyed by the same linear index as Candidate, filled by
     * indexSavedBlockEntities.
     */
    private final Map<Integer, CompoundTag> savedBlockEntities = new HashMap<>();
    /**
     * Candidates that differed during the scan; the block, block-entity and lighting phases each
     * walk this list with their own cursor.
     */
    private final List<Candidate> changed = new ArrayList<>();
    /**
     * Insertion-ordered and duplicate-free, so trackOrder lists each track position once even
     * after connected endpoints are added.
     */
    private final Set<BlockPos> changedTracks = new LinkedHashSet<>();

    private LoadedMapSnapshot snapshot;
    /**
     * phase is the internal step; status is what callers see, and pausing changes only status so
     * phase still records where to resume.
     */
    private Phase phase = Phase.READING;
    private MapTaskStatus status = MapTaskStatus.READING;
    private String stage = "Чтение исходного снимка";
    private String error = "";
    /**
     * Cursors kept between ticks so each phase continues where the previous tick stopped.
     */
    private int scanIndex;
    private int blockIndex;
    private int blockEntityIndex;
    private int trackIndex;
    private int trackWaitTicks;
    private List<BlockPos> trackOrder = List.of();
    private int lightingIndex;
    private long processedWork;
    private long totalWork;
    /**
     * Last level seen, kept because fail, complete and cancel receive no level but must release
     * the chunk lease.
     */
    private ServerLevel activeLevel;

    IncrementalSparseRestoreTask(UUID ownerId,
                                 String mapId,
                                 ResourceKey<Level> dimension,
                                 SelectionBounds bounds,
                                 List<Long> packedPositions,
                                 CompletableFuture<LoadedMapSnapshot> snapshotFuture) {
        this.ownerId = Objects.requireNonNull(ownerId);
        this.mapId = Objects.requireNonNull(mapId);
        this.dimension = Objects.requireNonNull(dimension);
        this.bounds = Objects.requireNonNull(bounds);
        this.snapshotFuture = Objects.requireNonNull(snapshotFuture);
        this.candidates = packedPositions.stream()
                .map(BlockPos::m_122022_)
                .filter(bounds::contains)
                .distinct()
                .map(position -> new Candidate(position, linearIndex(position)))
                .toList();
        // First estimate is four units per candidate, at least 1 so the view never reports a zero
        // total for an empty list; scan replaces it once the changed count is known.
        this.totalWork = Math.max(1L, candidates.size() * 4L);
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
        return MapTaskType.RESTORE;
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
        // Paused and finished tasks do nothing; pausing keeps every cursor intact.
        if (terminal() || status == MapTaskStatus.PAUSED) {
            return;
        }
        if (phase == Phase.READING) {
            pollSnapshot(server);
            return;
        }
        // The level is looked up again on every tick and stored in activeLevel, so a missing
        // dimension fails the task instead of using a stale reference.
        ServerLevel level = server.m_129880_(dimension);
        if (level == null) {
            fail("Измерение арены недоступно");
            return;
        }
        activeLevel = level;
        // Any runtime exception from a phase fails the task, which also releases the leased
        // chunks.
        try {
            switch (phase) {
                case SCANNING -> scan(level);
                case BLOCKS -> restoreBlocks(level);
                case BLOCK_ENTITIES -> restoreBlockEntities(level);
                case TRACKS -> repairTracks(level);
                case TRACK_WAIT -> waitForTracks(level);
                case LIGHTING -> updateLighting(level);
                // READING returns earlier in this method; the empty branch keeps the switch
                // complete.
                case READING -> {
                }
            }
        } catch (RuntimeException exception) {
            FenvanexZero.LOGGER.error("Sparse restore failed for map {}", mapId, exception);
            fail("Точечное восстановление не удалось: " + safeMessage(exception));
        }
    }

    private void pollSnapshot(MinecraftServer server) {
        // join is reached only once the future is done, so a tick never blocks on the snapshot
        // read.
        if (!snapshotFuture.isDone()) {
            return;
        }
        try {
            snapshot = snapshotFuture.join();
            // The snapshot's block array is indexed with these bounds' sizes, so differing
            // dimensions would make every linear index point at the wrong block.
            if (snapshot.info().manifest().sizeX != bounds.sizeX()
                    || snapshot.info().manifest().sizeY != bounds.sizeY()
                    || snapshot.info().manifest().sizeZ != bounds.sizeZ()) {
                fail("Размер исходного снимка не совпадает с ареной");
                return;
            }
            indexSavedBlockEntities(snapshot.blockEntities());
            ServerLevel level = server.m_129880_(dimension);
            if (level == null) {
                fail("Измерение арены недоступно");
                return;
            }
            activeLevel = level;
            // activeLevel is set before the lease is taken so a later failure can release it.
            chunkLease.acquirePositions(level, candidates.stream().map(Candidate::position).toList());
            phase = Phase.SCANNING;
            status = MapTaskStatus.RUNNING;
            stage = "Проверка повреждений";
        } catch (CompletionException exception) {
            // join wraps a failed read in CompletionException; the cause carries the useful
            // message. A cancelled future surfaces as a RuntimeException in the next clause.
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            fail("Не удалось прочитать исходный снимок: " + safeMessage(cause));
        } catch (RuntimeException exception) {
            fail("Не удалось подготовить точечное восстановление: " + safeMessage(exception));
        }
    }

    private void scan(ServerLevel level) {
        // The loop stops at whichever comes first: end of the list, the per-tick count budget, or
        // the time deadline.
        int budget = FenvanexZeroConfig.effectiveDeployBlocksPerTick();
        long deadline = deadline();
        for (int handled = 0; scanIndex < candidates.size() && handled < budget && System.nanoTime() < deadline;
             handled++) {
            Candidate candidate = candidates.get(scanIndex++);
            BlockState savedState = savedState(candidate);
            BlockState currentState = level.m_8055_(candidate.position());
            CompoundTag savedEntity = savedBlockEntities.get(candidate.linearIndex());
            CompoundTag currentEntity = currentBlockEntity(level, candidate.position());
            // A candidate counts as changed if its block state differs or its block-entity tag
            // differs; no block entity on both sides compares equal through Objects.equals.
            if (!savedState.equals(currentState) || !Objects.equals(savedEntity, currentEntity)) {
                changed.add(candidate);
                // Tracks are detected from the saved state, so a track that was destroyed is still
                // queued for repair.
                if (CreateRailGraphBridge.isTrackBlock(savedState)) {
                    changedTracks.add(candidate.position().m_7949_());
                }
            }
            processedWork++;
        }
        // Scan not finished; the next tick continues from scanIndex.
        if (scanIndex < candidates.size()) {
            return;
        }
        // With nothing changed the task completes directly and skips every later phase.
        if (changed.isEmpty()) {
            complete("Повреждений не обнаружено");
            return;
        }
        // Restore bottom-up so supporting blocks are placed first.
        changed.sort(Comparator.comparingInt((Candidate value) -> value.position().m_123342_())
                .thenComparingInt(value -> value.position().m_123341_())
                .thenComparingInt(value -> value.position().m_123343_()));
        // One unit per scanned candidate plus three per changed one, for the block, block-entity
        // and lighting phases; e.g. 100 candidates with 10 changed gives 130.
        totalWork = candidates.size() + changed.size() * 3L;
        phase = Phase.BLOCKS;
        stage = "Восстановление блоков";
    }

    private void restoreBlocks(ServerLevel level) {
        int budget = FenvanexZeroConfig.effectiveDeployBlocksPerTick();
        long deadline = deadline();
        for (int handled = 0; blockIndex < changed.size() && handled < budget && System.nanoTime() < deadline;
             handled++) {
            Candidate candidate = changed.get(blockIndex++);
            BlockState saved = savedState(candidate);
            level.m_46747_(candidate.position());
            // The state is written only when it still differs, so positions already matching get
            // no placement update.
            if (!level.m_8055_(candidate.position()).equals(saved)) {
                level.m_7731_(candidate.position(), saved, UPDATE_FLAGS);
            }
            processedWork++;
        }
        // status moves to FINALIZING here, the same mapping resume uses for later phases.
        if (blockIndex >= changed.size()) {
            phase = Phase.BLOCK_ENTITIES;
            status = MapTaskStatus.FINALIZING;
            stage = "Восстановление данных блоков";
        }
    }

    private void restoreBlockEntities(ServerLevel level) {
        // Block-entity budget is an eighth of the block budget but at least 32; e.g. 1000 gives
        // 125, 100 gives 32.
        int budget = Math.max(32, FenvanexZeroConfig.effectiveDeployBlocksPerTick() / 8);
        long deadline = deadline();
        for (int handled = 0; blockEntityIndex < changed.size() && handled < budget && System.nanoTime() < deadline;
             handled++) {
            Candidate candidate = changed.get(blockEntityIndex++);
            CompoundTag saved = savedBlockEntities.get(candidate.linearIndex());
            // Positions with no saved block-entity data take the other call on this position
            // rather than loading a tag.
            if (saved == null) {
                level.m_46747_(candidate.position());
            } else {
                CompoundTag data = saved.m_6426_();
                // The tag's x, y and z are set to the candidate's absolute coordinates before the
                // block entity is built from it.
                data.m_128405_("x", candidate.position().m_123341_());
                data.m_128405_("y", candidate.position().m_123342_());
                data.m_128405_("z", candidate.position().m_123343_());
                BlockState state = level.m_8055_(candidate.position());
                BlockEntity blockEntity = BlockEntity.m_155241_(candidate.position(), state, data);
                // When no block entity can be built from the tag, the position is skipped without
                // an error.
                if (blockEntity != null) {
                    level.m_151523_(blockEntity);
                    blockEntity.m_6596_();
                    level.m_7260_(candidate.position(), state, state, 2);
                }
            }
            processedWork++;
        }
        if (blockEntityIndex < changed.size()) {
            return;
        }
        // Track phases run only when the Create bridge is available and at least one saved track
        // changed; otherwise lighting follows directly.
        if (CreateRailGraphBridge.available() && !changedTracks.isEmpty()) {
            // Include connected track endpoints so both sides of each link get repaired.
            for (BlockPos position : List.copyOf(changedTracks)) {
                changedTracks.addAll(CreateRailGraphBridge.connectionTargets(level.m_7702_(position), position));
            }
            trackOrder = List.copyOf(changedTracks);
            // Connected endpoints may lie outside the candidate list, so their chunks are leased
            // as well.
            chunkLease.acquirePositions(level, trackOrder);
            phase = Phase.TRACKS;
            stage = "Восстановление соединений рельсов Create";
        } else {
            phase = Phase.LIGHTING;
            stage = "Обновление освещения";
        }
    }

    private void repairTracks(ServerLevel level) {
        // Track budget is a sixteenth of the block budget but at least 16; track repairs do not
        // add to processedWork.
        int budget = Math.max(16, FenvanexZeroConfig.effectiveDeployBlocksPerTick() / 16);
        long deadline = deadline();
        for (int handled = 0; trackIndex < trackOrder.size() && handled < budget && System.nanoTime() < deadline;
             handled++) {
            BlockPos position = trackOrder.get(trackIndex++);
            CreateRailGraphBridge.repairRestoredTrack(level, position);
        }
        if (trackIndex < trackOrder.size()) {
            return;
        }
        trackWaitTicks = 0;
        phase = Phase.TRACK_WAIT;
        stage = "Перестройка железнодорожного графа Create";
    }

    private void waitForTracks(ServerLevel level) {
        // Give the rail graph a few ticks to rebuild before moving on.
        trackWaitTicks++;
        // The counter is incremented first, so the task moves to lighting on the fourth TRACK_WAIT
        // tick.
        if (trackWaitTicks < 4) {
            return;
        }
        phase = Phase.LIGHTING;
        stage = "Обновление освещения";
    }

    private void updateLighting(ServerLevel level) {
        // Lighting uses the finalize count budget but the same time deadline as the other phases.
        int budget = FenvanexZeroConfig.effectiveFinalizeBlocksPerTick();
        long deadline = deadline();
        for (int handled = 0; lightingIndex < changed.size() && handled < budget && System.nanoTime() < deadline;
             handled++) {
            BlockPos position = changed.get(lightingIndex++).position();
            level.m_7726_().m_7827_().m_7174_(position);
            level.m_6289_(position, level.m_8055_(position).m_60734_());
            processedWork++;
        }
        if (lightingIndex >= changed.size()) {
            complete("Восстановлено блоков: " + changed.size());
        }
    }

    /**
     * Entries whose Pos is not three values or lies outside bounds are skipped; a later entry with
     * the same Pos replaces an earlier one.
     */
    private void indexSavedBlockEntities(ListTag entries) {
        for (int index = 0; index < entries.size(); index++) {
            CompoundTag entry = entries.m_128728_(index);
            int[] relative = entry.m_128465_("Pos");
            if (relative.length != 3
                    || relative[0] < 0 || relative[0] >= bounds.sizeX()
                    || relative[1] < 0 || relative[1] >= bounds.sizeY()
                    || relative[2] < 0 || relative[2] >= bounds.sizeZ()) {
                continue;
            }
            // Same layout as linearIndex; e.g. sizeX 10, sizeZ 5 and Pos (2,3,4) give 2 + 10*(4 +
            // 5*3) = 192.
            int linear = relative[0]
                    + bounds.sizeX() * (relative[2] + bounds.sizeZ() * relative[1]);
            savedBlockEntities.put(linear, entry.m_128469_("Data").m_6426_());
        }
    }

    /**
     * Returns null when there is no block entity, matching a missing map entry; x, y and z are
     * removed so the comparison ignores absolute location.
     */
    private CompoundTag currentBlockEntity(ServerLevel level, BlockPos position) {
        BlockEntity blockEntity = level.m_7702_(position);
        if (blockEntity == null) {
            return null;
        }
        CompoundTag data = blockEntity.m_187480_();
        data.m_128473_("x");
        data.m_128473_("y");
        data.m_128473_("z");
        return data;
    }

    /**
     * Requires snapshot to be set, which holds in every phase after READING.
     */
    private BlockState savedState(Candidate candidate) {
        return snapshot.palette().get(snapshot.blocks()[candidate.linearIndex()]);
    }

    // Snapshot layout: x fastest, then z, then y.
    private int linearIndex(BlockPos position) {
        // E.g. sizeX 10, sizeZ 5 and relative (1,2,3) give 1 + 10*(3 + 5*2) = 131.
        BlockPos relative = bounds.relative(position);
        return relative.m_123341_()
                + bounds.sizeX() * (relative.m_123343_() + bounds.sizeZ() * relative.m_123342_());
    }

    private long deadline() {
        // Milliseconds become nanoseconds; e.g. 5 ms gives a deadline 5,000,000 ns from now.
        return System.nanoTime() + FenvanexZeroConfig.effectiveDeployMillisecondsPerTick() * 1_000_000L;
    }

    private void complete(String message) {
        status = MapTaskStatus.COMPLETED;
        stage = message;
        // Progress is set to full so the view shows completion even when the scan ended early with
        // no changes.
        processedWork = totalWork;
        releaseChunks();
    }

    private void fail(String message) {
        status = MapTaskStatus.FAILED;
        stage = "Ошибка восстановления";
        error = message;
        releaseChunks();
    }

    private void releaseChunks() {
        // activeLevel is null when the task fails before any level was found, and then no lease
        // was taken.
        if (activeLevel != null) {
            chunkLease.release(activeLevel);
        }
    }

    @Override
    public boolean pause() {
        // A task cannot be paused while still reading the snapshot or after finishing.
        if (terminal() || status == MapTaskStatus.PAUSED || status == MapTaskStatus.READING) {
            return false;
        }
        status = MapTaskStatus.PAUSED;
        stage = "Восстановление приостановлено";
        return true;
    }

    @Override
    public boolean resume() {
        if (status != MapTaskStatus.PAUSED) {
            return false;
        }
        // SCANNING and BLOCKS resume as RUNNING and later phases as FINALIZING, matching the
        // status those phases set.
        status = phase == Phase.SCANNING || phase == Phase.BLOCKS
                ? MapTaskStatus.RUNNING : MapTaskStatus.FINALIZING;
        stage = switch (phase) {
            case READING -> "Чтение исходного снимка";
            case SCANNING -> "Проверка повреждений";
            case BLOCKS -> "Восстановление блоков";
            case BLOCK_ENTITIES -> "Восстановление данных блоков";
            case TRACKS -> "Восстановление соединений рельсов Create";
            case TRACK_WAIT -> "Перестройка железнодорожного графа Create";
            case LIGHTING -> "Обновление освещения";
        };
        return true;
    }

    @Override
    public boolean cancel() {
        if (terminal()) {
            return false;
        }
        status = MapTaskStatus.CANCELLED;
        stage = "Восстановление отменено";
        error = "Точечное восстановление отменено администратором";
        releaseChunks();
        return true;
    }

    @Override
    public boolean terminal() {
        return status == MapTaskStatus.COMPLETED
                || status == MapTaskStatus.CANCELLED
                || status == MapTaskStatus.FAILED;
    }

    @Override
    public MapTaskView view() {
        return new MapTaskView(type(), status, mapId, processedWork, totalWork, stage, error);
    }

    private static String safeMessage(Throwable throwable) {
        // Falls back to the exception's simple class name when it has no message.
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }

    /**
     * Listed in execution order; TRACKS and TRACK_WAIT are skipped when there is no track work.
     */
    private enum Phase {
        READING,
        SCANNING,
        BLOCKS,
        BLOCK_ENTITIES,
        TRACKS,
        TRACK_WAIT,
        LIGHTING
    }

    /**
     * Pairs an absolute position with its index into the snapshot's block array.
     */
    private record Candidate(BlockPos position, int linearIndex) {
    }
}
