// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: only the members that the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

// An item lying in the world: it falls to the ground, can be picked up once its pickup delay is
// over and disappears after five minutes unless its lifetime is unlimited.
public class ItemEntity extends net.minecraft.world.entity.Entity {
    private static final EntityType<ItemEntity> TYPE = new EntityType<>("minecraft:item", 0.25F, 0.25F, 0.2125F, null);
    private static final int LIFETIME = 6000;
    private static final int UNLIMITED_AGE = -32768;

    private final ItemStack item;
    private int age;
    private int pickupDelay;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(TYPE, level);
        this.item = item;
        m_6021_(x, y, z);
    }

    public ItemStack m_32055_() { return item; }

    public void m_32060_() { pickupDelay = 10; }

    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }

    public void m_149678_() { age = UNLIMITED_AGE; }

    @Override
    public void tick() {
        super.tick();
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        fall();
        if (pickupDelay > 0) pickupDelay--;
        if (age != UNLIMITED_AGE && ++age >= LIFETIME) {
            m_146870_();
            return;
        }
        if (pickupDelay == 0) {
            for (Player player : m_9236_().m_6907_()) {
                if (player.m_6084_() && !player.m_5833_() && player.m_20191_().m_82400_(1.0D).m_82381_(m_20191_())) {
                    playerTouch(player);
                    if (m_213877_()) return;
                }
            }
        }
    }

    // Moves by its motion with gravity and friction and comes to rest on top of the first block it
    // falls into.
    private void fall() {
        if (m_20096_() && m_20184_().f_82480_ <= 0.0D) return;
        Vec3 motion = m_20184_().m_82520_(0.0D, isNoGravity() ? 0.0D : -0.04D, 0.0D);
        double x = m_20185_() + motion.f_82479_;
        double y = m_20186_() + motion.f_82480_;
        double z = m_20189_() + motion.f_82481_;
        if (!m_9236_().m_8055_(BlockPos.m_274561_(x, y, z)).m_60795_()) {
            m_6034_(x, Math.floor(y) + 1.0D, z);
            m_20256_(Vec3.f_82478_);
            return;
        }
        m_6034_(x, y, z);
        m_20256_(motion.m_82490_(0.98D));
    }

    // Forge's EntityItemPickupEvent may cancel the pickup; otherwise as much as fits goes into the
    // player's inventory and the entity is gone once the stack is empty.
    private void playerTouch(Player player) {
        if (MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(player, this))) return;
        if (m_213877_()) return;
        player.m_150109_().m_36054_(item);
        if (item.m_41619_()) m_146870_();
    }
}
