// Stand-in for Minecraft's net.minecraft.core.particles.BlockParticleOption: only the members that the mod calls.
package net.minecraft.core.particles;

public class BlockParticleOption implements ParticleOptions {
}
