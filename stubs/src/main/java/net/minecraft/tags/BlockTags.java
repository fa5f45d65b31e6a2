// Stand-in for Minecraft's net.minecraft.tags.BlockTags: only the members that the mod calls.
package net.minecraft.tags;

public class BlockTags {
}
