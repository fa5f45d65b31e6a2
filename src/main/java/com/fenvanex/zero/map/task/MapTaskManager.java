/*
 * Keeps at most one map task per owner in a static table, starts save, generate, sparse-restore
 * and clear tasks after validation, and advances them from tick. Each start method first checks
 * that the owner has no non-terminal task. The restore, clear and generate paths also check the
 * target level and build height. The generate, restore and clear paths, and the save path, reject
 * regions that intersect another owner's active region task, then build the task and register it,
 * which replaces the owner's previous entry and records its view. Save tasks also hold a
 * per-map-ID write lock until tick finishes them, cancel removes them, or the owner's next task
 * replaces them. All public methods synchronize on the class, and the three HashMaps are only
 * touched while that monitor is held.
 */
package com.fenvanex.zero.map.task;

import com.fenvanex.zero.map.deployment.MapDeploymentRecord;
import com.fenvanex.zero.map.placement.MapPlacementMode;
import com.fenvanex.zero.map.placement.SnapshotPlacement;
import com.fenvanex.zero.map.selection.MapSelection;
import com.fenvanex.zero.map.selection.SelectionBounds;
import com.fenvanex.zero.map.snapshot.LoadedMapSnapshot;
import com.fenvanex.zero.map.snapshot.MapSnapshotInfo;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Per-player scheduler for incremental map tasks. */
public final class MapTaskManager {

    /**
     * Holds at most one task per owner; a terminal task stays here until tick or cancel removes
     * it, or register overwrites it with the owner's next task.
     */
    private static final Map<UUID, MapTask> TASKS_BY_OWNER = new HashMap<>();
    /**
     * Maps a map ID to the owner whose save task is writing it; entries are dropped with
     * remove(key, value), so a lock held by a different owner is never released by mistake.
     */
    private static final Map<String, UUID> SNAPSHOT_WRITE_LOCKS = new HashMap<>();
    /**
     * Last known view per owner, refreshed on register, tick, pause, resume and cancel; it
     * outlives removal from TASKS_BY_OWNER so view() can still report finished or cancelled tasks,
     * and only shutdown clears it.
     */
    private static final Map<UUID, MapTaskView> LAST_TASKS = new HashMap<>();

    private MapTaskManager() {
    }

    /**
     * Checks run in order: owner availability, then the write lock (a lock already held by this
     * same owner does not block), then selection completeness, dimension match and region overlap;
     * the first failure is returned and nothing is registered.
     */
    public static synchronized StartResult startSave(ServerPlayer player, String mapId, MapSelection selection) {
        StartResult availability = checkOwnerAvailable(player.m_20148_());
        if (!availability.success()) return availability;
        UUID currentWriter = SNAPSHOT_WRITE_LOCKS.get(mapId);
        if (currentWriter != null && !currentWriter.equals(player.m_20148_())) {
            return StartResult.failure("Map ID is currently being written by another task");
        }
        if (!selection.readyToSave()) return StartResult.failure("Selection and anchor must be complete");
        if (!player.m_9236_().m_46472_().equals(selection.dimension())) {
            return StartResult.failure("Return to the selection dimension before saving");
        }
        SelectionBounds bounds = selection.bounds().orElseThrow();
        String overlap = findRegionOverlap(selection.dimension(), bounds, player.m_20148_());
        if (overlap != null) return StartResult.failure(overlap);

        SnapshotSaveTask task;
        // A constructor rejection becomes a failure result carrying the exception message instead
        // of propagating to the caller.
        try {
            task = new SnapshotSaveTask(player.m_20148_(), mapId, selection.dimension(), bounds, selection.anchor());
        } catch (IllegalArgumentException exception) {
            return StartResult.failure(exception.getMessage());
        }
        register(task);
        // The lock is taken only after register succeeds and is released by tick, cancel or the
        // owner's next registered task.
        SNAPSHOT_WRITE_LOCKS.put(mapId, player.m_20148_());
        return StartResult.success(task.view());
    }

