/*
 * Keeps the persisted arena records in ArenaSavedData in step with long-running map tasks, with
 * one in-memory operation per arena in OPERATIONS. Commands such as load and clear check the
 * record, start a clear or generate task through MapTaskManager, and register an operation. tick
 * then polls that task by its owner ID and moves the arena through CLEARING, GENERATING and
 * FINALIZING to READY or EMPTY, or to ERROR through failOperation. initialize must run at server
 * start to drop stale operations and repair busy or ACTIVE records, and shutdown marks unfinished
 * operations as ERROR. Every public method is synchronized on the class, so commands and ticks
 * never interleave on OPERATIONS.
 */
package com.fenvanex.zero.arena;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.map.deployment.MapDeploymentRecord;
import com.fenvanex.zero.map.deployment.MapDeploymentSavedData;
import com.fenvanex.zero.map.placement.MapPlacementMode;
import com.fenvanex.zero.map.placement.SnapshotPlacement;
import com.fenvanex.zero.map.snapshot.MapSnapshotInfo;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.fenvanex.zero.map.task.MapClearMode;
import com.fenvanex.zero.map.task.MapTaskManager;
import com.fenvanex.zero.map.task.MapTaskStatus;
import com.fenvanex.zero.map.task.MapTaskType;
import com.fenvanex.zero.map.task.MapTaskView;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.mode.convoy.map.ConvoyModeMaterializer;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ArenaManager {
    /**
     * Allows 1 to 48 characters: a lowercase letter or digit first, then up to 47 of letters,
     * digits, dot, underscore or dash. For example "spawn_1" matches, while "_spawn" and "a b" do
     * not.
     */
    private static final Pattern ARENA_ID_PATTERN = Pattern.compile("[a-z0-9][a-z0-9._-]{0,47}");
    /**
     * Holds in-flight operations keyed by normalized arena ID, so each arena has at most one. It
     * lives only in memory and is emptied by initialize, shutdown and each finished or failed
     * operation.
     */
    private static final Map<String, ArenaOperation> OPERATIONS = new HashMap<>();

    /**
     * Trims and lowercases with Locale.ROOT so lookups do not depend on the server locale, for
     * example " Spawn_1 " becomes "spawn_1". Null becomes an empty string, which then fails
     * validArenaId and every record lookup.
     */
    public static String normalizeArenaId(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean validArenaId(String value) {
        return value != null && ARENA_ID_PATTERN.matcher(value).matches();
    }

    /**
     * Derives the deployment and task ID that ties an arena to its map deployment, for example
     * "spawn_1" gives "arena_spawn_1".
     */
    public static String deploymentId(String arenaId) {
        return "arena_" + arenaId;
    }

    /**
     * Clears OPERATIONS first, so any record still in a busy state has no operation left to drive
     * it and is moved to ERROR. ACTIVE records drop to READY, so no arena comes back active after
     * a restart. The runtime registry is rebuilt only after the records are repaired.
     */
    public static synchronized void initialize(MinecraftServer server) {
        OPERATIONS.clear();
        ArenaRuntimeController.reset();
        ArenaSavedData data = ArenaSavedData.get(server);
        long now = now();
        for (ArenaRecord arena : data.records()) {
            if (arena.state().busy()) {
                data.put(arena.withState(ArenaState.ERROR,
                        "Server restarted while an arena task was running. Load or clear the arena again.", now));
            } else if (arena.state() == ArenaState.ACTIVE) {
                data.put(arena.withState(ArenaState.READY, "", now));
            }
        }
        ArenaRuntimeRegistry.initialize(server);
    }

    public static synchronized void shutdown(MinecraftServer server) {
        ArenaSavedData data = ArenaSavedData.get(server);
        long now = now();
        // Every operation still registered here has not completed, so its arena is marked ERROR.
        // Otherwise it would stay in a busy state that initialize would have to repair on the next
        // start.
        for (ArenaOperation operation : OPERATIONS.values()) {
            data.get(operation.arenaId()).ifPresent(arena -> data.put(arena.withState(
                    ArenaState.ERROR, "Server stopped before the arena operation completed.", now)));
        }
        OPERATIONS.clear();
        ArenaRuntimeRegistry.clear();
        ArenaRuntimeController.reset();
    }

    /**
     * Records a new arena with the caller's position as its anchor, no bounds, no map and state
     * EMPTY. It fails on an invalid or duplicate ID.
     */
    public static synchronized ArenaActionResult create(ServerPlayer player, String rawArenaId) {
        String arenaId = normalizeArenaId(rawArenaId);
        if (!validArenaId(arenaId)) {
            return ArenaActionResult.failure(
                    "Arena ID must use a-z, 0-9, dot, underscore or dash and be at most 48 characters");
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return ArenaActionResult.failure("Server is not available");
        }
        ArenaSavedData data = ArenaSavedData.get(server);
        if (data.get(arenaId).isPresent()) {
            return ArenaActionResult.failure("Arena already exists: " + arenaId);
        }
        String deploymentId = deploymentId(arenaId);
        // The derived "arena_" + ID must also pass the snapshot store's own ID rules, because it
        // is later used as the deployment and task ID.
        if (!MapSnapshotStore.validId(deploymentId)) {
            return ArenaActionResult.failure("Arena ID cannot be converted into a deployment ID");
        }
        ArenaRecord record = new ArenaRecord(arenaId, player.m_9236_().m_46472_(),
                player.m_20183_().m_7949_(), null, ArenaState.EMPTY, "", deploymentId, null, "", now());
        data.put(record);
        return ArenaActionResult.ok("Arena created at your position: " + arenaId);
    }

    /**
     * Moves the anchor to the player's position. This is refused while a match holds the arena,
     * while it is busy or ACTIVE, or while any map or deployment remains, because the bounds of
     * placed blocks were worked out from the old anchor.
     */
    public static synchronized ArenaActionResult setPoint(ServerPlayer player, String rawArenaId) {
        String arenaId = normalizeArenaId(rawArenaId);
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return ArenaActionResult.failure("Server is not available");
        }
        ArenaSavedData data = ArenaSavedData.get(server);
        ArenaRecord arena = data.get(arenaId).orElse(null);
        if (arena == null) {
            return ArenaActionResult.failure("Unknown arena: " + arenaId);
        }
        if (MatchManager.get().usesArena(server, arenaId)) {
            return ArenaActionResult.failure("Arena is reserved by the current match. Use /lz match reset first");
        }
        if (arena.state().busy() || arena.state() == ArenaState.ACTIVE) {
            return ArenaActionResult.failure("Arena point cannot be moved while the arena is busy or active");
        }
        // Checks the deployment record as well as hasMap, because a deployment can exist even when
        // the arena record holds no map ID.
        boolean deploymentExists = MapDeploymentSavedData.get(server).get(arena.deploymentId()).isPresent();
        if (arena.hasMap() || deploymentExists) {
            return ArenaActionResult.failure("Clear the arena before moving its point");
        }
        data.put(arena.withPoint(player.m_9236_().m_46472_(), player.m_20183_(), now()));
        return ArenaActionResult.ok("Arena point updated: " + arenaId);
    }

    /**
     * Unlike setPoint, this runs in any state. The only rule is that the point must not lie inside
     * the arena bounds in the same dimension, and a point in another dimension is always accepted.
     */
    public static synchronized ArenaActionResult setWaitingPoint(ServerPlayer player, String rawArenaId) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return ArenaActionResult.failure("Server is not available");
        }
        String arenaId = normalizeArenaId(rawArenaId);
        ArenaSavedData data = ArenaSavedData.get(server);
        ArenaRecord arena = data.get(arenaId).orElse(null);
        if (arena == null) {
            return ArenaActionResult.failure("Unknown arena: " + arenaId);
        }
        ArenaWaitingPoint point = ArenaWaitingPoint.fromPlayer(player);
        if (arena.bounds() != null && point.dimension().equals(arena.dimension())
                && arena.bounds().contains(
                BlockPos.m_274561_(point.x(), point.y(), point.z()))) {
            return ArenaActionResult.failure("Waiting point must be outside the arena bounds");
        }
        data.put(arena.withWaitingPoint(point, now()));
        return ArenaActionResult.ok("Arena waiting point updated: " + arenaId);
    }

    /**
     * Removes the waiting point, and the result message says overworld spawn is used instead. The
     * server is passed in, so no player is needed.
     */
    public static synchronized ArenaActionResult clearWaitingPoint(MinecraftServer server, String rawArenaId) {
        String arenaId = normalizeArenaId(rawArenaId);
        ArenaSavedData data = ArenaSavedData.get(server);
        ArenaRecord arena = data.get(arenaId).orElse(null);
        if (arena == null) {
            return ArenaActionResult.failure("Unknown arena: " + arenaId);
        }
        data.put(arena.withWaitingPoint(null, now()));
        return ArenaActionResult.ok("Arena waiting point cleared; overworld spawn will be used: " + arenaId);
    }

    /**
     * Runs a runtime preparation with the flag false, while activate and tick pass true. A valid
     * result also lifts an arena out of ERROR back to READY, so this serves as the manual recovery
     * path after a restart or a failed task.
     */
    public static synchronized ArenaRuntimeValidation check(MinecraftServer server, String rawArenaId) {
        String arenaId = normalizeArenaId(rawArenaId);
        ArenaRecord arena = ArenaSavedData.get(server).get(arenaId).orElse(null);
        if (arena == null) {
            return ArenaRuntimeValidation.failure(List.of("Unknown arena: " + arenaId), List.of());
        }
        ArenaRuntimeValidation validation = ArenaRuntimeRegistry.prepare(server, arena, false);
        if (validation.valid() && arena.state() == ArenaState.ERROR) {
            ArenaSavedData.get(server).put(arena.withState(ArenaState.READY, "", now()));
        }
        return validation;
    }

    /**
     * Sends players out of the arena through the runtime controller and reports how many were
     * moved. The arena state is not changed.
     */
    public static synchronized ArenaActionResult eject(MinecraftServer server, String rawArenaId) {
        String arenaId = normalizeArenaId(rawArenaId);
        ArenaRecord arena = ArenaSavedData.get(server).get(arenaId).orElse(null);
        if (arena == null) {
            return ArenaActionResult.failure("Unknown arena: " + arenaId);
        }
        int count = ArenaRuntimeController.ejectPlayers(server, arena, "You were moved out of arena " + arenaId);
        return ArenaActionResult.ok("Players moved out of arena " + arenaId + ": " + count);
    }

    /**
     * Player-issued load: the player's UUID becomes the owner whose map task is tracked, and a
     * fresh random operation ID is made.
     */
    public static synchronized ArenaActionResult load(
            ServerPlayer player,
            String rawArenaId,
            String rawMapId,
            MapPlacementMode mode) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return ArenaActionResult.failure("Server is not available");
        }
        return loadInternal(server, player.m_20148_(), UUID.randomUUID(), rawArenaId, rawMapId, mode, false);
    }

    /**
     * System load: the operation ID, or a random one if none is given, is used both as the owner
     * and as the operation ID. Its map task then cannot clash with any player's task, and
     * notifyOwner finds no player for it.
     */
    public static synchronized ArenaActionResult loadSystem(
            MinecraftServer server,
            UUID operationId,
            String rawArenaId,
            String rawMapId,
            MapPlacementMode mode) {
        if (server == null) {
            return ArenaActionResult.failure("Server is not available");
        }
        UUID safeOperationId = operationId == null ? UUID.randomUUID() : operationId;
        return loadInternal(server, safeOperationId, safeOperationId, rawArenaId, rawMapId, mode, false);
    }

    /**
     * Shared load path. All checks run before anything changes, so a failed check leaves the arena
     * untouched. Only after the checks does it stop convoy materialization, eject players and drop
     * the runtime entry. If a deployment or bounds remain, a clear task starts first and tick
     * chains generation once it finishes; otherwise generation starts at once.
     */
    private static ArenaActionResult loadInternal(
            MinecraftServer server,
            UUID ownerId,
            UUID operationId,
            String rawArenaId,
            String rawMapId,
            MapPlacementMode mode,
            boolean allowReservedArena) {
        String arenaId = normalizeArenaId(rawArenaId);
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        ArenaSavedData data = ArenaSavedData.get(server);
        ArenaRecord arena = data.get(arenaId).orElse(null);
        if (arena == null) {
            return ArenaActionResult.failure("Unknown arena: " + arenaId);
        }
        if (!allowReservedArena && MatchManager.get().usesArena(server, arenaId)) {
            return ArenaActionResult.failure(
                    "Arena is reserved by the current match. Release the match first");
        }
        if (!MapSnapshotStore.validId(mapId) || !MapSnapshotStore.exists(mapId)) {
            return ArenaActionResult.failure("Unknown map snapshot: " + mapId);
        }
        MapSnapshotInfo snapshotInfo = MapSnapshotStore.readInfo(mapId).orElse(null);
        if (snapshotInfo == null) {
            return ArenaActionResult.failure("Unable to read map snapshot: " + mapId);
        }
        if (arena.state() == ArenaState.ACTIVE) {
            return ArenaActionResult.failure("Deactivate the arena before changing its map");
        }
        // Checks both the persisted busy state and OPERATIONS, because right after initialize or
        // shutdown one of them can hold a trace of an operation that the other lacks.
        if (arena.state().busy() || OPERATIONS.containsKey(arenaId)) {
            return ArenaActionResult.failure("Arena already has an active operation");
        }
        ConvoyModeMaterializer.cancel(server, arenaId, true);
        ArenaRuntimeController.ejectPlayers(server, arena, "Arena " + arenaId + " is being prepared");
        ArenaRuntimeRegistry.remove(arenaId);

        java.util.Optional<MapDeploymentRecord> deployment =
                MapDeploymentSavedData.get(server).get(arena.deploymentId());
        // Example: an arena whose last map was cleared through the region path has no deployment
        // but may still have bounds, so it is cleared again before the new snapshot is placed.
        boolean needsClear = deployment.isPresent() || arena.bounds() != null;
        MapTaskManager.StartResult start;
        ArenaOperation operation;
        if (needsClear) {
            // With a deployment record the clear uses it; without one, the stored bounds are
            // cleared as a region under the arena's deployment ID.
            start = deployment.isPresent()
                    ? MapTaskManager.startClearDeployment(
                    server, ownerId, deployment.get(), MapClearMode.ALL)
                    : MapTaskManager.startClearRegion(
                    server, ownerId, arena.deploymentId(), arena.dimension(),
                    arena.bounds(), MapClearMode.ALL);
            operation = new ArenaOperation(operationId, arenaId, ownerId,
                    ArenaOperation.Kind.LOAD, ArenaOperation.Phase.CLEARING, mapId, mode, now());
            if (start.success()) {
                data.put(arena.withState(ArenaState.CLEARING, "", now()));
            }
        } else {
            start = MapTaskManager.startGenerate(
                    server, ownerId, mapId, arena.deploymentId(), arena.dimension(), arena.anchor(), mode);
            operation = new ArenaOperation(operationId, arenaId, ownerId,
                    ArenaOperation.Kind.LOAD, ArenaOperation.Phase.GENERATING, mapId, mode, now());
            // The bounds stored here are predicted from the snapshot manifest at the anchor. tick
            // replaces them with the deployment's real bounds once generation completes.
            if (start.success()) {
                data.put(arena.withMap(ArenaState.GENERATING, mapId,
                        SnapshotPlacement.boundsAtAnchor(snapshotInfo.manifest(), arena.anchor()), "", now()));
            }
        }
        // The record is written only after a task has started. On failure the state stays as it
        // was, and a READY arena gets its runtime entry back, because that entry was removed
        // above.
        if (!start.success()) {
            if (arena.state() == ArenaState.READY) {
                ArenaRuntimeRegistry.prepare(server, arena, false);
            }
            return ArenaActionResult.failure(start.message());
        }
        // The operation is registered only after a successful start, so tick never polls an owner
        // that has no task.
        OPERATIONS.put(arenaId, operation);
        return ArenaActionResult.ok(needsClear
                ? "Arena change started: clearing the old map before loading " + mapId
                : "Arena map generation started: " + mapId);
    }

    /**
     * Clears the arena's map with a clear task under the player's UUID. The guards are the same as
     * for load: no match reservation, not ACTIVE, and no running operation.
     */
    public static synchronized ArenaActionResult clear(ServerPlayer player, String rawArenaId) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return ArenaActionResult.failure("Server is not available");
        }
        String arenaId = normalizeArenaId(rawArenaId);
        ArenaSavedData data = ArenaSavedData.get(server);
        ArenaRecord arena = data.get(arenaId).orElse(null);
        if (arena == null) {
            return ArenaActionResult.failure("Unknown arena: " + arenaId);
        }
        if (MatchManager.get().usesArena(server, arenaId)) {
            return ArenaActionResult.failure(
                    "Arena is reserved by the current match. Use /lz match reset first");
        }
        if (arena.state() == ArenaState.ACTIVE) {
            return ArenaActionResult.failure("Deactivate the arena before clearing it");
        }
        if (arena.state().busy() || OPERATIONS.containsKey(arenaId)) {
            return ArenaActionResult.failure("Arena already has an active operation");
        }
        ConvoyModeMaterializer.cancel(server, arenaId, true);
        ArenaRuntimeController.ejectPlayers(server, arena, "Arena " + arenaId + " is being cleared");
        ArenaRuntimeRegistry.remove(arenaId);

        MapDeploymentRecord deployment = MapDeploymentSavedData.get(server)
                .get(arena.deploymentId()).orElse(null);
        // If there is neither a deployment nor bounds, nothing is placed, so the record is reset
        // to EMPTY directly and no task or operation is created.
        if (deployment == null && arena.bounds() == null) {
            data.put(arena.empty(ArenaState.EMPTY, "", now()));
            return ArenaActionResult.ok("Arena is already empty: " + arenaId);
        }
        MapTaskManager.StartResult start = deployment != null
                ? MapTaskManager.startClearDeployment(server, player.m_20148_(), deployment, MapClearMode.ALL)
                : MapTaskManager.startClearRegion(server, player.m_20148_(),
                arena.deploymentId(), arena.dimension(), arena.bounds(), MapClearMode.ALL);
        // On a failed start no operation is registered and the state is left unchanged, apart from
        // restoring the runtime of a READY arena.
        if (!start.success()) {
            if (arena.state() == ArenaState.READY) {
                ArenaRuntimeRegistry.prepare(server, arena, false);
            }
            return ArenaActionResult.failure(start.message());
        }
        OPERATIONS.put(arenaId, new ArenaOperation(
                arenaId, player.m_20148_(),
                ArenaOperation.Kind.CLEAR, ArenaOperation.Phase.CLEARING, "", MapPlacementMode.EXACT));
        data.put(arena.withState(ArenaState.CLEARING, "", now()));
        return ArenaActionResult.ok("Arena clear started: " + arenaId);
    }

    /**
     * Moves a READY arena to ACTIVE. The runtime check runs first, so a failing arena goes to
     * ERROR with the joined errors even when another arena is already active.
     */
    public static synchronized ArenaActionResult activate(MinecraftServer server, String rawArenaId) {
        String arenaId = normalizeArenaId(rawArenaId);
        ArenaSavedData data = ArenaSavedData.get(server);
        ArenaRecord arena = data.get(arenaId).orElse(null);
        if (arena == null) {
            return ArenaActionResult.failure("Unknown arena: " + arenaId);
        }
        if (arena.state() != ArenaState.READY) {
            return ArenaActionResult.failure("Only a READY arena can become active");
        }
        ArenaRuntimeValidation validation = ArenaRuntimeRegistry.prepare(server, arena, true);
        if (!validation.valid()) {
            String error = String.join("; ", validation.errors());
            data.put(arena.withState(ArenaState.ERROR, error, now()));
            return ArenaActionResult.failure("Arena readiness check failed: " + error);
        }
        // Allows at most one ACTIVE arena across all records; a second one is refused until the
        // first is deactivated.
        java.util.Optional<ArenaRecord> active = data.records().stream()
                .filter(record -> record.state() == ArenaState.ACTIVE)
                .findFirst();
        if (active.isPresent() && !active.get().id().equals(arenaId)) {
            return ArenaActionResult.failure("Another arena is already active: " + active.get().id());
        }
        data.put(arena.withState(ArenaState.ACTIVE, "", now()));
        return ArenaActionResult.ok("Arena is now active: " + arenaId);
    }

    /**
     * Only ACTIVE becomes READY here. No runtime or map data is touched, so the arena can be
     * activated again without reloading.
     */
    public static synchronized ArenaActionResult deactivate(MinecraftServer server, String rawArenaId) {
        String arenaId = normalizeArenaId(rawArenaId);
        ArenaSavedData data = ArenaSavedData.get(server);
        ArenaRecord arena = data.get(arenaId).orElse(null);
        if (arena == null) {
            return ArenaActionResult.failure("Unknown arena: " + arenaId);
        }
        if (arena.state() != ArenaState.ACTIVE) {
            return ArenaActionResult.failure("Arena is not active");
        }
        data.put(arena.withState(ArenaState.READY, "", now()));
        return ArenaActionResult.ok("Arena returned to READY: " + arenaId);
    }

    /**
     * Deletion needs EMPTY state, no bounds, no map and no deployment record, so no placed blocks
     * are left without a record that tracks them.
     */
    public static synchronized ArenaActionResult delete(MinecraftServer server, String rawArenaId) {
        String arenaId = normalizeArenaId(rawArenaId);
        ArenaSavedData data = ArenaSavedData.get(server);
        ArenaRecord arena = data.get(arenaId).orElse(null);
        if (arena == null) {
            return ArenaActionResult.failure("Unknown arena: " + arenaId);
        }
        if (MatchManager.get().usesArena(server, arenaId)) {
            return ArenaActionResult.failure(
                    "Arena is reserved by the current match. Use /lz match reset first");
        }
        if (arena.state() != ArenaState.EMPTY || arena.bounds() != null || arena.hasMap()) {
            return ArenaActionResult.failure("Only a completely EMPTY arena can be deleted");
        }
        if (MapDeploymentSavedData.get(server).get(arena.deploymentId()).isPresent()) {
            return ArenaActionResult.failure("Clear the arena before deleting it");
        }
        // Removes any stray operation and runtime entry before the record, so tick does not later
        // find an operation without its arena.
        OPERATIONS.remove(arenaId);
        ArenaRuntimeRegistry.remove(arenaId);
        data.remove(arenaId);
        return ArenaActionResult.ok("Arena deleted: " + arenaId);
    }

    /**
     * Polls each operation's map task once per call and turns its status into arena state. A
     * finished load clear starts generation in place, and a finished generation is validated
     * before the arena becomes READY.
     */
    public static synchronized void tick(MinecraftServer server) {
        if (OPERATIONS.isEmpty()) {
            return;
        }
        ArenaSavedData data = ArenaSavedData.get(server);
        // Loops over a copy because the body removes operations and replaces them with their next
        // phase while iterating.
        for (ArenaOperation operation : Map.copyOf(OPERATIONS).values()) {
            ArenaRecord arena = data.get(operation.arenaId()).orElse(null);
            if (arena == null) {
                OPERATIONS.remove(operation.arenaId());
                continue;
            }
            // Tasks are found by owner ID, not by operation ID, so a missing task or one of the
            // wrong type means the owner's task was lost or replaced by another task.
            MapTaskView view = MapTaskManager.view(operation.ownerId()).orElse(null);
            if (view == null) {
                failOperation(server, data, arena, operation, "Arena map task disappeared");
                continue;
            }
            MapTaskType expectedType = operation.phase() == ArenaOperation.Phase.CLEARING
                    ? MapTaskType.CLEAR : MapTaskType.GENERATE;
            if (view.type() != expectedType) {
                failOperation(server, data, arena, operation, "Unexpected map task replaced the arena operation");
                continue;
            }
            if (!isTerminal(view.status())) {
                // Copies the live task status onto the record while the task runs. A CLEARING
                // phase always shows CLEARING, and a generate task shows FINALIZING only while the
                // task itself reports FINALIZING. The record is written only when the state
                // changes.
                ArenaState state = operation.phase() == ArenaOperation.Phase.CLEARING
                        ? ArenaState.CLEARING
                        : view.status() == MapTaskStatus.FINALIZING
                        ? ArenaState.FINALIZING : ArenaState.GENERATING;
                if (arena.state() != state) {
                    data.put(arena.withState(state, "", now()));
                }
                continue;
            }
            if (view.status() != MapTaskStatus.COMPLETED) {
                // Cancelled or failed tasks fail the operation with the task's own error, or, if
                // that is blank, a message built from the status, for example "Arena task ended
                // with cancelled".
                String error = view.error() != null && !view.error().isBlank()
                        ? view.error() : "Arena task ended with " +
                        view.status().name().toLowerCase(Locale.ROOT);
                failOperation(server, data, arena, operation, error);
                continue;
            }
            if (operation.phase() == ArenaOperation.Phase.CLEARING
                    && operation.kind() == ArenaOperation.Kind.LOAD) {
                // The clear is done, so the record is emptied first. A failure in the next steps
                // then leaves an ERROR record with no stale map or bounds.
                ArenaRecord emptied = arena.empty(ArenaState.EMPTY, "", now());
                data.put(emptied);
                // Reads the snapshot again because it may have been removed while the clear ran,
                // and its manifest is needed to predict the new bounds.
                MapSnapshotInfo snapshotInfo = MapSnapshotStore.readInfo(operation.targetMapId())
                        .orElse(null);
                if (snapshotInfo == null) {
                    failOperation(server, data, emptied, operation,
                            "Target snapshot disappeared before generation");
                    continue;
                }
                MapTaskManager.StartResult next = MapTaskManager.startGenerate(
                        server, operation.ownerId(), operation.targetMapId(),
                        emptied.deploymentId(), emptied.dimension(), emptied.anchor(), operation.mode());
                if (!next.success()) {
                    failOperation(server, data, emptied, operation, next.message());
                    continue;
                }
                // The same operation moves on to GENERATING under the same owner, so the next tick
                // expects a GENERATE task from that owner.
                OPERATIONS.put(operation.arenaId(), operation.withPhase(
                        ArenaOperation.Phase.GENERATING));
                data.put(emptied.withMap(ArenaState.GENERATING, operation.targetMapId(),
                        SnapshotPlacement.boundsAtAnchor(snapshotInfo.manifest(), emptied.anchor()),
                        "", now()));
                notifyOwner(server, operation.ownerId(),
                        "§eOld map cleared. Generating §f" + operation.targetMapId() +
                                "§e in arena §f" + operation.arenaId());
            } else if (operation.phase() == ArenaOperation.Phase.CLEARING) {
                // A plain clear has finished: the arena becomes EMPTY, its operation is dropped
                // and no runtime is prepared.
                ArenaRuntimeRegistry.remove(operation.arenaId());
                data.put(arena.empty(ArenaState.EMPTY, "", now()));
                OPERATIONS.remove(operation.arenaId());
                notifyOwner(server, operation.ownerId(),
                        "§aArena is empty: §f" + operation.arenaId());
            } else {
                // A completed generation must have left a deployment record, and that record's
                // bounds replace the bounds predicted from the manifest.
                MapDeploymentRecord deployment = MapDeploymentSavedData.get(server)
                        .get(arena.deploymentId()).orElse(null);
                if (deployment == null) {
                    failOperation(server, data, arena, operation,
                            "Generation completed but deployment record is missing");
                    continue;
                }
                ArenaRecord generated = arena.withMap(ArenaState.FINALIZING, operation.targetMapId(),
                        deployment.bounds(), "", now());
                // FINALIZING is stored before validation, so a failed check records the generated
                // map and bounds together with the error.
                data.put(generated);
                ArenaRuntimeValidation validation = ArenaRuntimeRegistry.prepare(server, generated, true);
                if (!validation.valid()) {
                    failOperation(server, data, generated, operation,
                            "Runtime validation failed: " + String.join("; ", validation.errors()));
                    continue;
                }
                data.put(generated.withState(ArenaState.READY, "", now()));
                OPERATIONS.remove(operation.arenaId());
                notifyOwner(server, operation.ownerId(),
                        "§aArena ready: §f" + operation.arenaId() +
                                " §8| §7map: §f" + operation.targetMapId() +
                                " §8| §7markers: §f" + validation.runtime().markers().size() +
                                (validation.warnings().isEmpty() ? ""
                                        : " §8| §ewarnings: " + validation.warnings().size()));
            }
        }
    }

    /**
     * Returns a view of the arena's current operation, or empty if none is registered.
     */
    public static synchronized java.util.Optional<ArenaOperationView> operation(String rawArenaId) {
        String arenaId = normalizeArenaId(rawArenaId);
        ArenaOperation operation = OPERATIONS.get(arenaId);
        if (operation == null) {
            return java.util.Optional.empty();
        }
        return java.util.Optional.of(toView(operation));
    }

    /**
     * Searches by operation ID, which for system loads is also the owner ID.
     */
    public static synchronized java.util.Optional<ArenaOperationView> operationById(UUID operationId) {
        if (operationId == null) {
            return java.util.Optional.empty();
        }
        return OPERATIONS.values().stream()
                .filter(operation -> operation.operationId().equals(operationId))
                .findFirst()
                .map(ArenaManager::toView);
    }

    /**
     * Pauses the map task of the operation's owner. OPERATIONS and the arena record stay as they
     * are.
     */
    public static synchronized ArenaActionResult pauseOperation(UUID operationId) {
        ArenaOperation operation = findOperation(operationId);
        if (operation == null) {
            return ArenaActionResult.failure("Arena operation is not active");
        }
        MapTaskManager.ActionResult result = MapTaskManager.pause(operation.ownerId());
        return result.success()
                ? ArenaActionResult.ok("Arena operation paused: " + operationId)
                : ArenaActionResult.failure(result.message());
    }

    /**
     * Resumes the owner's map task. tick sets the arena state again from the task's status.
     */
    public static synchronized ArenaActionResult resumeOperation(UUID operationId) {
        ArenaOperation operation = findOperation(operationId);
        if (operation == null) {
            return ArenaActionResult.failure("Arena operation is not active");
        }
        MapTaskManager.ActionResult result = MapTaskManager.resume(operation.ownerId());
        return result.success()
                ? ArenaActionResult.ok("Arena operation resumed: " + operationId)
                : ArenaActionResult.failure(result.message());
    }

    private static ArenaOperation findOperation(UUID operationId) {
        if (operationId == null) {
            return null;
        }
        return OPERATIONS.values().stream()
                .filter(value -> value.operationId().equals(operationId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Cancels the owner's task and marks the arena ERROR with the given reason, or "Arena
     * operation cancelled" when it is null or blank. A failed cancel is still accepted when the
     * owner has no active task left, so an operation whose task already ended can still be
     * dropped.
     */
    public static synchronized ArenaActionResult cancelOperation(
            MinecraftServer server,
            UUID operationId,
            String reason) {
        ArenaOperation operation = findOperation(operationId);
        if (operation == null) {
            return ArenaActionResult.failure("Arena operation is not active");
        }
        MapTaskManager.ActionResult cancelled = MapTaskManager.cancel(operation.ownerId());
        if (!cancelled.success() && MapTaskManager.hasActiveTask(operation.ownerId())) {
            return ArenaActionResult.failure("Unable to cancel arena operation: " + cancelled.message());
        }
        ArenaRecord arena = ArenaSavedData.get(server).get(operation.arenaId()).orElse(null);
        OPERATIONS.remove(operation.arenaId());
        if (arena != null) {
            String safeReason = reason == null || reason.isBlank()
                    ? "Arena operation cancelled" : reason;
            ArenaSavedData.get(server).put(arena.withState(
                    ArenaState.ERROR, safeReason, now()));
        }
        return ArenaActionResult.ok("Arena operation cancelled: " + operation.operationId());
    }

    /**
     * Joins the stored operation with its live task. When no task is found, the status is an empty
     * string and progress is 0.0.
     */
    private static ArenaOperationView toView(ArenaOperation operation) {
        MapTaskView task = MapTaskManager.view(operation.ownerId()).orElse(null);
        return new ArenaOperationView(
                operation.operationId(),
                operation.kind().name().toLowerCase(Locale.ROOT),
                operation.phase().name().toLowerCase(Locale.ROOT),
                operation.targetMapId(),
                operation.ownerId(),
                operation.startedAt(),
                task == null ? "" : task.status().name().toLowerCase(Locale.ROOT),
                task == null ? 0.0D : task.progressPercent());
    }

    /**
     * Removes the runtime entry, records ERROR with the message, drops the operation, then tells
     * the owner and logs the error. After this the arena can only recover through check, load or
     * clear.
     */
    private static void failOperation(
            MinecraftServer server,
            ArenaSavedData data,
            ArenaRecord arena,
            ArenaOperation operation,
            String error) {
        ArenaRuntimeRegistry.remove(operation.arenaId());
        data.put(arena.withState(ArenaState.ERROR, error, now()));
        OPERATIONS.remove(operation.arenaId());
        notifyOwner(server, operation.ownerId(), "§cArena operation failed: §f" + error);
        FenvanexZero.LOGGER.warn("Arena operation failed for {}: {}", operation.arenaId(), error);
    }

    /**
     * Only these three statuses end a task. Any other status counts as still running, including a
     * paused task.
     */
    private static boolean isTerminal(MapTaskStatus status) {
        return status == MapTaskStatus.COMPLETED
                || status == MapTaskStatus.CANCELLED
                || status == MapTaskStatus.FAILED;
    }

    /**
     * The owner ID may match no player, for example when the player has logged off or the owner is
     * a system operation ID. In that case nothing is sent.
     */
    private static void notifyOwner(MinecraftServer server, UUID ownerId, String message) {
        ServerPlayer player = server.m_6846_().m_11259_(ownerId);
        if (player != null) {
            player.m_213846_(LocalizedText.component(player, "§6FenvanexZERO §8» §r" + message));
        }
    }

    /**
     * Wall-clock time in epoch milliseconds, used for the timestamp on every record change.
     */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private ArenaManager() {
    }

    /**
     * Read-only view of an operation. Kind, phase and task status are lowercase enum names, and
     * taskStatus is empty when the owner has no task.
     */
    public record ArenaOperationView(
            UUID operationId,
            String kind,
            String phase,
            String targetMapId,
            UUID ownerId,
            long startedAt,
            String taskStatus,
            double progressPercent) {
    }
}
