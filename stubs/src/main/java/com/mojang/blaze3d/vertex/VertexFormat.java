// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormat: only the members that the mod calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode { LINES, LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }
}
