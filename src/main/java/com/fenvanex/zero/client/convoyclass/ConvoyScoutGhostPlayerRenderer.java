/*
 * Keeps the parent player renderer's setup but empties f_115291_ right after the parent
 * constructor fills it. The two overridden checks delegate to protected helpers that always return
 * false, so subclasses can change either answer.
 */
package com.fenvanex.zero.client.convoyclass;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

/**
 * Player renderer that draws no body, no render layers and no name tag.
 */
final class ConvoyScoutGhostPlayerRenderer extends PlayerRenderer
{
    ConvoyScoutGhostPlayerRenderer(EntityRendererProvider.Context context, boolean slim)
    {
        super(context, slim);
        // Runs after super, so every entry the parent constructor added is removed.
        this.f_115291_.clear();
    }

    protected boolean isBodyVisible(AbstractClientPlayer player)
    {
        return false;
    }

    protected boolean shouldShowName(AbstractClientPlayer player)
    {
        return false;
    }

    @Override
    protected boolean m_6512_(AbstractClientPlayer player)
    {
        return shouldShowName(player);
    }

    @Override
    protected boolean m_5933_(AbstractClientPlayer player)
    {
        return isBodyVisible(player);
    }
}
