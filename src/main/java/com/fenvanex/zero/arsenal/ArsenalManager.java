/*
 * Builds the server shop catalog from TACZ guns, armor found in the item registry, a defuse kit
 * and optional LRTactical grenades, then overlays server override definitions and per-item control
 * entries from ArsenalControlStore. rebuild runs that whole pipeline and publishes the result
 * through three volatile fields, so unsynchronized readers always get a complete map or report.
 * setEnabled, setPrice, setLimit and resetControls write to ArsenalControlStore and then call
 * rebuild. All mutators are synchronized on the class, so two rebuilds never interleave.
 */
package com.fenvanex.zero.arsenal;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.buy.CompetitiveArmorService;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.data.ShopOverrideMaintenance;
import com.fenvanex.zero.data.definition.ShopItemDefinition;
import com.fenvanex.zero.integration.IntegrationProbe;
import com.fenvanex.zero.integration.LrTacticalBridge;
import com.fenvanex.zero.integration.TacticalGearBridge;
import com.fenvanex.zero.integration.TaczLoadoutFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Builds the authoritative server catalog from TACZ runtime IDs, LRTactical and control overrides. */
public final class ArsenalManager {
    /**
     * Gun seeds with display name, category, price, kill reward, team ("both", "attackers" or
     * "defenders"), team limit and aliases. Seed order matters: when two seeds match the same gun
     * ID, the earlier seed claims it and the later one is skipped.
     */
    private static final List<GunSeed> COMPETITIVE = List.of(
            seed("P320", "pistols", 500, 300, "both", 0, "p320"),
            seed("Glock 17", "pistols", 400, 300, "both", 0, "glock17", "glock_17"),
            seed("M1911", "pistols", 450, 300, "both", 0, "m1911"),
            seed("M9A4", "pistols", 500, 300, "both", 0, "m9a4"),
            seed("Desert Eagle", "pistols", 850, 300, "both", 0, "deagle", "desert_eagle"),
            seed("MP5A5", "smg", 1_500, 400, "both", 0, "mp5a5", "mp5"),
            seed("UMP45", "smg", 1_700, 400, "both", 0, "ump45", "ump_45"),
            seed("P90", "smg", 2_350, 400, "both", 0, "p90"),
            seed("Vector", "smg", 2_500, 400, "both", 0, "vector45", "vector"),
            seed("AK-47", "rifles", 2_700, 250, "attackers", 0, "ak47", "ak_47"),
            seed("Type 81", "rifles", 2_600, 250, "attackers", 0, "type81", "type_81"),
            seed("Galil", "rifles", 2_200, 250, "attackers", 0, "galil"),
            seed("M4A1", "rifles", 3_100, 250, "defenders", 0, "m4a1", "m4_a1"),
            seed("HK416D", "rifles", 3_300, 250, "defenders", 0, "hk416d", "hk416"),
            seed("G36K", "rifles", 2_900, 250, "defenders", 0, "g36k", "g36"),
            seed("SCAR-L", "rifles", 3_000, 250, "both", 0, "scar_l", "scarl"),
            seed("AUG", "rifles", 3_200, 250, "both", 0, "aug"),
            seed("QBZ-191", "rifles", 2_850, 250, "both", 0, "qbz191", "qbz_191"),
            seed("M870", "shotguns", 2_200, 200, "both", 0, "m870"),
            seed("M1014", "shotguns", 2_800, 150, "both", 0, "m1014"),
            seed("SPAS-12", "shotguns", 2_600, 175, "both", 0, "spas12", "spas_12"),
            seed("M700", "snipers", 4_000, 200, "both", 0, "m700"),
            seed("AWP", "snipers", 5_000, 150, "both", 0, "awp"),
            seed("Kar98", "snipers", 3_900, 200, "both", 0, "kar98", "kar_98"),
            seed("M249", "heavy", 5_400, 150, "both", 1, "m249"),
            seed("RPK", "heavy", 4_800, 150, "both", 1, "rpk"));

