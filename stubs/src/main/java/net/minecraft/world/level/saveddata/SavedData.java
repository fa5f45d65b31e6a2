// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: only the members that the mod calls.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
}
