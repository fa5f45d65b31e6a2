/*
 * Forge handlers that forward block changes on server levels to RoundMapDamageTracker, which
 * records positions to restore after a round. Each handler runs at LOWEST priority and, except for
 * explosions, ignores events that are already cancelled, so changes vetoed by earlier listeners
 * are not recorded.
 */
package com.fenvanex.zero.map.restore;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class RoundMapDamageEvents {
    private RoundMapDamageEvents() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!event.isCanceled() && event.getLevel() instanceof ServerLevel level) {
            // The two-argument mark uses radius 1, so the 3x3x3 cube around the position is
            // journaled.
            RoundMapDamageTracker.mark(level, event.getPos());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!event.isCanceled() && event.getLevel() instanceof ServerLevel level) {
            RoundMapDamageTracker.mark(level, event.getPos());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFluid(BlockEvent.FluidPlaceBlockEvent event) {
        if (!event.isCanceled() && event.getLevel() instanceof ServerLevel level) {
            RoundMapDamageTracker.mark(level, event.getPos());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFarmland(BlockEvent.FarmlandTrampleEvent event) {
        if (!event.isCanceled() && event.getLevel() instanceof ServerLevel level) {
            RoundMapDamageTracker.mark(level, event.getPos());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPiston(PistonEvent.Pre event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Direction direction = event.getDirection();
        BlockPos origin = event.getPos();
        // Covers one block behind the piston through thirteen ahead along its direction, each with
        // radius 1, so pushed or pulled blocks and their destinations fall inside the journal.
        for (int distance = -1; distance <= 13; distance++) {
            RoundMapDamageTracker.mark(level, origin.m_5484_(direction, distance), 1);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Each block the detonation affects is marked with radius 1, so its neighbours are
        // journaled too.
        for (BlockPos position : event.getAffectedBlocks()) {
            RoundMapDamageTracker.mark(level, position, 1);
        }
    }
}
