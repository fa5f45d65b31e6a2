// Stand-in for Minecraft's net.minecraft.world.item.Items: only the members that the mod calls.
package net.minecraft.world.item;

public class Items {
}
