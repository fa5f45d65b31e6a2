// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: only the members that the mod calls.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/**
 * The particles the mod sends. Nothing here draws particles or looks them up by name, so each is
 * named after its field rather than after the real particle.
 */
public class ParticleTypes {
    /**
     * These types are only constructed here; none is put into a particle type registry, unlike
     * Minecraft's ParticleTypes, which registers each one it declares.
     */
    public static final SimpleParticleType f_123744_ = new SimpleParticleType(id("f_123744_"));
    public static final SimpleParticleType f_123745_ = new SimpleParticleType(id("f_123745_"));
    public static final SimpleParticleType f_123747_ = new SimpleParticleType(id("f_123747_"));
    public static final SimpleParticleType f_123748_ = new SimpleParticleType(id("f_123748_"));
    public static final SimpleParticleType f_123749_ = new SimpleParticleType(id("f_123749_"));
    public static final SimpleParticleType f_123750_ = new SimpleParticleType(id("f_123750_"));
    public static final SimpleParticleType f_123755_ = new SimpleParticleType(id("f_123755_"));
    public static final SimpleParticleType f_123759_ = new SimpleParticleType(id("f_123759_"));
    public static final SimpleParticleType f_123760_ = new SimpleParticleType(id("f_123760_"));
    public static final SimpleParticleType f_123762_ = new SimpleParticleType(id("f_123762_"));
    public static final SimpleParticleType f_123767_ = new SimpleParticleType(id("f_123767_"));
    public static final SimpleParticleType f_123777_ = new SimpleParticleType(id("f_123777_"));
    public static final SimpleParticleType f_123778_ = new SimpleParticleType(id("f_123778_"));
    public static final SimpleParticleType f_123783_ = new SimpleParticleType(id("f_123783_"));
    public static final SimpleParticleType f_123789_ = new SimpleParticleType(id("f_123789_"));
    public static final SimpleParticleType f_123792_ = new SimpleParticleType(id("f_123792_"));
    public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>(id("f_123794_")) { };
    public static final SimpleParticleType f_123796_ = new SimpleParticleType(id("f_123796_"));
    public static final SimpleParticleType f_123797_ = new SimpleParticleType(id("f_123797_"));
    public static final SimpleParticleType f_123809_ = new SimpleParticleType(id("f_123809_"));
    public static final SimpleParticleType f_123810_ = new SimpleParticleType(id("f_123810_"));
    public static final SimpleParticleType f_123812_ = new SimpleParticleType(id("f_123812_"));
    public static final SimpleParticleType f_123813_ = new SimpleParticleType(id("f_123813_"));
    public static final SimpleParticleType f_175828_ = new SimpleParticleType(id("f_175828_"));
    public static final SimpleParticleType f_175830_ = new SimpleParticleType(id("f_175830_"));

    private static ResourceLocation id(String name) {
        return new ResourceLocation("minecraft", name);
    }
}
