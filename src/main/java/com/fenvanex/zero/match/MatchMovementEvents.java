/*
 * Forge event hooks that run the per-tick match movement lock and competitive movement for server
 * players, and release both when a player logs out.
 */
package com.fenvanex.zero.match;

import com.fenvanex.zero.movement.CompetitiveMovementManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MatchMovementEvents {
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick in the END phase, and only for server-side players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        MatchMovementLockManager.tick(player);
        CompetitiveMovementManager.tick(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The lock anchor is dropped by id for any entity, before the server-player check.
        MatchMovementLockManager.unlock(event.getEntity().m_20148_());
        if (event.getEntity() instanceof ServerPlayer player) {
            CompetitiveMovementManager.release(player);
        }
    }

    private MatchMovementEvents() {}
}
