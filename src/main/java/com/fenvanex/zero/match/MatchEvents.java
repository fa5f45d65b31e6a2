/*
 * Forge handlers that reset a server player's radar viewing state on login and logout, then tell
 * the match, HUD, objective and notification services about the connection change.
 */
package com.fenvanex.zero.match;

import com.fenvanex.zero.hud.HudSyncManager;
import com.fenvanex.zero.mode.searchdestroy.SearchDestroyRadarManager;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.objective.ObjectiveVisualizationManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MatchEvents {
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer entities are handled; any other entity makes the handler do nothing.
        if (event.getEntity() instanceof ServerPlayer player) {
            // The radar entry is dropped on both login and logout, so none carries over across a
            // reconnect.
            SearchDestroyRadarManager.get().forgetViewer(player.m_20148_());
            FenvanexZeroNetwork.sendServerConfig(player);
            MatchManager.get().playerConnectionChanged(player, true);
            HudSyncManager.get().syncNow(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SearchDestroyRadarManager.get().forgetViewer(player.m_20148_());
            // Logout reports the disconnect to the match, then clears HUD, objective and
            // notification state.
            MatchManager.get().playerConnectionChanged(player, false);
            HudSyncManager.get().playerDisconnected(player.m_20148_());
            ObjectiveVisualizationManager.clear(player.m_20148_());
            PlayerNotificationService.clear(player);
        }
    }

    private MatchEvents() {
    }
}
