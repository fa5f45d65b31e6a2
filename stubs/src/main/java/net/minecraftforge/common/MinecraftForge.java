// Stand-in for Forge's net.minecraftforge.common.MinecraftForge: only the members that the mod calls.
package net.minecraftforge.common;

public class MinecraftForge {
}
