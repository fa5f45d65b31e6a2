// Stand-in for TaCZ's com.tacz.guns.resource.CommonAssetsManager: the guns and attachments that TaCZ knows,
// filled by the stand-in's mod class (so an inactive stand-in knows none).
package com.tacz.guns.resource;

import com.tacz.guns.api.item.attachment.AttachmentType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class CommonAssetsManager {
    private static final CommonAssetsManager INSTANCE = new CommonAssetsManager();

    private final Map<ResourceLocation, GunIndex> guns = new LinkedHashMap<>();
    private final Map<ResourceLocation, AttachmentType> attachments = new LinkedHashMap<>();

    public static CommonAssetsManager getInstance() {
        return INSTANCE;
    }

    /** The known gun's index, or null for a gun TaCZ doesn't know. */
    public GunIndex getGunIndex(ResourceLocation gunId) {
        return guns.get(gunId);
    }

    public List<ResourceLocation> getAllGuns() {
        return List.copyOf(guns.keySet());
    }

    /** The slot of a known attachment, or null. */
    public AttachmentType getAttachmentType(ResourceLocation attachmentId) {
        return attachments.get(attachmentId);
    }

    public Map<ResourceLocation, AttachmentType> getAllAttachments() {
        return Collections.unmodifiableMap(attachments);
    }

    public void putGun(ResourceLocation gunId, GunData data) {
        guns.put(gunId, new GunIndex(data));
    }

    public void putAttachment(ResourceLocation attachmentId, AttachmentType type) {
        attachments.put(attachmentId, type);
    }
}
