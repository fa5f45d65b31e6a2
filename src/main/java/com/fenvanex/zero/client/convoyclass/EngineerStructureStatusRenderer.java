/*
 * Draws floating two-line status labels over engineer structures in the world, once per frame at
 * the after-particles stage. The labels are drawn only when a world and player exist, f_92062_ is
 * false, no screen is open, the HUD is visible, the mode is "convoy" and the local class is
 * "mechanic". The entries come from ClientEngineerStructureStatusState, and only those within 48
 * blocks of the camera are drawn. Each label is a camera-facing title line and health line,
 * coloured by the damage stage from EngineerDamageVisualRules, and all of them share one buffer
 * source that is flushed once.
 */
package com.fenvanex.zero.client.convoyclass;

import com.fenvanex.zero.client.hud.ClientHudState;
import com.fenvanex.zero.mode.convoy.classrole.EngineerDamageVisualRules;
import com.fenvanex.zero.mode.convoy.classrole.EngineerStructureType;
import com.fenvanex.zero.network.packet.EngineerStructureStatusPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lozariszero", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EngineerStructureStatusRenderer {
    /**
     * One font pixel becomes 0.0215 blocks, so a 9px text line is about 0.19 blocks tall.
     */
    private static final float SCALE = 0.0215F;
    /**
     * Kept squared so it can be compared directly with m_82557_ without a square root.
     */
    private static final double MAX_DISTANCE_SQR = 48.0D * 48.0D;

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || minecraft.f_91066_.f_92062_ || minecraft.f_91080_ != null
                || !ClientHudState.snapshot().visible()
                || !"convoy".equals(ClientHudState.snapshot().modeHud().runtimeId())
                || !"mechanic".equals(ClientConvoyAbilityState.snapshot().classId())) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        MultiBufferSource.BufferSource buffers =
                minecraft.m_91269_().m_110104_();
        boolean rendered = false;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Depth testing is on but depth writes are off. Labels are hidden behind terrain, yet
        // overlapping labels do not cut into each other.
        RenderSystem.depthMask(false);
        for (EngineerStructureStatusPacket.Entry entry
                : ClientEngineerStructureStatusState.entries()) {
            Vec3 position = new Vec3(entry.x(), entry.y(), entry.z());
            if (cameraPosition.m_82557_(position) > MAX_DISTANCE_SQR) {
                continue;
            }
            draw(event.getPoseStack(), buffers, minecraft.f_91062_, camera,
                    cameraPosition, position, entry);
            rendered = true;
        }
        // The shared buffers are flushed only when something was drawn. The render state is
        // restored in either case.
        if (rendered) {
            buffers.m_109911_();
        }
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    private static void draw(PoseStack poseStack, MultiBufferSource buffers,
                             Font font, Camera camera, Vec3 cameraPosition,
                             Vec3 position,
                             EngineerStructureStatusPacket.Entry entry) {
        EngineerStructureType type = EngineerStructureType.byId(entry.typeId());
        EngineerDamageVisualRules.Stage stage = EngineerDamageVisualRules.stage(
                entry.health(), entry.maximumHealth());
        // The stage picks a warning prefix, and HEALTHY gets none. A hacked, damaged level-2
        // structure reads "⚠ " + the translated title + " II ⚡".
        String warning = switch (stage) {
            case HEALTHY -> "";
            case DAMAGED -> "⚠ ";
            case CRITICAL -> "⚠⚠ ";
            case FAILING -> "‼ ";
        };
        String hacked = entry.hacked() ? " ⚡" : "";
        String title = warning + I18n.m_118938_(type.titleKey())
                + " " + roman(entry.level()) + hacked;
        String hp = "HP " + entry.health() + "/" + entry.maximumHealth();
        int textColor = switch (stage) {
            case HEALTHY -> -5638734;
            case DAMAGED -> -7558;
            case CRITICAL -> -22953;
            case FAILING -> -40350;
        };
        // Hacked structures get a different label background from normal ones.
        int background = entry.hacked() ? -1337321649 : -1340596184;

        poseStack.m_85836_();
        // The pose stack here is camera-relative, so the label is placed at the structure position
        // minus the camera position.
        poseStack.m_85837_(
                position.f_82479_ - cameraPosition.f_82479_,
                position.f_82480_ - cameraPosition.f_82480_,
                position.f_82481_ - cameraPosition.f_82481_);
        // Rotating by the camera's orientation makes the label face the viewer. The negative X and
        // Y scale then flips the font's downward y axis so the text reads upright.
        poseStack.m_252781_(camera.m_253121_());
        poseStack.m_85841_(-SCALE, -SCALE, SCALE);
        // 15728880 is full-bright packed light
        font.m_271703_(title, -font.m_92895_(title) / 2.0F, -5.0F, textColor,
                false, poseStack.m_85850_().m_252922_(), buffers,
                Font.DisplayMode.NORMAL, background,
                15728880);
        // Both lines are centred on half their rendered width, with the title at y = -5 and the
        // health at y = 5.
        font.m_271703_(hp, -font.m_92895_(hp) / 2.0F, 5.0F, textColor,
                false, poseStack.m_85850_().m_252922_(), buffers,
                Font.DisplayMode.NORMAL, background,
                15728880);
        poseStack.m_85849_();
    }

    /**
     * Only levels 2 and 3 get their own numeral. Every other value, including 0 or negatives,
     * shows as "I".
     */
    private static String roman(int level) {
        return switch (level) {
            case 2 -> "II";
            case 3 -> "III";
            default -> "I";
        };
    }

    private EngineerStructureStatusRenderer() {
    }
}
