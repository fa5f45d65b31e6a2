/*
 * Forge event handlers that enforce match equipment rules by forwarding each event to
 * ModeEquipmentManager or CompetitiveLoadoutManager. Tosses of protected gear are cancelled and
 * the item is returned to the player. Pickups are either denied or placed into main storage
 * directly. Opening external containers can be refused, and item entities spawned on the server
 * side can be removed as soon as they join a level. Each refusal sends the player an action-bar
 * message.
 */
package com.fenvanex.zero.playerclass;

import com.fenvanex.zero.buy.CompetitiveLoadoutManager;
import com.fenvanex.zero.equipment.InventoryPlacement;
import com.fenvanex.zero.equipment.ModeEquipmentManager;
import com.fenvanex.zero.notification.PlayerNotificationService;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ClassEvents {

    private ClassEvents() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ModeEquipmentManager.get().playerConnected(player);
        }
    }

    /**
     * Runs at HIGHEST priority so the toss is undone before lower-priority listeners act on the
     * dropped entity.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onItemToss(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack dropped = event.getEntity().m_32055_();
        if (!ModeEquipmentManager.get().shouldBlockToss(player, dropped)) {
            return;
        }
        // Copy before the tossed entity is discarded, then hand it back to the player
        ItemStack restored = dropped.m_41777_();
        event.setCanceled(true);
        // The tossed entity is discarded as well as cancelled, so the item is not left in the
        // world while the copy is given back.
        event.getEntity().m_146870_();
        boolean ok = ModeEquipmentManager.get().restoreBlockedToss(player, restored);
        // A failed restore shows a different message with larger display values, 100 and 100
        // instead of 60 and 50.
        PlayerNotificationService.actionBar(player, "equipment_toss_blocked", ok ? 60 : 100, ok ? 50 : 100,
                ok ? "§cМатчевое снаряжение нельзя выбрасывать"
                        : "§cНе удалось вернуть матчевое снаряжение. Сообщите администратору");
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onItemPickup(EntityItemPickupEvent event) {
        // Pickups already cancelled by an earlier listener are left alone.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()) {
            return;
        }

        ItemStack stack = event.getItem().m_32055_();
        String problem = CompetitiveLoadoutManager.pickupProblem(player, stack);
        // A blank problem string means the pickup is allowed.
        if (!problem.isBlank()) {
            event.setCanceled(true);
            PlayerNotificationService.actionBar(player, "competitive_pickup_denied", 60, 45, "§c" + problem);
            return;
        }

        // When routing is not required, the normal pickup goes ahead unchanged.
        if (!CompetitiveLoadoutManager.routePickupToStorage(player, stack)) {
            return;
        }

        // Place the item into main storage ourselves instead of the vanilla pickup
        event.setCanceled(true);
        // The event stays cancelled on failure, so with full storage the item stays on the ground
        // instead of going into another slot.
        if (!InventoryPlacement.addToStorage(player.m_150109_(), stack)) {
            PlayerNotificationService.actionBar(player, "ammo_pickup_full", 60, 45,
                    "§cДля патронов нет места в основном инвентаре");
            return;
        }
        // The item entity is removed only after the stack has been placed, then the inventory and
        // both player menus are updated.
        event.getItem().m_146870_();
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        // The player's own f_36095_ menu is never blocked; only other containers are checked.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getContainer() == player.f_36095_) {
            return;
        }
        if (ModeEquipmentManager.get().shouldBlockExternalContainers(player)) {
            player.m_6915_();
            PlayerNotificationService.actionBar(player, "equipment_container_blocked", 60, 50,
                    "§cВнешние контейнеры недоступны с матчевым комплектом");
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Returns early when m_5776_ is true for the level or the entity is not an item entity.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof ItemEntity item)) {
            return;
        }
        // The server is null for a non-ServerLevel level and is passed to the manager as null in
        // that case.
        MinecraftServer server = event.getLevel() instanceof ServerLevel level ? level.m_7654_() : null;
        if (ModeEquipmentManager.get().shouldDiscardSpawnedItem(item.m_32055_(), server)) {
            // The entity is discarded even when the event cannot be cancelled, so the item is
            // removed in both cases.
            item.m_146870_();
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
        }
    }
}
