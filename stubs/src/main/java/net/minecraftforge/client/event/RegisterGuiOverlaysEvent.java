// Stand-in for Forge's net.minecraftforge.client.event.RegisterGuiOverlaysEvent: only the members that the mod calls.
package net.minecraftforge.client.event;

public class RegisterGuiOverlaysEvent extends net.minecraftforge.eventbus.api.Event {
}
