// Stand-in for Minecraft's net.minecraft.world.phys.HitResult: only the members that the mod calls.
package net.minecraft.world.phys;

public abstract class HitResult {
    public enum Type { MISS, BLOCK, ENTITY }
}
