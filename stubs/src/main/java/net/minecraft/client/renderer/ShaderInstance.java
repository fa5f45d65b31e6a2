// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: a shader program (nothing to compile here).
package net.minecraft.client.renderer;

public class ShaderInstance {
}
