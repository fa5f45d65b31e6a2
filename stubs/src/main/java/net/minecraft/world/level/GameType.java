// Stand-in for Minecraft's net.minecraft.world.level.GameType: only the members that the mod calls.
package net.minecraft.world.level;

public enum GameType {
    ;
}
