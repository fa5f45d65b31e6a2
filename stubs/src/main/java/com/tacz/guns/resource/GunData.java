// Stand-in for TaCZ's gun data: type, magazine, ammo, fire modes, the attachment slots and plain stats of one gun.
package com.tacz.guns.resource;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class GunData {
    private final String type;
    private final int ammoAmount;
    private final ResourceLocation ammoId;
    private final List<FireMode> fireModes;
    private final Set<AttachmentType> allowedAttachments;
    private final float damage;
    private final int rpm;
    private final float recoil;
    private final float spread;
    private final float weight;

    public GunData(String type, int ammoAmount, ResourceLocation ammoId, List<FireMode> fireModes,
                   Set<AttachmentType> allowedAttachments, float damage, int rpm, float recoil, float spread, float weight) {
        this.type = type;
        this.ammoAmount = ammoAmount;
        this.ammoId = ammoId;
        this.fireModes = List.copyOf(fireModes);
        this.allowedAttachments = Set.copyOf(allowedAttachments);
        this.damage = damage;
        this.rpm = rpm;
        this.recoil = recoil;
        this.spread = spread;
        this.weight = weight;
    }

    public String getType() {
        return type;
    }

    /** Rounds a full magazine holds. */
    public int getAmmoAmount() {
        return ammoAmount;
    }

    public ResourceLocation getAmmoId() {
        return ammoId;
    }

    /** The modes in the order the gun cycles through them; the first is its default. */
    public List<FireMode> getFireModeSet() {
        return fireModes;
    }

    public Set<AttachmentType> getAllowedAttachments() {
        return allowedAttachments;
    }

    /** Health one bullet takes. */
    public float getDamage() {
        return damage;
    }

    public int getRpm() {
        return rpm;
    }

    public float getRecoil() {
        return recoil;
    }

    public float getSpread() {
        return spread;
    }

    public float getWeight() {
        return weight;
    }
}
