// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: only the members that the mod calls.
package net.minecraft.util;

public interface FormattedCharSequence {
}
