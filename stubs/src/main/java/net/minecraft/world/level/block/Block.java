// Stand-in for Minecraft's net.minecraft.world.level.block.Block: only the members that the mod calls.
package net.minecraft.world.level.block;

public class Block extends net.minecraft.world.level.block.state.BlockBehaviour {
}