    /**
     * Delegates to the server-based overload with the player's id; a null server ends the request
     * before any task state is checked.
     */
    public static synchronized StartResult startGenerate(
            ServerPlayer player,
            String mapId,
            String deploymentId,
            ResourceKey<Level> dimension,
            BlockPos targetAnchor,
            MapPlacementMode placementMode) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return StartResult.failure("Server is not available");
        return startGenerate(server, player.m_20148_(), mapId, deploymentId, dimension, targetAnchor, placementMode);
    }

    /**
     * Bounds come from the snapshot manifest placed at targetAnchor, so the height and overlap
     * checks cover the area the snapshot will occupy; an unknown mapId fails because readInfo
     * returns empty.
     */
    public static synchronized StartResult startGenerate(
            MinecraftServer server,
            UUID ownerId,
            String mapId,
            String deploymentId,
            ResourceKey<Level> dimension,
            BlockPos targetAnchor,
            MapPlacementMode placementMode) {
        StartResult availability = checkOwnerAvailable(ownerId);
        if (!availability.success()) return availability;
        // Only deploymentId is checked against the store's ID rule here; mapId is checked only
        // indirectly through readInfo.
        if (!MapSnapshotStore.validId(deploymentId)) return StartResult.failure("Invalid deployment ID");
        MapSnapshotInfo info = MapSnapshotStore.readInfo(mapId).orElse(null);
        if (info == null) return StartResult.failure("Unknown map snapshot: " + mapId);
        SelectionBounds bounds = SnapshotPlacement.boundsAtAnchor(info.manifest(), targetAnchor);
        ServerLevel level = server.m_129880_(dimension);
        if (level == null) return StartResult.failure("Target dimension is not available");
        String heightError = validateBuildHeight(level, bounds);
        if (heightError != null) return StartResult.failure(heightError);
        String overlap = findRegionOverlap(dimension, bounds, ownerId);
        if (overlap != null) return StartResult.failure(overlap);

        IncrementalGenerateTask task;
        try {
            task = new IncrementalGenerateTask(ownerId, mapId, deploymentId, dimension, targetAnchor,
                    bounds, placementMode, info);
        } catch (IllegalArgumentException exception) {
            return StartResult.failure(exception.getMessage());
        }
        register(task);
        return StartResult.success(task.view());
    }

    /**
     * A null or empty list of damaged positions fails before the level lookup; here a
     * NullPointerException from the constructor also becomes a failure, and register sits inside
     * the try so it runs only after construction succeeds.
     */
    public static synchronized StartResult startSparseRestore(
            MinecraftServer server,
            UUID ownerId,
            String mapId,
            ResourceKey<Level> dimension,
            SelectionBounds bounds,
            List<Long> damagedPositions,
            CompletableFuture<LoadedMapSnapshot> snapshotFuture) {
        StartResult availability = checkOwnerAvailable(ownerId);
        if (!availability.success()) return availability;
        if (damagedPositions == null || damagedPositions.isEmpty()) {
            return StartResult.failure("No damaged positions were supplied");
        }
        ServerLevel level = server.m_129880_(dimension);
        if (level == null) return StartResult.failure("Target dimension is not available");
        String heightError = validateBuildHeight(level, bounds);
        if (heightError != null) return StartResult.failure(heightError);
        String overlap = findRegionOverlap(dimension, bounds, ownerId);
        if (overlap != null) return StartResult.failure(overlap);
        try {
            IncrementalSparseRestoreTask task = new IncrementalSparseRestoreTask(
                    ownerId, mapId, dimension, bounds, damagedPositions, snapshotFuture);
            register(task);
            return StartResult.success(task.view());
        } catch (IllegalArgumentException | NullPointerException exception) {
            return StartResult.failure(exception.getMessage());
        }
    }

    /**
     * Passes the literal identity "selection" and a null deployment ID, whereas the deployment
     * path passes the deployment's id for both.
     */
    public static synchronized StartResult startClearSelection(
            ServerPlayer player,
            ResourceKey<Level> dimension,
            SelectionBounds bounds,
            MapClearMode clearMode) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return StartResult.failure("Server is not available");
        return startClear(server, player.m_20148_(), "selection", dimension, bounds, clearMode, null);
    }

    public static synchronized StartResult startClearDeployment(
            ServerPlayer player,
            MapDeploymentRecord deployment,
            MapClearMode clearMode) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return StartResult.failure("Server is not available");
        return startClearDeployment(server, player.m_20148_(), deployment, clearMode);
    }

    public static synchronized StartResult startClearDeployment(
            MinecraftServer server,
            UUID ownerId,
            MapDeploymentRecord deployment,
            MapClearMode clearMode) {
        // The deployment record supplies dimension and bounds, and its id serves as both the task
        // identity and the deployment ID.
        return startClear(server, ownerId, deployment.id(), deployment.dimension(),
                deployment.bounds(), clearMode, deployment.id());
    }

    public static synchronized StartResult startClearRegion(
            MinecraftServer server,
            UUID ownerId,
            String identity,
            ResourceKey<Level> dimension,
            SelectionBounds bounds,
            MapClearMode clearMode) {
        return startClear(server, ownerId, identity, dimension, bounds, clearMode, null);
    }

    /**
     * Not synchronized itself, but every caller is a synchronized method of this class, so it
     * always runs under the class monitor; constructor exceptions from IncrementalClearTask are
     * not caught here.
     */
    private static StartResult startClear(
            MinecraftServer server,
            UUID ownerId,
            String identity,
            ResourceKey<Level> dimension,
            SelectionBounds bounds,
            MapClearMode clearMode,
            String deploymentId) {
        StartResult availability = checkOwnerAvailable(ownerId);
        if (!availability.success()) return availability;
        ServerLevel level = server.m_129880_(dimension);
        if (level == null) return StartResult.failure("Target dimension is not available");
        String heightError = validateBuildHeight(level, bounds);
        if (heightError != null) return StartResult.failure(heightError);
        String overlap = findRegionOverlap(dimension, bounds, ownerId);
        if (overlap != null) return StartResult.failure(overlap);

        IncrementalClearTask task = new IncrementalClearTask(
                ownerId, identity, dimension, bounds, clearMode, deploymentId);
        register(task);
        return StartResult.success(task.view());
    }

    /**
     * A terminal task still stored for the owner does not block a new one; the success result
     * carries a null view and callers only read success() from it.
     */
    private static StartResult checkOwnerAvailable(UUID ownerId) {
        MapTask existing = TASKS_BY_OWNER.get(ownerId);
        if (existing != null && !existing.terminal()) {
            return StartResult.failure("You already have an active map task");
        }
        return StartResult.success(null);
    }

    /**
     * The put replaces any previous entry for the owner, which checkOwnerAvailable has already
     * shown to be absent or terminal; if that task was a SAVE its write lock is released here.
     */
    private static void register(MapTask task) {
        MapTask previous = TASKS_BY_OWNER.put(task.ownerId(), task);
        if (previous != null && previous.type() == MapTaskType.SAVE) {
            SNAPSHOT_WRITE_LOCKS.remove(previous.mapId(), previous.ownerId());
        }
        LAST_TASKS.put(task.ownerId(), task.view());
    }

    /**
     * Only non-terminal RegionMapTask instances of other owners in the same dimension are
     * compared; returns the first conflict message, or null when none is found.
     */
    private static String findRegionOverlap(
            ResourceKey<Level> dimension, SelectionBounds bounds, UUID ignoredOwner) {
        for (MapTask task : TASKS_BY_OWNER.values()) {
            if (task.terminal() || task.ownerId().equals(ignoredOwner)) continue;
            if (task instanceof RegionMapTask regionTask
                    && regionTask.dimension().equals(dimension)
                    && intersects(regionTask.bounds(), bounds)) {
                return "Target region overlaps another active map task owned by " + task.ownerId();
            }
        }
        return null;
    }

    /**
     * Inclusive on each of the three coordinates, so boxes that merely share a boundary value
     * overlap: for ranges 0..10 and 10..20, 0 <= 20 and 10 >= 10 both hold; all three coordinate
     * pairs must overlap.
     */
    private static boolean intersects(SelectionBounds first, SelectionBounds second) {
        return first.min().m_123341_() <= second.max().m_123341_() && first.max().m_123341_() >= second.min().m_123341_()
                && first.min().m_123342_() <= second.max().m_123342_() && first.max().m_123342_() >= second.min().m_123342_()
                && first.min().m_123343_() <= second.max().m_123343_() && first.max().m_123343_() >= second.min().m_123343_();
    }

    /**
     * The lower limit from m_141937_ is inclusive and the upper one from m_151558_ exclusive: with
     * limits 0 and 256, a max of 255 passes, 256 fails, and the message names 255 as the highest
     * allowed.
     */
    private static String validateBuildHeight(ServerLevel level, SelectionBounds bounds) {
        if (bounds.min().m_123342_() < level.m_141937_()) {
            return "Target map extends below the dimension build limit: " + level.m_141937_();
        }
        if (bounds.max().m_123342_() >= level.m_151558_()) {
            return "Target map extends above the dimension build limit: " + (level.m_151558_() - 1);
        }
        return null;
    }

    /**
     * Ticks every stored task, then records its view before the terminal check so the final state
     * stays in LAST_TASKS after removal; removal goes through the iterator, which avoids
     * ConcurrentModificationException.
     */
    public static synchronized void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, MapTask>> iterator = TASKS_BY_OWNER.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, MapTask> entry = iterator.next();
            MapTask task = entry.getValue();
            task.tick(server);
            LAST_TASKS.put(entry.getKey(), task.view());
            if (task.terminal()) {
                if (task.type() == MapTaskType.SAVE) {
                    SNAPSHOT_WRITE_LOCKS.remove(task.mapId(), task.ownerId());
                }
                iterator.remove();
            }
        }
    }

    /**
     * A stored task's live view wins, even when terminal; otherwise the last recorded view, or
     * empty if the owner has had no task since the last shutdown.
     */
    public static synchronized Optional<MapTaskView> view(UUID ownerId) {
        MapTask active = TASKS_BY_OWNER.get(ownerId);
        if (active != null) return Optional.of(active.view());
        return Optional.ofNullable(LAST_TASKS.get(ownerId));
    }

    /**
     * A terminal task still held in the table counts as inactive.
     */
    public static synchronized boolean hasActiveTask(UUID ownerId) {
        MapTask task = TASKS_BY_OWNER.get(ownerId);
        return task != null && !task.terminal();
    }

    /**
     * task.pause() decides whether the current stage allows pausing; the stored view is refreshed
     * only on success.
     */
    public static synchronized ActionResult pause(UUID ownerId) {
        MapTask task = TASKS_BY_OWNER.get(ownerId);
        if (task == null || task.terminal()) return ActionResult.failure("No active map task to pause");
        if (!task.pause()) return ActionResult.failure("This task cannot be paused during its current stage");
        LAST_TASKS.put(ownerId, task.view());
        return ActionResult.ok();
    }

    public static synchronized ActionResult resume(UUID ownerId) {
        MapTask task = TASKS_BY_OWNER.get(ownerId);
        if (task == null || task.terminal()) return ActionResult.failure("No active map task to resume");
        if (!task.resume()) return ActionResult.failure("The active task is not paused");
        LAST_TASKS.put(ownerId, task.view());
        return ActionResult.ok();
    }

    /**
     * Unlike tick, this drops the task at once and releases its save lock; if task.cancel()
     * refuses, the task keeps running and keeps its lock. The view is stored before removal so
     * view() reports the cancelled state.
     */
    public static synchronized ActionResult cancel(UUID ownerId) {
        MapTask task = TASKS_BY_OWNER.get(ownerId);
        if (task == null || task.terminal()) return ActionResult.failure("No active map task to cancel");
        if (!task.cancel()) {
            return ActionResult.failure("The snapshot is in its atomic write stage and can no longer be cancelled safely");
        }
        LAST_TASKS.put(ownerId, task.view());
        if (task.type() == MapTaskType.SAVE) {
            SNAPSHOT_WRITE_LOCKS.remove(task.mapId(), task.ownerId());
        }
        TASKS_BY_OWNER.remove(ownerId);
        return ActionResult.ok();
    }

    /**
     * Return values of cancel are ignored, and all three tables are cleared, so views of earlier
     * tasks are lost too.
     */
    public static synchronized void shutdown() {
        TASKS_BY_OWNER.values().forEach(MapTask::cancel);
        TASKS_BY_OWNER.clear();
        SNAPSHOT_WRITE_LOCKS.clear();
        LAST_TASKS.clear();
    }

    /**
     * Success carries an empty message; failure carries a null view.
     */
    public record StartResult(boolean success, String message, MapTaskView task) {
        public static StartResult success(MapTaskView task) {
            return new StartResult(true, "", task);
        }

        public static StartResult failure(String message) {
            return new StartResult(false, message, null);
        }
    }

    public record ActionResult(boolean success, String message) {
        public static ActionResult ok() {
            return new ActionResult(true, "");
        }

        public static ActionResult failure(String message) {
            return new ActionResult(false, message);
        }
    }
}
