// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation: only the members that the mod calls.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
}
