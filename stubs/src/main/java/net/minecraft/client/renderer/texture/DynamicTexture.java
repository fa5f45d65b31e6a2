// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture: only the members that the mod calls.
package net.minecraft.client.renderer.texture;

public class DynamicTexture implements AutoCloseable {
}
