// Stand-in for Forge's net.minecraftforge.registries.DeferredRegister: only the members that the mod calls.
package net.minecraftforge.registries;

public class DeferredRegister<T> {
}
