// Stand-in for Forge's net.minecraftforge.event.entity.player.EntityItemPickupEvent: a player is about to pick up an item entity; cancelling leaves it.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public class EntityItemPickupEvent extends PlayerEvent {
    private final ItemEntity item;

    public EntityItemPickupEvent(Player player, ItemEntity item) {
        super(player);
        this.item = item;
    }

    public ItemEntity getItem() {
        return item;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }
}
