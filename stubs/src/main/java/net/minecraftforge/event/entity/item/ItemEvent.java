// Stand-in for Forge's net.minecraftforge.event.entity.item.ItemEvent: only the members that the mod calls.
package net.minecraftforge.event.entity.item;

public class ItemEvent extends net.minecraftforge.event.entity.EntityEvent {
}
