// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: only the members that the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private float absorption;
    private boolean dead;
    private ItemStack useItem = ItemStack.f_41583_;
    private InteractionHand useHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    public int f_20916_;
    public float f_20883_;
    public float f_20884_;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        health = m_21233_();
    }

    @Override
    public void tick() {
        super.tick();
        f_20884_ = f_20883_;
        f_20883_ = m_146908_();
        if (f_20916_ > 0) f_20916_--;
        tickUsingItem();
        // Effects count down once a tick and are gone when they run out.
        Iterator<MobEffectInstance> running = effects.values().iterator();
        while (running.hasNext()) {
            if (!running.next().tickDown()) running.remove();
        }
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public float m_21223_() { return health; }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(m_21233_(), health));
    }

    public float m_21233_() { return (float) m_21051_(Attributes.f_22276_).m_22135_(); }

    public void m_5634_(float amount) {
        if (health > 0.0F) m_21153_(health + amount);
    }

    public float m_6103_() { return absorption; }

    public int m_21230_() {
        int armor = 0;
        for (ItemStack stack : m_6168_()) {
            if (stack.m_41720_() instanceof ArmorItem item) armor += item.m_40404_();
        }
        return armor;
    }

    @Override
    public boolean m_6084_() { return !m_213877_() && health > 0.0F; }

    // Damage as Forge runs it: LivingAttackEvent may cancel it, LivingHurtEvent may change or cancel
    // the amount, absorption takes it first, and reaching zero health posts LivingDeathEvent.
    public boolean m_6469_(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || dead || health <= 0.0F) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source))) return false;
        f_20916_ = 10;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return true;
        float remaining = Math.max(0.0F, hurt.getAmount());
        float absorbed = Math.min(absorption, remaining);
        absorption -= absorbed;
        remaining -= absorbed;
        if (remaining <= 0.0F) return true;
        m_21153_(health - remaining);
        if (health <= 0.0F) die(source);
        return true;
    }

    protected void die(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
    }

    // Died and not saved by a cancelled LivingDeathEvent: waits for a respawn.
    public boolean isDead() { return dead; }

    @Override
    public void m_6074_() {
        m_6469_(m_9236_().m_269111_().genericKill(), Float.MAX_VALUE);
    }

    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance current = effects.get(effect.m_19544_());
        // A running effect is only replaced by a stronger or longer one.
        if (current != null && current.m_19564_() > effect.m_19564_()) return false;
        if (current != null && current.m_19564_() == effect.m_19564_() && current.m_19557_() >= effect.m_19557_()) return false;
        effects.put(effect.m_19544_(), effect);
        return true;
    }

    public boolean m_21195_(MobEffect effect) { return effects.remove(effect) != null; }

    public boolean m_21023_(MobEffect effect) { return effects.containsKey(effect); }

    public MobEffectInstance m_21124_(MobEffect effect) { return effects.get(effect); }

    public Collection<MobEffectInstance> m_21220_() { return effects.values(); }

    public boolean m_21219_() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    public abstract ItemStack m_6844_(EquipmentSlot slot);

    public abstract void m_8061_(EquipmentSlot slot, ItemStack stack);

    public Iterable<ItemStack> m_6168_() {
        List<ItemStack> armor = new ArrayList<>();
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD}) {
            armor.add(m_6844_(slot));
        }
        return armor;
    }

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }

    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_();
    }

    // Holding right-click with an item that takes time to use (food, a bomb being planted ...), as
    // Forge runs it: LivingEntityUseItemEvent.Start may cancel the use.
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        int duration = stack.m_41720_().m_8105_(stack);
        if (MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack)) || duration <= 0) return;
        useItem = stack;
        useHand = hand;
        useItemRemaining = duration;
    }

    // Each tick of a use: a use whose item left the hand ends, and one that ran its duration
    // finishes (the item's own result goes into the hand).
    private void tickUsingItem() {
        if (useItem.m_41619_()) return;
        if (m_21120_(useHand).m_41720_() != useItem.m_41720_()) {
            m_5810_();
            return;
        }
        useItem = m_21120_(useHand);
        if (--useItemRemaining == 0) {
            ItemStack result = useItem.m_41720_().m_5922_(useItem, m_9236_(), this);
            m_5810_();
            m_8061_(useHand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, result);
        }
    }

    public boolean m_6117_() { return !useItem.m_41619_(); }

    public ItemStack m_21211_() { return useItem; }

    // Letting go of the use key: Stop may cancel the item's own release; the use ends either way.
    public void m_21253_() {
        if (useItem.m_41619_()) return;
        if (!MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Stop(this, useItem))) {
            useItem.m_41720_().m_5551_(useItem, m_9236_(), this, useItemRemaining);
        }
        m_5810_();
    }

    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        useItemRemaining = 0;
    }

    public boolean m_21255_() { return false; }

    // True when no block stands between the two pairs of eyes.
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        return m_9236_().m_45547_(new ClipContext(m_146892_(), other.m_146892_(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }
}
