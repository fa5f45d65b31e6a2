// Stand-in for Minecraft's net.minecraft.Util: only the members that the mod calls.
package net.minecraft;

public class Util {
}
