/*
 * Draws a wireframe preview of the selected engineer structure where the player is aiming, tinted
 * green when placement would pass client-side checks and red otherwise. The render handler filters
 * by stage, game state, class and held item, then builds the world-space parts from
 * EngineerStructureLayout and hands them to draw, which emits twelve edges per part through box
 * and line into one LINES buffer. Selection and rotation come from ClientEngineerBuildState; mode,
 * phase, class and resource come from the client HUD and ability snapshots.
 */
package com.fenvanex.zero.client.convoyclass;

import com.fenvanex.zero.client.hud.ClientHudState;
import com.fenvanex.zero.map.item.FenvanexZeroItems;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyAbilityRules;
import com.fenvanex.zero.mode.convoy.classrole.EngineerStructureLayout;
import com.fenvanex.zero.mode.convoy.classrole.EngineerStructureType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lozariszero", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EngineerBuildPreviewRenderer {

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The event fires at several stages each frame; drawing only at AFTER_PARTICLES keeps the
        // outline from being drawn more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91080_ != null) {
            return;
        }
        // The preview is shown only in the convoy mode during its active phase and only to the
        // mechanic class; any other combination returns before any layout work.
        if (minecraft.f_91077_ == null
                || !"convoy".equals(ClientHudState.snapshot().modeHud().runtimeId())
                || !"active".equals(ClientHudState.snapshot().phase())
                || !"mechanic".equals(ClientConvoyAbilityState.snapshot().classId())) {
            return;
        }
        if (!holdingWrench(minecraft)) {
            return;
        }
        if (!(minecraft.f_91077_ instanceof BlockHitResult hit) || hit.m_6662_() != HitResult.Type.BLOCK) {
            return;
        }

        // The origin cell is derived from the hit block and the face that was hit, and forward is
        // the player's facing turned by the stored quarter turns, so rotating the selection
        // reorients the whole layout.
        Direction face = hit.m_82434_();
        BlockPos origin = hit.m_82425_().m_121945_(face);
        Direction forward = EngineerStructureLayout.rotate(
                minecraft.f_91074_.m_6350_(),
                ClientEngineerBuildState.quarterTurns());
        EngineerStructureType type = ClientEngineerBuildState.selected();
        List<EngineerStructureLayout.WorldPart> parts = EngineerStructureLayout.world(type, origin, forward);
        // Every condition must hold: aiming at a downward face, being beyond
        // ENGINEER_PLACEMENT_RANGE from the centre of the origin cell, or having less resource
        // than the structure's cost all mark the preview invalid. locallyValid runs last, so its
        // block scans are skipped once a cheaper check has already failed.
        boolean valid = face != Direction.DOWN
                && minecraft.f_91074_.m_20182_().m_82554_(Vec3.m_82512_(origin)) <= ConvoyAbilityRules.ENGINEER_PLACEMENT_RANGE
                && ClientConvoyAbilityState.snapshot().resourceCurrent() >= type.cost()
                && locallyValid(minecraft, parts);
        draw(event.getPoseStack(), event.getCamera(), parts, valid);
    }

    /**
     * Either hand counts; the main hand is checked first.
     */
    private static boolean holdingWrench(Minecraft minecraft) {
        return minecraft.f_91074_.m_21120_(InteractionHand.MAIN_HAND).m_150930_(FenvanexZeroItems.MECHANIC_WRENCH.get())
                || minecraft.f_91074_.m_21120_(InteractionHand.OFF_HAND).m_150930_(FenvanexZeroItems.MECHANIC_WRENCH.get());
    }

    /**
     * Checks each part against the blocks the client currently sees and stops at the first failing
     * part. An empty part list returns true.
     */
    private static boolean locallyValid(Minecraft minecraft, List<EngineerStructureLayout.WorldPart> parts) {
        for (EngineerStructureLayout.WorldPart part : parts) {
            BlockState existing = minecraft.f_91073_.m_8055_(part.position());
            // The cell a part would occupy must pass this state check.
            if (!existing.m_247087_()) {
                return false;
            }
            // Foundation parts additionally need the block below them to fail the same check, so
            // they cannot rest on a cell that an ordinary part could occupy.
            if (part.foundation()) {
                BlockState below = minecraft.f_91073_.m_8055_(part.position().m_7495_());
                if (below.m_247087_()) {
                    return false;
                }
            }
            // Reject placement when a tagged block touches any part, including diagonals.
            for (BlockPos scan : BlockPos.m_121940_(part.position().m_7918_(-1, -1, -1),
                    part.position().m_7918_(1, 1, 1))) {
                if (minecraft.f_91073_.m_8055_(scan).m_204336_(BlockTags.f_13034_)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Draws in world coordinates by translating the pose by the negative camera position, so a
     * part at x=100 seen from a camera at x=98.5 is drawn at x=1.5. The pose push and pop bracket
     * that translation.
     */
    private static void draw(PoseStack poseStack, Camera camera, List<EngineerStructureLayout.WorldPart> parts,
            boolean valid) {
        Vec3 cameraPos = camera.m_90583_();
        float red = valid ? 0.25F : 1.0F;
        float green = valid ? 0.95F : 0.22F;
        float blue = valid ? 0.45F : 0.18F;
        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Depth testing stays on but depth writes are off, so the outline is hidden behind terrain
        // without hiding anything drawn after it.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.lineWidth(2.5F);
        RenderSystem.setShader(GameRenderer::m_172757_);

        // One buffer in LINES mode collects the edges of all parts and is uploaded once after the
        // loop.
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.LINES, DefaultVertexFormat.f_166851_);
        for (EngineerStructureLayout.WorldPart part : parts) {
            // new AABB(position) spans the part's block cell, and the 0.003 call adjusts it by a
            // small margin on each side before its edges are drawn.
            AABB box = new AABB(part.position()).m_82400_(0.003D);
            box(builder, poseStack, box, red, green, blue, 0.82F);
        }
        BufferUploader.m_231202_(builder.m_231175_());

        // Restores depth writes, culling and blending after the upload.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    /**
     * Emits the twelve cube edges: four around the bottom at minY, four around the top at maxY,
     * then four verticals joining matching corners.
     */
    private static void box(BufferBuilder builder, PoseStack poseStack, AABB box,
            float red, float green, float blue, float alpha) {
        double minX = box.f_82288_;
        double minY = box.f_82289_;
        double minZ = box.f_82290_;
        double maxX = box.f_82291_;
        double maxY = box.f_82292_;
        double maxZ = box.f_82293_;
        line(builder, poseStack, minX, minY, minZ, maxX, minY, minZ, red, green, blue, alpha);
        line(builder, poseStack, maxX, minY, minZ, maxX, minY, maxZ, red, green, blue, alpha);
        line(builder, poseStack, maxX, minY, maxZ, minX, minY, maxZ, red, green, blue, alpha);
        line(builder, poseStack, minX, minY, maxZ, minX, minY, minZ, red, green, blue, alpha);
        line(builder, poseStack, minX, maxY, minZ, maxX, maxY, minZ, red, green, blue, alpha);
        line(builder, poseStack, maxX, maxY, minZ, maxX, maxY, maxZ, red, green, blue, alpha);
        line(builder, poseStack, maxX, maxY, maxZ, minX, maxY, maxZ, red, green, blue, alpha);
        line(builder, poseStack, minX, maxY, maxZ, minX, maxY, minZ, red, green, blue, alpha);
        line(builder, poseStack, minX, minY, minZ, minX, maxY, minZ, red, green, blue, alpha);
        line(builder, poseStack, maxX, minY, minZ, maxX, maxY, minZ, red, green, blue, alpha);
        line(builder, poseStack, maxX, minY, maxZ, maxX, maxY, maxZ, red, green, blue, alpha);
        line(builder, poseStack, minX, minY, maxZ, minX, maxY, maxZ, red, green, blue, alpha);
    }

    /**
     * Writes one segment as two vertices that share the colour and a normal equal to the unit
     * direction of the segment. For example, (0,0,0) to (1,0,0) has length 1 and normal (1,0,0).
     */
    private static void line(BufferBuilder builder, PoseStack poseStack, double x1, double y1, double z1,
            double x2, double y2, double z2, float red, float green, float blue, float alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Degenerate segments fall back to an upward normal.
        float nx = length < 0.000001D ? 0.0F : (float) (dx / length);
        float ny = length < 0.000001D ? 1.0F : (float) (dy / length);
        float nz = length < 0.000001D ? 0.0F : (float) (dz / length);
        builder.m_252986_(pose.m_252922_(), (float) x1, (float) y1, (float) z1)
                .m_85950_(red, green, blue, alpha)
                .m_252939_(pose.m_252943_(), nx, ny, nz)
                .m_5752_();
        builder.m_252986_(pose.m_252922_(), (float) x2, (float) y2, (float) z2)
                .m_85950_(red, green, blue, alpha)
                .m_252939_(pose.m_252943_(), nx, ny, nz)
                .m_5752_();
    }

    /**
     * The class only holds static event code and is never instantiated.
     */
    private EngineerBuildPreviewRenderer() {
    }
}
