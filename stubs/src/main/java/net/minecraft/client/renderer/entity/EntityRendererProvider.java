// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider: only the members that the mod calls.
package net.minecraft.client.renderer.entity;

public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
    public class Context { }
}
