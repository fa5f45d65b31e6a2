/*
 * Replaces the normal player render for disguised players with a dedicated renderer that draws
 * them with another player's look and equipment. initialize must run first to build the wide- and
 * slim-model renderers from the renderer context; until then the handler does nothing. At highest
 * priority the handler cancels the standard render, swaps each equipment slot to the disguise item
 * from ClientConvoyDisguiseState, draws with the chosen renderer, then puts the real items back.
 */
package com.fenvanex.zero.client.convoyclass;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lozariszero", value = Dist.CLIENT)
public final class ClientConvoyDisguiseRenderer {

    private static ConvoyDisguisePlayerRenderer wideRenderer;
    private static ConvoyDisguisePlayerRenderer slimRenderer;
    /**
     * Re-entry guard, true only while the disguise renderer draws, so any RenderPlayerEvent raised
     * during that draw is not handled again.
     */
    private static boolean renderingDisguise;

    private ClientConvoyDisguiseRenderer() {}

    public static void initialize(EntityRendererProvider.Context context) {
        wideRenderer = new ConvoyDisguisePlayerRenderer(context, false);
        slimRenderer = new ConvoyDisguisePlayerRenderer(context, true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        // Leaves events that another handler has already canceled alone.
        if (renderingDisguise || event.isCanceled()) {
            return;
        }
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) {
            return;
        }
        if (!ClientConvoyDisguiseState.isDisguised(player.m_20148_())) {
            return;
        }
        // The model shape follows the disguise source's skin, not the target's own.
        ConvoyDisguisePlayerRenderer renderer = ClientConvoyDisguiseState.slim(player.m_20148_())
                ? slimRenderer
                : wideRenderer;
        // Null until initialize has run.
        if (renderer == null) {
            return;
        }

        // Canceled before drawing so the regular player renderer does not also draw the real
        // appearance.
        event.setCanceled(true);
        Map<EquipmentSlot, ItemStack> original = new EnumMap<>(EquipmentSlot.class);
        try {
            renderingDisguise = true;
            // Temporarily swap in the disguise equipment, restored after rendering
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // The original map is filled slot by slot, so if a call throws midway, the finally
                // block restores only the slots already swapped.
                original.put(slot, player.m_6844_(slot).m_41777_());
                player.m_8061_(slot, ClientConvoyDisguiseState.item(player.m_20148_(), slot));
            }
            float bodyYaw = Mth.m_14189_(event.getPartialTick(), player.f_20884_, player.f_20883_);
            renderer.m_7392_(player, bodyYaw, event.getPartialTick(), event.getPoseStack(),
                    event.getMultiBufferSource(), event.getPackedLight());
        } finally {
            // Running in finally, the real equipment and the guard flag are restored even if
            // rendering throws.
            for (Map.Entry<EquipmentSlot, ItemStack> entry : original.entrySet()) {
                player.m_8061_(entry.getKey(), entry.getValue());
            }
            renderingDisguise = false;
        }
    }
}
