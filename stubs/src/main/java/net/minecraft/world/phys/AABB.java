// Stand-in for Minecraft's net.minecraft.world.phys.AABB: only the members that the mod calls.
package net.minecraft.world.phys;

public class AABB {
}
