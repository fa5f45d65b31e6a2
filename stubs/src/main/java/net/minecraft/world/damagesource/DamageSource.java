// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: only the members that the mod calls.
package net.minecraft.world.damagesource;

public class DamageSource {
}
