// Stand-in for Minecraft's net.minecraft.core.particles.ParticleType: only the members that the mod calls.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public abstract class ParticleType<T extends ParticleOptions> {
    private final ResourceLocation id;

    protected ParticleType(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
