// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: only the members that the mod calls.
package net.minecraft.world.level.storage;

public class DimensionDataStorage {
}
