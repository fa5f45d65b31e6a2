// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: only the members that the mod calls.
package net.minecraft.nbt;

public class NbtUtils {
}
