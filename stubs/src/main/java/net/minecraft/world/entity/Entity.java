// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only the members that the mod calls.
package net.minecraft.world.entity;

public abstract class Entity {
}
