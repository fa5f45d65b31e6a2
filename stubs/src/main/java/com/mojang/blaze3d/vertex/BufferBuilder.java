// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferBuilder: only the members that the mod calls.
// It counts the vertices it is given; nothing is drawn.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class BufferBuilder implements VertexConsumer {
    private VertexFormat.Mode mode;
    private int vertices;

    // begin
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.vertices = 0;
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        return this;
    }

    @Override
    public VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    // end: hands over what was built and starts empty again
    public RenderedBuffer m_231175_() {
        RenderedBuffer buffer = new RenderedBuffer(mode, vertices);
        mode = null;
        vertices = 0;
        return buffer;
    }

    public record RenderedBuffer(VertexFormat.Mode mode, int vertexCount) {
    }
}
