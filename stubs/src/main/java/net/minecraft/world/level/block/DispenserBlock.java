// Stand-in for Minecraft's net.minecraft.world.level.block.DispenserBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class DispenserBlock extends Block {
}