    /**
     * Catalog and allEntries are both replaced by a new immutable copy on each rebuild. Readers
     * never see a partly built map.
     */
    private static volatile Map<String, ShopItemDefinition> catalog = Map.of();
    private static volatile Map<String, ShopItemDefinition> allEntries = Map.of();
    private static volatile ArsenalReport report = new ArsenalReport(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, List.of());

    /**
     * Steps in order: discover guns, claim competitive seeds, add the remaining guns as disabled
     * experimental entries, add armor, defuse kit and grenades, merge server overrides by key,
     * then apply controls. Controls run last, so an admin price or limit wins over both the
     * discovered values and the override values.
     */
    public static synchronized ArsenalReport rebuild(ShopOverrideMaintenance.Result maintenance) {
        LinkedHashMap<String, ShopItemDefinition> discovered = new LinkedHashMap<>();
        ArrayList<String> notes = new ArrayList<>();
        List<ResourceLocation> gunIds = TaczLoadoutFactory.allGunIds();
        // If TACZ is loaded but publishes no gun list yet, each seed alias is probed as a gun ID
        // under the "tacz" namespace. The LinkedHashSet drops duplicate IDs and keeps the seed
        // order.
        if (gunIds.isEmpty() && IntegrationProbe.isLoaded("tacz")) {
            LinkedHashSet<ResourceLocation> fallback = new LinkedHashSet<>();
            for (GunSeed seed : COMPETITIVE)
                for (String alias : seed.aliases()) {
                    ResourceLocation id = new ResourceLocation("tacz", alias);
                    if (TaczLoadoutFactory.gunExists(id.toString())) fallback.add(id);
                }
            gunIds = List.copyOf(fallback);
            if (gunIds.isEmpty())
                notes.add("TaCZ загружен, но список оружия ещё не опубликован ресурсным менеджером");
        }
        Set<ResourceLocation> claimed = new LinkedHashSet<>();
        int competitiveCount = 0;
        for (GunSeed seed : COMPETITIVE) {
            ResourceLocation id = match(gunIds, seed.aliases());
            // claimed.add returns false when an earlier seed already took this ID. That keeps one
            // gun from producing two competitive entries.
            if (id == null || !claimed.add(id)) continue;
            ShopItemDefinition gun = gun(seed, id, true);
            discovered.put(gun.id(), gun);
            ShopItemDefinition ammo = ammo(gun);
            discovered.put(ammo.id(), ammo);
            competitiveCount++;
        }
        int experimentalCount = 0;
        // Every gun not claimed by a seed becomes an experimental entry. Its name comes from
        // display, and its price, reward and category come from the TACZ profile category. Its
        // only alias is the string from m_135815_.
        for (ResourceLocation id : gunIds) {
            if (claimed.contains(id)) continue;
            TaczLoadoutFactory.GunProfile profile = TaczLoadoutFactory.profile(id);
            GunSeed seed = new GunSeed(display(id), profile.category(), suggestedPrice(profile.category()),
                    suggestedReward(profile.category()), "both", profile.category().equals("heavy") ? 1 : 0,
                    List.of(id.m_135815_()));
            ShopItemDefinition entry = gun(seed, id, false);
            discovered.put(entry.id(), entry);
            // Experimental ammo is forced to disabled to match its gun. ammo() itself always
            // builds enabled entries.
            ShopItemDefinition ammo = copyEnabled(ammo(entry), false);
            discovered.put(ammo.id(), ammo);
            experimentalCount++;
        }
        ArmorScan armor = scanArmor();
        armor.profiles.forEach(value -> discovered.put(value.id(), value));
        ShopItemDefinition defuseKit = defuseKit();
        discovered.put(defuseKit.id(), defuseKit);
        if (LrTacticalBridge.available()) {
            lrtacticalGrenades().forEach(value -> discovered.put(value.id(), value));
            notes.add("LRTactical: 5 гранат добавлены в соревновательный магазин");
        } else if (IntegrationProbe.isLoaded("lrtactical")) {
            notes.add(LrTacticalBridge.status());
        }
        // Discovered entries and overrides share one key space. An override with the same ID
        // replaces the discovered entry, and new IDs are appended after it.
        LinkedHashMap<String, ShopItemDefinition> merged = new LinkedHashMap<>(discovered);
        Map<String, ShopItemDefinition> serverOverrides = FenvanexDataRegistry.snapshot().shopItems();
        int suppressedLegacyArmor = 0;
        for (Map.Entry<String, ShopItemDefinition> entry : serverOverrides.entrySet()) {
            ShopItemDefinition definition = entry.getValue();
            // Override entries of type "armor" (case-insensitive) are dropped and counted. Only
            // the scanned armor_vest and armor_helmet entries reach the catalog.
            if (isCompetitiveArmorOverride(definition)) {
                suppressedLegacyArmor++;
                continue;
            }
            merged.put(entry.getKey(), definition);
        }
        if (suppressedLegacyArmor > 0)
            notes.add("Игнорируются серверные S&D-переопределения брони: " + suppressedLegacyArmor
                    + "; магазин использует только нативные armor_vest и armor_helmet");
        Map<String, ArsenalControlStore.Entry> controls = ArsenalControlStore.load();
        LinkedHashMap<String, ShopItemDefinition> controlled = new LinkedHashMap<>();
        // controls.get returns null for IDs with no control entry. apply then returns the
        // definition unchanged.
        merged.forEach((id, definition) -> controlled.put(id, apply(definition, controls.get(id))));
        allEntries = Map.copyOf(controlled);
        catalog = Map.copyOf(controlled);
        // With a null maintenance result, as from rebuild(), the migrated and quarantined counts
        // are reported as 0.
        int migrated = maintenance == null ? 0 : maintenance.migrated();
        int quarantined = maintenance == null ? 0 : maintenance.quarantined();
        if (maintenance != null) notes.addAll(maintenance.messages());
        // The gun count is gunIds.size(). When the fallback probe ran, this is the number of
        // probed IDs that exist, not the size of the TACZ list.
        report = new ArsenalReport(gunIds.size(), competitiveCount, experimentalCount, armor.totalItems,
                armor.functionalItems, armor.cosmeticItems, armor.profiles.size(), serverOverrides.size(), migrated, quarantined, notes);
        FenvanexZero.LOGGER.info("LZ0-BUY-2 arsenal rebuilt: guns={} competitive={} experimental={} armorProfiles={} overrides={}",
                gunIds.size(), competitiveCount, experimentalCount, armor.profiles.size(), serverOverrides.size());
        return report;
    }

