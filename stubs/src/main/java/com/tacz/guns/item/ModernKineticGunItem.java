// Stand-in for TaCZ's gun item (tacz:modern_kinetic_gun): one item for every gun; the stack's NBT says which
// gun it is, the rounds in its magazine, its fire mode, its installed attachments and whether they are locked.
package com.tacz.guns.item;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.CommonAssetsManager;
import com.tacz.guns.resource.GunData;
import com.tacz.guns.resource.GunIndex;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ModernKineticGunItem extends Item {
    private static final String GUN_ID_TAG = "GunId";
    private static final String AMMO_COUNT_TAG = "GunCurrentAmmoCount";
    private static final String FIRE_MODE_TAG = "GunFireMode";
    private static final String ATTACHMENTS_TAG = "Attachments";
    private static final String ATTACHMENT_LOCK_TAG = "AttachmentLock";

    public ModernKineticGunItem() {
        super(new Item.Properties().m_41487_(1));
    }

    public ResourceLocation getGunId(ItemStack gun) {
        CompoundTag tag = gun.m_41783_();
        return tag == null || !tag.m_128441_(GUN_ID_TAG) ? null : ResourceLocation.m_135820_(tag.m_128461_(GUN_ID_TAG));
    }

    public void setGunId(ItemStack gun, ResourceLocation gunId) {
        gun.m_41784_().m_128359_(GUN_ID_TAG, gunId.toString());
    }

    /** The data of the stack's gun, or null when TaCZ doesn't know it. */
    public GunData getGunData(ItemStack gun) {
        ResourceLocation gunId = getGunId(gun);
        GunIndex index = gunId == null ? null : CommonAssetsManager.getInstance().getGunIndex(gunId);
        return index == null ? null : index.getGunData();
    }

    /** The gun's name, from its id: "tacz:glock_17" shows as "GLOCK 17". */
    @Override
    public Component m_7626_(ItemStack gun) {
        ResourceLocation gunId = getGunId(gun);
        return gunId == null ? super.m_7626_(gun)
                : Component.m_237113_(gunId.m_135815_().replace('_', ' ').toUpperCase(Locale.ROOT));
    }

    public int getCurrentAmmoCount(ItemStack gun) {
        CompoundTag tag = gun.m_41783_();
        return tag == null ? 0 : tag.m_128451_(AMMO_COUNT_TAG);
    }

    public void setCurrentAmmoCount(ItemStack gun, int count) {
        gun.m_41784_().m_128405_(AMMO_COUNT_TAG, Math.max(0, count));
    }

    public FireMode getFireMode(ItemStack gun) {
        CompoundTag tag = gun.m_41783_();
        String name = tag == null ? "" : tag.m_128461_(FIRE_MODE_TAG);
        for (FireMode mode : FireMode.values()) {
            if (mode.name().equals(name)) return mode;
        }
        return FireMode.UNKNOWN;
    }

    public void setFireMode(ItemStack gun, FireMode mode) {
        gun.m_41784_().m_128359_(FIRE_MODE_TAG, mode.name());
    }

    /** A known attachment fits when the gun has its slot and the gun's attachments are not locked. */
    public boolean allowAttachment(ItemStack gun, ItemStack attachment) {
        GunData data = getGunData(gun);
        if (data == null || gun.m_41784_().m_128471_(ATTACHMENT_LOCK_TAG)
                || !(attachment.m_41720_() instanceof AttachmentItem item)) {
            return false;
        }
        AttachmentType type = item.getType(attachment);
        return type != null && data.getAllowedAttachments().contains(type);
    }

    /** Puts the attachment in its slot, in place of the one there before. */
    public void installAttachment(ItemStack gun, ItemStack attachment) {
        if (!allowAttachment(gun, attachment)) return;
        AttachmentItem item = (AttachmentItem) attachment.m_41720_();
        CompoundTag installed = gun.m_41784_().m_128469_(ATTACHMENTS_TAG);
        installed.m_128359_(item.getType(attachment).name().toLowerCase(Locale.ROOT), item.getAttachmentId(attachment).toString());
        gun.m_41784_().m_128365_(ATTACHMENTS_TAG, installed);
    }

    public void setAttachmentLock(ItemStack gun, boolean locked) {
        gun.m_41784_().m_128379_(ATTACHMENT_LOCK_TAG, locked);
    }
}
