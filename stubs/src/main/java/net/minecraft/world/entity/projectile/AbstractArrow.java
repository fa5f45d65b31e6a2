// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow: only the members that the mod calls.
package net.minecraft.world.entity.projectile;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
