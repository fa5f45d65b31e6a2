// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths: only the members that the mod calls.
package net.minecraftforge.fml.loading;

public enum FMLPaths { GAMEDIR, CONFIGDIR }
