// Stand-in for Forge's net.minecraftforge.event.entity.player.EntityItemPickupEvent: only the members that the mod calls.
package net.minecraftforge.event.entity.player;

public class EntityItemPickupEvent extends PlayerEvent {
}
