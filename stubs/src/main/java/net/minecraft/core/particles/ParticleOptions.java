// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: only the members that the mod calls.
package net.minecraft.core.particles;

/** A particle to send: its type plus whatever that type needs. */
public interface ParticleOptions {
}
