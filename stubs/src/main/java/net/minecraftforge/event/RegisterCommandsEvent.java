// Stand-in for Forge's net.minecraftforge.event.RegisterCommandsEvent: only the members that the mod calls.
package net.minecraftforge.event;

public class RegisterCommandsEvent extends net.minecraftforge.eventbus.api.Event {
}
