// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: one line of text laid out for drawing.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String getString();
}
