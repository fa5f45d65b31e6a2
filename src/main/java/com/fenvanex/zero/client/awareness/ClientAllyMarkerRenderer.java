/*
 * Each frame at the after-particles stage, this class draws a camera-facing text label above every
 * player that ClientTeamOutlineState accepts as an ally, provided the player is within the
 * configured distance and nothing blocks the view. The loop filters players first by ally status,
 * then by squared distance, then by a block raycast, and hands each survivor to renderMarker.
 * Blend and depth-write settings are switched before the loop and restored after it, so every
 * label shares one state.
 */
package com.fenvanex.zero.client.awareness;

import com.fenvanex.zero.client.convoyclass.ClientConvoyAbilityState;
import com.fenvanex.zero.client.hud.ClientHudState;
import com.fenvanex.zero.config.FenvanexZeroClientConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws a floating label above each ally that is within range and in clear line
 * of sight. Medics additionally see the health percentage of wounded allies,
 * with a background tinted by how badly they are hurt.
 */
@Mod.EventBusSubscriber(modid = "lozariszero", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientAllyMarkerRenderer {
    private static final int TEXT_COLOR = 0xFFF4FAFF;
    private static final int BACKGROUND_COLOR = 0xB012365A;
    private static final float SCALE = 0.0225F;
    private static final double HEAD_OFFSET = 0.72D;

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Nothing is drawn at other render stages or while the outline setting is off.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || !FenvanexZeroClientConfig.TEAM_OUTLINE_ENABLED.get()) return;

        Minecraft minecraft = Minecraft.m_91087_();
        // Drawing is also skipped with no level or local player, with the HUD state hidden, with a
        // client option flag set, or while any screen is open.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || !ClientHudState.snapshot().visible()
                || minecraft.f_91066_.f_92062_
                || minecraft.f_91080_ != null) return;

        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        // The focused entity, or the local player if there is none, is passed to the raycast as
        // its context entity.
        Entity focused = minecraft.m_91288_() != null ? minecraft.m_91288_() : minecraft.f_91074_;
        double maxDistance = FenvanexZeroClientConfig.TEAM_OUTLINE_MAX_DISTANCE.get();
        // Squaring once lets the loop compare squared distances without a square root, so a
        // 64-block setting becomes 4096.
        double maxDistanceSq = maxDistance * maxDistance;
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        boolean drew = false;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Labels are depth-tested but do not write depth, so overlapping labels do not cut into
        // each other; depth writes are turned back on after the loop.
        RenderSystem.depthMask(false);
        for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
            if (!ClientTeamOutlineState.isAlly(player)) continue;

            Vec3 origin = player.m_20318_(event.getPartialTick());
            // The anchor sits HEAD_OFFSET above the player's interpolated position plus the
            // player's height, so it clears the head.
            Vec3 markerPosition = origin.m_82520_(0.0D, player.m_20206_() + HEAD_OFFSET, 0.0D);
            if (cameraPosition.m_82557_(markerPosition) > maxDistanceSq) continue;
            if (!clearLineToMarker(minecraft, focused, cameraPosition, markerPosition)) continue;

            renderMarker(event.getPoseStack(), buffers, minecraft.f_91062_, camera, cameraPosition, markerPosition, player);
            drew = true;
        }
        // The shared buffer source is only told to finish its batch when at least one label was
        // queued.
        if (drew) buffers.m_109911_();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    // Treats a hit right next to the marker as unobstructed.
    private static boolean clearLineToMarker(Minecraft minecraft, Entity focused, Vec3 cameraPosition, Vec3 markerPosition) {
        HitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(
                cameraPosition,
                markerPosition,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                focused));
        // Because the comparison is on squared distance, 0.04 lets a block hit within 0.2 blocks
        // of the marker still count as a clear line.
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(markerPosition) <= 0.04D;
    }

    private static void renderMarker(PoseStack poseStack, MultiBufferSource buffers, Font font, Camera camera, Vec3 cameraPosition, Vec3 markerPosition, AbstractClientPlayer player) {
        String text = I18n.m_118938_("hud.lozariszero.ally_marker");
        int backgroundColor = BACKGROUND_COLOR;
        boolean medicView = "medic".equals(ClientConvoyAbilityState.snapshot().classId());
        // Medic text is used only for wounded players, and the positive-maximum check keeps the
        // division that follows from dividing by zero.
        if (medicView && player.m_21233_() > 0.0F && player.m_21223_() < player.m_21233_()) {
            // For example, 7 health of 20 rounds to 35 percent, which falls in the middle tier
            // below; the clamp keeps the value within 0 to 100.
            int percent = Math.max(0, Math.min(100, Math.round(100.0F * player.m_21223_() / player.m_21233_())));
            text = I18n.m_118938_("hud.lozariszero.medic_ally_marker", percent);
            // Three background tiers are used: below 35 percent, 35 to 64, and 65 or more.
            int background = percent < 35 ? 0x6E2028 : percent < 65 ? 0x6A5420 : 0x235E3B;
            long gameTime = Minecraft.m_91087_().f_91073_ == null ? 0L : Minecraft.m_91087_().f_91073_.m_46467_();
            // The alpha pulses between 168 and 188 with game time, one cycle taking about 22
            // ticks, and is placed above the 24-bit colour.
            int alpha = 0xA8 + (int) Math.round((Math.sin(gameTime * 0.28D) + 1.0D) * 10.0D);
            backgroundColor = (Math.min(0xD0, alpha) << 24) | background;
        }
        poseStack.m_85836_();
        // The pose is shifted by the marker's offset from the camera because the level is drawn
        // relative to the camera position.
        poseStack.m_85837_(
                markerPosition.f_82479_ - cameraPosition.f_82479_,
                markerPosition.f_82480_ - cameraPosition.f_82480_,
                markerPosition.f_82481_ - cameraPosition.f_82481_);
        poseStack.m_252781_(camera.m_253121_());
        // The negative X and Y scale turns the font's downward Y axis upright, so the text reads
        // correctly while facing the camera.
        poseStack.m_85841_(-SCALE, -SCALE, SCALE);

        // Using half the text width as the X offset centres the label on the anchor.
        font.m_271703_(
                text,
                -font.m_92895_(text) / 2.0F,
                0.0F,
                TEXT_COLOR,
                false,
                poseStack.m_85850_().m_252922_(),
                buffers,
                Font.DisplayMode.NORMAL,
                backgroundColor,
                15728880);
        poseStack.m_85849_();
    }

    private ClientAllyMarkerRenderer() {
    }
}
