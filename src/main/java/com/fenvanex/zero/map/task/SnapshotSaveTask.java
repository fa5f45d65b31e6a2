/*
 * Turns one dimension's selected box into a stored snapshot, driven by repeated tick calls from
 * the task runner. While RUNNING, each tick scans a slice of blocks in X, then Z, then Y order.
 * The slice fills a palette of distinct block states, an index array with one palette slot per
 * block, and a list of block entity tags. After the last block, beginWrite runs the Convoy
 * compiler, turns the blocks it excludes into air, builds the root tag and manifest, and sends the
 * write to the map I/O executor. Later ticks only poll that future until it ends in COMPLETED or
 * FAILED. Pause, resume and cancel change the status between ticks.
 */
package com.fenvanex.zero.map.task;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.map.selection.SelectionBounds;
import com.fenvanex.zero.map.snapshot.MapSnapshotManifest;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapCompileResult;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapCompiler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Scans the selected volume over several ticks within a block and time budget, then compiles the
 * Convoy layer and writes the snapshot asynchronously.
 */
final class SnapshotSaveTask implements RegionMapTask {
    private final UUID ownerId;
    private final String mapId;
    private final ResourceKey<Level> dimension;
    private final SelectionBounds bounds;
    private final BlockPos anchor;
    /**
     * Holds one palette index per block of the selection, stored at the scan's linear position, so
     * its length always equals total.
     */
    private final int[] blockIndices;
    /**
     * The palette list and its lookup map change together, so a state's list position is the index
     * stored in the lookup map. Indices follow first appearance: the first state seen is 0, the
     * next new one is 1, and so on.
     */
    private final List<BlockState> palette = new ArrayList<>();
    private final Map<BlockState, Integer> paletteLookup = new HashMap<>();
    /**
     * Each entry holds a Pos relative to the selection's minimum corner and the entity's Data tag.
     */
    private final ListTag blockEntities = new ListTag();
    /**
     * Reused for every block lookup so that a tick's scan does not allocate a position per block.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    /**
     * Total block count of the selection, fixed at construction. progress in view() is reported
     * against it.
     */
    private final long total;

    private long processed;
    private MapTaskStatus status = MapTaskStatus.RUNNING;
    private String stage = "Scanning blocks";
    private String error = "";
    /**
     * Stays null until beginWrite dispatches the write. pollWrite treats null as still pending.
     */
    private CompletableFuture<Void> writeFuture;
    private ConvoyMapCompileResult convoyCompile = ConvoyMapCompileResult.absent();
    /**
     * Ensures the success message goes out at most once.
     */
    private boolean completionMessageSent;
    /**
     * pause() refuses in WRITING and terminal states, so the saved value is always RUNNING in
     * practice.
     */
    private MapTaskStatus statusBeforePause = MapTaskStatus.RUNNING;

