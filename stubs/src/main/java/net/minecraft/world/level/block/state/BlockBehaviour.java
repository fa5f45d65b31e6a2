// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: only the members that the mod calls.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    public static class Properties { }
}
