// Stand-in for TaCZ's gun item (tacz:modern_kinetic_gun): one item for every gun; the stack's NBT says which
// gun it is, the rounds in its magazine, its fire mode, its installed attachments and whether they are locked,
// and the spread of each stance from its property cache. A right-click fires one round along the look.
package com.tacz.guns.item;

import com.tacz.guns.api.AttachmentCacheProperty;
import com.tacz.guns.api.GunProperties;
import com.tacz.guns.api.InaccuracyType;
import com.tacz.guns.api.event.common.AttachmentPropertyEvent;
import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.api.event.common.EntityKillByGunEvent;
import com.tacz.guns.api.event.common.GunShootEvent;
import com.tacz.guns.api.event.server.AmmoHitBlockEvent;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.entity.KineticBullet;
import com.tacz.guns.resource.CommonAssetsManager;
import com.tacz.guns.resource.GunData;
import com.tacz.guns.resource.GunIndex;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

public class ModernKineticGunItem extends Item {
    private static final String GUN_ID_TAG = "GunId";
    private static final String AMMO_COUNT_TAG = "GunCurrentAmmoCount";
    private static final String FIRE_MODE_TAG = "GunFireMode";
    private static final String ATTACHMENTS_TAG = "Attachments";
    private static final String ATTACHMENT_LOCK_TAG = "AttachmentLock";
    private static final String INACCURACY_TAG = "GunInaccuracy";
    private static final double RANGE = 256.0D;
    private static final float HEADSHOT_MULTIPLIER = 2.0F;
    /** How far below the eyes the head reaches. */
    private static final double HEAD_DEPTH = 0.25D;

    public ModernKineticGunItem() {
        super(new Item.Properties().m_41487_(1));
    }

    public ResourceLocation getGunId(ItemStack gun) {
        CompoundTag tag = gun.m_41783_();
        return tag == null || !tag.m_128441_(GUN_ID_TAG) ? null : ResourceLocation.m_135820_(tag.m_128461_(GUN_ID_TAG));
    }

    public void setGunId(ItemStack gun, ResourceLocation gunId) {
        gun.m_41784_().m_128359_(GUN_ID_TAG, gunId.toString());
        refreshPropertyCache(gun);
    }

    /** The data of the stack's gun, or null when TaCZ doesn't know it. */
    public GunData getGunData(ItemStack gun) {
        ResourceLocation gunId = getGunId(gun);
        GunIndex index = gunId == null ? null : CommonAssetsManager.getInstance().getGunIndex(gunId);
        return index == null ? null : index.getGunData();
    }

    /** The gun's name, from its id: "tacz:glock_17" shows as "GLOCK 17". */
    @Override
    public Component m_7626_(ItemStack gun) {
        ResourceLocation gunId = getGunId(gun);
        return gunId == null ? super.m_7626_(gun)
                : Component.m_237113_(gunId.m_135815_().replace('_', ' ').toUpperCase(Locale.ROOT));
    }

    public int getCurrentAmmoCount(ItemStack gun) {
        CompoundTag tag = gun.m_41783_();
        return tag == null ? 0 : tag.m_128451_(AMMO_COUNT_TAG);
    }

    public void setCurrentAmmoCount(ItemStack gun, int count) {
        gun.m_41784_().m_128405_(AMMO_COUNT_TAG, Math.max(0, count));
    }

    public void setFireMode(ItemStack gun, FireMode mode) {
        gun.m_41784_().m_128359_(FIRE_MODE_TAG, mode.name());
    }

    /** A known attachment fits when the gun has its slot and the gun's attachments are not locked. */
    public boolean allowAttachment(ItemStack gun, ItemStack attachment) {
        GunData data = getGunData(gun);
        if (data == null || gun.m_41784_().m_128471_(ATTACHMENT_LOCK_TAG)
                || !(attachment.m_41720_() instanceof AttachmentItem item)) {
            return false;
        }
        AttachmentType type = item.getType(attachment);
        return type != null && data.getAllowedAttachments().contains(type);
    }

    /** Puts the attachment in its slot, in place of the one there before. */
    public void installAttachment(ItemStack gun, ItemStack attachment) {
        if (!allowAttachment(gun, attachment)) return;
        AttachmentItem item = (AttachmentItem) attachment.m_41720_();
        CompoundTag installed = gun.m_41784_().m_128469_(ATTACHMENTS_TAG);
        installed.m_128359_(item.getType(attachment).name().toLowerCase(Locale.ROOT), item.getAttachmentId(attachment).toString());
        gun.m_41784_().m_128365_(ATTACHMENTS_TAG, installed);
        refreshPropertyCache(gun);
    }

    public void setAttachmentLock(ItemStack gun, boolean locked) {
        gun.m_41784_().m_128379_(ATTACHMENT_LOCK_TAG, locked);
    }