    SnapshotSaveTask(UUID ownerId, String mapId, ResourceKey<Level> dimension,
            SelectionBounds bounds, BlockPos anchor) {
        this.ownerId = ownerId;
        this.mapId = mapId;
        this.dimension = dimension;
        this.bounds = bounds;
        this.anchor = anchor;
        this.total = bounds.volume();
        // The block index array is indexed by int, so a volume beyond Integer.MAX_VALUE cannot be
        // held.
        if (total > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Selection is too large for snapshot format v1");
        }
        this.blockIndices = new int[(int) total];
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
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public SelectionBounds bounds() {
        return bounds;
    }

    @Override
    public MapTaskType type() {
        return MapTaskType.SAVE;
    }

    @Override
    public MapTaskStatus status() {
        return status;
    }

    @Override
    public void tick(MinecraftServer server) {
        // PAUSED and terminal tasks do nothing. A paused task keeps processed, so scanning resumes
        // at the same block.
        if (terminal() || status == MapTaskStatus.PAUSED) {
            return;
        }
        if (status == MapTaskStatus.WRITING) {
            pollWrite(server);
            return;
        }
        // The level is looked up again on every tick, so an unloaded dimension fails the task
        // instead of scanning a stale level.
        ServerLevel level = server.m_129880_(dimension);
        if (level == null) {
            fail(server, "Source dimension is no longer available");
            return;
        }
        int blockBudget = FenvanexZeroConfig.effectiveSnapshotBlocksPerTick();
        // Converts the millisecond setting to nanoseconds, for example 5 ms becomes 5_000_000.
        long nanoBudget = FenvanexZeroConfig.effectiveSnapshotMillisecondsPerTick() * 1_000_000L;
        long start = System.nanoTime();
        int performed = 0;
        try {
            // A slice stops at whichever comes first: the end of the volume, the block budget, or
            // the time budget. With a time budget of zero, no block is scanned. With a zero-volume
            // selection, the first tick goes straight to beginWrite.
            while (processed < total && performed < blockBudget && System.nanoTime() - start < nanoBudget) {
                // The cast is sound because the constructor limits total to int range.
                scanOne(level, (int) processed);
                processed++;
                performed++;
            }
        } catch (RuntimeException exception) {
            FenvanexZero.LOGGER.error("Unable to scan map snapshot {}", mapId, exception);
            // Any runtime error in a block read or entity save fails the whole task. A partial
            // snapshot is never written.
            fail(server, "Snapshot scan failed: " + safeMessage(exception));
            return;
        }
        if (processed >= total) {
            beginWrite(server);
        }
    }

    private void scanOne(ServerLevel level, int linear) {
        int sx = bounds.sizeX();
        int sz = bounds.sizeZ();
        // Decomposes the linear index with X varying fastest, then Z, then Y. For example, with
        // sizeX 4 and sizeZ 3, linear 17 gives x 1, remaining 4, z 1 and y 1.
        int x = linear % sx;
        int remaining = linear / sx;
        int z = remaining % sz;
        int y = remaining / sz;
        cursor.m_122178_(bounds.min().m_123341_() + x, bounds.min().m_123342_() + y,
                bounds.min().m_123343_() + z);
        BlockState state = level.m_8055_(cursor);
        // A state seen before reuses its index. A new state is appended, so its index is the
        // palette size before the add.
        int paletteIndex = paletteLookup.computeIfAbsent(state, ignored -> {
            int next = palette.size();
            palette.add(state);
            return next;
        });
        blockIndices[linear] = paletteIndex;
        BlockEntity blockEntity = level.m_7702_(cursor);
        if (blockEntity != null) {
            CompoundTag data = blockEntity.m_187480_();
            // Strips the absolute x, y and z keys, so the entry depends only on the relative Pos
            // below and not on where the selection sat in the world.
            data.m_128473_("x");
            data.m_128473_("y");
            data.m_128473_("z");
            CompoundTag entry = new CompoundTag();
            entry.m_128385_("Pos", new int[]{x, y, z});
            entry.m_128365_("Data", data);
            blockEntities.add(entry);
        }
    }

    private void beginWrite(MinecraftServer server) {
        ServerLevel level = server.m_129880_(dimension);
        if (level == null) {
            fail(server, "Source dimension is no longer available");
            return;
        }
        try {
            stage = "Compiling mode layers";
            // The compiler receives the finished palette and index array. Any excluded indices it
            // returns refer to this same linear layout.
            convoyCompile = ConvoyMapCompiler.compile(mapId, level, bounds, anchor,
                    palette, blockIndices);
            if (convoyCompile.present()) {
                excludeConvoyTrainFromBaseSnapshot(convoyCompile);
            }
        } catch (RuntimeException exception) {
            FenvanexZero.LOGGER.error("Unable to compile Convoy layer for map {}", mapId, exception);
            fail(server, "Convoy map compilation failed: " + safeMessage(exception));
            return;
        }
        // The status becomes WRITING only after compilation succeeds. From here pause and cancel
        // refuse, and tick only polls.
        status = MapTaskStatus.WRITING;
        stage = "Compressing snapshot";
        notifyPlayer(server, "§eScanning complete. Compressing §f" + mapId + "§e..."
                + (convoyCompile.present() ? " §8(Convoy layer compiled)" : ""));
        // The palette is serialised after the exclusion step, so any air state it appended is
        // included.
        ListTag paletteTag = new ListTag();
        for (BlockState state : palette) {
            paletteTag.add(NbtUtils.m_129202_(state));
        }
        // The anchor is stored relative to the minimum corner. For example, a min of (100, 64,
        // 200) and an anchor of (102, 64, 205) give (2, 0, 5).
        int anchorX = anchor.m_123341_() - bounds.min().m_123341_();
        int anchorY = anchor.m_123342_() - bounds.min().m_123342_();
        int anchorZ = anchor.m_123343_() - bounds.min().m_123343_();
        CompoundTag root = new CompoundTag();
        root.m_128405_("FormatVersion", 1);
        root.m_128359_("Id", mapId);
        root.m_128359_("SourceDimension", dimension.m_135782_().toString());
        root.m_128385_("Size", new int[]{bounds.sizeX(), bounds.sizeY(), bounds.sizeZ()});
        root.m_128385_("Anchor", new int[]{anchorX, anchorY, anchorZ});
        root.m_128365_("Palette", paletteTag);
        root.m_128385_("Blocks", blockIndices);
        root.m_128365_("BlockEntities", blockEntities);
        MapSnapshotManifest manifest = MapSnapshotStore.createManifest(mapId,
                dimension.m_135782_().toString(), bounds.sizeX(), bounds.sizeY(), bounds.sizeZ(),
                anchorX, anchorY, anchorZ, palette.size(), blockEntities.size());
        // Only the file write leaves the server thread. The root tag, manifest and compile result
        // are all complete before dispatch and are not modified afterwards.
        writeFuture = CompletableFuture.runAsync(() -> {
            try {
                MapSnapshotStore.write(mapId, root, manifest, convoyCompile);
            } catch (IOException exception) {
                // Wraps the checked exception so that join in pollWrite rethrows it as a
                // CompletionException carrying the IOException as its cause.
                throw new CompletionException(exception);
            }
        }, MapIoExecutor.executor());
    }

    private void excludeConvoyTrainFromBaseSnapshot(ConvoyMapCompileResult result) {
        // Adds the air state to the palette the same way scanOne does, reusing its index if air
        // was already scanned.
        int air = paletteLookup.computeIfAbsent(Blocks.f_50016_.m_49966_(), ignored -> {
            int next = palette.size();
            palette.add(Blocks.f_50016_.m_49966_());
            return next;
        });
        // Indices outside the array are skipped instead of throwing.
        for (int linear : result.excludedSnapshotIndices()) {
            if (linear >= 0 && linear < blockIndices.length) {
                blockIndices[linear] = air;
            }
        }
        // Iterates backwards so that removing an entry does not shift the positions still to be
        // visited.
        for (int index = blockEntities.size() - 1; index >= 0; index--) {
            CompoundTag entry = blockEntities.m_128728_(index);
            int[] position = entry.m_128465_("Pos");
            if (position.length != 3) {
                continue;
            }
            // Rebuilds the linear index from a relative Pos using the inverse of scanOne's
            // decomposition. For example, Pos (1, 1, 1) with sizeX 4 and sizeZ 3 gives 1 + 4 × (1
            // + 3 × 1) = 17.
            int linear = position[0] + bounds.sizeX() * (position[2] + bounds.sizeZ() * position[1]);
            if (result.excludedSnapshotIndices().contains(linear)) {
                blockEntities.remove(index);
            }
        }
    }

    private void pollWrite(MinecraftServer server) {
        // Returns until the background write finishes, so join below never blocks the server
        // thread.
        if (writeFuture == null || !writeFuture.isDone()) {
            return;
        }
        try {
            // Rethrows a failed write as the CompletionException handled below.
            writeFuture.join();
            status = MapTaskStatus.COMPLETED;
            stage = "Completed";
            if (!completionMessageSent) {
                completionMessageSent = true;
                notifyPlayer(server, "§aMap snapshot saved: §f" + mapId
                        + " §8(" + bounds.sizeX() + "×" + bounds.sizeY() + "×" + bounds.sizeZ()
                        + ", palette " + palette.size()
                        + ", block entities " + blockEntities.size() + ")"
                        + (convoyCompile.present()
                        ? " §8| §6Convoy train: §f" + convoyCompile.definition().trainBlockCount + " blocks, " + convoyCompile.definition().glueVolumeCount + " glue volumes"
                        : ""));
            }
        } catch (CompletionException exception) {
            // Reports the wrapped cause, such as the IOException, when there is one, instead of
            // the wrapper.
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            FenvanexZero.LOGGER.error("Unable to write map snapshot {}", mapId, cause);
            fail(server, "Snapshot write failed: " + safeMessage(cause));
        }
    }

    /**
     * Puts the task in a terminal state, records the reason for view(), and tells the owner if
     * they are online.
     */
    private void fail(MinecraftServer server, String message) {
        status = MapTaskStatus.FAILED;
        stage = "Failed";
        error = message;
        notifyPlayer(server, "§c" + message);
    }

    @Override
    public boolean pause() {
        // Only a running scan can be paused. Once the write is dispatched it cannot be held back.
        if (terminal() || status == MapTaskStatus.WRITING || status == MapTaskStatus.PAUSED) {
            return false;
        }
        statusBeforePause = status;
        status = MapTaskStatus.PAUSED;
        stage = "Paused: " + stage;
        return true;
    }

    @Override
    public boolean resume() {
        if (status != MapTaskStatus.PAUSED) {
            return false;
        }
        status = statusBeforePause;
        // Resuming a scan restores the plain scanning stage. Any other restored status strips the
        // "Paused: " prefix that pause() added.
        stage = status == MapTaskStatus.RUNNING ? "Scanning blocks" : stage.replaceFirst("^Paused: ", "");
        return true;
    }

    @Override
    public boolean cancel() {
        if (terminal()) {
            return false;
        }
        if (status == MapTaskStatus.WRITING) {
            // The async write has already been dispatched, so it is left to finish.
            return false;
        }
        status = MapTaskStatus.CANCELLED;
        stage = "Cancelled";
        error = "Cancelled by administrator";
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
        // The snapshot reports progress as blocks scanned out of the total volume.
        return new MapTaskView(type(), status, mapId, processed, total, stage, error);
    }

    /**
     * The owner is found by UUID in the player list. Messages to an offline owner are dropped.
     */
    private void notifyPlayer(MinecraftServer server, String message) {
        ServerPlayer player = server.m_6846_().m_11259_(ownerId);
        if (player != null) {
            player.m_213846_(LocalizedText.component(
                    player, "§6FenvanexZERO §8» §r" + message));
        }
    }

    /**
     * Falls back to the exception's simple class name when it carries no message, so the text
     * shown to the player is never "null".
     */
    private static String safeMessage(Throwable throwable) {
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }
}
