// Stand-in for Forge's net.minecraftforge.common.world.ForgeChunkManager: only the members that the mod calls.
package net.minecraftforge.common.world;

public class ForgeChunkManager {
}
