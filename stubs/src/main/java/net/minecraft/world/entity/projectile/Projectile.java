// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile: only the members that the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerId;
    private Entity owner;

    protected Projectile(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void m_5602_(Entity owner) {
        this.owner = owner;
        this.ownerId = owner == null ? null : owner.m_20148_();
    }

    // The owner as it is now: a player who respawned is found again by UUID.
    public Entity m_19749_() {
        if (owner != null && !owner.m_213877_()) return owner;
        if (ownerId != null && m_9236_() instanceof ServerLevel level) owner = level.m_8791_(ownerId);
        return owner;
    }

    // Sends the projectile along (x, y, z) at the given speed, spread at random by inaccuracy.
    public void m_6686_(double x, double y, double z, float speed, float inaccuracy) {
        Random random = new Random();
        Vec3 direction = new Vec3(x, y, z).m_82541_().m_82520_(
                random.nextGaussian() * 0.0075D * inaccuracy,
                random.nextGaussian() * 0.0075D * inaccuracy,
                random.nextGaussian() * 0.0075D * inaccuracy);
        Vec3 motion = direction.m_82490_(speed);
        m_20256_(motion);
        double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        m_146922_((float) (Math.atan2(-motion.f_82479_, motion.f_82481_) * 180.0D / Math.PI));
        m_146926_((float) (Math.atan2(-motion.f_82480_, horizontal) * 180.0D / Math.PI));
    }
}
