/*
 * Forge handlers that route player deaths, incoming damage, attacks, interactions and logins to
 * SpawnManager and ConvoyAbilityManager. Death and attack events are canceled whenever
 * SpawnManager reports that it took over the lethal damage or that damage is blocked. Action
 * handlers run at LOWEST priority and skip events that are already canceled, so only actions that
 * survived every other handler release spawn protection or reach the ability manager. Actions are
 * passed on as Russian text labels.
 */
package com.fenvanex.zero.spawn;

import com.fenvanex.zero.mode.convoy.classrole.ConvoyAbilityManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class SpawnEvents {
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // When handleLethalDamage returns true, the death event is canceled, so the player does
        // not die through the normal path.
        if (event.getEntity() instanceof ServerPlayer player
                && SpawnManager.get().handleLethalDamage(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Canceling the attack event stops the incoming damage before it is applied.
        if (event.getEntity() instanceof ServerPlayer player
                && SpawnManager.get().damageBlocked(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        // Running last and checking isCanceled means that attacks canceled by any other handler
        // neither release protection nor count as ability actions.
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            SpawnManager.get().releaseProtectionOnAction(player, "атака");
            ConvoyAbilityManager.get().onPlayerAction(player, "Атака");
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            // Left-clicking a block counts as an attack for abilities but, unlike hitting an
            // entity, does not release spawn protection.
            ConvoyAbilityManager.get().onPlayerAction(player, "Атака");
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        releaseAfterInteraction(event, "использование предмета");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        releaseAfterInteraction(event, "взаимодействие");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        releaseAfterInteraction(event, "взаимодействие");
    }

    /**
     * Shared by the item, block and entity interaction handlers, and applies the same canceled
     * check as the attack handler.
     */
    private static void releaseAfterInteraction(PlayerInteractEvent event, String action) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            SpawnManager.get().releaseProtectionOnAction(player, action);
            ConvoyAbilityManager.get().onPlayerAction(player, action);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SpawnManager.get().playerConnected(player);
        }
    }

    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private SpawnEvents() {
    }
}
