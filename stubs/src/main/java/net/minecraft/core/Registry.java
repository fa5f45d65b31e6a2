// Stand-in for Minecraft's net.minecraft.core.Registry: only the members that the mod calls.
package net.minecraft.core;

public interface Registry<T> {
}
