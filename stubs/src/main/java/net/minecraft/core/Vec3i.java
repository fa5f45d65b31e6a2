// Stand-in for Minecraft's net.minecraft.core.Vec3i: only the members that the mod calls.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
}
