// Stand-in for Forge's net.minecraftforge.registries.RegistryObject: only the members that the mod calls.
package net.minecraftforge.registries;

public class RegistryObject<T> implements java.util.function.Supplier<T> {
}
