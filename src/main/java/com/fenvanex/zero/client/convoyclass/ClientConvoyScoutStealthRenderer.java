/*
 * Handles player rendering for scout stealth: players marked hidden are not drawn at all, and
 * players marked ghost are drawn by a dedicated ghost renderer instead of the normal one.
 * initialize builds the wide and slim ghost renderers from the renderer context; until it runs,
 * ghosts fall back to normal rendering. Per-player status comes from
 * ClientConvoyScoutStealthState.
 */
package com.fenvanex.zero.client.convoyclass;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lozariszero", value = Dist.CLIENT)
public final class ClientConvoyScoutStealthRenderer {
    private static ConvoyScoutGhostPlayerRenderer wideGhostRenderer;
    private static ConvoyScoutGhostPlayerRenderer slimGhostRenderer;
    /**
     * Guard set during the ghost draw so any RenderPlayerEvent raised inside it is ignored by this
     * handler.
     */
    private static boolean renderingGhost;

    private ClientConvoyScoutStealthRenderer() {
    }

    public static void initialize(EntityRendererProvider.Context context) {
        wideGhostRenderer = new ConvoyScoutGhostPlayerRenderer(context, false);
        slimGhostRenderer = new ConvoyScoutGhostPlayerRenderer(context, true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        if (renderingGhost || event.isCanceled()) {
            return;
        }
        AbstractClientPlayer player = (AbstractClientPlayer) event.getEntity();
        // Hidden is checked before ghost; canceling with no replacement draw leaves the player
        // unrendered.
        if (ClientConvoyScoutStealthState.isHidden(player.m_20148_())) {
            event.setCanceled(true);
            return;
        }
        if (!ClientConvoyScoutStealthState.isGhost(player.m_20148_())) {
            return;
        }
        // The model shape comes from the player's own m_108564_ value, and only the string "slim"
        // selects the slim renderer.
        ConvoyScoutGhostPlayerRenderer renderer = "slim".equals(player.m_108564_()) ? slimGhostRenderer : wideGhostRenderer;
        if (renderer == null) {
            return;
        }

        event.setCanceled(true);
        // Saved before the change so that finally can put back whatever flag the stealth state or
        // other code had set.
        boolean originalInvisible = player.m_20145_();
        try {
            renderingGhost = true;
            // Ghost renderer needs the player visible; the flag is restored afterwards
            player.m_6842_(false);
            float bodyYaw = Mth.m_14189_(event.getPartialTick(), player.f_20884_, player.f_20883_);
            renderer.m_7392_(
                    player,
                    bodyYaw,
                    event.getPartialTick(),
                    event.getPoseStack(),
                    event.getMultiBufferSource(),
                    event.getPackedLight());
        } finally {
            // Restored in finally so a failure during the draw cannot leave the flag changed or
            // the guard stuck on.
            player.m_6842_(originalInvisible);
            renderingGhost = false;
        }
    }
}
