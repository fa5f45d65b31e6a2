// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus: only the members that the mod calls.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
}
