// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: only the members that the mod calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
