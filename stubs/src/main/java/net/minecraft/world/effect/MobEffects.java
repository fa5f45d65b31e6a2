// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: only the members that the mod calls.
package net.minecraft.world.effect;

/**
 * Bare names: no category, colour or attribute effects, unlike Minecraft.
 */
public class MobEffects {
    public static final MobEffect f_19596_ = new MobEffect("speed");
    public static final MobEffect f_19597_ = new MobEffect("slowness");
    public static final MobEffect f_19606_ = new MobEffect("resistance");
    public static final MobEffect f_19609_ = new MobEffect("invisibility");
    public static final MobEffect f_19610_ = new MobEffect("blindness");
    public static final MobEffect f_19613_ = new MobEffect("weakness");
    public static final MobEffect f_19617_ = new MobEffect("absorption");
    public static final MobEffect f_19620_ = new MobEffect("levitation");
}