    public static synchronized ArsenalReport rebuild() { return rebuild(null); }
    public static Map<String, ShopItemDefinition> catalog() { return catalog; }
    public static Map<String, ShopItemDefinition> allEntries() { return allEntries; }
    public static ArsenalReport report() { return report; }

    /**
     * The ID is normalized before the lookup, and the lookup uses the last rebuilt allEntries. So
     * an unknown ID returns false and nothing is written. A matching "ammo_" entry gets the same
     * enabled flag, so a gun and its ammo are switched together.
     */
    public static synchronized boolean setEnabled(String rawId, boolean enabled) throws IOException {
        String id = normalize(rawId);
        if (!allEntries.containsKey(id)) return false;
        ArsenalControlStore.update(id, enabled, null, null);
        String ammoId = "ammo_" + id;
        if (allEntries.containsKey(ammoId)) ArsenalControlStore.update(ammoId, enabled, null, null);
        rebuild();
        return true;
    }

    /**
     * Negative prices are clamped to 0 before storing. Passing null for enabled and limit leaves
     * those controls as they were.
     */
    public static synchronized boolean setPrice(String rawId, int price) throws IOException {
        String id = normalize(rawId);
        if (!allEntries.containsKey(id)) return false;
        ArsenalControlStore.update(id, null, Math.max(0, price), null);
        rebuild();
        return true;
    }

