// Stand-in for Forge's net.minecraftforge.client.event.RegisterKeyMappingsEvent: only the members that the mod calls.
package net.minecraftforge.client.event;

public class RegisterKeyMappingsEvent extends net.minecraftforge.eventbus.api.Event {
}
