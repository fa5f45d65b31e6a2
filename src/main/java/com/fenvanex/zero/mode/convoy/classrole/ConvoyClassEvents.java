/*
 * Forwards Forge events to ConvoyAbilityManager's shared instance. A hurt event is first checked
 * for turret arrow damage to cancel. If it is not cancelled, a hurt player's ability state is
 * updated and the damage is modified before the hit is recorded. Left-clicking or breaking an
 * engineer structure becomes a structure hit and cancels the vanilla action. Every right-click on
 * a structure block is cancelled, and only the mechanic wrench runs the engineer action. Hits and
 * successful wrench use release spawn protection through SpawnManager. Explosions and logouts are
 * passed through.
 */
package com.fenvanex.zero.mode.convoy.classrole;

import com.fenvanex.zero.map.item.FenvanexZeroItems;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.spawn.SpawnManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ConvoyClassEvents {
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Stops when m_5776_() reports true for the entity's level, or when the amount is not
        // positive, so zero damage never reaches the manager.
        if (event.getEntity().m_9236_().m_5776_() || event.getAmount() <= 0.0f) {
            return;
        }

        // This check runs first so that a cancelled hit is neither counted as player damage nor
        // recorded.
        if (ConvoyAbilityManager.get().shouldCancelTurretArrowDamage(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }

        if (event.getEntity() instanceof ServerPlayer player) {
            ConvoyAbilityManager.get().onPlayerHurt(player);
            // onPlayerHurt runs before modifyIncomingDamage, and the returned value replaces the
            // event amount.
            event.setAmount(ConvoyAbilityManager.get().modifyIncomingDamage(player, event.getAmount()));
        }

        // Runs for any entity and records the amount after any player modification.
        ConvoyAbilityManager.get().recordTurretArrowHit(event.getEntity(), event.getSource(), event.getAmount());
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Only a hit the manager accepts is cancelled; other left-clicks continue normally.
        if (ConvoyAbilityManager.get().onEngineerStructureHit(player, event.getPos())) {
            SpawnManager.get().releaseProtectionOnAction(player, "атака сооружения");
            event.setCanceled(true);
        }
    }

    /**
     * HIGHEST priority makes the cancellation happen before listeners at normal priority see the
     * click.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!ConvoyAbilityManager.get().isEngineerStructureBlock(level, event.getPos())) {
            return;
        }

        // Every interaction with a structure block counts as a player action, with or without the
        // wrench.
        ConvoyAbilityManager.get().onPlayerAction(player, "Взаимодействие");
        // The wrench path runs when the held stack passes m_150930_ against MECHANIC_WRENCH.
        if (event.getItemStack().m_150930_(FenvanexZeroItems.MECHANIC_WRENCH.get())) {
            MatchActionResult result = ConvoyAbilityManager.get().handleEngineerWrench(
                    player,
                    event.getPos(),
                    event.getFace(),
                    player.m_6144_()
            );
            // The §a and §c codes colour the result green on success and red on failure.
            player.m_5661_(Component.m_237113_(
                    (result.success() ? "§a" : "§c") + result.message()
            ), true);
            if (result.success()) {
                SpawnManager.get().releaseProtectionOnAction(player, "инженерное действие");
            }
            // SUCCESS marks the click as handled even when the wrench action failed.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // Without the wrench, interacting with a structure is blocked with FAIL.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    @SubscribeEvent
    public static void onBreakBlock(BlockEvent.BreakEvent event) {
        if (event.getLevel().m_5776_() || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // Mirrors the left-click handler: breaking a structure becomes a hit, and the cancel keeps
        // the block in place.
        if (ConvoyAbilityManager.get().onEngineerStructureHit(player, event.getPos())) {
            SpawnManager.get().releaseProtectionOnAction(player, "атака сооружения");
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // The detonation's affected block list is handed to the manager for engineer
            // structures.
            ConvoyAbilityManager.get().onEngineerExplosion(level, event.getAffectedBlocks());
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Lets the manager clear its per-player state when a server player leaves.
            ConvoyAbilityManager.get().onPlayerDisconnected(player);
        }
    }

    private ConvoyClassEvents() {
    }
}
