// Stand-in for Minecraft's net.minecraft.world.InteractionHand: only the members that the mod calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
