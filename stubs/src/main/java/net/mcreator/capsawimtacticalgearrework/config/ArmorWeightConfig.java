// Stand-in for CAPS Awim Tactical Gear Rework's ArmorWeightConfig: each armour piece's weight, from the table
// the stand-in's mod class fills; 0 for anything else.
package net.mcreator.capsawimtacticalgearrework.config;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class ArmorWeightConfig {
    private static final Map<ResourceLocation, Double> WEIGHTS = new HashMap<>();

    public static void setWeight(ResourceLocation itemId, double weight) {
        WEIGHTS.put(itemId, weight);
    }

    public static double getWeightForItemStack(ItemStack stack) {
        ResourceLocation id = stack == null || stack.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id == null ? 0.0D : WEIGHTS.getOrDefault(id, 0.0D);
    }
}
