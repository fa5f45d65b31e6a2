// Stand-in for TaCZ's com.tacz.guns.api.event.common.EntityKillByGunEvent: a bullet killed a living entity, with
// the damage of that bullet.
package com.tacz.guns.api.event.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Unlike TaCZ's event, this stub carries no bullet entity and no logical side.
 */
public class EntityKillByGunEvent extends Event {
    private final LivingEntity killedEntity;
    private final LivingEntity attacker;
    private final ResourceLocation gunId;
    private final float baseDamage;
    private final boolean headShot;

    public EntityKillByGunEvent(LivingEntity killedEntity, LivingEntity attacker, ResourceLocation gunId,
                                float baseDamage, boolean headShot) {
        this.killedEntity = killedEntity;
        this.attacker = attacker;
        this.gunId = gunId;
        this.baseDamage = baseDamage;
        this.headShot = headShot;
    }

    public LivingEntity getKilledEntity() {
        return killedEntity;
    }

    public LivingEntity getAttacker() {
        return attacker;
    }

    public ResourceLocation getGunId() {
        return gunId;
    }

    public float getBaseDamage() {
        return baseDamage;
    }

    public boolean isHeadShot() {
        return headShot;
    }
}
