// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferUploader: only the members that the mod calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    // drawWithShader: there is no GPU, the buffer is dropped
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }
}
