/*
 * Records which block positions inside the arena bounds may have changed during a round of a
 * round-based match, then decides at round end whether to restore nothing, only those positions,
 * or the whole map. begin sets up the single active journal from the arena runtime, mark adds
 * positions and starts loading the saved snapshot in the background, and plan turns the journal
 * into a RestorePlan. All public methods synchronize on the class; the journal record is replaced
 * rather than edited, except for its position set, which every copy shares.
 */
package com.fenvanex.zero.map.restore;

import com.fenvanex.zero.arena.ArenaRuntime;
import com.fenvanex.zero.arena.ArenaRuntimeRegistry;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.map.selection.SelectionBounds;
import com.fenvanex.zero.map.snapshot.LoadedMapSnapshot;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.fenvanex.zero.match.MatchSession;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

public final class RoundMapDamageTracker {
    public enum RestoreKind {
        NONE,
        SPARSE,
        FULL
    }

    /**
     * Positions are block positions encoded as longs; the compact constructor turns null kind,
     * positions and reason into NONE, an empty list and an empty string, and copies the list so
     * later journal changes don't reach the plan.
     */
    public record RestorePlan(RestoreKind kind, List<Long> positions,
                              CompletableFuture<LoadedMapSnapshot> snapshotFuture, String reason) {
        public RestorePlan {
            kind = kind == null ? RestoreKind.NONE : kind;
            positions = List.copyOf(positions == null ? List.of() : positions);
            reason = reason == null ? "" : reason;
        }

        public static RestorePlan none() {
            return new RestorePlan(RestoreKind.NONE, List.of(), null, "clean arena");
        }

        public static RestorePlan sparse(Collection<Long> positions,
                                         CompletableFuture<LoadedMapSnapshot> future) {
            return new RestorePlan(RestoreKind.SPARSE, List.copyOf(positions), future,
                "tracked damage");
        }

        public static RestorePlan full(String reason) {
            return new RestorePlan(RestoreKind.FULL, List.of(), null, reason);
        }
    }

    /**
     * withOverflow and withSnapshotFuture build a new record but reuse the same positions set, so
     * positions added before a swap stay visible.
     */
    private record Journal(UUID matchId, String arenaId, String mapId,
                           ResourceKey<Level> dimension, SelectionBounds bounds,
                           LinkedHashSet<Long> positions, boolean overflow,
                           CompletableFuture<LoadedMapSnapshot> snapshotFuture) {
        private Journal withOverflow() {
            return new Journal(matchId, arenaId, mapId, dimension, bounds, positions, true,
                snapshotFuture);
        }

        private Journal withSnapshotFuture(CompletableFuture<LoadedMapSnapshot> future) {
            return new Journal(matchId, arenaId, mapId, dimension, bounds, positions, overflow,
                future);
        }
    }

    /**
     * The only journal on the server; null means no round is being tracked, and it is read and
     * replaced only under the class lock.
     */
    private static Journal active;

    private RoundMapDamageTracker() {}

    /**
     * Leaves tracking off when there is no session, the mode is not round-based, per-round restore
     * is disabled, or the arena has no registered runtime; otherwise starts an empty journal for
     * this match.
     */
    public static synchronized void begin(MatchSession session) {
        if (session == null || !session.mode().roundBased()
            || !FenvanexZeroConfig.ROUND_RESTORE_MAP_EACH_ROUND.get()) {
            active = null;
            return;
        }
        ArenaRuntime runtime = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        if (runtime == null) {
            active = null;
            return;
        }
        active = new Journal(session.id(), runtime.arenaId(), runtime.mapId(),
            runtime.dimension(), runtime.bounds(), new LinkedHashSet<>(), false, null);
    }

    public static synchronized void mark(ServerLevel level, BlockPos position) {
        mark(level, position, 1);
    }

    public static synchronized void mark(ServerLevel level, BlockPos position, int radius) {
        Journal journal = active;
        if (journal == null || level == null || position == null
            || !journal.dimension().equals(level.m_46472_()) || journal.overflow()) {
            return;
        }
        // Radius is clamped to 0..2, so a call examines at most a 5x5x5 cube; radius 1 gives 27
        // candidates, and only those inside the arena bounds are added.
        int clamped = Math.max(0, Math.min(2, radius));
        boolean changed = false;
        for (int x = -clamped; x <= clamped; x++) {
            for (int y = -clamped; y <= clamped; y++) {
                for (int z = -clamped; z <= clamped; z++) {
                    BlockPos candidate = position.m_7918_(x, y, z);
                    if (journal.bounds().contains(candidate)) {
                        changed |= journal.positions().add(candidate.m_121878_());
                    }
                }
            }
        }
        int limit = FenvanexZeroConfig.ROUND_SPARSE_RESTORE_MAX_TRACKED_BLOCKS.get();
        // Once the set grows past the configured limit, the journal is flagged as overflowed, the
        // early return above then ignores every later mark, and plan chooses a full restore.
        if (journal.positions().size() > limit) {
            active = journal.withOverflow();
            return;
        }
        // The baseline load starts on the first call that adds a new position, so the snapshot is
        // often ready by the time plan runs.
        if (changed && journal.snapshotFuture() == null) {
            active = journal.withSnapshotFuture(loadBaseline(journal.mapId()));
        }
    }

