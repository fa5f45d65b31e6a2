// Stand-in for Minecraft's net.minecraft.world.InteractionResultHolder: only the members that the mod calls.
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
