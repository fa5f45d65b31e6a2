// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance: only the members that the mod calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
