// Stand-in for Minecraft's net.minecraft.nbt.Tag: only the members that the mod calls.
package net.minecraft.nbt;

public interface Tag {
}
