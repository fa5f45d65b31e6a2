// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: only the members that the mod calls.
package net.minecraft.nbt;

public class NbtIo {
}
