/*
 * Builds and inspects TaCZ gun and ammo item stacks through reflection, so failures degrade to
 * empty, null or fallback results instead of throwing. Gun creation resolves the id through the
 * asset manager's gun index, then sets the gun id, the magazine ammo and the fire mode on the gun
 * item. It can then install a ranked scope or suppressor and, for class presets, lock the
 * attachments. NBT flags written here mark competitive guns, the chosen preset and whether that
 * preset's attachment went in, and the query methods read them back. Reserve ammo, gun lists and
 * stat profiles all come from the same per-gun data object, with fixed fallbacks when a lookup
 * fails.
 */
package com.fenvanex.zero.integration;

import com.fenvanex.zero.FenvanexZero;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class TaczLoadoutFactory {
    private static final ResourceLocation GUN_ITEM_ID = new ResourceLocation("tacz", "modern_kinetic_gun");
    private static final ResourceLocation AMMO_ITEM_ID = new ResourceLocation("tacz", "ammo");
    /**
     * Stands in for any attachment whose id can't be read, so filtering and sorting never receive
     * null.
     */
    private static final ResourceLocation UNKNOWN_ATTACHMENT_ID = new ResourceLocation("lozariszero", "unknown_attachment");
    private static final String ASSET_MANAGER = "com.tacz.guns.resource.CommonAssetsManager";
    private static final String ATTACHMENT_ITEM_CLASS = "com.tacz.guns.item.AttachmentItem";
    private static final String ATTACHMENT_TYPE_CLASS = "com.tacz.guns.api.item.attachment.AttachmentType";
    private static final String FIRE_MODE_CLASS = "com.tacz.guns.api.item.gun.FireMode";
    /**
     * Written straight onto the gun tag only when the fire mode could not be applied through
     * setFireMode.
     */
    private static final String FIRE_MODE_TAG = "GunFireMode";
    /**
     * These keys are read back by isCompetitiveGun, weaponPreset and classAttachmentReady, so
     * renaming one leaves flags on existing stacks unread.
     */
    public static final String COMPETITIVE_GUN_TAG = "FenvanexZeroCompetitiveGun";
    public static final String CLASS_WEAPON_PRESET_TAG = "FenvanexZeroClassWeaponPreset";
    public static final String CLASS_ATTACHMENT_READY_TAG = "FenvanexZeroClassAttachmentReady";
    private TaczLoadoutFactory() {
    }

    /**
     * Requires the mod to be loaded and both the gun and ammo items to be registered, because
     * creation and reserve ammo fetch those items from the registry.
     */
    public static boolean available() {
        return IntegrationProbe.isLoaded("tacz")
                && ForgeRegistries.ITEMS.containsKey(GUN_ITEM_ID)
                && ForgeRegistries.ITEMS.containsKey(AMMO_ITEM_ID);
    }

    /**
     * The id is parsed before the availability check, and a gun counts as existing only when the
     * asset manager returns an index for it.
     */
    public static boolean gunExists(String rawGunId) {
        ResourceLocation gunId = ResourceLocation.m_135820_(rawGunId);
        return available() && gunId != null
                && gunIndex(gunId) != null;
    }

    public static ItemStack createGun(String rawGunId, int requestedMagazineAmmo) {
        return createGun(rawGunId, requestedMagazineAmmo, false);
    }

    /**
     * Preset text is trimmed and lower-cased, so " Sniper_Scope " selects the sniper_scope case.
     * The gun is built non-competitive and without a scope, and the preset name is stored even
     * when it is not recognised. Only a successful install for one of the two known presets sets
     * the ready flag and locks attachments, so an unknown preset or a failed install leaves the
     * attachments editable.
     */
    public static ItemStack createGun(String rawGunId, int requestedMagazineAmmo, String rawPreset) {
        String preset = normalizePreset(rawPreset);
        ItemStack weapon = createGun(rawGunId, requestedMagazineAmmo, false, false);
        if (weapon.m_41619_()) {
            return weapon;
        }
        if (!preset.isBlank()) {
            weapon.m_41784_().m_128359_(CLASS_WEAPON_PRESET_TAG, preset);
        }
        boolean presetInstalled = switch (preset) {
            case "sniper_scope" -> installDefaultSniperScope(weapon);
            case "suppressed" -> installDefaultSuppressor(weapon);
            default -> false;
        };
        if (presetInstalled) {
            weapon.m_41784_().m_128379_(CLASS_ATTACHMENT_READY_TAG, true);
            lockAttachments(weapon);
        }
        return weapon;
    }

    /**
     * Always builds a non-competitive gun.
     */
    public static ItemStack createGun(String rawGunId, int requestedMagazineAmmo, boolean installSniperScope) {
        return createGun(rawGunId, requestedMagazineAmmo, installSniperScope, false);
    }

    public static ItemStack createGun(
            String rawGunId,
            int requestedMagazineAmmo,
            boolean installSniperScope,
            boolean competitive) {
        // Gives an empty stack when the id doesn't parse, the gun item isn't registered, the asset
        // manager has no index for the id, or setGunId can't be invoked.
        ResourceLocation gunId = ResourceLocation.m_135820_(rawGunId);
        Item gunItem = ForgeRegistries.ITEMS.getValue(GUN_ITEM_ID);
        if (gunId == null || gunItem == null || gunIndex(gunId) == null) {
            return ItemStack.f_41583_;
        }
        ItemStack weapon = new ItemStack(gunItem);
        // The competitive flag is also passed on to fire-mode selection as the preference for
        // automatic fire.
        if (competitive) {
            weapon.m_41784_().m_128379_(COMPETITIVE_GUN_TAG, true);
        }
        if (!invoke(
                gunItem,
                "setGunId",
                new Class<?>[]{ItemStack.class, ResourceLocation.class},
                weapon,
                gunId)) {
            return ItemStack.f_41583_;
        }

        int capacity = gunCapacity(gunId);
        // A request of zero or less fills the magazine, and any other request is capped at
        // capacity. For example, with capacity 30 a request of 50 gives 30 and a request of 12
        // gives 12.
        int ammo = requestedMagazineAmmo <= 0
                ? capacity
                : Math.min(requestedMagazineAmmo, Math.max(1, capacity));
        // The result is ignored: if this call fails it only logs, and the gun is still returned.
        invoke(
                gunItem,
                "setCurrentAmmoCount",
                new Class<?>[]{ItemStack.class, int.class},
                weapon,
                ammo);
        initializeFireMode(gunItem, weapon, gunId, competitive);
        // Unlike the preset overload, a scope installed here neither sets the ready flag nor locks
        // attachments.
        if (installSniperScope) {
            installDefaultSniperScope(weapon);
        }
        return weapon;
    }

    /**
     * Passes the names listed in the gun data, together with the automatic preference, to
     * TaczFireModeRules.select; a blank choice logs and leaves the mode unset. The chosen name
     * becomes a constant of the FireMode enum and is applied with setFireMode. If the class is
     * missing, the name isn't a constant, or the call fails, the name is stored as plain text
     * under the fire-mode key instead.
     */
    private static void initializeFireMode(
            Item gunItem,
            ItemStack weapon,
            ResourceLocation gunId,
            boolean preferAutomatic) {
        String selected = TaczFireModeRules.select(fireModeNames(gunId), preferAutomatic);
        if (selected.isBlank()) {
            FenvanexZero.LOGGER.warn("TaCZ gun {} exposes no usable fire mode", gunId);
            return;
        }

        try {
            Class<?> fireModeType = Class.forName(
                    FIRE_MODE_CLASS,
                    false,
                    TaczLoadoutFactory.class.getClassLoader());
            // An unmatched name gives null here, which falls through to the NBT fallback below.
            Object mode = enumConstant(fireModeType, selected);
            if (mode != null && invoke(
                    gunItem,
                    "setFireMode",
                    new Class<?>[]{ItemStack.class, fireModeType},
                    weapon,
                    mode)) {
                return;
            }
        } catch (ClassNotFoundException | LinkageError ignored) {
            FenvanexZero.LOGGER.warn("Could not resolve TaCZ fire mode API for {}", gunId);
        }
        weapon.m_41784_().m_128359_(FIRE_MODE_TAG, selected);
    }

    /**
     * getFireModeSet may return an iterable, an array or a single value, and each shape is
     * flattened into names. Missing gun data or a null result gives an empty list, which makes the
     * caller log and skip.
     */
    private static List<String> fireModeNames(ResourceLocation gunId) {
        Object data = gunData(gunId);
        Object raw = data == null ? null : invokeNoArgs(data, "getFireModeSet");
        if (raw == null) {
            return List.of();
        }
        ArrayList<String> names = new ArrayList<>();
        if (raw instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                addFireModeName(value, names);
            }
        } else if (raw.getClass().isArray()) {
            int length = Array.getLength(raw);
            for (int index = 0; index < length; index++) {
                addFireModeName(Array.get(raw, index), names);
            }
        } else {
            addFireModeName(raw, names);
        }
        return List.copyOf(names);
    }

    /**
     * Enum values contribute their constant name so it can be looked up again as a FireMode
     * constant; other values use their string form, and nulls are dropped.
     */
    private static void addFireModeName(Object value, List<String> names) {
        if (value instanceof Enum<?> mode) {
            names.add(mode.name());
        } else if (value != null) {
            names.add(String.valueOf(value));
        }
    }

    /**
     * A scope is admitted only when TaczScopeRules gives its id a priority above zero, and the
     * same priority orders the candidates.
     */
    public static boolean installDefaultSniperScope(ItemStack weapon) {
        return installRankedAttachment(
                weapon,
                "SCOPE",
                id -> TaczScopeRules.priority(id.toString()),
                id -> TaczScopeRules.priority(id.toString()) > 0,
                "sniper scope");
    }

    /**
     * Muzzle attachments are filtered by the name fragments in looksLikeSuppressor and ordered by
     * suppressorPriority.
     */
    public static boolean installDefaultSuppressor(ItemStack weapon) {
        return installRankedAttachment(
                weapon,
                "MUZZLE",
                TaczLoadoutFactory::suppressorPriority,
                TaczLoadoutFactory::looksLikeSuppressor,
                "suppressor");
    }

    /**
     * Asks AttachmentItem.fillItemCategory for the attachment stacks of the given type and drops
     * those the predicate rejects. The rest are sorted by descending priority, with the id string
     * breaking ties so the order is repeatable. Each candidate is offered to the gun's
     * allowAttachment, and the first one accepted is installed; true is returned only after an
     * install call completes. Any failure during setup logs the label and returns false.
     */
    private static boolean installRankedAttachment(
            ItemStack weapon,
            String rawType,
            ToIntFunction<ResourceLocation> priority,
            Predicate<ResourceLocation> admissible,
            String label) {
        if (!isGun(weapon)) {
            return false;
        }
        try {
            ClassLoader loader = TaczLoadoutFactory.class.getClassLoader();
            Class<?> attachmentType = Class.forName(ATTACHMENT_TYPE_CLASS, false, loader);
            Class<?> attachmentItem = Class.forName(ATTACHMENT_ITEM_CLASS, false, loader);
            Object category = enumConstant(attachmentType, rawType);
            if (category == null) {
                return false;
            }

            Object fillResult = attachmentItem
                    .getMethod("fillItemCategory", attachmentType)
                    .invoke(null, category);
            List<ItemStack> candidates = collectStacks(fillResult);
            candidates.removeIf(stack -> !admissible.test(attachmentId(stack)));
            candidates.sort(Comparator.<ItemStack>comparingInt(
                    stack -> priority.applyAsInt(attachmentId(stack))).reversed()
                    .thenComparing(stack -> attachmentId(stack).toString()));

            Item gunItem = weapon.m_41720_();
            // Both methods are looked up once on the gun's runtime class, before the loop.
            Method allowMethod = gunItem.getClass().getMethod("allowAttachment", ItemStack.class, ItemStack.class);
            Method installMethod = gunItem.getClass().getMethod("installAttachment", ItemStack.class, ItemStack.class);
            for (ItemStack candidate : candidates) {
                try {
                    // Any result other than Boolean TRUE, null included, counts as a refusal.
                    if (!Boolean.TRUE.equals(allowMethod.invoke(gunItem, weapon, candidate))) {
                        continue;
                    }
                    installMethod.invoke(gunItem, weapon, candidate.m_41777_());
                    return true;
                } catch (IllegalAccessException | InvocationTargetException | RuntimeException ignored) {
                    // Skip candidates TaCZ rejects and try the next one.
                }
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
            FenvanexZero.LOGGER.warn("Could not equip a default TaCZ {}: {}", label, ex.getClass().getSimpleName());
        }
        return false;
    }

    public static String weaponPreset(ItemStack weapon) {
        // Non-guns and stacks without a tag give an empty string, which matches a null or blank
        // preset in the comparison overload.
        if (!isGun(weapon) || !weapon.m_41782_() || weapon.m_41783_() == null) {
            return "";
        }
        // Normalized again on read, so comparisons ignore case and surrounding spaces.
        return normalizePreset(weapon.m_41783_().m_128461_(CLASS_WEAPON_PRESET_TAG));
    }

    /**
     * Both sides are normalized, so weaponPreset(gun, " SUPPRESSED ") is true for a gun built with
     * the preset "suppressed".
     */
    public static boolean weaponPreset(ItemStack weapon, String preset) {
        return weaponPreset(weapon).equals(normalizePreset(preset));
    }

    /**
     * Reads the flag that the preset overload of createGun sets after a successful install.
     */
    public static boolean classAttachmentReady(ItemStack weapon) {
        return isGun(weapon)
                && weapon.m_41782_()
                && weapon.m_41783_() != null
                && weapon.m_41783_().m_128471_(CLASS_ATTACHMENT_READY_TAG);
    }

    private static void lockAttachments(ItemStack weapon) {
        if (!isGun(weapon)) {
            return;
        }
        // A missing setAttachmentLock method only logs, and the gun stays unlocked.
        invoke(weapon.m_41720_(), "setAttachmentLock", new Class<?>[]{ItemStack.class, boolean.class}, weapon, true);
    }

    /**
     * Matches substrings of the full lower-cased id, namespace included. A null id becomes an
     * empty string and matches nothing.
     */
    private static boolean looksLikeSuppressor(ResourceLocation id) {
        String value = id == null ? "" : id.toString().toLowerCase(Locale.ROOT);
        return value.contains("suppress")
                || value.contains("silenc")
                || value.contains("muffler")
                || value.contains("moderator")
                || value.contains("pbs_")
                || value.contains("pbs-")
                || value.contains("qdss")
                || value.contains("soccom")
                || value.contains("socom");
    }

    /**
     * Scores add up, so one id can collect several of them. For example, "x:pistol_suppressor"
     * scores 120 + 25 = 145 and "x:rifle_suppressor_556" scores 120 - 15 = 105, so the pistol one
     * sorts first.
     */
    private static int suppressorPriority(ResourceLocation id) {
        String value = id == null ? "" : id.toString().toLowerCase(Locale.ROOT);
        int score = 0;
        if (value.contains("suppressor")) {
            score += 120;
        }
        if (value.contains("silencer")) {
            score += 115;
        }
        if (value.contains("muffler") || value.contains("moderator")) {
            score += 90;
        }
        if (value.contains("pistol") || value.contains("9mm") || value.contains("45")) {
            score += 25;
        }
        if (value.contains("rifle") || value.contains("762") || value.contains("556")) {
            score -= 15;
        }
        return score;
    }

    /**
     * Null becomes the empty string. Case folding uses the root locale so it doesn't vary with the
     * system locale.
     */
    private static String normalizePreset(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Splits the request into stacks no larger than each stack's max size, each tagged with the
     * gun's ammo id. For example, 150 rounds with a max size of 64 gives stacks of 64, 64 and 22.
     * The result is empty when the request is zero or less, the ammo id can't be resolved or the
     * ammo item is missing. If setAmmoId fails on any stack, the whole result is empty rather than
     * partial.
     */
    public static List<ItemStack> createReserveAmmo(String rawGunId, int requestedAmount) {
        ResourceLocation gunId = ResourceLocation.m_135820_(rawGunId);
        ResourceLocation ammoId = gunId == null ? null : ammoId(gunId);
        Item ammoItem = ForgeRegistries.ITEMS.getValue(AMMO_ITEM_ID);
        if (ammoId == null || ammoItem == null || requestedAmount <= 0) {
            return List.of();
        }

        List<ItemStack> stacks = new ArrayList<>();
        int remaining = requestedAmount;
        while (remaining > 0) {
            ItemStack stack = new ItemStack(ammoItem);
            if (!invoke(ammoItem, "setAmmoId", new Class<?>[]{ItemStack.class, ResourceLocation.class}, stack, ammoId)) {
                return List.of();
            }
            // The max size is read after the ammo id is set, so it reflects the tagged stack. The
            // floor of 1 makes every pass subtract something, so the loop ends.
            int amount = Math.min(remaining, Math.max(1, stack.m_41741_()));
            stack.m_41764_(amount);
            stacks.add(stack);
            remaining -= amount;
        }
        return List.copyOf(stacks);
    }

    public static ResourceLocation ammoId(String rawGunId) {
        ResourceLocation gunId = ResourceLocation.m_135820_(rawGunId);
        return gunId == null ? null : ammoId(gunId);
    }

    /**
     * An unparseable id gives 0 here, while the private overload returns at least 1 for any parsed
     * id.
     */
    public static int gunCapacity(String rawGunId) {
        ResourceLocation gunId = ResourceLocation.m_135820_(rawGunId);
        return gunId == null ? 0 : gunCapacity(gunId);
    }

    /**
     * Checks only the registry key, so any gun from the mod matches whatever its tag holds.
     */
    public static boolean isGun(ItemStack stack) {
        return hasRegistryId(stack, GUN_ITEM_ID);
    }

    public static boolean isAmmo(ItemStack stack) {
        return hasRegistryId(stack, AMMO_ITEM_ID);
    }

    public static boolean isCompetitiveGun(ItemStack stack) {
        return isGun(stack)
                && stack.m_41782_()
                && stack.m_41783_() != null
                && stack.m_41783_().m_128471_(COMPETITIVE_GUN_TAG);
    }

    /**
     * Prefers the gun item's own getGunId. If that is missing, throws or yields nothing parseable,
     * the method tries the GunId, gunId and gun_id tag keys in that order and returns the first
     * that parses.
     */
    public static ResourceLocation gunId(ItemStack stack) {
        if (!isGun(stack)) {
            return null;
        }
        try {
            Object id = stack.m_41720_().getClass().getMethod("getGunId", ItemStack.class).invoke(stack.m_41720_(), stack);
            ResourceLocation direct = resourceLocation(id);
            if (direct != null) {
                return direct;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Fall back to the NBT tag below.
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return null;
        }
        for (String key : List.of("GunId", "gunId", "gun_id")) {
            ResourceLocation parsed = ResourceLocation.m_135820_(tag.m_128461_(key));
            if (parsed != null) {
                return parsed;
            }
        }
        return null;
    }

    /**
     * Calls getAllGuns as an instance method and, if that gives null, as a static method on the
     * manager's class. Whatever shape comes back is flattened into ids, deduplicated by the set,
     * and sorted by id string so callers get a stable order.
     */
    public static List<ResourceLocation> allGunIds() {
        if (!available()) {
            return List.of();
        }
        Object manager = assetManager();
        if (manager == null) {
            return List.of();
        }
        Object result = invokeNoArgs(manager, "getAllGuns");
        if (result == null) {
            result = invokeStaticNoArgs(manager.getClass(), "getAllGuns");
        }
        LinkedHashSet<ResourceLocation> ids = new LinkedHashSet<>();
        collectIds(result, ids);
        return ids.stream().sorted(Comparator.comparing(ResourceLocation::toString)).toList();
    }

    /**
     * A null or unknown id gives the empty profile. Each stat tries its getter names in order and
     * takes the first Number result, defaulting to 0. The category comes from the type text
     * together with the id's path.
     */
    public static GunProfile profile(ResourceLocation gunId) {
        if (gunId == null || !gunExists(gunId.toString())) {
            return GunProfile.empty(gunId);
        }
        Object data = gunData(gunId);
        int magazine = gunCapacity(gunId);
        double damage = number(data, 0.0D, "getDamage", "getBaseDamage", "getBulletDamage");
        double rpm = number(data, 0.0D, "getRpm", "getRPM", "getRateOfFire", "getShootInterval");
        double recoil = number(data, 0.0D, "getRecoil", "getRecoilForce", "getVerticalRecoil");
        double spread = number(data, 0.0D, "getSpread", "getHipFireSpread", "getInaccuracy");
        double weight = number(data, 0.0D, "getWeight", "getGunWeight");
        String type = string(data, "getType", "getGunType", "getCategory");
        return new GunProfile(gunId, normalizeCategory(type, gunId.m_135815_()), damage, rpm, magazine, recoil, spread, weight);
    }

    /**
     * Returns null instead of throwing when the manager or getGunIndex is unavailable. createGun
     * and gunExists treat that null as an unknown gun.
     */
    private static Object gunIndex(ResourceLocation gunId) {
        try {
            Object manager = assetManager();
            if (manager == null) {
                return null;
            }
            Class<?> managerType = manager.getClass();
            Method getGunIndex = managerType.getMethod("getGunIndex", ResourceLocation.class);
            return getGunIndex.invoke(manager, gunId);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * The class is loaded without being initialised, and the instance is fetched through the
     * static getInstance on every call.
     */
    private static Object assetManager() {
        try {
            Class<?> managerType = Class.forName(
                    ASSET_MANAGER,
                    false,
                    TaczLoadoutFactory.class.getClassLoader());
            return managerType.getMethod("getInstance").invoke(null);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * A null result means the method was absent, threw, or really returned null; callers cannot
     * tell these apart.
     */
    private static Object invokeNoArgs(Object target, String methodName) {
        try {
            return target.getClass().getMethod(methodName).invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Object invokeStaticNoArgs(Class<?> type, String methodName) {
        try {
            return type.getMethod(methodName).invoke(null);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A map contributes its keys, and a collection or array contributes its elements; any other
     * shape adds nothing.
     */
    private static void collectIds(Object raw, Set<ResourceLocation> ids) {
        if (raw == null) {
            return;
        }
        if (raw instanceof Map<?, ?> map) {
            map.keySet().forEach(key -> addId(key, ids));
            return;
        }
        if (raw instanceof Collection<?> collection) {
            collection.forEach(value -> addId(value, ids));
            return;
        }
        if (raw.getClass().isArray()) {
            int length = Array.getLength(raw);
            for (int i = 0; i < length; i++) {
                addId(Array.get(raw, i), ids);
            }
        }
    }

    /**
     * Only Iterable results are read. Non-empty stacks are copied into a mutable list because the
     * caller filters and sorts it in place.
     */
    private static List<ItemStack> collectStacks(Object raw) {
        if (raw instanceof Iterable<?> iterable) {
            ArrayList<ItemStack> stacks = new ArrayList<>();
            for (Object value : iterable) {
                if (value instanceof ItemStack stack && !stack.m_41619_()) {
                    stacks.add(stack.m_41777_());
                }
            }
            return stacks;
        }
        return List.of();
    }

    /**
     * A non-enum type or a name that is not a constant both give null. Enum.valueOf is
     * case-sensitive, so names must match exactly.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object enumConstant(Class<?> type, String name) {
        if (!type.isEnum()) {
            return null;
        }
        try {
            return Enum.valueOf((Class<Enum>) type, name);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static ResourceLocation attachmentId(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return UNKNOWN_ATTACHMENT_ID;
        }
        try {
            Object raw = stack.m_41720_().getClass().getMethod("getAttachmentId", ItemStack.class)
                    .invoke(stack.m_41720_(), stack);
            ResourceLocation id = resourceLocation(raw);
            return id == null ? UNKNOWN_ATTACHMENT_ID : id;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return UNKNOWN_ATTACHMENT_ID;
        }
    }

    /**
     * ResourceLocation values are kept as they are; any other value is kept only if its string
     * form parses.
     */
    private static void addId(Object value, Set<ResourceLocation> ids) {
        if (value instanceof ResourceLocation id) {
            ids.add(id);
            return;
        }
        ResourceLocation parsed = value == null ? null : ResourceLocation.m_135820_(String.valueOf(value));
        if (parsed != null) {
            ids.add(parsed);
        }
    }

    /**
     * A getter that returns a non-number is skipped, and the search goes on to the next name.
     */
    private static double number(Object source, double fallback, String... methods) {
        if (source == null) {
            return fallback;
        }
        for (String methodName : methods) {
            Object value = invokeNoArgs(source, methodName);
            if (value instanceof Number number) {
                return number.doubleValue();
            }
        }
        return fallback;
    }

    /**
     * Unlike number, the first non-null result of any type wins and is turned into text.
     */
    private static String string(Object source, String... methods) {
        if (source == null) {
            return "";
        }
        for (String methodName : methods) {
            Object value = invokeNoArgs(source, methodName);
            if (value != null) {
                return String.valueOf(value);
            }
        }
        return "";
    }

    /**
     * Joins the type and the id path, then checks the keyword groups in a fixed order, where the
     * first match wins. For example, type "pistol" with path "mp5" gives pistols because the
     * pistol check runs before smg. Anything unmatched falls to rifles.
     */
    private static String normalizeCategory(String rawType, String idPath) {
        String type = (rawType + " " + idPath).toLowerCase(Locale.ROOT);
        if (type.contains("pistol") || type.contains("handgun")) {
            return "pistols";
        }
        if (type.contains("smg") || type.contains("submachine") || type.contains("mp5") || type.contains("p90")) {
            return "smg";
        }
        if (type.contains("shotgun") || type.contains("m870") || type.contains("m1014") || type.contains("spas")) {
            return "shotguns";
        }
        if (type.contains("sniper") || type.contains("marksman") || type.contains("m700") || type.contains("awp") || type.contains("kar98")) {
            return "snipers";
        }
        if (type.contains("machine_gun") || type.contains("lmg") || type.contains("m249") || type.contains("rpk")) {
            return "heavy";
        }
        if (type.contains("rpg") || type.contains("minigun") || type.contains("m107") || type.contains("launcher")) {
            return "experimental";
        }
        return "rifles";
    }

    /**
     * Holds the stats and normalized category that profile builds. The empty variant keeps the
     * given id, which may be null, and fills in rifles and zeros.
     */
    public record GunProfile(
            ResourceLocation id,
            String category,
            double damage,
            double rpm,
            int magazine,
            double recoil,
            double spread,
            double weight) {
        public static GunProfile empty(ResourceLocation id) {
            return new GunProfile(id, "rifles", 0.0D, 0.0D, 0, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Null from the index lookup or from getGunData is passed on as null, and every stat reader
     * handles that with its own fallback.
     */
    private static Object gunData(ResourceLocation gunId) {
        Object index = gunIndex(gunId);
        if (index == null) {
            return null;
        }
        try {
            return index.getClass().getMethod("getGunData").invoke(index);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static ResourceLocation ammoId(ResourceLocation gunId) {
        Object data = gunData(gunId);
        if (data == null) {
            return null;
        }
        try {
            Object value = data.getClass().getMethod("getAmmoId").invoke(data);
            // Takes a ResourceLocation directly and otherwise parses the value's string form.
            return value instanceof ResourceLocation id
                    ? id
                    : ResourceLocation.m_135820_(String.valueOf(value));
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Floors the result at 1 when the data or getter is missing and when the reported amount is
     * zero or less. createGun relies on this for its ammo cap.
     */
    private static int gunCapacity(ResourceLocation gunId) {
        Object data = gunData(gunId);
        if (data == null) {
            return 1;
        }
        try {
            Object value = data.getClass().getMethod("getAmmoAmount").invoke(data);
            return value instanceof Number number ? Math.max(1, number.intValue()) : 1;
        } catch (ReflectiveOperationException ignored) {
            return 1;
        }
    }

    /**
     * getMethod matches declared parameter types exactly, so callers pass int.class or
     * boolean.class rather than the boxed types. A failed lookup or call logs and returns false.
     */
    private static boolean invoke(
            Object target,
            String methodName,
            Class<?>[] parameterTypes,
            Object... arguments) {
        try {
            Method method = target.getClass().getMethod(methodName, parameterTypes);
            method.invoke(target, arguments);
            return true;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            FenvanexZero.LOGGER.warn("TaCZ loadout call {} failed for {}", methodName, target.getClass().getName());
            return false;
        }
    }

    private static boolean hasRegistryId(ItemStack stack, ResourceLocation expected) {
        // Null and empty stacks are rejected before the registry key is looked up.
        return stack != null
                && !stack.m_41619_()
                && expected.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    /**
     * A ResourceLocation is returned as it is, and any other non-null value is parsed from its
     * string form.
     */
    private static ResourceLocation resourceLocation(Object raw) {
        if (raw instanceof ResourceLocation id) {
            return id;
        }
        return raw == null ? null : ResourceLocation.m_135820_(String.valueOf(raw));
    }
}
