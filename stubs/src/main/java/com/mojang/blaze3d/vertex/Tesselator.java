// Stand-in for Minecraft's com.mojang.blaze3d.vertex.Tesselator: only the members that the mod calls.
package com.mojang.blaze3d.vertex;

public class Tesselator {
}
