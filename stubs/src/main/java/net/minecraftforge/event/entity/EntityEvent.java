// Stand-in for Forge's net.minecraftforge.event.entity.EntityEvent: only the members that the mod calls.
package net.minecraftforge.event.entity;

public class EntityEvent extends net.minecraftforge.eventbus.api.Event {
}
