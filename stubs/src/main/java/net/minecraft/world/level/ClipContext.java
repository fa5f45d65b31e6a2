// Stand-in for Minecraft's net.minecraft.world.level.ClipContext: only the members that the mod calls.
package net.minecraft.world.level;

public class ClipContext {
    public enum Block { OUTLINE, COLLIDER, VISUAL }
    public enum Fluid { NONE, SOURCE_ONLY, ANY }
}
