// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType: only the members that the mod calls.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
