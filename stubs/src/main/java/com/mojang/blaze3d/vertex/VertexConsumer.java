// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer: only the members that the mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface VertexConsumer {
    // vertex: a position transformed by the matrix
    VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z);

    // color with 0..255 components
    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    // color with 0..1 components
    VertexConsumer m_85950_(float red, float green, float blue, float alpha);

    // normal transformed by the normal matrix
    VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z);

    // endVertex
    void m_5752_();
}