    /**
     * Negative limits are clamped to 0. The value replaces the entry's per-player limit in apply.
     */
    public static synchronized boolean setLimit(String rawId, int limit) throws IOException {
        String id = normalize(rawId);
        if (!allEntries.containsKey(id)) return false;
        ArsenalControlStore.update(id, null, null, Math.max(0, limit));
        rebuild();
        return true;
    }

    public static synchronized void resetControls() throws IOException {
        ArsenalControlStore.reset();
        rebuild();
    }

    /**
     * Stats are clamped to the range 1 to 8 by metric. For example, damage 0.5 gives 0.5×10 = 5
     * power. A recoil plus spread sum of 0.25 gives 1/0.25 = 4 control. Weight 0.5 gives (1/0.5)×4
     * = 8 mobility. Reserve ammo is three magazines.
     */
    private static ShopItemDefinition gun(GunSeed seed, ResourceLocation id, boolean enabled) {
        TaczLoadoutFactory.GunProfile profile = TaczLoadoutFactory.profile(id);
        int magazine = Math.max(1, profile.magazine());
        int power = metric(profile.damage(), defaultPower(seed.category()), 10.0);
        int control = metric(1.0 / Math.max(0.05, profile.recoil() + profile.spread()), defaultControl(seed.category()), 1.0);
        // Zero or negative weight yields 0.0, which metric turns into the category's default
        // mobility.
        int mobility = metric(profile.weight() <= 0.0 ? 0.0 : 1.0 / profile.weight(), defaultMobility(seed.category()), 4.0);
        return new ShopItemDefinition(1, gunKey(id), seed.name(), enabled, "tacz_gun", seed.category(), null,
                seed.price(), seed.reward(), 1, magazine, magazine * 3, List.of("search_destroy"),
                List.of("native", enabled ? "competitive" : "experimental"), teams(seed.team()), "",
                0, 1, id.toString(), null, null, List.of(), seed.teamLimit(), (float) Math.max(0.0, profile.weight()),
                0, false, power, control, mobility, magazine);
    }

    /**
     * Ammo price is one ninth of the gun price, kept between 100 and 600. For example, an AK-47 at
     * 2700 gives 300, a Glock at 400 gives 44 and is raised to 100, and an M249 at 5400 gives 600.
     * Ammo inherits the gun's team list and gun ID.
     */
    private static ShopItemDefinition ammo(ShopItemDefinition gun) {
        int magazine = Math.max(1, gun.safeMagazineSize());
        return new ShopItemDefinition(1, "ammo_" + gun.id(), "Боеприпасы для " + gun.displayName(), true,
                "tacz_ammo", "ammo", null, Math.max(100, Math.min(600, gun.price() / 9)), 0, 3,
                0, magazine * 3, List.of("search_destroy"), List.of("native", "matching_ammo"), gun.allowedTeams(),
                "", -1, 1, gun.resolvedGunId(), null, null, List.of(), 0, 0.0F, 0, false, 0, 0, 0, magazine);
    }

    /**
     * The defuse kit is restricted to the "defenders" team list and priced at 400.
     */
    private static ShopItemDefinition defuseKit() {
        return new ShopItemDefinition(1, "defuse_kit", "Комплект сапёра", true, "equipment", "equipment", null,
                400, 0, 1, 0, 0, List.of("search_destroy"), List.of("native", "objective", "defuse_kit"),
                List.of("defenders"), "", -1, 1, null, "lozariszero:defuse_kit", null, List.of(), 0,
                0.0F, 0, false, 0, 0, 8, 0);
    }

    /**
     * All five grenades use lrtacticalGrenade with an empty team list and fixed prices and limits.
     * The note added in rebuild states this count of five.
     */
    private static List<ShopItemDefinition> lrtacticalGrenades() {
        return List.of(
                lrtacticalGrenade("grenade_m67", "Осколочная граната M67", "lrtactical:m67", 300, 1, 7),
                lrtacticalGrenade("grenade_rgn", "Ударная граната RGN", "lrtactical:rgn", 450, 1, 6),
                lrtacticalGrenade("grenade_smoke", "Дымовая граната", "lrtactical:smoke_grenade", 300, 2, 0),
                lrtacticalGrenade("grenade_flash", "Светошумовая граната", "lrtactical:flash_grenade", 250, 2, 1),
                lrtacticalGrenade("grenade_molotov", "Коктейль Молотова", "lrtactical:molotov", 400, 1, 5));
    }

