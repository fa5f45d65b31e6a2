// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage: only the members that the mod calls.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    // setPixelRGBA: stores the colour (native ABGR order) of one pixel.
    public void m_84988_(int x, int y, int color) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        }
        pixels[y * width + x] = color;
    }

    @Override
    public void close() {
    }
}
