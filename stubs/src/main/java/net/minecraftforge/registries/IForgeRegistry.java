// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry: only the members that the mod calls.
package net.minecraftforge.registries;

public interface IForgeRegistry<V> {
}
