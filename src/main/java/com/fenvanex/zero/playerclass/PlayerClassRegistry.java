/*
 * Loads player class definitions from JSON files in the classes data directory, checks them, and
 * publishes the valid set as an immutable map for lookups by id and by game mode. reload() is the
 * single entry point that changes state. It writes any missing starter files, rewrites known old
 * values in the three starter files, parses every JSON file, validates the results against the
 * item registry, the TaCZ and Tactical Gear integrations and the mode registry, and then either
 * swaps in the new map or keeps the previous one. The active map and the last report are volatile
 * fields shared by all readers.
 */
package com.fenvanex.zero.playerclass;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.data.DataPaths;
import com.fenvanex.zero.data.DefinitionRules;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.integration.IntegrationProbe;
import com.fenvanex.zero.integration.TacticalGearBridge;
import com.fenvanex.zero.integration.TaczLoadoutFactory;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class PlayerClassRegistry {
    /**
     * Used both to parse definitions and to write migrated starter files; pretty printing only
     * affects what gets written back to disk.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Replaced only by a successful reload with an immutable copy, so readers can hold the
     * reference without locking. It starts empty, which keeps activeReady() false until the first
     * activation.
     */
    private static volatile Map<String, PlayerClassDefinition> active = Map.of();
    /**
     * Resolving directory() here means DataPaths.root() must be usable when this class is first
     * loaded.
     */
    private static volatile ClassLoadReport report = ClassLoadReport.empty(directory());

    /**
     * Synchronized so two reloads cannot interleave their migrations, file writes and swap of the
     * active map. The returned report is stored even when activation is refused, so report()
     * always describes the latest attempt.
     */
    public static synchronized ClassLoadReport reload() {
        ensureStarterFiles();
        Path directory = directory();
        List<ClassValidationIssue> issues = new ArrayList<>();
        // The migrations run before the scan so that the repaired file contents are what gets
        // parsed below.
        issues.addAll(migrateKnownBrokenStarterFiles());
        Map<String, PlayerClassDefinition> candidate = new LinkedHashMap<>();
        int files = 0;

        // Files.list does not descend into subfolders. The extension test ignores case, so
        // "LIGHT.JSON" is loaded, while backup files ending in a suffix after ".json" and the
        // ".tmp" files are skipped. Sorting fixes the file order, which decides which file's
        // definition is kept first when ids collide.
        try (Stream<Path> stream = Files.list(directory)) {
            List<Path> paths = stream.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted().toList();
            for (Path file : paths) {
                files++;
                try (Reader reader = Files.newBufferedReader(file)) {
                    // Gson yields null for a file with no JSON content, which the next check
                    // reports as a global error.
                    PlayerClassDefinition definition = GSON.fromJson(reader, PlayerClassDefinition.class);
                    if (definition == null) {
                        issues.add(new ClassValidationIssue(true, "", file.getFileName() + ": empty JSON object"));
                        continue;
                    }
                    // Ids are compared only after normalizing, so " Light " and "light" count as
                    // the same class.
                    String id = DefinitionRules.normalizeSimpleId(definition.id());
                    if (!DefinitionRules.isSimpleId(id)) {
                        // The issue carries the raw id. A blank raw id therefore counts as a
                        // global error, while a non-blank one is tied to an id that never reached
                        // the candidate map.
                        issues.add(new ClassValidationIssue(true, definition.id(), "Invalid class ID"));
                        continue;
                    }
                    // The first file in sorted order is kept. The error filed on the id then
                    // removes that id from the valid map entirely, so with two files both
                    // declaring "light", neither is activated.
                    if (candidate.putIfAbsent(id, definition) != null) {
                        issues.add(new ClassValidationIssue(true, id, "Duplicate class ID"));
                    }
                } catch (IOException | JsonParseException exception) {
                    // A broken file is reported with a blank class id, which makes it a global
                    // error and blocks activation for the whole reload.
                    issues.add(new ClassValidationIssue(true, "", file.getFileName() + ": " + exception.getMessage()));
                }
            }
        } catch (IOException exception) {
            issues.add(new ClassValidationIssue(true, "", "Unable to scan classes directory: " + exception.getMessage()));
        }

        validate(candidate, issues);
        // Boolean order is false before true, so reversing it lists errors before warnings. Ties
        // are then ordered by class id, where blank ids come first, and then by message.
        issues.sort(Comparator.comparing(ClassValidationIssue::error).reversed()
                .thenComparing(ClassValidationIssue::classId)
                .thenComparing(ClassValidationIssue::message));

        // Any error tied to a specific class drops only that class. Warnings never drop anything.
        Set<String> invalidClassIds = issues.stream()
                .filter(ClassValidationIssue::error)
                .map(ClassValidationIssue::classId)
                .filter(id -> id != null && !id.isBlank())
                .collect(Collectors.toSet());
        // An error with no class id, such as an unreadable file or two default classes, stops the
        // new set from being activated at all.
        boolean globalError = issues.stream()
                .anyMatch(issue -> issue.error() && (issue.classId() == null || issue.classId().isBlank()));
        Map<String, PlayerClassDefinition> valid = new LinkedHashMap<>(candidate);
        invalidClassIds.forEach(valid::remove);

        // On refusal the previous active map stays in place. For example, if every class fails
        // validation, the last working set keeps serving get() and enabledForMode().
        boolean activated = !globalError && !valid.isEmpty();
        if (activated) active = Map.copyOf(valid);
        report = new ClassLoadReport(directory, Instant.now(), files, valid.size(), issues, activated);
        FenvanexZero.LOGGER.info("FenvanexZERO classes: {} files, {} valid definitions, {} errors, {} warnings, activated={}",
                files, valid.size(), report.errorCount(), report.warningCount(), activated);
        return report;
    }

    /**
     * Returns the live immutable map itself. A later reload replaces the field rather than
     * changing this map, so callers keep a stable view.
     */
    public static Map<String, PlayerClassDefinition> snapshot() { return active; }
    public static ClassLoadReport report() { return report; }
    public static boolean activeReady() { return !active.isEmpty(); }

    /**
     * The raw id is trimmed and lower-cased first, and null becomes the empty string, so a lookup
     * with null simply finds nothing.
     */
    public static Optional<PlayerClassDefinition> get(String rawId) {
        return Optional.ofNullable(active.get(normalize(rawId)));
    }

    /**
     * Disabled classes and classes not allowed in the mode are dropped, and the result is ordered
     * by id so the fallback in defaultForMode is predictable.
     */
    public static List<PlayerClassDefinition> enabledForMode(String modeId) {
        return active.values().stream()
                .filter(PlayerClassDefinition::enabled)
                .filter(definition -> definition.allowedInMode(modeId))
                .sorted(Comparator.comparing(PlayerClassDefinition::id))
                .toList();
    }

    /**
     * Prefers the first enabled class marked defaultClass. If none is marked, it falls back to the
     * alphabetically first enabled class, for example "heavy" before "light". It is empty when no
     * class is allowed in the mode.
     */
    public static Optional<PlayerClassDefinition> defaultForMode(String modeId) {
        List<PlayerClassDefinition> enabled = enabledForMode(modeId);
        return enabled.stream().filter(PlayerClassDefinition::defaultClass).findFirst()
                .or(() -> enabled.stream().findFirst());
    }

    public static Path directory() { return DataPaths.root().resolve("classes"); }

    /**
     * Adds issues only and never removes definitions. reload() later uses the error flags and
     * class ids on these issues to decide what is dropped.
     */
    private static void validate(Map<String, PlayerClassDefinition> definitions, List<ClassValidationIssue> issues) {
        // Only enabled classes are counted, so a disabled class marked as default neither
        // satisfies nor breaks the single-default rule.
        long defaults = definitions.values().stream().filter(PlayerClassDefinition::enabled)
                .filter(PlayerClassDefinition::defaultClass).count();
        if (defaults == 0) issues.add(new ClassValidationIssue(false, "", "No default class is marked; first enabled class will be used"));
        else if (defaults > 1) issues.add(new ClassValidationIssue(true, "", "Only one enabled class may be defaultClass=true"));

        for (PlayerClassDefinition definition : definitions.values()) {
            String id = DefinitionRules.normalizeSimpleId(definition.id());
            // Only schemaVersion 1 is accepted. Any other value, including 0 when the field is
            // absent, drops the class.
            if (definition.schemaVersion() != 1) issues.add(new ClassValidationIssue(true, id, "Unsupported schemaVersion " + definition.schemaVersion()));
            if (definition.displayName().isBlank()) issues.add(new ClassValidationIssue(true, id, "displayName is required"));
            // Mode names are compared exactly against the current FenvanexDataRegistry snapshot,
            // so the result depends on the modes that registry holds at reload time. An unknown
            // mode is only a warning.
            for (String mode : definition.allowedModes()) {
                if (!FenvanexDataRegistry.snapshot().modes().containsKey(mode)) {
                    issues.add(new ClassValidationIssue(false, id, "Unknown allowed mode: " + mode));
                }
            }
            // The base loadout is wrapped in the same resolved form as the team overrides, so one
            // routine checks all three.
            validateLoadout(id, "base", new ClassResolvedLoadout(
                    definition.armor(), definition.primaryWeapon(), definition.secondaryWeapon(),
                    definition.items(), false), issues);
            // Each team override is checked after resolving against its class, and its issues are
            // labelled with the team prefix, for example "teamLoadouts.red.armor.head".
            if (definition.teamLoadouts().red() != null) {
                validateLoadout(id, "teamLoadouts.red", definition.teamLoadouts().red().resolve(definition), issues);
            }
            if (definition.teamLoadouts().blue() != null) {
                validateLoadout(id, "teamLoadouts.blue", definition.teamLoadouts().blue().resolve(definition), issues);
            }
            // These limits only warn and never drop the class.
            if (definition.balance().maxPerTeam() > 64 || definition.balance().maxTotal() > 256) {
                issues.add(new ClassValidationIssue(false, id, "Very high class population limit"));
            }
            // A maxTotal of 0 skips the comparison. For example, maxPerTeam 5 with maxTotal 3
            // warns, while maxPerTeam 5 with maxTotal 0 does not.
            if (definition.balance().maxTotal() > 0
                    && definition.balance().maxPerTeam() > definition.balance().maxTotal()) {
                issues.add(new ClassValidationIssue(false, id, "maxPerTeam is higher than maxTotal"));
            }
            // The check is case-sensitive, so "Full" is rejected and the class is dropped.
            if (!List.of("full", "limited", "disabled").contains(definition.parkour().profile())) {
                issues.add(new ClassValidationIssue(true, id, "Unknown parkour profile: " + definition.parkour().profile()));
            }
        }
    }

    /**
     * The prefix is carried into every message so an issue points at base or team data.
     */
    private static void validateLoadout(String classId, String prefix, ClassResolvedLoadout loadout,
                                        List<ClassValidationIssue> issues) {
        validateArmor(classId, prefix + ".armor", loadout.armor(), issues);
        validateWeapon(classId, prefix + ".primaryWeapon", loadout.primaryWeapon(), issues);
        validateWeapon(classId, prefix + ".secondaryWeapon", loadout.secondaryWeapon(), issues);
        for (ClassExtraItemDefinition extra : loadout.items()) {
            validateItem(classId, prefix + ".items", extra.itemId(), issues);
        }
        validateSlots(classId, prefix, loadout, issues);
        float armorWeight = calculateArmorWeight(loadout.armor());
        // A weight of 0.15 or more produces a warning only.
        if (armorWeight >= 0.15f) {
            issues.add(new ClassValidationIssue(false, classId, prefix
                    + " reaches Tactical Gear's maximum 15% movement penalty"));
        }
    }

    private static void validateArmor(String classId, String prefix, ClassArmorDefinition armor,
                                      List<ClassValidationIssue> issues) {
        validateArmorSlot(classId, prefix + ".head", armor.head(), ArmorItem.Type.HELMET, issues);
        validateArmorSlot(classId, prefix + ".chest", armor.chest(), ArmorItem.Type.CHESTPLATE, issues);
        validateArmorSlot(classId, prefix + ".legs", armor.legs(), ArmorItem.Type.LEGGINGS, issues);
        validateArmorSlot(classId, prefix + ".feet", armor.feet(), ArmorItem.Type.BOOTS, issues);
    }

    /**
     * Maps hotbar slots to the first user claiming them. The primary weapon claims its slot first,
     * so a clash is always blamed on the later entry. Clashes are warnings.
     */
    private static void validateSlots(String classId, String prefix, ClassResolvedLoadout loadout,
                                      List<ClassValidationIssue> issues) {
        Map<Integer, String> hotbar = new LinkedHashMap<>();
        if (loadout.primaryWeapon().present()) {
            hotbar.put(loadout.primaryWeapon().slot(), "primaryWeapon");
        }
        if (loadout.secondaryWeapon().present()) {
            String previous = hotbar.putIfAbsent(loadout.secondaryWeapon().slot(), "secondaryWeapon");
            if (previous != null) {
                issues.add(new ClassValidationIssue(false, classId, prefix + " hotbar slot "
                        + loadout.secondaryWeapon().slot() + " is shared by " + previous + " and secondaryWeapon"));
            }
        }
        for (ClassExtraItemDefinition item : loadout.items()) {
            // Item slots outside 0 to 8 are not hotbar slots and are left out of the clash check.
            // Weapon slots are taken as given.
            if (item.slot() < 0 || item.slot() > 8) continue;
            // For example, a primary weapon in slot 0 and an item in slot 0 give "hotbar slot 0 is
            // shared by primaryWeapon and" followed by that item's id.
            String previous = hotbar.putIfAbsent(item.slot(), "item " + item.itemId());
            if (previous != null) {
                issues.add(new ClassValidationIssue(false, classId, prefix + " hotbar slot "
                        + item.slot() + " is shared by " + previous + " and " + item.itemId()));
            }
        }
    }

    /**
     * Builds one stack per armor id that resolves to a registered item and skips the rest. The
     * total comes from TacticalGearBridge, so unknown armor adds nothing to the weight.
     */
    private static float calculateArmorWeight(ClassArmorDefinition armor) {
        List<ItemStack> equipped = new ArrayList<>();
        for (String rawId : armor.itemIds()) {
            ResourceLocation id = ResourceLocation.m_135820_(rawId);
            Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            if (item != null) equipped.add(new ItemStack(item));
        }
        return TacticalGearBridge.totalWeight(equipped);
    }

    private static void validateArmorSlot(String classId, String field, String rawId,
                                          ArmorItem.Type expected, List<ClassValidationIssue> issues) {
        // An empty slot is allowed, as in the light starter's legs.
        if (rawId == null || rawId.isBlank()) return;
        ResourceLocation id = ResourceLocation.m_135820_(rawId);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        // Requires both a lookup result and containsKey, so an id is accepted only when the
        // registry actually holds it.
        if (item == null || !ForgeRegistries.ITEMS.containsKey(id)) {
            issues.add(new ClassValidationIssue(true, classId, "Unknown item in " + field + ": " + rawId));
            return;
        }
        if (!(item instanceof ArmorItem armor)) {
            issues.add(new ClassValidationIssue(true, classId, "Item in " + field + " is not vanilla-slot armor: " + rawId));
            return;
        }
        // A wrong slot is reported, but the namespace check below still runs for the same item.
        if (armor.m_266204_() != expected) {
            issues.add(new ClassValidationIssue(true, classId, "Wrong armor slot for " + rawId
                    + ": expected " + expected.name() + ", got " + armor.m_266204_().name()));
        }
        // Armor from this namespace also needs that integration to be present, checked through
        // IntegrationProbe.
        if ("caps_awim_tactical_gear_rework".equals(id.m_135827_())
                && !IntegrationProbe.isLoaded("caps_awim_tactical_gear_rework")) {
            issues.add(new ClassValidationIssue(true, classId,
                    "Tactical Gear Rework is required for armor " + rawId));
        }
    }

    private static void validateWeapon(String classId, String field, ClassWeaponDefinition weapon,
                                       List<ClassValidationIssue> issues) {
        // An absent weapon is allowed and skips every check.
        if (!weapon.present()) return;
        // Returns at once, because the gun lookup depends on TaCZ being loaded.
        if (!IntegrationProbe.isLoaded("tacz")) {
            issues.add(new ClassValidationIssue(true, classId, "TaCZ is required for " + field));
            return;
        }
        if (!TaczLoadoutFactory.gunExists(weapon.gunId())) {
            issues.add(new ClassValidationIssue(true, classId, "Unknown TaCZ gun in " + field + ": " + weapon.gunId()));
        }
        // Zero ammunition is allowed. Only negative counts drop the class.
        if (weapon.magazineAmmo() < 0 || weapon.reserveAmmo() < 0) {
            issues.add(new ClassValidationIssue(true, classId, field + " ammunition must not be negative"));
        }
    }

    /**
     * Extra items are only checked for registry presence; their slot, kind and mod are not checked
     * here.
     */
    private static void validateItem(String classId, String field, String rawId, List<ClassValidationIssue> issues) {
        ResourceLocation id = ResourceLocation.m_135820_(rawId);
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) {
            issues.add(new ClassValidationIssue(true, classId, "Unknown item in " + field + ": " + rawId));
        }
    }

    /**
     * Replaces known obsolete values in the starter class files.
     * Other values are left untouched and still produce normal validation errors.
     */
    private static List<ClassValidationIssue> migrateKnownBrokenStarterFiles() {
        // Each starter is checked by two separate migrations. The armor pass runs first and the
        // mode pass re-reads the file, so each sees the other's written result.
        List<ClassValidationIssue> issues = new ArrayList<>();
        // The first map holds the values written in and the second holds the old values looked
        // for. Here a light chest of "capblack_chestplate" becomes "tarkovone_chestplate", and old
        // "capblack_leggings" becomes an empty legs slot.
        migrateStarter("light.json", "light", Map.of(
                "chest", "caps_awim_tactical_gear_rework:tarkovone_chestplate",
                "legs", "",
                "feet", "caps_awim_tactical_gear_rework:bootsone_item_boots"
        ), Map.of(
                "chest", "caps_awim_tactical_gear_rework:capblack_chestplate",
                "legs", "caps_awim_tactical_gear_rework:capblack_leggings",
                "feet", "caps_awim_tactical_gear_rework:capblack_boots"
        ), issues);
        migrateStarter("medium.json", "medium", Map.of(
                "legs", "caps_awim_tactical_gear_rework:tarkovsioenballisticstac_leggings",
                "feet", "caps_awim_tactical_gear_rework:bootstwto_item_boots"
        ), Map.of(
                "legs", "caps_awim_tactical_gear_rework:tarkov_f_ive_leggings",
                "feet", "caps_awim_tactical_gear_rework:tarkov_f_ive_boots"
        ), issues);
        migrateStarter("heavy.json", "heavy", Map.of(
                "head", "caps_awim_tactical_gear_rework:goonknight_helmet",
                "legs", "caps_awim_tactical_gear_rework:blackspec_one_leggings",
                "feet", "caps_awim_tactical_gear_rework:bootstwto_item_boots"
        ), Map.of(
                "head", "caps_awim_tactical_gear_rework:redut_helmet",
                "legs", "caps_awim_tactical_gear_rework:redut_leggings",
                "feet", "caps_awim_tactical_gear_rework:redut_boots"
        ), issues);
        // Each of the three starter files gets the allowedModes migration after the armor pass.
        migrateStarterMode("light.json", "light", issues);
        migrateStarterMode("medium.json", "medium", issues);
        migrateStarterMode("heavy.json", "heavy", issues);
        return issues;
    }

    private static void migrateStarter(String fileName, String classId,
                                       Map<String, String> replacements,
                                       Map<String, String> badValues,
                                       List<ClassValidationIssue> issues) {
        Path file = directory().resolve(fileName);
        // A missing file means the user deleted the starter, so nothing is done.
        if (Files.notExists(file)) return;
        try {
            JsonObject root;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                root = GSON.fromJson(reader, JsonObject.class);
            }
            // The file is touched only if its normalized id matches the expected starter. A custom
            // class saved under a starter file name is left alone.
            if (root == null || !root.has("id")
                    || !classId.equals(normalize(root.get("id").getAsString()))) return;

            // A missing or non-object armor section is replaced by an empty object, but it is only
            // written back when a value actually changed.
            JsonObject armor = root.has("armor") && root.get("armor").isJsonObject()
                    ? root.getAsJsonObject("armor") : new JsonObject();
            boolean changed = false;
            for (Map.Entry<String, String> entry : badValues.entrySet()) {
                String key = entry.getKey();
                String bad = entry.getValue();
                // A missing or JSON-null slot reads as "", which never equals any of the old
                // values, so absent slots stay absent.
                String current = armor.has(key) && !armor.get(key).isJsonNull()
                        ? armor.get(key).getAsString() : "";
                // Matching ignores case and surrounding spaces. Slots whose value differs from the
                // listed old value are kept as the user set them.
                if (bad.equalsIgnoreCase(current.trim())) {
                    armor.addProperty(key, replacements.getOrDefault(key, ""));
                    changed = true;
                }
            }
            if (!changed) return;

            root.add("armor", armor);
            Path backup = file.resolveSibling(fileName + ".bak-0.19.0");
            // The backup is made only once, so a later repair never overwrites the first copy of
            // the user's file.
            if (Files.notExists(backup)) Files.copy(file, backup);
            // The JSON is written to a temporary file and then moved over the original, so a
            // failed write leaves the original file in place.
            Path temporary = file.resolveSibling(fileName + ".tmp");
            Files.writeString(temporary, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
            issues.add(new ClassValidationIssue(false, classId,
                    "Automatically repaired obsolete Tactical Gear armor IDs; backup: " + backup.getFileName()));
        } catch (IOException | JsonParseException | IllegalStateException exception) {
            issues.add(new ClassValidationIssue(false, classId,
                    "Could not auto-repair old starter armor IDs: " + exception.getMessage()));
        }
    }

    /**
     * Widens old starters that allow only team deathmatch so they can also be picked in
     * domination.
     */
    private static void migrateStarterMode(String fileName, String classId, List<ClassValidationIssue> issues) {
        Path file = directory().resolve(fileName);
        if (Files.notExists(file)) return;
        try {
            JsonObject root;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                root = GSON.fromJson(reader, JsonObject.class);
            }
            if (root == null || !root.has("id")
                    || !classId.equals(normalize(root.get("id").getAsString()))
                    || !root.has("allowedModes") || !root.get("allowedModes").isJsonArray()) return;
            JsonArray modes = root.getAsJsonArray("allowedModes");
            // The file is rewritten only when the list is exactly one entry that normalizes to
            // "team_deathmatch". A list like ["team_deathmatch", "ctf"] is left as written.
            if (modes.size() != 1 || modes.get(0).isJsonNull()
                    || !"team_deathmatch".equals(normalize(modes.get(0).getAsString()))) return;

            // The new list replaces the old one outright instead of appending, which keeps the
            // entry order fixed.
            JsonArray updated = new JsonArray();
            updated.add("team_deathmatch");
            updated.add("domination");
            root.add("allowedModes", updated);
            // This backup uses its own suffix, separate from the armor migration's backup.
            Path backup = file.resolveSibling(fileName + ".bak-0.30.0");
            if (Files.notExists(backup)) Files.copy(file, backup);
            Path temporary = file.resolveSibling(fileName + ".tmp");
            Files.writeString(temporary, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
            issues.add(new ClassValidationIssue(false, classId,
                    "Automatically added domination to the old starter allowedModes; backup: "
                            + backup.getFileName()));
        } catch (IOException | JsonParseException | IllegalStateException exception) {
            issues.add(new ClassValidationIssue(false, classId,
                    "Could not migrate starter allowedModes for Domination: " + exception.getMessage()));
        }
    }

    /**
     * Failures are logged rather than thrown. The scan in reload() then reports whatever state the
     * directory is in.
     */
    private static void ensureStarterFiles() {
        try {
            Files.createDirectories(directory());
            writeIfMissing("README.txt", README);
            writeIfMissing("light.json", LIGHT);
            writeIfMissing("medium.json", MEDIUM);
            writeIfMissing("heavy.json", HEAVY);
        } catch (IOException exception) {
            FenvanexZero.LOGGER.error("Unable to write FenvanexZERO class templates", exception);
        }
    }

    /**
     * Existing files are never overwritten, so edited or deleted starters stay as the user left
     * them after each reload.
     */
    private static void writeIfMissing(String name, String content) throws IOException {
        Path path = directory().resolve(name);
        if (Files.notExists(path)) Files.writeString(path, content.stripIndent(), StandardCharsets.UTF_8);
    }

    /**
     * Used for class ids and migration checks. It maps null to "" so that callers never need a
     * null check.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private PlayerClassRegistry() {}

    /**
     * Written next to the class files as user guidance. It describes the reload command and the
     * fields that validate() enforces.
     */
    private static final String README = """
            FenvanexZERO combat classes
            ==========================
            Files are hot-reloaded with /lz class reload.
            The server validates every armor item, TaCZ gun and allowed mode.
            Optional presentation fields control only the G-key class cards.
            Optional teamLoadouts.red / teamLoadouts.blue override armor, weapons or items for one team.
            Missing fields inside a team override inherit the base class loadout.
            balance.maxPerTeam and balance.maxTotal define class population limits (0 = unlimited).
            parkour.profile accepts full, limited or disabled; blockedActions uses ParCool action names.
            /lz class balance prints current-match pick rate, K/D and damage per life.
            Custom files are never overwritten. Known starter migrations create a backup before changing old files.
            """;

    /**
     * Starter light class. Its legs slot is intentionally empty, and its armor values are the ones
     * that migrateStarter writes back for this class.
     */
    private static final String LIGHT = """
            {
              "schemaVersion": 1,
              "id": "light",
              "displayName": "Лёгкий",
              "description": "Мобильный боец для фланговых атак",
              "enabled": true,
              "defaultClass": false,
              "allowedModes": ["team_deathmatch", "domination"],
              "armor": {
                "head": "caps_awim_tactical_gear_rework:capblack_helmet",
                "chest": "caps_awim_tactical_gear_rework:tarkovone_chestplate",
                "legs": "",
                "feet": "caps_awim_tactical_gear_rework:bootsone_item_boots"
              },
              "primaryWeapon": {"gunId": "tacz:p90", "magazineAmmo": 50, "reserveAmmo": 150, "slot": 0},
              "secondaryWeapon": {"gunId": "tacz:glock_17", "magazineAmmo": 17, "reserveAmmo": 51, "slot": 1},
              "items": [],
              "presentation": {
                "role": "Фланги и быстрые атаки",
                "protection": 2,
                "mobility": 5,
                "firepower": 3,
                "range": 2,
                "accent": "light"
              },
              "balance": {"maxPerTeam": 0, "maxTotal": 0},
              "parkour": {"profile": "full", "blockedActions": []},
              "tags": ["light", "mobile"]
            }
            """;

    /**
     * The only starter marked defaultClass, so the three starters together pass the single-default
     * check in validate().
     */
    private static final String MEDIUM = """
            {
              "schemaVersion": 1,
              "id": "medium",
              "displayName": "Средний",
              "description": "Универсальный штурмовик",
              "enabled": true,
              "defaultClass": true,
              "allowedModes": ["team_deathmatch", "domination"],
              "armor": {
                "head": "caps_awim_tactical_gear_rework:tarkov_f_ive_helmet",
                "chest": "caps_awim_tactical_gear_rework:tarkov_f_ive_chestplate",
                "legs": "caps_awim_tactical_gear_rework:tarkovsioenballisticstac_leggings",
                "feet": "caps_awim_tactical_gear_rework:bootstwto_item_boots"
              },
              "primaryWeapon": {"gunId": "tacz:m4a1", "magazineAmmo": 30, "reserveAmmo": 120, "slot": 0},
              "secondaryWeapon": {"gunId": "tacz:p320", "magazineAmmo": 12, "reserveAmmo": 48, "slot": 1},
              "items": [],
              "presentation": {
                "role": "Универсальный штурмовик",
                "protection": 3,
                "mobility": 3,
                "firepower": 4,
                "range": 4,
                "accent": "medium"
              },
              "balance": {"maxPerTeam": 0, "maxTotal": 0},
              "parkour": {
                "profile": "limited",
                "blockedActions": ["flipping", "dodge", "horizontal_wall_run", "vertical_wall_run", "wall_jump"]
              },
              "tags": ["medium", "assault"]
            }
            """;

    /**
     * Starter heavy class. It caps picks at two per team with no total cap, and its parkour
     * profile is "disabled".
     */
    private static final String HEAVY = """
            {
              "schemaVersion": 1,
              "id": "heavy",
              "displayName": "Тяжёлый",
              "description": "Боец удержания позиции и подавления",
              "enabled": true,
              "defaultClass": false,
              "allowedModes": ["team_deathmatch", "domination"],
              "armor": {
                "head": "caps_awim_tactical_gear_rework:goonknight_helmet",
                "chest": "caps_awim_tactical_gear_rework:redut_chestplate",
                "legs": "caps_awim_tactical_gear_rework:blackspec_one_leggings",
                "feet": "caps_awim_tactical_gear_rework:bootstwto_item_boots"
              },
              "primaryWeapon": {"gunId": "tacz:m249", "magazineAmmo": 75, "reserveAmmo": 150, "slot": 0},
              "secondaryWeapon": {"gunId": "tacz:m9a4", "magazineAmmo": 17, "reserveAmmo": 34, "slot": 1},
              "items": [],
              "presentation": {
                "role": "Удержание позиции и подавление",
                "protection": 5,
                "mobility": 1,
                "firepower": 5,
                "range": 3,
                "accent": "heavy"
              },
              "balance": {"maxPerTeam": 2, "maxTotal": 0},
              "parkour": {"profile": "disabled", "blockedActions": []},
              "tags": ["heavy", "support"]
            }
            """;
}
