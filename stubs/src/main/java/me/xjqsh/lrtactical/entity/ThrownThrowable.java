// Stand-in for LRTactical's thrown throwable entity: flies with gravity until a block stops it, and when
// its fuse runs out hurts the living entities within its radius, less with distance, then is gone.
package me.xjqsh.lrtactical.entity;

import me.xjqsh.lrtactical.api.LrTacticalAPI;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ThrownThrowable extends Projectile {
    private ItemStack item = ItemStack.f_41583_;
    private LrTacticalAPI.ThrowableIndex index;
    private int fuse;

    public ThrownThrowable(EntityType<ThrownThrowable> type, Level level) {
        super(type, level);
    }

    public void setup(ItemStack item, LrTacticalAPI.ThrowableIndex index) {
        this.item = item;
        this.index = index;
        this.fuse = index.fuseTicks();
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public void tick() {
        super.tick();
        if (index == null) {
            m_146870_();
            return;
        }
        fly();
        if (--fuse <= 0) {
            explode();
            m_146870_();
        }
    }

    private void fly() {
        if (m_20184_().m_82556_() == 0.0D) return;
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(m_20184_());
        HitResult block = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.m_6662_() != HitResult.Type.MISS) {
            Vec3 stop = block.m_82450_();
            m_6034_(stop.f_82479_, stop.f_82480_, stop.f_82481_);
            m_20256_(Vec3.f_82478_);
            return;
        }
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        m_20256_(m_20184_().m_82490_(0.98D).m_82520_(0.0D, -0.05D, 0.0D));
    }

    private void explode() {
        double radius = index.radius();
        if (radius <= 0.0D || index.damage() <= 0.0F) return;
        Entity owner = m_19749_();
        Vec3 centre = m_20182_();
        for (LivingEntity entity : m_9236_().m_6443_(LivingEntity.class, new AABB(centre, centre).m_82400_(radius),
                LivingEntity::m_6084_)) {
            double distance = entity.m_20182_().m_82554_(centre);
            if (distance > radius) continue;
            float amount = (float) (index.damage() * (1.0D - distance / radius));
            if (amount > 0.0F) entity.m_6469_(new DamageSource("lrtactical.explosion", owner, this), amount);
        }
    }
}
