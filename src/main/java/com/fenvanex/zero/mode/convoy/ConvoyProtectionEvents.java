/*
 * Blocks Create-wrench interactions with the train bound to Convoy. The two entity-interact event
 * handlers both send their event and target to protect, which checks the level, the player, the
 * held item and then ConvoyManager before it cancels.
 */
package com.fenvanex.zero.mode.convoy;

import com.fenvanex.zero.localization.LocalizedText;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class ConvoyProtectionEvents {

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        protect(event, event.getTarget());
    }

    @SubscribeEvent
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        protect(event, event.getTarget());
    }

    private static void protect(PlayerInteractEvent event, Entity target) {
        // Nothing happens when m_5776_ is true for the event's level.
        if (event.getLevel().m_5776_()) return;
        // Only a ServerPlayer is checked, and players for whom m_20310_(2) is true are exempt.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_20310_(2)) return;
        ResourceLocation heldId = ForgeRegistries.ITEMS.getKey(event.getItemStack().m_41720_());
        // The held item's registry key must have m_135827_ equal to "create" and an m_135815_
        // containing "wrench". Empty or unregistered keys pass through.
        if (heldId == null || !"create".equals(heldId.m_135827_()) || !heldId.m_135815_().contains("wrench")) return;
        if (!ConvoyManager.get().protectsBoundTrain(player.m_20194_(), target)) return;
        // Cancelling alone is not enough: the FAIL result is set as well, so the interaction
        // reports failure. The player is then sent the localized message.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        player.m_5661_(LocalizedText
                .component(player, "§cСостав управляется режимом Convoy"), true);
    }

    private ConvoyProtectionEvents() {}
}
