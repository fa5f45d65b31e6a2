// Stand-in for Forge's net.minecraftforge.event.level.PistonEvent: only the members that the mod calls.
package net.minecraftforge.event.level;

public abstract class PistonEvent extends BlockEvent {
    public static class Pre extends PistonEvent { }
}
