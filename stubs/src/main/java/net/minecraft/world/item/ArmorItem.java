// Stand-in for Minecraft's net.minecraft.world.item.ArmorItem: only the members that the mod calls.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public enum Type { HELMET, CHESTPLATE, LEGGINGS, BOOTS }
}
