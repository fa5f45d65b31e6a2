// Stand-in for Forge's net.minecraftforge.client.event.RenderGuiOverlayEvent: only the members that the mod calls.
package net.minecraftforge.client.event;

public abstract class RenderGuiOverlayEvent extends net.minecraftforge.eventbus.api.Event {
    public static class Pre extends RenderGuiOverlayEvent { }
}
