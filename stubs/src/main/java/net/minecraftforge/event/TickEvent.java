// Stand-in for Forge's net.minecraftforge.event.TickEvent: only the members that the mod calls.
package net.minecraftforge.event;

public abstract class TickEvent extends net.minecraftforge.eventbus.api.Event {
    public enum Phase { START, END }
    public static class ServerTickEvent extends TickEvent { }
    public static class PlayerTickEvent extends TickEvent { }
    public static class ClientTickEvent extends TickEvent { }
}
