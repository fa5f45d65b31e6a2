// Stand-in for Minecraft's net.minecraft.world.entity.item.PrimedTnt: only the members that the mod calls.
package net.minecraft.world.entity.item;

public class PrimedTnt extends net.minecraft.world.entity.Entity {
}
