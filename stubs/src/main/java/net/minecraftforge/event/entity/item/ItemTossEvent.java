// Stand-in for Forge's net.minecraftforge.event.entity.item.ItemTossEvent: only the members that the mod calls.
package net.minecraftforge.event.entity.item;

public class ItemTossEvent extends ItemEvent {
}
