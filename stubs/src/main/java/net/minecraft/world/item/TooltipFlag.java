// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag: only the members that the mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
}
