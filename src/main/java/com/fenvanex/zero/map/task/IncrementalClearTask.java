/*
 * Clears a selected region across many server ticks in up to three phases: non-player entities per
 * chunk column, then blocks section by section, then a follow-up pass over only the positions
 * whose block was replaced. tick dispatches on the current phase. Each phase stops when it hits
 * its per-tick count budget or a millisecond deadline from config, and keeps a cursor in fields so
 * the next tick resumes where it stopped. Chunks touched along the way are held by one
 * ChunkForceLease, which is released on completion, failure or cancel. pause, resume and cancel
 * only change status and stage, and view reports progress against total.
 */
package com.fenvanex.zero.map.task;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.map.deployment.MapDeploymentSavedData;
import com.fenvanex.zero.map.selection.SelectionBounds;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

final class IncrementalClearTask implements RegionMapTask {
    /**
     * Flag set passed with every air write in clearOne; the air-with-block-entity case passes 2 on
     * its own instead.
     */
    private static final int UPDATE_FLAGS = 2 | 16 | 32;
    private final UUID ownerId;
    private final String taskId;
    private final ResourceKey<Level> dimension;
    private final SelectionBounds bounds;
    private final MapClearMode mode;
    private final String deploymentId;
    private final ClearSectionPlan plan;
    /**
     * Progress denominator: the region volume when blocks are cleared, otherwise the chunk column
     * count with a floor of 1, so an entity-only clear over zero columns still has total 1 and
     * reports done.
     */
    private final long total;
    private final ChunkForceLease chunkLease = new ChunkForceLease();
    /**
     * Shared mutable position reused by positionFor, so a returned BlockPos is only valid until
     * the next positionFor call.
     */
    private final BlockPos.MutableBlockPos workCursor = new BlockPos.MutableBlockPos();

    private long processed;
    private long changedBlocks;
    private MapTaskStatus status = MapTaskStatus.RUNNING;
    private String stage;
    private String error = "";
    private Phase phase;

    /**
     * Entity-phase cursor: the current column, the entities collected from it and the next one to
     * handle, kept across ticks.
     */
    private int entityChunkIndex;
    private List<Entity> entitiesToClear = List.of();
    private int entityIndex;

    /**
     * Block-phase cursor: the current section and the next local offset inside it.
     */
    private int sectionIndex;
    private int sectionOffset;

    private int lightingSectionIndex;
    private int lightingOffset;
    /**
     * Remembered from the last tick so releaseChunks can release the lease from pause-free paths
     * like cancel; it stays null if no tick has run, when nothing was acquired.
     */
    private ServerLevel activeLevel;

    IncrementalClearTask(UUID ownerId, String taskId, ResourceKey<Level> dimension, SelectionBounds bounds, MapClearMode mode, String deploymentId) {
        this.ownerId = ownerId;
        this.taskId = taskId;
        this.dimension = dimension;
        this.bounds = bounds;
        this.mode = mode;
        this.deploymentId = deploymentId;
        this.plan = ClearSectionPlan.create(bounds);
        this.total = mode.clearsBlocks() ? bounds.volume() : Math.max(1, plan.chunks().size());
        this.phase = mode.clearsEntities() ? Phase.ENTITIES : Phase.BLOCKS;
        stage = phase == Phase.ENTITIES ? "Streaming entity chunks" : "Streaming clear sections top-down";
    }

    @Override public UUID ownerId() { return ownerId; }
    @Override public String mapId() { return taskId; }
    @Override public MapTaskType type() { return MapTaskType.CLEAR; }
    @Override public MapTaskStatus status() { return status; }
    @Override public ResourceKey<Level> dimension() { return dimension; }
    @Override public SelectionBounds bounds() { return bounds; }

    @Override
    public void tick(MinecraftServer server) {
        // A paused or finished task does nothing, and its cursors stay as they are for resume.
        if (terminal() || status == MapTaskStatus.PAUSED) return;
        ServerLevel level = server.m_129880_(dimension);
        if (level == null) {
            fail(server, "Target dimension is no longer available");
            return;
        }
        activeLevel = level;
        try {
            switch (phase) {
                case ENTITIES -> clearEntities(server, level);
                case BLOCKS -> clearBlocks(server, level);
                case LIGHTING -> finalizeLighting(server, level);
            }
        } catch (RuntimeException exception) {
            FenvanexZero.LOGGER.error("Unable to clear FenvanexZERO map region {}", taskId, exception);
            fail(server, "Map clear failed: " + safeMessage(exception));
        }
    }