    private static ShopItemDefinition lrtacticalGrenade(String id, String name, String variantId, int price, int limit, int power) {
        return new ShopItemDefinition(1, id, name, true, "lrtactical_throwable", "grenades", null, price, 0, limit, 0, 0,
                List.of("search_destroy"), List.of("native", "utility", "grenade", "lrtactical"), List.of(), "",
                -1, 1, null, variantId, null, List.of(), 0, 0.0F, 0, false, power, 5, 7, 0);
    }

    /**
     * Only items in the "caps_awim_tactical_gear_rework" namespace are scanned, and they are
     * sorted so the pick is repeatable. Items that are not ArmorItem count as cosmetic: total
     * minus functional.
     */
    private static ArmorScan scanArmor() {
        List<ResourceLocation> ids = ForgeRegistries.ITEMS.getKeys().stream()
                .filter(id -> "caps_awim_tactical_gear_rework".equals(id.m_135827_())).sorted().toList();
        ArrayList<ArmorChoice> armor = new ArrayList<>();
        for (ResourceLocation id : ids) {
            Item item = ForgeRegistries.ITEMS.getValue(id);
            if (!(item instanceof ArmorItem armorItem)) continue;
            ItemStack stack = new ItemStack(item);
            float weight = TacticalGearBridge.weight(stack);
            armor.add(new ArmorChoice(id, armorItem.m_266204_(), armorItem.m_40404_(), weight));
        }
        List<ArmorChoice> heads = armor.stream().filter(v -> v.type() == ArmorItem.Type.HELMET)
                .sorted(Comparator.comparingDouble(ArmorChoice::score)).toList();
        List<ArmorChoice> chests = armor.stream().filter(v -> v.type() == ArmorItem.Type.CHESTPLATE)
                .sorted(Comparator.comparingDouble(ArmorChoice::score)).toList();
        ArrayList<ShopItemDefinition> profiles = new ArrayList<>();
        // Each list is sorted by score ascending, so position 0.35 picks an entry a little below
        // the middle. With five chests, round(4×0.35) = round(1.4) = 1, which is the
        // second-lowest.
        ArmorChoice vest = pick(chests, 0.35);
        ArmorChoice helmet = pick(heads, 0.35);
        if (vest != null) profiles.add(armorPiece("armor_vest", "Бронежилет", CompetitiveArmorService.VEST_PROFILE, "chest", 650, vest));
        if (helmet != null) profiles.add(armorPiece("armor_helmet", "Шлем", CompetitiveArmorService.HELMET_PROFILE, "head", 350, helmet));
        return new ArmorScan(ids.size(), armor.size(), Math.max(0, ids.size() - armor.size()), profiles);
    }

    /**
     * Mobility falls as the movement penalty rises. A penalty of 6 gives 8−3 = 5, and a penalty of
     * 14 gives 8−7 = 1, which is raised to the floor of 2. Defense is clamped to the range 1 to 8
     * for the power stat.
     */
    private static ShopItemDefinition armorPiece(String id, String name, String profileId, String slot, int price, ArmorChoice chosen) {
        float weight = Math.max(0.0F, chosen.weight());
        int penalty = TacticalGearBridge.movementPenaltyPercent(weight);
        return new ShopItemDefinition(1, id, name, true, "armor", "armor", null, price, 0, 1, 0, 0,
                List.of("search_destroy"), List.of("native", "armor_piece", profileId), List.of(), slot, -1, 1,
                null, null, profileId, List.of(chosen.id().toString()), 0, weight, penalty, false,
                Math.max(1, Math.min(8, chosen.defense())), 0, Math.max(2, 8 - penalty / 2), 0);
    }

    private static boolean isCompetitiveArmorOverride(ShopItemDefinition definition) {
        return definition != null && "armor".equalsIgnoreCase(definition.type());
    }

