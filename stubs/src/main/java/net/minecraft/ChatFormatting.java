// Stand-in for Minecraft's net.minecraft.ChatFormatting: only the members that the mod calls.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY('8'),
    GRAY('7'),
    BLUE('9'),
    RED('c'),
    GOLD('6');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    // The § code that switches to this formatting in legacy text.
    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
