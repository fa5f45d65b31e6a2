// Stand-in for Minecraft's net.minecraft.world.entity.AreaEffectCloud: only the members that the mod calls.
package net.minecraft.world.entity;

public class AreaEffectCloud extends Entity {
}
