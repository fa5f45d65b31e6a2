// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferBuilder: only the members that the mod calls.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
}
