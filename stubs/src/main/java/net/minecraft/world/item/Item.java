// Stand-in for Minecraft's net.minecraft.world.item.Item: only the members that the mod calls.
package net.minecraft.world.item;

public class Item {
    public static class Properties { }
}
