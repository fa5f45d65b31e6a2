// Stand-in for Forge's net.minecraftforge.event.entity.player.AttackEntityEvent: only the members that the mod calls.
package net.minecraftforge.event.entity.player;

public class AttackEntityEvent extends PlayerEvent {
}
