// Stand-in for Forge's net.minecraftforge.fml.ModList: only the members that the mod calls.
package net.minecraftforge.fml;

public class ModList {
}
