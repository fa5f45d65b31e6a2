// Stand-in for Minecraft's net.minecraft.world.InteractionResult: only the members that the mod calls.
package net.minecraft.world;

public enum InteractionResult {
    ;
}
