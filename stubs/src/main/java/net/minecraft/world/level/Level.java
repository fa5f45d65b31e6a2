// Stand-in for Minecraft's net.minecraft.world.level.Level: only the members that the mod calls.
package net.minecraft.world.level;

public abstract class Level {
}
