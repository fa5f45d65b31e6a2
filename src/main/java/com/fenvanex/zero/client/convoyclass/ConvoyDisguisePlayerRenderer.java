package com.fenvanex.zero.client.convoyclass;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Vanilla player model that uses the disguise skin when one is set for the player and never shows
 * name tags.
 */
final class ConvoyDisguisePlayerRenderer extends PlayerRenderer
{
    ConvoyDisguisePlayerRenderer(EntityRendererProvider.Context context, boolean slim)
    {
        super(context, slim);
    }

    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer player)
    {
        // Skin lookup by player UUID; when no disguise is set, the normal player skin is used.
        ResourceLocation disguised = ClientConvoyDisguiseState.skin(player.m_20148_());
        return disguised == null ? super.m_5478_(player) : disguised;
    }

    protected boolean shouldShowName(AbstractClientPlayer player)
    {
        return false;
    }

    /**
     * Name tags are never drawn for players rendered by this renderer.
     */
    @Override
    protected boolean m_6512_(AbstractClientPlayer player)
    {
        return shouldShowName(player);
    }
}
