// Stand-in for Minecraft's net.minecraft.core.BlockPos: only the members that the mod calls.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    public static class MutableBlockPos extends BlockPos { }
}
