// Stand-in for Minecraft's net.minecraft.world.item.ArmorItem: only the members that the mod calls.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    private final Type type;
    private final int defense;

    public ArmorItem(Type type, int defense, Item.Properties properties) {
        super(properties);
        this.type = type;
        this.defense = defense;
    }

    public Type m_266204_() {
        return type;
    }

    public int m_40404_() {
        return defense;
    }

    public enum Type { HELMET, CHESTPLATE, LEGGINGS, BOOTS }
}
