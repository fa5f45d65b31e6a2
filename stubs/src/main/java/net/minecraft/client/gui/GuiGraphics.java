// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: only the members that the mod calls.
// Shapes, textures and items draw nothing; every text drawn is recorded with its on-screen position.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<DrawnText> texts = new ArrayList<>();

    public List<DrawnText> texts() {
        return texts;
    }

    // pose
    public PoseStack m_280168_() {
        return pose;
    }

    // drawString; returns the x after the text
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector3f at = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0.0F));
        texts.add(new DrawnText(text, Math.round(at.x), Math.round(at.y), color));
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    // drawCenteredString
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, I18n.plain(text), centerX, y, color);
    }

    // fill
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    // blit of a texture region
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
    }

    // renderItem
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    // renderItemDecorations: the stack size, when above one, at the slot's bottom right
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        if (stack.m_41619_() || stack.m_41613_() == 1) return;
        String count = String.valueOf(stack.m_41613_());
        m_280056_(font, count, x + 19 - 2 - font.m_92895_(count), y + 6 + 3, 0xFFFFFFFF, true);
    }

    // renderTooltip: the item's name beside the cursor
    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {
        m_280056_(font, I18n.plain(stack.m_41786_()), mouseX + 12, mouseY - 12, 0xFFFFFFFF, true);
    }

    public record DrawnText(String text, int x, int y, int color) {
    }
}
