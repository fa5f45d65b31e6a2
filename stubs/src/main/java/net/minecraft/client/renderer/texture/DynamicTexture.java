// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture: only the members that the mod calls.
// A texture whose pixels live in a NativeImage; uploading does nothing (there is no GPU).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture implements AutoCloseable {
    private NativeImage pixels;

    public DynamicTexture(int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height, clear);
    }

    // getPixels
    public NativeImage m_117991_() {
        return pixels;
    }

    // upload
    public void m_117985_() {
    }

    // setFilter(blur, mipmap)
    public void m_117960_(boolean blur, boolean mipmap) {
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
