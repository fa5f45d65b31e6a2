// Stand-in for Minecraft's net.minecraft.world.phys.Vec3: only the members that the mod calls.
package net.minecraft.world.phys;

public class Vec3 {
}
