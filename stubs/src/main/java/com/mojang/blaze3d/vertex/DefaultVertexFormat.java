// Stand-in for Minecraft's com.mojang.blaze3d.vertex.DefaultVertexFormat: only the members that the mod calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    // position + colour
    public static final VertexFormat f_85815_ = new VertexFormat();
    // position + colour + normal (lines)
    public static final VertexFormat f_166851_ = new VertexFormat();
}
