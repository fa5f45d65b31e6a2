// Stand-in for Forge's net.minecraftforge.client.event.EntityRenderersEvent: only the members that the mod calls.
package net.minecraftforge.client.event;

public abstract class EntityRenderersEvent extends net.minecraftforge.eventbus.api.Event {
    public static class AddLayers extends EntityRenderersEvent { }
}
