// Stand-in for Minecraft's net.minecraft.world.level.block.entity.DispenserBlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

public class DispenserBlockEntity extends BlockEntity {
}
