// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerInteractEvent: only the members that the mod calls.
package net.minecraftforge.event.entity.player;

public abstract class PlayerInteractEvent extends PlayerEvent {
    public static class EntityInteract extends PlayerInteractEvent { }
    public static class EntityInteractSpecific extends PlayerInteractEvent { }
    public static class LeftClickBlock extends PlayerInteractEvent { }
    public static class RightClickBlock extends PlayerInteractEvent { }
    public static class RightClickItem extends PlayerInteractEvent { }
}
