// Stand-in for Minecraft's net.minecraft.nbt.ListTag: only the members that the mod calls.
package net.minecraft.nbt;

public class ListTag extends java.util.AbstractList<Tag> implements Tag {
}
