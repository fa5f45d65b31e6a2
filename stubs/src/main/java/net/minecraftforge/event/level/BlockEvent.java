// Stand-in for Forge's net.minecraftforge.event.level.BlockEvent: only the members that the mod calls.
package net.minecraftforge.event.level;

public class BlockEvent extends net.minecraftforge.eventbus.api.Event {
    public static class BreakEvent extends BlockEvent { }
    public static class EntityPlaceEvent extends BlockEvent { }
    public static class FarmlandTrampleEvent extends BlockEvent { }
    public static class FluidPlaceBlockEvent extends BlockEvent { }
}
