// Stand-in for Minecraft's net.minecraft.util.Mth: only the members that the mod calls.
package net.minecraft.util;

public class Mth {
}
