// Stand-in for TaCZ's ammo item (tacz:ammo): one item for every kind of round; the stack's NBT names the ammo id.
package com.tacz.guns.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AmmoItem extends Item {
    private static final String AMMO_ID_TAG = "AmmoId";

    public AmmoItem() {
        super(new Item.Properties().m_41487_(60));
    }

    public void setAmmoId(ItemStack ammo, ResourceLocation ammoId) {
        ammo.m_41784_().m_128359_(AMMO_ID_TAG, ammoId.toString());
    }
}
