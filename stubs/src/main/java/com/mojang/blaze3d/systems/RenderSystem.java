// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem: only the members that the mod calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
