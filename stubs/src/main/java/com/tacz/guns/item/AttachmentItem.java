// Stand-in for TaCZ's attachment item (tacz:attachment): one item for every attachment; the stack's NBT names
// the attachment id, and CommonAssetsManager's known attachments give its slot.
package com.tacz.guns.item;

import com.tacz.guns.TaczMod;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.CommonAssetsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AttachmentItem extends Item {
    private static final String ATTACHMENT_ID_TAG = "AttachmentId";

    public AttachmentItem() {
        super(new Item.Properties().m_41487_(1));
    }

    /** A stack of each known attachment of that slot, as the creative tab lists them. */
    public static List<ItemStack> fillItemCategory(AttachmentType type) {
        List<ItemStack> stacks = new ArrayList<>();
        for (Map.Entry<ResourceLocation, AttachmentType> known : CommonAssetsManager.getInstance().getAllAttachments().entrySet()) {
            if (known.getValue() != type) continue;
            ItemStack stack = new ItemStack(TaczMod.ATTACHMENT.get());
            stack.m_41784_().m_128359_(ATTACHMENT_ID_TAG, known.getKey().toString());
            stacks.add(stack);
        }
        return stacks;
    }

    public ResourceLocation getAttachmentId(ItemStack attachment) {
        CompoundTag tag = attachment.m_41783_();
        return tag == null || !tag.m_128441_(ATTACHMENT_ID_TAG) ? null : ResourceLocation.m_135820_(tag.m_128461_(ATTACHMENT_ID_TAG));
    }

    /** The slot of the stack's attachment, or null when it is not a known one. */
    public AttachmentType getType(ItemStack attachment) {
        ResourceLocation id = getAttachmentId(attachment);
        return id == null ? null : CommonAssetsManager.getInstance().getAttachmentType(id);
    }
}
