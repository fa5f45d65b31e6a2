/*
 * Converts encoded height characters into radar pixel colours and walkability, and reorders colour
 * channels for a native buffer.
 */
package com.fenvanex.zero.mode.searchdestroy;

public final class RadarRasterRules {
    private static final String HEIGHTS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+-";

    /** Maps an encoded height character to a translucent grey-green shade. */
    public static int terrainArgb(char encodedHeight) {
        if (encodedHeight == ' ') return 0xd00a0c10;
        if (encodedHeight == '#') return 0xd0161a20;
        if (encodedHeight == '~') return 0xd0244560;
        // An unknown character gives -1 from indexOf and is clamped to 0, so it is shaded like
        // '0'.
        int index = Math.max(0, HEIGHTS.indexOf(encodedHeight));
        // Index 0 gives shade 28 and index 63 gives 70. The channel offsets then give red 63,
        // green 75 and blue 68 at the top.
        int shade = 28 + (int) Math.round((index / 63.0) * 42.0);
        int red = Math.max(0, shade - 7);
        int green = Math.min(255, shade + 5);
        int blue = Math.max(0, shade - 2);
        return 0xd0000000 | red << 16 | green << 8 | blue;
    }

    public static boolean walkable(char encodedHeight) {
        return encodedHeight != ' ' && encodedHeight != '#';
    }

    /**
     * Keeps the alpha and green bytes and swaps the red and blue bytes.
     */
    public static int toNativeAbgr(int argb) {
        return (argb & 0xff00ff00) | ((argb & 0x00ff0000) >>> 16) | ((argb & 0x000000ff) << 16);
    }

    private RadarRasterRules() {}
}