    /** Fires one round when the magazine holds one and no GunShootEvent listener cancels the shot. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack gun = player.m_21120_(hand);
        GunData data = getGunData(gun);
        int rounds = getCurrentAmmoCount(gun);
        if (data == null || rounds <= 0 || MinecraftForge.EVENT_BUS.post(new GunShootEvent(player, gun))) {
            return InteractionResultHolder.m_19100_(gun);
        }
        setCurrentAmmoCount(gun, rounds - 1);
        shoot(level, player, gun, data);
        return InteractionResultHolder.m_19096_(gun);
    }

    // The round flies from the eyes along the look and stops at the first living entity or block.
    private void shoot(Level level, LivingEntity shooter, ItemStack gun, GunData data) {
        Vec3 eye = shooter.m_146892_();
        Vec3 end = eye.m_82549_(shooter.m_20154_().m_82490_(RANGE));
        BlockHitResult block = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
        Vec3 stop = block.m_6662_() == HitResult.Type.MISS ? end : block.m_82450_();
        LivingEntity target = level.m_6249_(shooter, new AABB(eye, stop).m_82400_(1.0D),
                        entity -> entity instanceof LivingEntity living && living.m_6084_() && !entity.m_5833_())
                .stream()
                .filter(entity -> entity.m_20191_().m_82371_(eye, stop).isPresent())
                .min(Comparator.comparingDouble(entity -> entity.m_20191_().m_82371_(eye, stop).get().m_82557_(eye)))
                .map(entity -> (LivingEntity) entity)
                .orElse(null);
        if (target != null) {
            hit(shooter, target, gun, data, head(target).m_82371_(eye, stop).isPresent());
        } else if (block.m_6662_() != HitResult.Type.MISS) {
            MinecraftForge.EVENT_BUS.post(new AmmoHitBlockEvent(level, block, new KineticBullet(shooter, data.getDamage())));
        }
    }

    // A hit that kills reports the kill, with the damage of the killing bullet; any other reports the damage dealt.
    private void hit(LivingEntity shooter, LivingEntity target, ItemStack gun, GunData data, boolean headShot) {
        ResourceLocation gunId = getGunId(gun);
        EntityHurtByGunEvent.Pre pre = new EntityHurtByGunEvent.Pre(target, shooter, gunId, gun, data.getDamage(),
                headShot, HEADSHOT_MULTIPLIER);
        if (MinecraftForge.EVENT_BUS.post(pre)) return;
        float amount = pre.getBaseAmount() * (headShot ? pre.getHeadshotMultiplier() : 1.0F);
        if (!target.m_6469_(new DamageSource("tacz.bullet", shooter, shooter), amount)) return;
        if (target.m_6084_()) {
            MinecraftForge.EVENT_BUS.post(new EntityHurtByGunEvent.Post(target, shooter, gunId, gun, amount, headShot));
        } else {
            MinecraftForge.EVENT_BUS.post(new EntityKillByGunEvent(target, shooter, gunId, amount, headShot));
        }
    }

    // The head: the top of the entity's box, from a little below its eyes.
    private static AABB head(Entity entity) {
        AABB box = entity.m_20191_();
        return new AABB(box.f_82288_, entity.m_20186_() + entity.getEyeHeight() - HEAD_DEPTH, box.f_82290_,
                box.f_82291_, box.f_82292_, box.f_82293_);
    }

    // Works out each stance's spread from the gun's data, lets AttachmentPropertyEvent listeners rewrite it,
    // and keeps the result in the stack.
    private void refreshPropertyCache(ItemStack gun) {
        GunData data = getGunData(gun);
        if (data == null) return;
        Map<InaccuracyType, Float> inaccuracy = new EnumMap<>(InaccuracyType.class);
        for (InaccuracyType type : InaccuracyType.values()) {
            inaccuracy.put(type, data.getSpread() * switch (type) {
                case STAND -> 1.0F;
                case MOVE -> 1.5F;
                case SNEAK -> 0.75F;
                case LIE -> 0.5F;
                case AIM -> 0.2F;
            });
        }
        AttachmentCacheProperty cache = new AttachmentCacheProperty();
        cache.setCache(GunProperties.INACCURACY, inaccuracy);
        MinecraftForge.EVENT_BUS.post(new AttachmentPropertyEvent(gun, cache));
        CompoundTag saved = new CompoundTag();
        if (cache.getCache(GunProperties.INACCURACY) instanceof Map<?, ?> values) {
            values.forEach((type, value) -> saved.m_128350_(String.valueOf(type).toLowerCase(Locale.ROOT), ((Number) value).floatValue()));
        }
        gun.m_41784_().m_128365_(INACCURACY_TAG, saved);
    }
}
