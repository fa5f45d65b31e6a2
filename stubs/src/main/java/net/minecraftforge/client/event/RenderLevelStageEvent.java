// Stand-in for Forge's net.minecraftforge.client.event.RenderLevelStageEvent: only the members that the mod calls.
package net.minecraftforge.client.event;

public class RenderLevelStageEvent extends net.minecraftforge.eventbus.api.Event {
    public static class Stage { }
}
