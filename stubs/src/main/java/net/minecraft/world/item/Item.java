// Stand-in for Minecraft's net.minecraft.world.item.Item: only the members that the mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    /** The item of each block that has one; filled by BlockItem. */
    public static final Map<Block, Item> f_41373_ = new HashMap<>();

    // Ticks it takes to eat a food item.
    private static final int EAT_DURATION = 32;

    private final int maxStackSize;
    private final int maxDamage;
    private final FoodProperties food;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.food = properties.food;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    public int m_41459_() {
        return maxStackSize;
    }

    public int m_41462_() {
        return maxDamage;
    }

    /** Whether players can eat it: an item made with food properties (bread). */
    public boolean m_41472_() {
        return food != null;
    }

    /** "item.NAMESPACE.PATH" from the registry id. */
    public String m_5524_() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    /** A stack's name; by default the translatable name of the item. */
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5524_());
    }

    /** Right-click on a block; by default nothing happens. */
    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Right-click in the air: food starts being eaten when the player can eat; otherwise nothing happens. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (food == null) return InteractionResultHolder.m_19098_(stack);
        if (!player.canEat(false)) return InteractionResultHolder.m_19100_(stack);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    /** How many ticks a use that is held lasts: 32 for food, 0 for items that are not held in use. */
    public int m_8105_(ItemStack stack) {
        return food != null ? EAT_DURATION : 0;
    }

    /** A held use that ran its whole duration; the result goes into the hand. Food is eaten; otherwise the stack stays. */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        return food != null && entity instanceof Player player ? player.eat(food, stack) : stack;
    }

    /** The use key let go before the use was done, with the ticks that were left; by default nothing happens. */
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int remaining) {
    }

    /** Tooltip lines below the name; by default none. */
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? super.toString() : id.m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        boolean fireResistant;
        FoodProperties food;

        public Properties m_41487_(int size) {
            this.maxStackSize = size;
            return this;
        }

        /** A damageable item stacks to one. */
        public Properties m_41503_(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties m_41486_() {
            this.fireResistant = true;
            return this;
        }

        /** A food item. */
        public Properties food(FoodProperties food) {
            this.food = food;
            return this;
        }
    }
}
