// Stand-in for Minecraft's net.minecraft.client.gui.Font: only the members that the mod calls.
// A fixed-width font: every character is 6 px wide.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Font {
    public static final int CHAR_WIDTH = 6;

    // width
    public int m_92895_(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    // plainSubstrByWidth: the longest start of the text that fits into the width
    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return chars >= count ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    // split: wraps the text into lines no wider than maxWidth, breaking at spaces where possible
    public List<FormattedCharSequence> m_92923_(Component component, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : I18n.plain(component).split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (m_92895_(candidate) <= maxWidth || line.isEmpty() && m_92895_(word) <= maxWidth) {
                    line = new StringBuilder(candidate);
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(sequence(line.toString()));
                    line = new StringBuilder();
                }
                // A word wider than the line is cut into pieces that fit.
                String rest = word;
                while (m_92895_(rest) > maxWidth && maxWidth >= CHAR_WIDTH) {
                    String piece = m_92834_(rest, maxWidth);
                    lines.add(sequence(piece));
                    rest = rest.substring(piece.length());
                }
                line.append(rest);
            }
            lines.add(sequence(line.toString()));
        }
        return lines;
    }

    // drawInBatch: world-space text goes to a buffer with the place of its centre (a line is 9 px
    // high); returns the end x
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            Vector3f centre = matrix.transformPosition(new Vector3f(x + m_92895_(text) / 2.0F, y + 4.5F, 0.0F));
            source.add(new MultiBufferSource.WorldText(text, centre.x, centre.y, centre.z));
        }
        return (int) x + m_92895_(text) + (shadow ? 1 : 0);
    }

    private static FormattedCharSequence sequence(String text) {
        return () -> text;
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
