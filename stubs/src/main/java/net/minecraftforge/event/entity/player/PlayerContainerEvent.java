// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerContainerEvent: only the members that the mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerContainerEvent extends PlayerEvent {
    public static class Open extends PlayerContainerEvent { }
}
