// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.PlayerRenderer: only the members that the mod calls.
// Renders nothing: the host has no models or GPU.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer {
    // the render layers (armour, held items ...) drawn over the body
    protected final List<Object> f_115291_ = new ArrayList<>();
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
    }

    // getTextureLocation: the player's skin
    public ResourceLocation m_5478_(AbstractClientPlayer player) {
        return DefaultPlayerSkin.m_118627_(player.m_20148_());
    }

    // shouldShowName
    protected boolean m_6512_(AbstractClientPlayer player) {
        return !player.m_20145_();
    }

    // isBodyVisible
    protected boolean m_5933_(AbstractClientPlayer player) {
        return !player.m_20145_();
    }

    // render
    public void m_7392_(AbstractClientPlayer player, float yaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int packedLight) {
    }
}
