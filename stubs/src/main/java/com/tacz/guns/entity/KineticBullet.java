// Stand-in for TaCZ's bullet: the round a gun fired, with who fired it and the damage it carries. The stand-in
// traces a shot at once, so the bullet is never spawned as an entity.
package com.tacz.guns.entity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class KineticBullet {
    private final LivingEntity owner;
    private final float damage;

    public KineticBullet(LivingEntity owner, float damage) {
        this.owner = owner;
        this.damage = damage;
    }

    public LivingEntity getOwner() {
        return owner;
    }

    /** The damage where the bullet hits; the stand-in's bullets lose none over distance. */
    public float getDamage(Vec3 hitPosition) {
        return damage;
    }
}
