// Stand-in for Forge's net.minecraftforge.event.level.ExplosionEvent: only the members that the mod calls.
package net.minecraftforge.event.level;

public class ExplosionEvent extends net.minecraftforge.eventbus.api.Event {
    public static class Detonate extends ExplosionEvent { }
}
