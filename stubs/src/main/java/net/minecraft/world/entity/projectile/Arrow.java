// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Arrow: only the members that the mod calls.
package net.minecraft.world.entity.projectile;

public class Arrow extends AbstractArrow {
}
