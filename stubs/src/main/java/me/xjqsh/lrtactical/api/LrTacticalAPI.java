// Stand-in for LRTactical's me.xjqsh.lrtactical.api.LrTacticalAPI: finds a stack's melee or throwable
// variant (its MeleeWeaponId / ThrowableId tag) among the variants the mod has loaded.
package me.xjqsh.lrtactical.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class LrTacticalAPI {
    private static final Map<ResourceLocation, MeleeIndex> MELEE = new LinkedHashMap<>();
    private static final Map<ResourceLocation, ThrowableIndex> THROWABLES = new LinkedHashMap<>();

    public static Optional<MeleeIndex> getMeleeIndex(ItemStack stack) {
        return Optional.ofNullable(MELEE.get(variant(stack, "MeleeWeaponId")));
    }

    public static Optional<ThrowableIndex> getThrowableIndex(ItemStack stack) {
        return Optional.ofNullable(THROWABLES.get(variant(stack, "ThrowableId")));
    }

    public static void addMelee(String path) {
        ResourceLocation id = new ResourceLocation("lrtactical", path);
        MELEE.put(id, new MeleeIndex(id));
    }

    public static void addThrowable(String path, int fuseTicks, double radius, float damage) {
        ResourceLocation id = new ResourceLocation("lrtactical", path);
        THROWABLES.put(id, new ThrowableIndex(id, fuseTicks, radius, damage));
    }

    private static ResourceLocation variant(ItemStack stack, String tag) {
        if (stack == null || stack.m_41619_() || stack.m_41783_() == null) return null;
        return ResourceLocation.m_135820_(stack.m_41783_().m_128461_(tag));
    }

    public record MeleeIndex(ResourceLocation id) {
    }

    public record ThrowableIndex(ResourceLocation id, int fuseTicks, double radius, float damage) {
    }

    private LrTacticalAPI() {
    }
}
