// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: only the members that the mod calls.
package net.minecraft.world.item;

public class ItemStack {
}
