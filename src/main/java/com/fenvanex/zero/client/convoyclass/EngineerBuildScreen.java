/*
 * A radial menu where the player picks an engineer structure to build, and where the build
 * rotation can be turned. The render method recomputes hoveredIndex every frame from the cursor.
 * The key-release tick, the mouse click and the key-release handler all act on that stored index
 * instead of doing their own hit test. Every pick goes through choose, which stores the type in
 * ClientEngineerBuildState, sends its id over FenvanexZeroNetwork and closes the screen. Rotating
 * updates the shared quarter-turn count, sends it, and keeps the screen open. Affordability
 * colours compare each cost against the current resource from ClientConvoyAbilityState.
 */
package com.fenvanex.zero.client.convoyclass;

import com.fenvanex.zero.client.ClientKeyMappings;
import com.fenvanex.zero.client.buy.BuyRadialMath;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyAbilityRules;
import com.fenvanex.zero.mode.convoy.classrole.EngineerStructureLayout;
import com.fenvanex.zero.mode.convoy.classrole.EngineerStructureType;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public final class EngineerBuildScreen extends Screen {
    private static final int BACKDROP = -1206905829;
    private static final int PANEL = -266854358;
    private static final int PANEL_EDGE = -12300194;
    private static final int SECTOR = -802541254;
    private static final int HOVER = -263495566;
    private static final int SELECTED = -430026704;
    private static final int GOLD = -14249;
    private static final int GREEN = -8855409;
    private static final int RED = -34439;
    private static final int WHITE = -723724;
    private static final int MUTED = -5392958;
    private static final int CARD_WIDTH = 212;
    private static final int CARD_HEIGHT = 154;
    /**
     * The list order sets the sector order, with index 0 starting at the top and running clockwise
     * as drawSector lays it out. It also sets the digit mapping in m_7933_. With five entries, the
     * accepted key range maps exactly onto indices 0 to 4.
     */
    private static final List<EngineerStructureType> OPTIONS = List.of(
            EngineerStructureType.BARRICADE, EngineerStructureType.LOW_COVER,
            EngineerStructureType.CORNER_COVER, EngineerStructureType.TURRET,
            EngineerStructureType.SUPPLY_STATION);

    /**
     * A value of -1 means no sector is under the cursor. Only the render method writes this field,
     * so the input handlers act on whatever was hovered in the last drawn frame.
     */
    private int hoveredIndex = -1;
    /**
     * Remembers whether the alternate ability key was down on the previous tick, so that a
     * held-to-released edge can trigger a pick.
     */
    private boolean buildKeyWasHeld;

    public EngineerBuildScreen() {
        super(Component.m_237115_("screen.lozariszero.engineer.title"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Seeded from the key's current state. If the screen opens while the key is held, letting
        // go commits the hovered choice. If the key is not held, a release does nothing until the
        // key is pressed again inside the screen.
        buildKeyWasHeld = ClientKeyMappings.CLASS_ABILITY_ALTERNATE.m_90857_();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Polls the key every tick instead of waiting for events. On the held-to-released edge it
        // picks the hovered structure, or calls m_7379_ when no valid index is hovered.
        if (ClientKeyMappings.CLASS_ABILITY_ALTERNATE.m_90857_()) {
            buildKeyWasHeld = true;
        } else if (buildKeyWasHeld) {
            buildKeyWasHeld = false;
            if (hoveredIndex >= 0 && hoveredIndex < OPTIONS.size()) {
                choose(OPTIONS.get(hoveredIndex));
            } else {
                m_7379_();
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, BACKDROP);
        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2 + 4;
        // The outer radius is a quarter of the shorter screen side, clamped to 68..82. The inner
        // radius is 43% of that, with a minimum of 34. For example, a 480x270 window gives 270/4 =
        // 67, which clamps to 68, and the inner radius 68*43/100 = 29 is raised to 34.
        int outer = Math.min(82, Math.max(68, Math.min(f_96543_, f_96544_) / 4));
        int inner = Math.max(34, outer * 43 / 100);
        hoveredIndex = BuyRadialMath.index(cx, cy, inner, outer,
                OPTIONS.size(), mouseX, mouseY);
        int availableParts = ClientConvoyAbilityState.snapshot().resourceCurrent();

        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 13, WHITE);
        graphics.m_280137_(f_96547_, I18n.m_118938_(
                "screen.lozariszero.engineer.subtitle.compact"), f_96543_ / 2, 26,
                MUTED);

        for (int index = 0; index < OPTIONS.size(); index++) {
            EngineerStructureType type = OPTIONS.get(index);
            // Hover overrides the selected colour, so the currently selected structure shows
            // SELECTED only while the cursor is on another sector.
            int sectorColor = type == ClientEngineerBuildState.selected()
                    ? SELECTED : SECTOR;
            if (index == hoveredIndex) {
                sectorColor = HOVER;
            }
            drawSector(graphics, cx, cy, inner, outer, index, OPTIONS.size(),
                    sectorColor);
            double angle = BuyRadialMath.sectorMid(index, OPTIONS.size());
            // The icon and cost sit at the ring's mid radius along the sector's middle angle. Sin
            // gives x and the subtracted cos gives y, the same convention drawSector uses, so
            // angle 0 points straight up.
            int tx = cx + (int) (Math.sin(angle) * (inner + outer) * 0.5D);
            int ty = cy - (int) (Math.cos(angle) * (inner + outer) * 0.5D);
            // The -8 offset centres the 16px icon horizontally on the sector. The -12 offset lifts
            // it above the cost text drawn at ty + 7.
            drawStructureIcon(graphics, type, tx - 8, ty - 12, 1.0F);
            graphics.m_280137_(f_96547_, String.valueOf(type.cost()),
                    tx, ty + 7,
                    availableParts >= type.cost() ? GREEN : RED);
        }
        // The centre disc is drawn after the sectors so it covers the space inside the inner
        // radius.
        drawCenterResource(graphics, cx, cy, inner, availableParts);
        if (hoveredIndex >= 0 && hoveredIndex < OPTIONS.size()) {
            drawHoverCard(graphics, cx, cy, outer, OPTIONS.get(hoveredIndex),
                    availableParts);
        }
        graphics.m_280137_(f_96547_, I18n.m_118938_(
                "screen.lozariszero.engineer.release"), cx, cy + outer + 12,
                MUTED);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A click anywhere picks the hovered sector. When nothing is hovered, the click falls
        // through to the default handling instead of closing the screen.
        if (hoveredIndex >= 0 && hoveredIndex < OPTIONS.size()) {
            choose(OPTIONS.get(hoveredIndex));
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling up (positive delta) rotates back one quarter turn, and scrolling down rotates
        // forward. The event is always consumed.
        rotate(delta > 0D ? -1 : 1);
        return true;
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // Catches the key release as an event as well, applying the same rule as the tick poll:
        // pick the hovered sector, or close the screen.
        if (ClientKeyMappings.CLASS_ABILITY_ALTERNATE.m_90832_(keyCode, scanCode)) {
            if (hoveredIndex >= 0 && hoveredIndex < OPTIONS.size()) {
                choose(OPTIONS.get(hoveredIndex));
            } else {
                m_7379_();
            }
            return true;
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // GLFW key codes: digits 1-5 pick a structure, R/E rotate forward, Q rotates back
        if (keyCode >= 49 && keyCode <= 53) {
            // Subtracting 49 turns the digit key into a list index 0..4. The range check above
            // keeps the index inside OPTIONS.
            choose(OPTIONS.get(keyCode - 49));
            return true;
        }
        if (keyCode == 82 || keyCode == 69) {
            rotate(1);
            return true;
        }
        if (keyCode == 81) {
            rotate(-1);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Every pick path (tick release, click, key release, digit key) ends here. The local state is
     * updated first, then the type id is sent, then the screen closes.
     */
    private void choose(EngineerStructureType type) {
        ClientEngineerBuildState.select(type);
        FenvanexZeroNetwork.sendEngineerBuildSelection(type.id());
        m_7379_();
    }

    private void rotate(int delta) {
        // The new rotation returned by ClientEngineerBuildState goes out on the same channel as
        // structure ids, prefixed with "rotate:". A rotation of 2, for example, is sent as
        // "rotate:2".
        int rotation = ClientEngineerBuildState.rotate(delta);
        FenvanexZeroNetwork.sendEngineerBuildSelection("rotate:" + rotation);
    }

    private void drawCenterResource(GuiGraphics graphics, int cx, int cy,
                                    int inner, int availableParts) {
        // The disc radius is inner - 4, leaving a small gap before the ring. The count is green
        // only above zero, while the sector costs turn green once the parts reach the cost.
        fillCircle(graphics, cx, cy, inner - 4, PANEL);
        drawScaledCentered(graphics, Integer.toString(availableParts), cx,
                cy - 15, 1.65F, availableParts > 0 ? GREEN : RED);
        graphics.m_280137_(f_96547_, I18n.m_118938_(
                "screen.lozariszero.engineer.parts.short"), cx, cy + 10,
                MUTED);
    }

    private void drawHoverCard(GuiGraphics graphics, int cx, int cy, int outer,
                               EngineerStructureType type, int availableParts) {
        // The card prefers the right side, 22px past the ring, and flips to the left if it would
        // come within 8px of the right edge. For example, with width 640, cx 320 and outer 80, x =
        // 422 overflows (634 > 632), so x becomes 320 - 80 - 212 - 22 = 6.
        int x = cx + outer + 22;
        if (x + CARD_WIDTH > f_96543_ - 8) {
            x = cx - outer - CARD_WIDTH - 22;
        }
        // Vertically the card is centred on the ring, but clamped so it stays below the subtitle
        // area at y = 42 and at least 16px above the bottom.
        int y = Math.max(42, Math.min(f_96544_ - CARD_HEIGHT - 16, cy - CARD_HEIGHT / 2));
        // The border is a full-size fill, with the panel fill inset by 1px on top of it.
        graphics.m_280509_(x, y, x + CARD_WIDTH, y + CARD_HEIGHT, PANEL_EDGE);
        graphics.m_280509_(x + 1, y + 1, x + CARD_WIDTH - 1, y + CARD_HEIGHT - 1, PANEL);
        graphics.m_280056_(f_96547_, I18n.m_118938_(type.titleKey()),
                x + 10, y + 9, GOLD, false);
        int priceColor = availableParts >= type.cost() ? GREEN : RED;
        String price = I18n.m_118938_(
                "screen.lozariszero.engineer.card.cost", type.cost());
        // The price is right-aligned by subtracting its rendered width from the card's right
        // padding.
        graphics.m_280056_(f_96547_, price,
                x + CARD_WIDTH - 10 - f_96547_.m_92895_(price), y + 9, priceColor,
                false);
        // The preview fills the left 88x70 area. The stat rows start at x + 111 and sit 13px apart
        // to its right.
        drawSidePreview(graphics, type, x + 13, y + 26, 88, 70);
        EngineerStructureLayout.Dimensions dimensions =
                EngineerStructureLayout.dimensions(type);
        graphics.m_280056_(f_96547_, I18n.m_118938_(
                "screen.lozariszero.engineer.card.health",
                type.maximumHealth()), x + 111, y + 30, WHITE, false);
        graphics.m_280056_(f_96547_, I18n.m_118938_(
                "screen.lozariszero.engineer.card.size", dimensions.width(),
                dimensions.height(), dimensions.depth()), x + 111, y + 43,
                MUTED, false);
        graphics.m_280056_(f_96547_, I18n.m_118938_(
                "screen.lozariszero.engineer.card.limit", type.perOwnerLimit()),
                x + 111, y + 56, MUTED, false);
        // Only turrets show the ammo row. For other types that slot stays empty, and the rotation
        // row remains at y + 82.
        if (type == EngineerStructureType.TURRET) {
            graphics.m_280056_(f_96547_, I18n.m_118938_(
                    "screen.lozariszero.engineer.card.ammo", ConvoyAbilityRules.ENGINEER_TURRET_AMMO_CAPACITY), x + 111, y + 69,
                    WHITE, false);
        }
        // Converts the shared quarter-turn count to degrees, so 3 turns shows as 270.
        graphics.m_280056_(f_96547_, I18n.m_118938_(
                "screen.lozariszero.engineer.rotation",
                ClientEngineerBuildState.quarterTurns() * 90), x + 111, y + 82,
                MUTED, false);
        // Text wraps at 192px, the card width less 10px on each side. Only the first three lines
        // are drawn, and any further lines are dropped.
        List<String> description = wrap(I18n.m_118938_(
                type.descriptionKey()), 192);
        int lineY = y + 105;
        for (int index = 0; index < Math.min(3, description.size());
             index++) {
            graphics.m_280056_(f_96547_, description.get(index), x + 10, lineY,
                    WHITE, false);
            lineY += 11;
        }
    }

    private void drawSidePreview(GuiGraphics graphics,
                                 EngineerStructureType type, int x, int y,
                                 int previewWidth, int previewHeight) {
        // The backing is filled before the empty check, so a type with no parts still shows a
        // blank box.
        graphics.m_280509_(x, y, x + previewWidth, y + previewHeight, -1609756136);
        // The layout is copied into an ArrayList because it is sorted in place just below.
        ArrayList<EngineerStructureLayout.RelativePart> parts =
                new ArrayList<>(EngineerStructureLayout.relative(type));
        // Back-to-front so nearer blocks draw over farther ones
        parts.sort(Comparator
                .comparingInt(EngineerStructureLayout.RelativePart::forward)
                .reversed()
                .thenComparingInt(EngineerStructureLayout.RelativePart::up)
                .thenComparingInt(EngineerStructureLayout.RelativePart::right));
        if (parts.isEmpty()) {
            return;
        }
        int minRight = parts.stream()
                .mapToInt(EngineerStructureLayout.RelativePart::right).min()
                .orElse(0);
        int maxRight = parts.stream()
                .mapToInt(EngineerStructureLayout.RelativePart::right).max()
                .orElse(0);
        int maxUp = parts.stream()
                .mapToInt(EngineerStructureLayout.RelativePart::up).max()
                .orElse(0);
        int minForward = parts.stream()
                .mapToInt(EngineerStructureLayout.RelativePart::forward).min()
                .orElse(0);
        int maxForward = parts.stream()
                .mapToInt(EngineerStructureLayout.RelativePart::forward).max()
                .orElse(0);
        // Spans count blocks on each axis. The vertical span takes only maxUp + 1, which assumes
        // the parts start at up = 0.
        int spanX = Math.max(1, maxRight - minRight + 1);
        int spanY = Math.max(1, maxUp + 1);
        int spanZ = Math.max(1, maxForward - minForward + 1);
        // Fits an oblique projection that budgets 16px per block plus 7px across and 5px up for
        // each depth step, capped at 0.78. For example, a 3-wide, 2-high, 1-deep layout gives
        // min(88/55, 70/37) = 1.6, so the cap of 0.78 applies.
        float scale = Math.min(0.78F, Math.min(previewWidth / (float) Math.max(32, spanX * 16 + spanZ * 7),
                previewHeight / (float) Math.max(26, spanY * 16 + spanZ * 5)));
        // Centres the layout's right-axis midpoint: (minRight + maxRight) * 8 is that midpoint
        // measured in 16px block units.
        int baseX = x + previewWidth / 2
                - Math.round((minRight + maxRight) * 8.0F * scale);
        // The baseline sits 17px above the box bottom, so a 16px item at up = 0 and the front
        // depth still lands inside the box.
        int baseY = y + previewHeight - 17;
        for (EngineerStructureLayout.RelativePart part : parts) {
            ItemStack stack = iconStack(part.state());
            // Each step of depth shifts a part 6px right and 4px up, which produces the oblique
            // view.
            int drawX = baseX + Math.round(part.right() * 16.0F * scale
                    + (part.forward() - minForward) * 6.0F * scale);
            int drawY = baseY - Math.round(part.up() * 16.0F * scale
                    + (part.forward() - minForward) * 4.0F * scale);
            graphics.m_280168_().m_85836_();
            // Parts with a smaller forward value get a larger Z. This agrees with the sort, which
            // draws the largest forward value first.
            graphics.m_280168_().m_252880_(drawX, drawY, 50.0F + (maxForward - part.forward()));
            graphics.m_280168_().m_85841_(scale, scale, 1.0F);
            graphics.m_280480_(stack, 0, 0);
            graphics.m_280168_().m_85849_();
        }
    }

    private void drawStructureIcon(GuiGraphics graphics,
                                   EngineerStructureType type, int x, int y,
                                   float scale) {
        ItemStack stack = iconStack(EngineerStructureLayout.iconState(type));
        graphics.m_280168_().m_85836_();
        // A Z of 20 lifts the ring icons above the sector geometry, which is emitted at Z 0.
        graphics.m_280168_().m_252880_(x, y, 20.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280480_(stack, 0, 0);
        graphics.m_280168_().m_85849_();
    }

    private ItemStack iconStack(BlockState state) {
        ItemStack stack = new ItemStack(state.m_60734_());
        // When m_41619_ is true for the block's stack, a fixed block's stack is used instead, so
        // every part still draws something.
        return stack.m_41619_() ? new ItemStack(Blocks.f_50075_) : stack;
    }

    private void drawSector(GuiGraphics graphics, int cx, int cy, int inner,
                            int outer, int index, int count, int color) {
        // Each sector spans 2π/count radians, trimmed by 0.015 rad at each end to leave gaps
        // between neighbours. The count is floored at 1 so the division never hits zero. With 5
        // options, sector 1 runs from about 1.272 to 2.498 rad.
        double step = Math.PI * 2.0D / Math.max(1, count);
        double start = index * step + 0.015D;
        double end = (index + 1) * step - 0.015D;
        // Vertices pass through the current pose matrix. The strip alternates inner and outer
        // points, and 23 pairs over 22 segments fill the arc.
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP,
                DefaultVertexFormat.f_85815_);
        // Splits the ARGB int into channels. Alpha uses an unsigned shift because a high alpha
        // byte makes the int negative.
        int red = (color >> 16) & 255;
        int green = (color >> 8) & 255;
        int blue = color & 255;
        int alpha = color >>> 24;
        int segments = 22;
        for (int segment = 0; segment <= segments; segment++) {
            double angle = start + (end - start) * segment / segments;
            float sin = (float) Math.sin(angle);
            float cos = (float) Math.cos(angle);
            builder.m_252986_(matrix, cx + sin * inner, cy - cos * inner, 0.0F)
                    .m_6122_(red, green, blue, alpha).m_5752_();
            builder.m_252986_(matrix, cx + sin * outer, cy - cos * outer, 0.0F)
                    .m_6122_(red, green, blue, alpha).m_5752_();
        }
        BufferUploader.m_231202_(builder.m_231175_());
        RenderSystem.disableBlend();
    }

    private void fillCircle(GuiGraphics graphics, int cx, int cy, int radius,
                            int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            // Fills one 1px row per dy with half-width floor(sqrt(r² - dy²)). For example, with
            // radius 30 at dy = 18 the half-width is 24, so the row covers cx - 24 through cx +
            // 24.
            int half = (int) Math.sqrt(radius * radius - dy * dy);
            graphics.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1,
                    color);
        }
    }

    private void drawScaledCentered(GuiGraphics graphics, String value,
                                    int centerX, int y, float scale,
                                    int color) {
        graphics.m_280168_().m_85836_();
        // The text is centred after the translate and before the scale takes effect, using
        // -width/2 in scaled units, so it stays centred at any scale. A Z of 30 puts it above the
        // disc.
        graphics.m_280168_().m_252880_(centerX, y, 30.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280056_(f_96547_, value, -f_96547_.m_92895_(value) / 2, 0, color,
                false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Greedy word wrap by rendered width. A word moves to a new line only when the line is
     * non-empty and adding the word would exceed maxWidth, so a single over-long word stays
     * unbroken on its own line. If no lines were collected, the original text is returned as the
     * only line.
     */
    private List<String> wrap(String text, int maxWidth) {
        ArrayList<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = current.length() == 0 ? word
                    : current + " " + word;
            if (f_96547_.m_92895_(candidate) > maxWidth && current.length() != 0) {
                lines.add(current.toString());
                current = new StringBuilder(word);
            } else {
                current = new StringBuilder(candidate);
            }
        }
        if (current.length() != 0) {
            lines.add(current.toString());
        }
        return lines.isEmpty() ? List.of(text) : lines;
    }
}
