// Stand-in for TaCZ's com.tacz.guns.api.event.common.EntityHurtByGunEvent: a bullet hits a living entity. Pre
// comes before the damage (listeners may change the base amount and the head shot multiplier, or cancel the
// hit); Post after it, with the amount dealt.
package com.tacz.guns.api.event.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/**
 * Unlike TaCZ's event, this stub carries no bullet entity and no logical side, so listeners can't
 * tell which projectile hit or on which side the event fired.
 */
public class EntityHurtByGunEvent extends Event {
    private final Entity hurtEntity;
    private final LivingEntity attacker;
    private final ResourceLocation gunId;
    private final ItemStack gunItemStack;
    private final boolean headShot;

    protected EntityHurtByGunEvent(Entity hurtEntity, LivingEntity attacker, ResourceLocation gunId,
                                   ItemStack gunItemStack, boolean headShot) {
        this.hurtEntity = hurtEntity;
        this.attacker = attacker;
        this.gunId = gunId;
        this.gunItemStack = gunItemStack;
        this.headShot = headShot;
    }

    public Entity getHurtEntity() {
        return hurtEntity;
    }

    public LivingEntity getAttacker() {
        return attacker;
    }

    public ResourceLocation getGunId() {
        return gunId;
    }

    public ItemStack getGunItemStack() {
        return gunItemStack;
    }

    public boolean isHeadShot() {
        return headShot;
    }

    public static class Pre extends EntityHurtByGunEvent {
        private float baseAmount;
        private float headshotMultiplier;

        public Pre(Entity hurtEntity, LivingEntity attacker, ResourceLocation gunId, ItemStack gunItemStack,
                   float baseAmount, boolean headShot, float headshotMultiplier) {
            super(hurtEntity, attacker, gunId, gunItemStack, headShot);
            this.baseAmount = baseAmount;
            this.headshotMultiplier = headshotMultiplier;
        }

        public float getBaseAmount() {
            return baseAmount;
        }

        public void setBaseAmount(float baseAmount) {
            this.baseAmount = baseAmount;
        }

        public float getHeadshotMultiplier() {
            return headshotMultiplier;
        }

        public void setHeadshotMultiplier(float headshotMultiplier) {
            this.headshotMultiplier = headshotMultiplier;
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }

    public static class Post extends EntityHurtByGunEvent {
        private final float amount;

        public Post(Entity hurtEntity, LivingEntity attacker, ResourceLocation gunId, ItemStack gunItemStack,
                    float amount, boolean headShot) {
            super(hurtEntity, attacker, gunId, gunItemStack, headShot);
            this.amount = amount;
        }

        public float getAmount() {
            return amount;
        }
    }
}
