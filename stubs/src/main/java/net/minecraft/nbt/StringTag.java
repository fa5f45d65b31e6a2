// Stand-in for Minecraft's net.minecraft.nbt.StringTag: only the members that the mod calls.
package net.minecraft.nbt;

public class StringTag implements Tag {
}
