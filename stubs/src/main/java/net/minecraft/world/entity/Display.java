// Stand-in for Minecraft's net.minecraft.world.entity.Display: only the members that the mod calls.
package net.minecraft.world.entity;

public abstract class Display extends Entity {
    public static class ItemDisplay extends Display { }
}
