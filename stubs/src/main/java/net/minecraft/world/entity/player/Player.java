// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: only the members that the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;

public abstract class Player extends net.minecraft.world.entity.LivingEntity {
    private static final EntityType<Player> TYPE = new EntityType<>("minecraft:player", 0.6F, 1.8F, 1.62F, null);

    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu f_36095_ = new InventoryMenu();
    public AbstractContainerMenu f_36096_ = f_36095_;
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;

    protected Player(Level level, GameProfile profile) {
        super(TYPE, level);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
    }

    public GameProfile m_36316_() { return profile; }

    public Component m_7755_() { return Component.m_237113_(profile.getName()); }

    @Override
    public String m_6302_() { return profile.getName(); }

    public Inventory m_150109_() { return inventory; }

    public Abilities m_150110_() { return abilities; }

    public FoodData m_36324_() { return foodData; }

    public ItemCooldowns m_36335_() { return cooldowns; }

    // canEat: an invulnerable player (creative) always can, others when hungry unless the food can always be eaten
    public boolean canEat(boolean ignoreHunger) { return abilities.f_35934_ || ignoreHunger || foodData.needsFood(); }

    // eat: the food feeds the player and one is used up
    public ItemStack eat(FoodProperties food, ItemStack stack) {
        foodData.eat(food);
        stack.m_41774_(1);
        return stack;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || abilities.f_35934_ && !source.bypassesInvulnerability();
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) { return inventory.getEquipment(slot); }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { inventory.setEquipment(slot, stack); }

    // Throws the stack from the eyes in the looking direction. Forge's ItemTossEvent may cancel
    // the throw, and then nothing is dropped and null comes back.
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_146892_().f_82480_ - 0.3D, m_20189_(), stack);
        item.setPickUpDelay(40);
        item.m_20256_(m_20154_().m_82490_(0.3D));
        if (MinecraftForge.EVENT_BUS.post(new ItemTossEvent(item, this))) return null;
        m_9236_().m_7967_(item);
        return item;
    }

    // A message for this player's own screen; ServerPlayer prints it, a Player elsewhere has none.
    public void m_5661_(Component message, boolean actionBar) { }

    // openMenu: a container menu (a chest's) opens; ServerPlayer posts the event
    public void openMenu(AbstractContainerMenu menu) { f_36096_ = menu; }

    // closeContainer: back to the player's own inventory menu
    public void m_6915_() { f_36096_ = f_36095_; }
}
