// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: only the members that the mod calls.
package net.minecraft.nbt;

public class FloatTag implements Tag {
}