    private void clearEntities(MinecraftServer server, ServerLevel level) {
        int budget = FenvanexZeroConfig.effectiveClearEntitiesPerTick();
        long deadline = System.nanoTime() + FenvanexZeroConfig.effectiveClearMillisecondsPerTick() * 1_000_000L;
        int handled = 0;
        // Stops on whichever comes first: all columns done, the entity budget, or the deadline; a
        // column is collected once and then worked through over as many ticks as needed.
        while (entityChunkIndex < plan.chunks().size() && handled < budget && System.nanoTime() < deadline) {
            if (entityIndex >= entitiesToClear.size()) {
                ClearSectionPlan.ChunkColumn column = plan.chunks().get(entityChunkIndex);
                chunkLease.acquireChunk(level, column.chunkX(), column.chunkZ());
                entitiesToClear = collectEntities(level, column);
                entityIndex = 0;
                // An empty column is finished at once without using budget, so many empty columns
                // can pass in one tick.
                if (entitiesToClear.isEmpty()) {
                    entityChunkCompleted();
                    continue;
                }
            }
            Entity entity = entitiesToClear.get(entityIndex++);
            if (entity != null && !entity.m_213877_() && !(entity instanceof Player)) entity.m_146870_();
            handled++;
            if (entityIndex >= entitiesToClear.size()) entityChunkCompleted();
        }
        // Returns while columns remain; once all are done, either completes (entity-only mode) or
        // resets processed for the block phase, whose total counts blocks, not columns.
        if (entityChunkIndex < plan.chunks().size()) return;
        if (!mode.clearsBlocks()) {
            processed = total;
            complete(server);
            return;
        }
        processed = 0;
        phase = Phase.BLOCKS;
        stage = "Streaming clear sections top-down";
    }

    private List<Entity> collectEntities(ServerLevel level, ClearSectionPlan.ChunkColumn column) {
        // Box covering the column's full X/Z block range and the selection's Y range; the +1.0 on
        // each max makes the far blocks' whole volume count.
        AABB area = new AABB(column.minX(), bounds.min().m_123342_(), column.minZ(), column.maxX() + 1.0, bounds.max().m_123342_() + 1.0, column.maxZ() + 1.0);
        return level.m_6249_((Entity) null, area, entity -> !(entity instanceof Player));
    }

    private void entityChunkCompleted() {
        entityChunkIndex++;
        entitiesToClear = List.of();
        entityIndex = 0;
        // Only in entity-only mode does the column count drive progress, capped at total.
        if (!mode.clearsBlocks()) processed = Math.min(total, entityChunkIndex);
    }

    private void clearBlocks(MinecraftServer server, ServerLevel level) {
        int blockBudget = FenvanexZeroConfig.effectiveClearBlocksPerTick();
        // Reads may outrun writes by up to 8x, capped at 131072 but never below the write budget.
        // Example: budget 1000 gives 8000 comparisons; 20000 gives 131072; 200000 gives 200000.
        int comparisonBudget = Math.max(blockBudget, Math.min(131072, blockBudget * 8));
        long deadline = System.nanoTime() + FenvanexZeroConfig.effectiveClearMillisecondsPerTick() * 1_000_000L;
        int writes = 0;
        int compared = 0;
        while (sectionIndex < plan.sections().size() && writes < blockBudget && compared < comparisonBudget && System.nanoTime() < deadline) {
            ClearSectionPlan.Section section = plan.sections().get(sectionIndex);
            // A fully walked section adds its whole volume to processed in one step.
            if (sectionOffset >= section.volume()) {
                processed = Math.min(total, processed + section.volume());
                sectionIndex++;
                sectionOffset = 0;
                continue;
            }

            LevelChunk chunk = chunkLease.acquireChunk(level, section.chunkX(), section.chunkZ());
            // Skip sections that contain nothing but air
            if (sectionOffset == 0 && chunk.m_183278_(level.m_151566_(section.sectionY())).m_188008_()) {
                processed = Math.min(total, processed + section.volume());
                sectionIndex++;
                continue;
            }

            int localOffset = sectionOffset++;
            // Section-local offset is mapped to a region-wide index that positionFor decodes.
            int linearIndex = section.linearIndexTopDown(localOffset, bounds.sizeX(), bounds.sizeZ());
            if (clearOne(level, chunk, section, localOffset, linearIndex)) writes++;
            compared++;
        }

        if (sectionIndex < plan.sections().size()) return;
        processed = total;
        // With nothing replaced, the lighting pass has no work, so the task completes directly.
        if (changedBlocks == 0L) {
            complete(server);
            return;
        }
        phase = Phase.LIGHTING;
        status = MapTaskStatus.FINALIZING;
        stage = "Finalizing removed blocks";
        lightingSectionIndex = 0;
        lightingOffset = 0;
    }

    /**
     * Returns true when the position needed work. Air holding a block entity counts as a write but
     * is not marked changed; only a successful air write sets the changed bit and bumps
     * changedBlocks.
     */
    private boolean clearOne(ServerLevel level, LevelChunk chunk, ClearSectionPlan.Section section, int localOffset, int linearIndex) {
        BlockPos position = positionFor(linearIndex);
        BlockState state = chunk.m_8055_(position);
        BlockEntity blockEntity = level.m_7702_(position);
        if (state.m_60795_() && blockEntity == null) return false;
        if (blockEntity != null) level.m_46747_(position);
        if (state.m_60795_()) {
            level.m_7260_(position, state, state, 2);
            return true;
        }
        if (!level.m_7731_(position, Blocks.f_50016_.m_49966_(), UPDATE_FLAGS)) return false;
        section.changed().set(localOffset);
        changedBlocks++;
        return true;
    }

