// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow: only the members that the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// Flies with gravity and drag; the first living entity on its path takes damage from its speed
// times the base damage (the arrow is then gone), and a block stops it where it lands.
public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    private static final int LIFETIME_IN_GROUND = 1200;

    /**
     * Only stored: this stub lets no player pick up a landed arrow, unlike Minecraft, where this
     * setting decides that.
     */
    public Pickup f_36705_ = Pickup.DISALLOWED;
    private double baseDamage = 2.0D;
    private boolean critArrow;
    private boolean inGround;
    private int groundTicks;

    protected AbstractArrow(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void m_36781_(double baseDamage) { this.baseDamage = baseDamage; }

    public void m_36762_(boolean critArrow) { this.critArrow = critArrow; }

    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            if (++groundTicks >= LIFETIME_IN_GROUND) m_146870_();
            return;
        }
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(m_20184_());
        HitResult block = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.m_6662_() != HitResult.Type.MISS) to = block.m_82450_();
        LivingEntity target = firstTarget(from, to);
        if (target != null) {
            hit(target);
            return;
        }
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        if (block.m_6662_() != HitResult.Type.MISS) {
            inGround = true;
            m_20256_(Vec3.f_82478_);
            return;
        }
        m_20256_(m_20184_().m_82490_(0.99D).m_82520_(0.0D, isNoGravity() ? 0.0D : -0.05D, 0.0D));
    }

    private LivingEntity firstTarget(Vec3 from, Vec3 to) {
        Entity owner = m_19749_();
        List<Entity> candidates = m_9236_().m_6249_(this, m_20191_().m_82400_(m_20184_().m_82553_() + 1.0D),
                entity -> entity instanceof LivingEntity living && living.m_6084_() && !entity.m_5833_()
                        && (entity != owner || f_19797_ > 5));
        return candidates.stream()
                .filter(entity -> entity.m_20191_().m_82400_(0.3D).m_82371_(from, to).isPresent())
                .min(Comparator.comparingDouble(entity -> entity.m_20191_().m_82400_(0.3D).m_82371_(from, to)
                        .map(point -> point.m_82557_(from)).orElse(Double.MAX_VALUE)))
                .map(entity -> (LivingEntity) entity)
                .orElse(null);
    }

    private void hit(LivingEntity target) {
        double damage = Math.ceil(Math.max(0.0D, m_20184_().m_82553_() * baseDamage));
        // Minecraft adds a random critical bonus of up to half the damage plus one; this stub
        // always adds damage / 2 + 1.
        if (critArrow) damage += damage / 2.0D + 1.0D;
        Entity owner = m_19749_();
        target.m_6469_(m_9236_().m_269111_().arrow(this, owner == null ? this : owner), (float) damage);
        m_146870_();
    }
}