    /**
     * Only enabled, price and per-player limit can be overridden. A null field in the control
     * entry keeps the definition's own value, and every other field is copied through.
     */
    private static ShopItemDefinition apply(ShopItemDefinition value, ArsenalControlStore.Entry entry) {
        if (entry == null) return value;
        return new ShopItemDefinition(value.schemaVersion(), value.id(), value.displayName(),
                entry.enabled() == null ? value.enabled() : entry.enabled(), value.type(), value.category(),
                value.sourceItemId(), entry.price() == null ? value.price() : entry.price(), value.killReward(),
                entry.limit() == null ? value.maxPerPlayer() : entry.limit(), value.defaultAmmo(), value.reserveAmmo(),
                value.allowedModes(), value.tags(), value.allowedTeams(), value.equipmentSlot(), value.preferredSlot(),
                value.count(), value.gunId(), value.itemId(), value.armorProfileId(), value.itemIds(), value.teamLimit(),
                value.weight(), value.movementPenaltyPercent(), value.parkourBlocked(), value.power(), value.control(), value.mobility(), value.magazineSize());
    }

    private static ShopItemDefinition copyEnabled(ShopItemDefinition value, boolean enabled) {
        return new ShopItemDefinition(value.schemaVersion(), value.id(), value.displayName(), enabled, value.type(),
                value.category(), value.sourceItemId(), value.price(), value.killReward(), value.maxPerPlayer(),
                value.defaultAmmo(), value.reserveAmmo(), value.allowedModes(), value.tags(), value.allowedTeams(),
                value.equipmentSlot(), value.preferredSlot(), value.count(), value.gunId(), value.itemId(),
                value.armorProfileId(), value.itemIds(), value.teamLimit(), value.weight(), value.movementPenaltyPercent(),
                value.parkourBlocked(), value.power(), value.control(), value.mobility(), value.magazineSize());
    }

    /**
     * Candidates are matched on compacted strings, so "ak_47" and "AK-47" both match alias "ak47".
     * In the sort, IDs in the "tacz" namespace come first because false orders before true, then
     * IDs are ordered alphabetically as strings. So "tacz:ak47" beats "mymod:ak_47".
     */
    private static ResourceLocation match(List<ResourceLocation> ids, List<String> aliases) {
        return ids.stream().filter(id -> aliases.stream().anyMatch(alias -> samePath(id.m_135815_(), alias)))
                .sorted(Comparator.comparing((ResourceLocation id) -> !id.m_135827_().equals("tacz"))
                        .thenComparing(ResourceLocation::toString)).findFirst().orElse(null);
    }

    private static boolean samePath(String path, String alias) {
        return compact(path).equals(compact(alias));
    }