    private void finalizeLighting(MinecraftServer server, ServerLevel level) {
        int budget = FenvanexZeroConfig.effectiveFinalizeBlocksPerTick();
        long deadline = System.nanoTime() + FenvanexZeroConfig.effectiveClearMillisecondsPerTick() * 1_000_000L;
        int handled = 0;
        // Walks only set bits of each section's changed set via nextSetBit; lightingOffset stores
        // one past the last handled bit, so the next tick picks up after it.
        while (lightingSectionIndex < plan.sections().size() && handled < budget && System.nanoTime() < deadline) {
            ClearSectionPlan.Section section = plan.sections().get(lightingSectionIndex);
            int localOffset = section.changed().nextSetBit(lightingOffset);
            if (localOffset < 0) {
                lightingSectionIndex++;
                lightingOffset = 0;
                continue;
            }
            // Re-acquired because later sections may be in other chunks than the last block-phase
            // section.
            chunkLease.acquireChunk(level, section.chunkX(), section.chunkZ());
            int linearIndex = section.linearIndexTopDown(localOffset, bounds.sizeX(), bounds.sizeZ());
            BlockPos position = positionFor(linearIndex);
            level.m_7726_().m_7827_().m_7174_(position);
            level.m_6289_(position, Blocks.f_50016_);
            lightingOffset = localOffset + 1;
            handled++;
        }
        if (lightingSectionIndex >= plan.sections().size()) complete(server);
    }

    /**
     * Decodes with X varying fastest, then Z, then Y. Example: sizeX 10, sizeZ 4, index 57 gives x
     * 7, remainder 5, z 1, y 1, all added to bounds.min().
     */
    private BlockPos positionFor(int linearIndex) {
        int sizeX = bounds.sizeX();
        int sizeZ = bounds.sizeZ();
        int relativeX = linearIndex % sizeX;
        int remainder = linearIndex / sizeX;
        int relativeZ = remainder % sizeZ;
        int relativeY = remainder / sizeZ;
        return workCursor.m_122178_(bounds.min().m_123341_() + relativeX, bounds.min().m_123342_() + relativeY, bounds.min().m_123343_() + relativeZ);
    }

    private void complete(MinecraftServer server) {
        status = MapTaskStatus.COMPLETED;
        stage = "Completed";
        releaseChunks();
        // The deployment record is removed only when blocks were cleared and an id is present and
        // not blank.
        if (mode.clearsBlocks() && deploymentId != null && !deploymentId.isBlank()) {
            MapDeploymentSavedData.get(server).remove(deploymentId);
        }
        notifyPlayer(server, "§aMap region cleared: §f" + taskId);
    }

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
        // Refuses finished or already paused tasks, so the return tells the caller whether
        // anything changed.
        if (terminal() || status == MapTaskStatus.PAUSED) return false;
        status = MapTaskStatus.PAUSED;
        stage = "Paused";
        return true;
    }

    @Override
    public boolean resume() {
        if (status != MapTaskStatus.PAUSED) return false;
        // Restores FINALIZING for the lighting phase and RUNNING otherwise, with the stage text
        // matching the constructor's.
        status = phase == Phase.LIGHTING ? MapTaskStatus.FINALIZING : MapTaskStatus.RUNNING;
        stage = switch (phase) {
            case ENTITIES -> "Streaming entity chunks";
            case BLOCKS -> "Streaming clear sections top-down";
            case LIGHTING -> "Finalizing removed blocks";
        };
        return true;
    }

    @Override
    public boolean cancel() {
        // Stops at once without undoing any work; cursors are left as they were.
        if (terminal()) return false;
        status = MapTaskStatus.CANCELLED;
        stage = "Cancelled";
        error = "Cancelled by administrator. The region may be partially cleared.";
        releaseChunks();
        return true;
    }

    @Override public boolean terminal() { return status == MapTaskStatus.COMPLETED || status == MapTaskStatus.CANCELLED || status == MapTaskStatus.FAILED; }

    @Override
    public MapTaskView view() {
        long visibleProcessed = processed;
        // During the block phase adds the current section's walked offsets. Example: processed
        // 4096 and sectionOffset 100 show 4196, capped by section volume and total.
        if (phase == Phase.BLOCKS && sectionIndex < plan.sections().size()) {
            visibleProcessed = Math.min(total, visibleProcessed + Math.min(sectionOffset, plan.sections().get(sectionIndex).volume()));
        }
        return new MapTaskView(type(), status, taskId, visibleProcessed, total, stage, error);
    }

    private void notifyPlayer(MinecraftServer server, String message) {
        // Only an online owner is told; otherwise the message is dropped.
        ServerPlayer player = server.m_6846_().m_11259_(ownerId);
        if (player != null) player.m_213846_(LocalizedText.component(player, "§6FenvanexZERO §8» §r" + message));
    }

    private static String safeMessage(Throwable throwable) {
        // Falls back to the exception's simple class name when it has no message.
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }

    /**
     * Phases run in this order; ENTITIES is skipped when the mode keeps entities, and LIGHTING is
     * entered only after at least one block was replaced.
     */
    private enum Phase { ENTITIES, BLOCKS, LIGHTING }
}
