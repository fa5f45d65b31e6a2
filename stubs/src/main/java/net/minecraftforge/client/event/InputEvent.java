// Stand-in for Forge's net.minecraftforge.client.event.InputEvent: only the members that the mod calls.
package net.minecraftforge.client.event;

public abstract class InputEvent extends net.minecraftforge.eventbus.api.Event {
    public static class MouseScrollingEvent extends InputEvent { }
}