    /**
     * Lowercases the value and strips everything except a–z and 0–9. Null becomes an empty string,
     * so a null never matches a non-empty alias.
     */
    private static String compact(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    /**
     * The position is clamped to the range 0 to 1 before scaling, so the index stays inside the
     * list. A single-element list always returns element 0.
     */
    private static ArmorChoice pick(List<ArmorChoice> values, double position) {
        if (values == null || values.isEmpty()) return null;
        int index = (int) Math.round((values.size() - 1) * Math.max(0.0, Math.min(1.0, position)));
        return values.get(index);
    }
    /**
     * Non-finite or non-positive inputs return the fallback unchanged. Other values are scaled,
     * rounded and clamped to the range 1 to 8, so a damage of 5.0 × 10 = 50 becomes 8.
     */
    private static int metric(double value, int fallback, double scale) {
        if (!Double.isFinite(value) || value <= 0.0) return fallback;
        return Math.max(1, Math.min(8, (int) Math.round(value * scale)));
    }

    private static int defaultPower(String category) {
        return switch (category) {
            case "pistols" -> 4;
            case "shotguns" -> 7;
            case "snipers" -> 8;
            case "heavy" -> 6;
            case "smg" -> 4;
            default -> 6;
        };
    }

    private static int defaultControl(String category) {
        return switch (category) {
            case "pistols" -> 6;
            case "heavy" -> 3;
            case "shotguns" -> 4;
            case "snipers" -> 5;
            case "smg" -> 5;
            default -> 5;
        };
    }

    private static int defaultMobility(String category) {
        return switch (category) {
            case "pistols" -> 8;
            case "smg" -> 7;
            case "shotguns" -> 5;
            case "snipers" -> 3;
            case "heavy" -> 2;
            default -> 5;
        };
    }
    /**
     * The "experimental" and default branches apply to profile categories outside the named five.
     * Unknown categories price at 3200 with a reward of 250.
     */
    private static int suggestedPrice(String category) {
        return switch (category) {
            case "pistols" -> 700; case "smg" -> 2_200; case "shotguns" -> 2_400;
            case "snipers" -> 5_000; case "heavy" -> 6_000; case "experimental" -> 6_500; default -> 3_200;
        };
    }
    private static int suggestedReward(String category) {
        return switch (category) { case "pistols" -> 300; case "smg" -> 400; case "shotguns" -> 175;
            case "snipers", "heavy", "experimental" -> 150; default -> 250; };
    }
    /**
     * "both" maps to an empty team list. Any other value becomes a one-element list.
     */
    private static List<String> teams(String team) { return team.equals("both") ? List.of() : List.of(team); }
    /**
     * Keys are "gun_" plus the normalized namespace and the string from m_135815_. Above 43
     * characters, the first 34 characters, an underscore and 8 hex digits give exactly 43
     * characters.
     */
    private static String gunKey(ResourceLocation id) {
        String value = "gun_" + normalize(id.m_135827_() + "_" + id.m_135815_());
        if (value.length() <= 43) return value;
        // Long keys are shortened and made unique with a zero-padded 8-digit hash suffix.
        String hash = Integer.toHexString(id.toString().hashCode());
        // Left-pads short hex strings with zeros to 8 digits. For example, "1a2b" becomes
        // "00001a2b".
        hash = ("00000000".substring(Math.min(8, hash.length())) + hash);
        hash = hash.substring(hash.length() - 8);
        return value.substring(0, 34) + "_" + hash;
    }
    /**
     * Lowercases the value and maps any character outside a–z, 0–9, "_", "." and "-" to "_". For
     * example, " Gun:X " becomes "gun_x". The result is cut to 63 characters, and null gives an
     * empty string.
     */
    private static String normalize(String value) {
        String result = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        return result.length() <= 63 ? result : result.substring(0, 63);
    }
    /**
     * Splits on "_" after mapping "-" to "_". Words of four letters or fewer are fully uppercased,
     * and longer words are capitalized. For example, "scar_heavy" becomes "SCAR Heavy" and "m4_a1"
     * becomes "M4 A1". If no word remains, it falls back to the full ID.
     */
    private static String display(ResourceLocation id) {
        String[] words = id.m_135815_().replace('-', '_').split("_");
        StringBuilder result = new StringBuilder();
        for (String word : words) if (!word.isBlank()) {
            if (!result.isEmpty()) result.append(' ');
            result.append(word.length() <= 4 ? word.toUpperCase(Locale.ROOT) : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return result.isEmpty() ? id.toString() : result.toString();
    }
    private static GunSeed seed(String name, String category, int price, int reward, String team, int teamLimit, String... aliases) {
        return new GunSeed(name, category, price, reward, team, teamLimit, List.of(aliases));
    }
    private record GunSeed(String name, String category, int price, int reward, String team, int teamLimit, List<String> aliases) {}
    /**
     * Defense is weighted by ten, so it outranks weight in the sort unless weights differ by 10 or
     * more.
     */
    private record ArmorChoice(ResourceLocation id, ArmorItem.Type type, int defense, float weight) { double score() { return defense * 10.0 + weight; } }
    private record ArmorScan(int totalItems, int functionalItems, int cosmeticItems, List<ShopItemDefinition> profiles) {}
    private ArsenalManager() {}
}
