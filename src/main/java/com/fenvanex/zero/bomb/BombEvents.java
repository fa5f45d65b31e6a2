/*
 * Event handlers that pass bomb item activity to the BombManager singleton. Stopped use is
 * neutralized, pickups are gated by canPickup, and bomb item entities joining a level or tossed by
 * a player are reported through itemEntityCreated. Logins go to playerConnected. Each item handler
 * returns early unless BombManager.isBomb accepts the item.
 */
package com.fenvanex.zero.bomb;

import com.fenvanex.zero.integration.LrTacticalBridge;
import com.fenvanex.zero.notification.PlayerNotificationService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class BombEvents {
    /**
     * HIGHEST priority runs this before lower-priority listeners of the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStopUsing(LivingEntityUseItemEvent.Stop event) {
        if (!BombManager.isBomb(event.getItem())) return;
        // Stopping use of the objective bomb must not trigger the tactical C4 release.
        LrTacticalBridge.neutralizeObjectiveC4Release(event.getItem());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPickup(EntityItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!BombManager.isBomb(event.getItem().m_32055_())) return;
        if (!BombManager.get().canPickup(player, event.getItem().m_32055_())) {
            // Cancelling leaves the item entity where it is, and the player gets an action-bar
            // message under the key bomb_pickup_denied.
            event.setCanceled(true);
            PlayerNotificationService.actionBar(player, "bomb_pickup_denied", 80, 50,
                    "§cБомбу могут подобрать только живые атакующие");
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Skips levels for which m_5776_ returns true; otherwise every bomb item entity joining a
        // level is reported.
        if (event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof ItemEntity item && BombManager.isBomb(item.m_32055_()))
            BombManager.get().itemEntityCreated(item);
    }

    @SubscribeEvent
    public static void onToss(ItemTossEvent event) {
        // Tosses by players that are not ServerPlayer instances are ignored, so no notification is
        // sent for them.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!BombManager.isBomb(event.getEntity().m_32055_())) return;
        BombManager.get().itemEntityCreated(event.getEntity());
        PlayerNotificationService.actionBar(player, "bomb_dropped", 80, 50, "§eБомба выброшена");
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Every server player login is passed on, whether or not that player holds the bomb.
        if (event.getEntity() instanceof ServerPlayer player) BombManager.get().playerConnected(player);
    }

    private BombEvents() {}
}
