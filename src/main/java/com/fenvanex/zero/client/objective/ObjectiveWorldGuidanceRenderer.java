/*
 * Draws capture zones into the world on the client after the particle stage: wireframe outlines at
 * ground level and floating text labels above each zone. render gates on config flags, HUD
 * visibility, the mode's runtime id and the current dimension. It then parses the markers once
 * with ClientObjectiveMarker.from and hands the same list and world tick to renderOutlines and
 * renderHolograms. Both passes use objectiveColor, so a zone's outline and its text share one
 * accent color. Each pass sets render state at its start and restores it at its end.
 */
package com.fenvanex.zero.client.objective;

import com.fenvanex.zero.client.EffectiveClientConfig;
import com.fenvanex.zero.client.hud.ClientHudState;
import com.fenvanex.zero.client.localization.ClientLocalizedText;
import com.fenvanex.zero.hud.HudSnapshot;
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
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "lozariszero",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class ObjectiveWorldGuidanceRenderer {
    /**
     * Colors are packed as ARGB ints; rgba unpacks them for vertex data, while Font takes them as
     * they are.
     */
    private static final int WHITE = 0xFFF3F3F3;
    private static final int MUTED = 0xFFC4C8D0;
    private static final int RED = 0xFFFF5C5C;
    private static final int BLUE = 0xFF6EA8FF;
    private static final int GOLD = 0xFFFFC857;
    /**
     * Passed as the light argument to every text draw in drawWorldLine.
     */
    private static final int FULL_BRIGHT = 15728880;

    @SubscribeEvent
    public static void render(
            RenderLevelStageEvent event
    ) {
        // Forge posts this event once per render stage, so without the stage check everything
        // below would run several times per frame.
        if (event.getStage()
                != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || !EffectiveClientConfig.objectiveGuidanceEnabled()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        HudSnapshot snapshot = ClientHudState.snapshot();

        // Nothing is drawn unless both client fields are set, the HUD snapshot is visible, the
        // f_92062_ option flag is false and f_91080_ is null.
        if (minecraft.f_91073_ == null
                || minecraft.f_91074_ == null
                || !snapshot.visible()
                || minecraft.f_91066_.f_92062_
                || minecraft.f_91080_ != null) {
            return;
        }

        // The search_destroy runtime gets no zone guidance, even if its labels describe zones.
        if ("search_destroy".equals(
                snapshot.modeHud()
                        .runtimeId()
        )) {
            return;
        }

        List<ClientObjectiveMarker> markers =
                ClientObjectiveMarker.from(
                        snapshot.modeHud()
                );

        if (markers.isEmpty()) {
            return;
        }

        // A blank or absent objective.dimension label means no restriction; otherwise the string
        // of the world's m_46472_().m_135782_() must equal it exactly.
        String expectedDimension =
                snapshot.modeHud()
                        .labels()
                        .getOrDefault(
                                "objective.dimension",
                                ""
                        );

        if (!expectedDimension.isBlank()
                && !minecraft.f_91073_
                .m_46472_()
                .m_135782_()
                .toString()
                .equals(expectedDimension)) {
            return;
        }

        // Computed once with the partial tick and used for distance culling in both passes.
        Vec3 player = minecraft.f_91074_.m_20299_(
                event.getPartialTick()
        );

        Camera camera = event.getCamera();

        // Outlines and holograms are toggled separately, and both get the world's m_46467_ tick,
        // which drives the contested flash and the label bob.
        if (EffectiveClientConfig.objectiveZoneOutlinesEnabled()) {
            renderOutlines(
                    event.getPoseStack(),
                    camera.m_90583_(),
                    player,
                    markers,
                    minecraft.f_91073_.m_46467_()
            );
        }

        if (EffectiveClientConfig.objectiveWorldMarkersEnabled()) {
            renderHolograms(
                    event.getPoseStack(),
                    camera,
                    player,
                    markers,
                    minecraft.f_91073_.m_46467_()
            );
        }
    }

    /**
     * Culls by horizontal distance only, so a zone far above or below the player still shows its
     * outline when it is in range on X/Z. All visible zones go into one LINES buffer that is
     * uploaded with a single draw.
     */
    private static void renderOutlines(
            PoseStack poseStack,
            Vec3 camera,
            Vec3 player,
            List<ClientObjectiveMarker> markers,
            long tick
    ) {
        double maximum = EffectiveClientConfig.objectiveOutlineMaxDistance();

        List<ClientObjectiveMarker> visible = markers.stream()
                .filter(marker -> horizontalDistance(
                                player,
                                marker.center()
                        ) <= maximum
                )
                .toList();

        if (visible.isEmpty()) {
            return;
        }

        // Translating by minus the camera position lets line take absolute world coordinates; this
        // m_85836_ is paired with the m_85849_ at the end.
        poseStack.m_85836_();
        poseStack.m_85837_(
                -camera.f_82479_,
                -camera.f_82480_,
                -camera.f_82481_
        );

        // Depth test stays on so terrain hides the outlines, while depth writes are off so
        // translucent lines do not block one another; depth mask, cull and blend are reset after
        // the upload.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.lineWidth(2.0F);
        RenderSystem.setShader(
                GameRenderer::m_172757_
        );

        BufferBuilder builder =
                Tesselator.m_85913_().m_85915_();

        // In LINES mode each consecutive pair of vertices forms one segment, which is exactly what
        // line emits.
        builder.m_166779_(
                VertexFormat.Mode.LINES,
                DefaultVertexFormat.f_166851_
        );

        for (ClientObjectiveMarker marker : visible) {
            int color = objectiveColor(marker, tick);
            // Contested zones use 0.95 of the color's alpha, all others 0.78.
            float[] rgba = rgba(
                    color,
                    marker.contested() ? 0.95F : 0.78F
            );

            if ("box".equals(marker.shape())) {
                renderBox(builder, poseStack, marker, rgba);
            } else {
                renderCylinder(builder, poseStack, marker, rgba);
            }
        }

        BufferUploader.m_231202_(builder.m_231175_());

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    /**
     * Approximates the circle with 48 chords of 7.5 degrees each. It draws a floor ring at full
     * alpha, a top ring faded to 0.45 and, on every fourth segment, a vertical post at 0.55, which
     * gives 12 posts 30 degrees apart.
     */
    private static void renderCylinder(
            BufferBuilder builder,
            PoseStack poseStack,
            ClientObjectiveMarker marker,
            float[] rgba
    ) {
        int segments = 48;
        // The floor ring is lifted 0.04 above the center's y; the top ring sits a full height
        // above the center.
        double floorY = marker.center().f_82480_ + 0.04D;
        double topY = marker.center().f_82480_ + marker.height();

        for (int index = 0; index < segments; index++) {
            double a1 =
                    Math.PI * 2.0D * index / segments;
            double a2 =
                    Math.PI * 2.0D * (index + 1) / segments;

            double x1 = marker.center().f_82479_
                    + Math.cos(a1) * marker.radius();
            double z1 = marker.center().f_82481_
                    + Math.sin(a1) * marker.radius();
            double x2 = marker.center().f_82479_
                    + Math.cos(a2) * marker.radius();
            double z2 = marker.center().f_82481_
                    + Math.sin(a2) * marker.radius();

            line(builder, poseStack, x1, floorY, z1, x2, floorY, z2, rgba);
            line(builder, poseStack, x1, topY, z1, x2, topY, z2, faded(rgba, 0.45F));

            // Vertical post on every fourth segment
            if ((index & 3) == 0) {
                line(builder, poseStack, x1, floorY, z1, x1, topY, z1, faded(rgba, 0.55F));
            }
        }
    }

    /**
     * Draws the 12 edges of an axis-aligned box whose half-width on X and Z is the radius. Four
     * floor edges are at full alpha, four top edges at 0.45 and four vertical edges at 0.55, with
     * the same 0.04 floor lift as the cylinder.
     */
    private static void renderBox(
            BufferBuilder builder,
            PoseStack poseStack,
            ClientObjectiveMarker marker,
            float[] rgba
    ) {
        double minX = marker.center().f_82479_ - marker.radius();
        double maxX = marker.center().f_82479_ + marker.radius();
        double minZ = marker.center().f_82481_ - marker.radius();
        double maxZ = marker.center().f_82481_ + marker.radius();
        double minY = marker.center().f_82480_ + 0.04D;
        double maxY = marker.center().f_82480_ + marker.height();

        line(builder, poseStack, minX, minY, minZ, maxX, minY, minZ, rgba);
        line(builder, poseStack, maxX, minY, minZ, maxX, minY, maxZ, rgba);
        line(builder, poseStack, maxX, minY, maxZ, minX, minY, maxZ, rgba);
        line(builder, poseStack, minX, minY, maxZ, minX, minY, minZ, rgba);

        float[] upper = faded(rgba, 0.45F);
        float[] vertical = faded(rgba, 0.55F);

        line(builder, poseStack, minX, maxY, minZ, maxX, maxY, minZ, upper);
        line(builder, poseStack, maxX, maxY, minZ, maxX, maxY, maxZ, upper);
        line(builder, poseStack, maxX, maxY, maxZ, minX, maxY, maxZ, upper);
        line(builder, poseStack, minX, maxY, maxZ, minX, maxY, minZ, upper);

        line(builder, poseStack, minX, minY, minZ, minX, maxY, minZ, vertical);
        line(builder, poseStack, maxX, minY, minZ, maxX, maxY, minZ, vertical);
        line(builder, poseStack, maxX, minY, maxZ, maxX, maxY, maxZ, vertical);
        line(builder, poseStack, minX, minY, maxZ, minX, maxY, maxZ, vertical);
    }

    /**
     * Emits two vertices with the same color and a normal equal to the segment's unit direction; a
     * segment shorter than 0.000001 gets the normal (0, 1, 0) instead of dividing by almost zero.
     */
    private static void line(
            BufferBuilder builder,
            PoseStack poseStack,
            double x1,
            double y1,
            double z1,
            double x2,
            double y2,
            double z2,
            float[] rgba
    ) {
        PoseStack.Pose pose = poseStack.m_85850_();
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);

        float nx = length < 0.000001D ? 0.0F : (float) (dx / length);
        float ny = length < 0.000001D ? 1.0F : (float) (dy / length);
        float nz = length < 0.000001D ? 0.0F : (float) (dz / length);

        builder.m_252986_(
                        pose.m_252922_(),
                        (float) x1,
                        (float) y1,
                        (float) z1
                )
                .m_85950_(
                        rgba[0],
                        rgba[1],
                        rgba[2],
                        rgba[3]
                )
                .m_252939_(
                        pose.m_252943_(),
                        nx,
                        ny,
                        nz
                )
                .m_5752_();

        builder.m_252986_(
                        pose.m_252922_(),
                        (float) x2,
                        (float) y2,
                        (float) z2
                )
                .m_85950_(
                        rgba[0],
                        rgba[1],
                        rgba[2],
                        rgba[3]
                )
                .m_252939_(
                        pose.m_252943_(),
                        nx,
                        ny,
                        nz
                )
                .m_5752_();
    }

    /**
     * Culls by the full distance between player and center, not just the horizontal one, then
     * draws each label in its own pose placed relative to the camera. Depth testing is off for the
     * whole pass, so labels show through terrain. All text is flushed once with m_109911_ after
     * the loop, before depth state is restored.
     */
    private static void renderHolograms(
            PoseStack poseStack,
            Camera camera,
            Vec3 player,
            List<ClientObjectiveMarker> markers,
            long tick
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        Font font = minecraft.f_91062_;
        double maximum = EffectiveClientConfig
                .objectiveHologramMaxDistance();

        MultiBufferSource.BufferSource buffers =
                minecraft.m_91269_()
                        .m_110104_();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        for (ClientObjectiveMarker marker : markers) {
            double distance = player.m_82554_(marker.center());

            if (distance > maximum) {
                continue;
            }

            // The bob is a sine wave of amplitude 0.08 blocks; adding the objective id's hash
            // shifts each zone's phase, so labels do not move in step.
            double bob = Math.sin(
                    (tick + marker.objectiveId().hashCode()) * 0.08D
            ) * 0.08D;

            // Labels float 1.25 blocks above the zone's top, plus the bob.
            Vec3 position = marker.center().m_82520_(
                    0.0D,
                    marker.height() + 1.25D + bob,
                    0.0D
            );

            poseStack.m_85836_();
            poseStack.m_85837_(
                    position.f_82479_ - camera.m_90583_().f_82479_,
                    position.f_82480_ - camera.m_90583_().f_82480_,
                    position.f_82481_ - camera.m_90583_().f_82481_
            );
            // Applies the camera's m_253121_ rotation before scaling, so the label plane follows
            // the camera.
            poseStack.m_252781_(camera.m_253121_());

            // Text scale grows with distance in three steps, e.g. 60 blocks falls between 48 and
            // 100 and gets 0.028; the scale call below negates x and y, which flips both axes of
            // the text plane.
            float scale = distance > 100.0D
                    ? 0.032F
                    : distance > 48.0D
                    ? 0.028F
                    : 0.025F;

            poseStack.m_85841_(
                    -scale,
                    -scale,
                    scale
            );

            drawHologramText(
                    font,
                    poseStack,
                    buffers,
                    marker,
                    distance,
                    tick
            );

            poseStack.m_85849_();
        }

        buffers.m_109911_();

        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /**
     * Beyond 100 blocks only a compact line of short label and distance is drawn; e.g. 100.4 shows
     * as 100 yet still uses the compact form. Nearer, a white title and an accent status line are
     * drawn, plus a progress bar when capturing within 56 blocks, with the y offsets -9, 2 and 13
     * stacking them in that order.
     */
    private static void drawHologramText(
            Font font,
            PoseStack poseStack,
            MultiBufferSource buffers,
            ClientObjectiveMarker marker,
            double distance,
            long tick
    ) {
        int accent = objectiveColor(marker, tick);

        // The distance is rounded to whole blocks and followed by the translated meters_short
        // text.
        String meters = Math.round(distance)
                + I18n.m_118938_(
                "hud.lozariszero.objective.meters_short"
        );

        if (distance > 100.0D) {
            drawWorldLine(
                    font,
                    poseStack,
                    buffers,
                    marker.shortLabel() + "  " + meters,
                    0,
                    accent,
                    0x50000000
            );
            return;
        }

        drawWorldLine(
                font,
                poseStack,
                buffers,
                objectiveTitle(marker),
                -9,
                WHITE,
                0x60000000
        );

        String status = objectiveStatus(marker)
                + "  •  " + meters;

        drawWorldLine(
                font,
                poseStack,
                buffers,
                status,
                2,
                accent,
                0x60000000
        );

        if (distance <= 56.0D
                && marker.capturing()) {
            String progress =
                    progressBar(marker.progress())
                            + "  "
                            + Math.round(marker.progress() * 100.0D)
                            + "%";

            drawWorldLine(
                    font,
                    poseStack,
                    buffers,
                    progress,
                    13,
                    accent,
                    0x60000000
            );
        }
    }

    /**
     * Offsets x by minus half of font.m_92895_(text) and draws in SEE_THROUGH mode with the given
     * background color.
     */
    private static void drawWorldLine(
            Font font,
            PoseStack poseStack,
            MultiBufferSource buffers,
            String text,
            float y,
            int color,
            int background
    ) {
        font.m_271703_(
                text,
                -font.m_92895_(text) / 2.0F,
                y,
                color,
                false,
                poseStack.m_85850_().m_252922_(),
                buffers,
                Font.DisplayMode.SEE_THROUGH,
                background,
                FULL_BRIGHT
        );
    }

    /**
     * Uses the translated point text with the short label when the display name is blank or only
     * repeats the short label or objective id, ignoring case. Any other name goes through
     * ClientLocalizedText, including the constructor's Point fallback, which matches neither.
     */
    private static String objectiveTitle(
            ClientObjectiveMarker marker
    ) {
        String display =
                marker.displayName() == null
                        ? ""
                        : marker.displayName().trim();

        if (display.isBlank()
                || display.equalsIgnoreCase(marker.shortLabel())
                || display.equalsIgnoreCase(marker.objectiveId())) {
            return I18n.m_118938_(
                    "hud.lozariszero.objective.world.point",
                    marker.shortLabel()
            );
        }

        return ClientLocalizedText.text(display);
    }

    /**
     * Order matters: neutralizing implies capturing, so it must be checked first, and contested
     * wins over both.
     */
    private static String objectiveStatus(
            ClientObjectiveMarker marker
    ) {
        if (marker.contested()) {
            return I18n.m_118938_(
                    "hud.lozariszero.objective.world.contested"
            );
        }

        if (marker.neutralizing()) {
            return I18n.m_118938_(
                    "hud.lozariszero.objective.world.neutralizing"
            );
        }

        if (marker.capturing()) {
            return I18n.m_118938_(
                    "hud.lozariszero.objective.world.capturing",
                    teamName(marker.attacker())
            );
        }

        if ("red".equals(marker.owner())
                || "blue".equals(marker.owner())) {
            return I18n.m_118938_(
                    "hud.lozariszero.objective.world.controlled",
                    teamName(marker.owner())
            );
        }

        return I18n.m_118938_(
                "hud.lozariszero.objective.world.neutral"
        );
    }

    /**
     * Any value except red or blue uses the none team key.
     */
    private static String teamName(
            String team
    ) {
        return I18n.m_118938_(
                "hud.lozariszero.team."
                        + (
                        "red".equals(team)
                                || "blue".equals(team)
                                ? team
                                : "none"
                )
        );
    }

    /**
     * Ten cells, rounded and clamped: progress 0.74 gives 7 filled and 3 empty.
     */
    private static String progressBar(
            double progress
    ) {
        int filled = Math.max(
                0,
                Math.min(
                        10,
                        (int) Math.round(progress * 10.0D)
                )
        );

        return "█".repeat(filled)
                + "░".repeat(10 - filled);
    }

    /**
     * Contested zones alternate GOLD and WHITE every 6 ticks, since (tick / 6) & 1 flips at ticks
     * 6, 12 and so on. Capturing zones take the attacker's color, or GOLD when no team attacks;
     * otherwise the owner's color or MUTED is used.
     */
    private static int objectiveColor(
            ClientObjectiveMarker marker,
            long tick
    ) {
        if (marker.contested()) {
            return (tick / 6L & 1L) == 0L
                    ? GOLD
                    : WHITE;
        }

        if (marker.capturing()) {
            return "red".equals(marker.attacker())
                    ? RED
                    : "blue".equals(marker.attacker())
                    ? BLUE
                    : GOLD;
        }

        return "red".equals(marker.owner())
                ? RED
                : "blue".equals(marker.owner())
                ? BLUE
                : MUTED;
    }

    /**
     * Unpacks ARGB into red, green, blue and alpha floats in 0..1 and scales only the alpha, e.g.
     * a channel byte of 255 becomes 1.0.
     */
    private static float[] rgba(
            int argb,
            float alphaMultiplier
    ) {
        return new float[]{
                ((argb >> 16) & 0xFF) / 255.0F,
                ((argb >> 8) & 0xFF) / 255.0F,
                (argb & 0xFF) / 255.0F,
                ((argb >>> 24) & 0xFF) / 255.0F
                        * alphaMultiplier
        };
    }

    /**
     * Returns a new array and leaves the input untouched, which matters because the same rgba
     * array is reused for every line of a zone.
     */
    private static float[] faded(
            float[] rgba,
            float multiplier
    ) {
        return new float[]{
                rgba[0],
                rgba[1],
                rgba[2],
                rgba[3] * multiplier
        };
    }

    /**
     * Distance in the X/Z plane only; y is ignored.
     */
    private static double horizontalDistance(
            Vec3 first,
            Vec3 second
    ) {
        double dx = first.f_82479_ - second.f_82479_;
        double dz = first.f_82481_ - second.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private ObjectiveWorldGuidanceRenderer() {
    }
}
