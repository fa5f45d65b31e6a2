// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerEvent: only the members that the mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerEvent extends net.minecraftforge.event.entity.living.LivingEvent {
    public static class Clone extends PlayerEvent { }
    public static class PlayerLoggedInEvent extends PlayerEvent { }
    public static class PlayerLoggedOutEvent extends PlayerEvent { }
}
