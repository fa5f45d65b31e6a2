// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack: only the members that the mod calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public static final class Pose { }
}
