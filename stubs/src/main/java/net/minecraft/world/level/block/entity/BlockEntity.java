// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