    public static synchronized RestorePlan plan(MinecraftServer server, MatchSession session,
                                                boolean roundInterrupted) {
        // Positions only count when the journal belongs to the same match as the given session; a
        // journal from another match is treated as absent.
        Journal journal = active;
        boolean sameMatch = session != null && journal != null
            && journal.matchId().equals(session.id());
        SparseRestoreRules.Decision decision = SparseRestoreRules.decide(
            session != null && FenvanexZeroConfig.ROUND_RESTORE_MAP_EACH_ROUND.get(),
            FenvanexZeroConfig.ROUND_SPARSE_RESTORE_ENABLED.get(),
            roundInterrupted,
            sameMatch,
            sameMatch ? journal.positions().size() : 0,
            sameMatch && journal.overflow());
        if (decision == SparseRestoreRules.Decision.NONE) {
            return RestorePlan.none();
        }
        if (decision == SparseRestoreRules.Decision.FULL) {
            // The reason follows the order of the FULL checks in SparseRestoreRules: interrupted
            // round first, then disabled sparse restore, otherwise overflow.
            String reason = roundInterrupted
                ? "interrupted round"
                : !FenvanexZeroConfig.ROUND_SPARSE_RESTORE_ENABLED.get()
                    ? "sparse restore disabled"
                    : "damage journal limit exceeded";
            return RestorePlan.full(reason);
        }
        CompletableFuture<LoadedMapSnapshot> future = journal.snapshotFuture();
        // Starts a load here if none was started during the round.
        if (future == null) {
            future = loadBaseline(journal.mapId());
        }
        // While the baseline is still loading, every tracked position is returned with the pending
        // future instead of blocking here.
        if (!future.isDone()) {
            return RestorePlan.sparse(journal.positions(), future);
        }
        // Large journals skip the per-block comparison and restore every tracked position
        if (future.isCompletedExceptionally()
            || journal.positions().size() > 65536) {
            return RestorePlan.sparse(journal.positions(), future);
        }
        List<Long> candidates = realDamage(server, journal, future.join());
        // If every tracked block still matches the snapshot, nothing needs restoring even though
        // positions were marked.
        if (candidates.isEmpty()) {
            return RestorePlan.none();
        }
        return RestorePlan.sparse(candidates, future);
    }

    public static synchronized void clear() {
        active = null;
    }

    /**
     * Reads and decodes the map's saved snapshot on the common fork-join pool; an IOException is
     * wrapped so the future completes exceptionally, which plan answers by restoring every tracked
     * position.
     */
    private static CompletableFuture<LoadedMapSnapshot> loadBaseline(String mapId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return LoadedMapSnapshot.decode(MapSnapshotStore.load(mapId));
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        });
    }

    /**
     * Keeps only positions whose block state or block-entity data differs from the snapshot; if
     * the level is unavailable or the snapshot size differs from the bounds, indexes cannot line
     * up, so all tracked positions are kept.
     */
    private static List<Long> realDamage(MinecraftServer server, Journal journal,
                                         LoadedMapSnapshot snapshot) {
        ServerLevel level = server == null ? null : server.m_129880_(journal.dimension());
        if (level == null || snapshot.info().manifest().sizeX != journal.bounds().sizeX()
            || snapshot.info().manifest().sizeY != journal.bounds().sizeY()
            || snapshot.info().manifest().sizeZ != journal.bounds().sizeZ()) {
            return List.copyOf(journal.positions());
        }
        Map<Integer, CompoundTag> savedEntities = savedBlockEntities(snapshot.blockEntities(),
            journal.bounds());
        return journal.positions().stream().filter(encoded -> {
            BlockPos position = BlockPos.m_122022_(encoded);
            int index = linearIndex(journal.bounds(), position);
            BlockState expected = snapshot.palette().get(snapshot.blocks()[index]);
            if (!expected.equals(level.m_8055_(position))) {
                return true;
            }
            CompoundTag current = currentBlockEntity(level, position);
            CompoundTag saved = savedEntities.get(index);
            // A missing entity on both sides counts as equal; present on only one side counts as
            // damage.
            return !Objects.equals(saved, current);
        }).toList();
    }

    /**
     * Maps each saved block entity to its cell index, skipping entries whose Pos is not three ints
     * or falls outside the bounds; e.g. Pos [1,2,3] in a 5-wide, 6-deep area gives 76, matching
     * linearIndex.
     */
    private static Map<Integer, CompoundTag> savedBlockEntities(ListTag entities,
                                                                SelectionBounds bounds) {
        Map<Integer, CompoundTag> result = new HashMap<>();
        for (int index = 0; index < entities.size(); index++) {
            CompoundTag entry = entities.m_128728_(index);
            int[] position = entry.m_128465_("Pos");
            if (position.length != 3 || position[0] < 0 || position[0] >= bounds.sizeX()
                || position[1] < 0 || position[1] >= bounds.sizeY()
                || position[2] < 0 || position[2] >= bounds.sizeZ()) {
                continue;
            }
            int linear = position[0] + bounds.sizeX() * (position[2] + bounds.sizeZ() * position[1]);
            result.put(linear, entry.m_128469_("Data").m_6426_());
        }
        return result;
    }

    /**
     * Drops the x, y and z keys so absolute coordinates don't affect the comparison; null when the
     * position has no block entity.
     */
    private static CompoundTag currentBlockEntity(ServerLevel level, BlockPos position) {
        BlockEntity entity = level.m_7702_(position);
        if (entity == null) {
            return null;
        }
        CompoundTag data = entity.m_187480_();
        data.m_128473_("x");
        data.m_128473_("y");
        data.m_128473_("z");
        return data;
    }

    /**
     * Same Y-major ordering as SnapshotPlacement.linearIndex, applied to
     * bounds.relative(position).
     */
    private static int linearIndex(SelectionBounds bounds, BlockPos position) {
        BlockPos relative = bounds.relative(position);
        return relative.m_123341_() + bounds.sizeX()
            * (relative.m_123343_() + bounds.sizeZ() * relative.m_123342_());
    }
}
