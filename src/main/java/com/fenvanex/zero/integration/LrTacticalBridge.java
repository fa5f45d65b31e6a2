/*
 * Builds and recognises LRTactical items from a registered generic base item plus an NBT variant
 * id, and gives each round participant the competitive melee weapon. Availability is checked in
 * layers: the mod must be loaded, both base items must be in the item registry, and variant
 * lookups go through the mod's API class by reflection. The objective C4 is a throwable stack
 * whose display tag stays on the C4 id, so it is still recognised while neutralize swaps its
 * throwable id out and restore swaps it back. Round setup clears old melee items, marks the new
 * ones through the equipment manager and then syncs the player's menus.
 */
package com.fenvanex.zero.integration;

import com.fenvanex.zero.equipment.RoundEquipmentManager;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.mode.round.RoundState;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public final class LrTacticalBridge {
    public static final String MOD_ID = "lrtactical";
    public static final String MELEE_ITEM_ID = "lrtactical:melee";
    public static final String THROWABLE_ITEM_ID = "lrtactical:throwable";
    public static final String MELEE_ID_TAG = "MeleeWeaponId";
    public static final String THROWABLE_ID_TAG = "ThrowableId";
    public static final String DISPLAY_ID_TAG = "DisplayId";
    public static final String KARAMBIT_ID = "lrtactical:karambit";
    public static final String C4_ID = "lrtactical:c4";
    public static final String OBJECTIVE_C4_SAFE_ID = "lozariszero:bomb_objective";
    public static final String OBJECTIVE_C4_SAFE_RELEASE_TAG = "LozarisZeroC4SafeRelease";
    /**
     * Throwable variants accepted by createThrowable; a variant outside this set yields an empty
     * stack even if LRTactical itself defines it.
     */
    public static final Set<String> SUPPORTED_THROWABLES = Set.of(
            "lrtactical:m67",
            "lrtactical:rgn",
            "lrtactical:smoke_grenade",
            "lrtactical:flash_grenade",
            "lrtactical:molotov"
    );
    private static final String ROLE_SOURCE = "lrtactical:role_melee";
    /**
     * Inventory slot the role melee goes into when that slot is empty; the same index is recorded
     * on the stack through markRoundItem.
     */
    private static final int MELEE_SLOT = 2;

    /**
     * True only when the mod is loaded and both generic base items are in the item registry; every
     * create and exists check depends on this.
     */
    public static boolean available() {
        return IntegrationProbe.isLoaded(MOD_ID)
                && registered(MELEE_ITEM_ID)
                && registered(THROWABLE_ITEM_ID);
    }

    public static String status() {
        if (!IntegrationProbe.isLoaded(MOD_ID)) return "LRTactical не установлен";
        return registered(MELEE_ITEM_ID) && registered(THROWABLE_ITEM_ID)
                ? "LRTactical 0.4.1: C4, гранаты и командный керамбит готовы"
                : "LRTactical загружен, но универсальные предметы melee/throwable не зарегистрированы";
    }

    public static ItemStack createMelee(String variantId) {
        return create(MELEE_ITEM_ID, MELEE_ID_TAG, variantId, 1);
    }

    public static ItemStack createThrowable(String variantId, int count) {
        // The variant is normalized before the set check, so " lrtactical:m67 " passes, while a
        // bare "m67" parses as minecraft:m67 and is rejected.
        if (!SUPPORTED_THROWABLES.contains(normalize(variantId))) return ItemStack.f_41583_;
        return create(THROWABLE_ITEM_ID, THROWABLE_ID_TAG, variantId, count);
    }

    public static ItemStack createObjectiveC4() {
        // Built through create directly rather than createThrowable, because the C4 id is not in
        // SUPPORTED_THROWABLES.
        ItemStack stack = create(THROWABLE_ITEM_ID, THROWABLE_ID_TAG, C4_ID, 1);
        if (!stack.m_41619_()) {
            // Mark the stack as the objective C4 and clear any leftover safe-release flag.
            stack.m_41784_().m_128359_(DISPLAY_ID_TAG, C4_ID);
            stack.m_41784_().m_128473_(OBJECTIVE_C4_SAFE_RELEASE_TAG);
        }
        return stack;
    }

    public static boolean c4Available() {
        // Beyond the base items, asks the LRTactical API for a throwable index for a freshly built
        // C4 stack; an empty stack or a failed lookup gives false.
        return available() && indexExists("getThrowableIndex", createObjectiveC4());
    }
    public static boolean isObjectiveC4(ItemStack stack) {
        // Recognition rests on the display tag, not the throwable id, so a stack still matches
        // after neutralizeObjectiveC4Release has replaced its throwable id.
        return isBase(stack, THROWABLE_ITEM_ID) && stack.m_41782_() && stack.m_41783_() != null
                && C4_ID.equals(normalize(stack.m_41783_().m_128461_(DISPLAY_ID_TAG)));
    }
    public static boolean neutralizeObjectiveC4Release(ItemStack stack) {
        // Points the throwable id at the safe objective id and sets the release flag while keeping
        // the display tag on C4, so isObjectiveC4 still matches; any other stack is left untouched
        // and false is returned.
        if (!isObjectiveC4(stack)) return false;
        stack.m_41784_().m_128359_(THROWABLE_ID_TAG, OBJECTIVE_C4_SAFE_ID);
        stack.m_41784_().m_128359_(DISPLAY_ID_TAG, C4_ID);
        stack.m_41784_().m_128379_(OBJECTIVE_C4_SAFE_RELEASE_TAG, true);
        return true;
    }
    public static boolean restoreObjectiveC4(ItemStack stack) {
        // Undoes neutralizeObjectiveC4Release only when the release flag is set, writing the C4 id
        // back and dropping the flag; a C4 stack that was never neutralized returns false
        // unchanged.
        if (!isObjectiveC4(stack) || stack.m_41783_() == null || !stack.m_41783_().m_128471_(OBJECTIVE_C4_SAFE_RELEASE_TAG)) return false;
        stack.m_41783_().m_128359_(THROWABLE_ID_TAG, C4_ID);
        stack.m_41783_().m_128359_(DISPLAY_ID_TAG, C4_ID);
        stack.m_41783_().m_128473_(OBJECTIVE_C4_SAFE_RELEASE_TAG);
        return true;
    }

    public static boolean meleeExists(String variantId) {
        String id = normalize(variantId);
        // Once the integration is available the karambit is accepted without an API lookup; any
        // other variant needs the API to report a melee index.
        return available() && (KARAMBIT_ID.equals(id) || indexExists("getMeleeIndex", createMelee(id)));
    }

    public static String competitiveMeleeId() {
        return KARAMBIT_ID;
    }

    public static boolean throwableExists(String variantId) {
        String id = normalize(variantId);
        return available() && (SUPPORTED_THROWABLES.contains(id)
                || indexExists("getThrowableIndex", createThrowable(id, 1)));
    }

    public static boolean isMelee(ItemStack stack) {
        // A bare melee base item without a non-blank melee id tag does not count as a melee.
        return isBase(stack, MELEE_ITEM_ID) && stack.m_41783_() != null
                && !stack.m_41783_().m_128461_(MELEE_ID_TAG).isBlank();
    }

    public static boolean isThrowable(ItemStack stack) {
        return isBase(stack, THROWABLE_ITEM_ID) && stack.m_41783_() != null
                && !stack.m_41783_().m_128461_(THROWABLE_ID_TAG).isBlank();
    }

    public static String variantId(ItemStack stack) {
        // Melee is checked first; the matching tag's value is returned normalized, and any other
        // stack gives an empty string.
        if (isMelee(stack)) return normalize(stack.m_41783_().m_128461_(MELEE_ID_TAG));
        if (isThrowable(stack)) return normalize(stack.m_41783_().m_128461_(THROWABLE_ID_TAG));
        return "";
    }

    public static String variantId(Entity entity) {
        if (entity == null) return "";
        // First tries a public getItem method by reflection; if it returns a stack, that stack's
        // variant is returned even when blank. Otherwise the entity type's registry id is used,
        // but only when its namespace is lrtactical.
        try {
            var method = entity.getClass().getMethod("getItem");
            Object value = method.invoke(entity);
            if (value instanceof ItemStack stack) return variantId(stack);
        } catch (NoSuchMethodException | IllegalAccessException | java.lang.reflect.InvocationTargetException ignored) {
        }
        ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id != null && MOD_ID.equals(id.m_135827_()) ? id.toString() : "";
    }

    public static boolean isLrTacticalEntity(Entity entity) {
        if (entity == null) return false;
        ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id != null && MOD_ID.equals(id.m_135827_());
    }

    /**
     * Returns ok without changes when LRTactical is absent. For each connected participant who is
     * alive in the round and online, every existing melee is removed before a fresh karambit is
     * marked as a round item for the reserved slot. A failure returns at once, so players handled
     * earlier in the roster keep the knife they already received.
     */
    public static MatchActionResult prepareRoundMelee(MinecraftServer server, MatchSession session, RoundState round) {
        if (!available()) return MatchActionResult.ok("LRTactical optional role melee is unavailable");
        if (!meleeExists(competitiveMeleeId())) return MatchActionResult.failure("LRTactical не опубликовал karambit");
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT || !member.connected()
                    || !round.alive().contains(member.playerId())) continue;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) continue;
            removeMelee(player);
            String variant = competitiveMeleeId();
            ItemStack stack = createMelee(variant);
            if (stack.m_41619_()) return MatchActionResult.failure("Не удалось создать " + variant);
            RoundEquipmentManager.get().markRoundItem(stack, session.id(), "melee", ROLE_SOURCE,
                    MELEE_SLOT, true);
            // The reserved slot is used only when empty; otherwise the stack goes into any free
            // space, and a full inventory fails the whole call.
            if (player.m_150109_().m_8020_(MELEE_SLOT).m_41619_()) {
                player.m_150109_().m_6836_(MELEE_SLOT, stack);
            } else if (!player.m_150109_().m_36054_(stack)) {
                return MatchActionResult.failure("Нет места для ролевого оружия у " + player.m_36316_().getName());
            }
            sync(player);
        }
        return MatchActionResult.ok("Обеим командам выданы керамбиты");
    }

    public static void cleanupArenaEntities(ServerLevel level, AABB bounds) {
        // Discards every entity whose type is registered under the lrtactical namespace within the
        // bounds; nothing happens if either argument is null or the mod is not loaded.
        if (level == null || bounds == null || !IntegrationProbe.isLoaded(MOD_ID)) return;
        var entities = level.m_6249_(null, bounds, LrTacticalBridge::isLrTacticalEntity);
        entities.forEach(Entity::m_146870_);
    }

    private static void removeMelee(ServerPlayer player) {
        // Clears every container slot holding any melee variant, not only the karambit.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (isMelee(player.m_150109_().m_8020_(slot))) {
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Needs the base item registered and the normalized variant to parse with the lrtactical
     * namespace, otherwise returns the empty stack. The count is clamped to between 1 and the
     * item's max stack size: count 0 gives 1, and count 5 on an item with max size 1 gives 1.
     */
    private static ItemStack create(String baseId, String tagName, String rawVariantId, int count) {
        if (!registered(baseId)) return ItemStack.f_41583_;
        ResourceLocation base = ResourceLocation.m_135820_(baseId);
        Item item = base == null ? null : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(base);
        ResourceLocation variant = ResourceLocation.m_135820_(normalize(rawVariantId));
        if (item == null || variant == null || !MOD_ID.equals(variant.m_135827_()))
            return ItemStack.f_41583_;
        ItemStack stack = new ItemStack(item);
        stack.m_41784_().m_128359_(tagName, variant.toString());
        stack.m_41764_(Math.max(1, Math.min(Math.max(1, stack.m_41741_()), count)));
        return stack;
    }

    private static boolean indexExists(String methodName, ItemStack stack) {
        if (stack.m_41619_()) return false;
        try {
            // The API class is loaded without being initialised, and the named static method is
            // called with the stack; only a present Optional counts. Any reflective failure or
            // linkage error yields false instead of throwing.
            Class<?> api = Class.forName("me.xjqsh.lrtactical.api.LrTacticalAPI", false,
                    LrTacticalBridge.class.getClassLoader());
            Object result = api.getMethod(methodName, ItemStack.class).invoke(null, stack);
            return result instanceof java.util.Optional<?> optional && optional.isPresent();
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    private static boolean registered(String rawId) {
        ResourceLocation id = ResourceLocation.m_135820_(rawId);
        return id != null && net.minecraftforge.registries.ForgeRegistries.ITEMS.containsKey(id);
    }

    private static boolean isBase(ItemStack stack, String rawId) {
        if (stack == null || stack.m_41619_()) return false;
        // Compares the full registry id string exactly, so rawId must already be in namespace:path
        // form.
        ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && rawId.equals(id.toString());
    }

    private static String normalize(String value) {
        // Parses the trimmed value as a resource location and returns its canonical string; null
        // or unparsable input becomes an empty string, and a value without a namespace gets the
        // default minecraft namespace.
        ResourceLocation id = ResourceLocation.m_135820_(value == null ? "" : value.trim());
        return id == null ? "" : id.toString();
    }

    private static void sync(ServerPlayer player) {
        // Marks the inventory changed and broadcasts both the open container and the player's
        // inventory menu, so the client sees the replaced items.
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
    }

    private LrTacticalBridge() {}
}
