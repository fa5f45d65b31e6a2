// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistries: only the members that the mod calls.
package net.minecraftforge.registries;

public class ForgeRegistries {
}
