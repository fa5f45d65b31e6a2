/*
 * Loads game content definitions (maps, modes, shop offers, rotations and NPC spawns) from JSON
 * files under a root directory, validates them, and returns them together with a report of every
 * problem found. Loading runs first for every category, with each file parsed independently into
 * an id-keyed map. Per-category field checks come next, then cross-category reference checks that
 * need all maps filled. Every step appends to one shared issue list instead of throwing, so a
 * single load reports all problems at once. The list is then sorted and bundled with per-category
 * counts and the scanned-file total into the snapshot's report.
 */
package com.fenvanex.zero.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.fenvanex.zero.buy.BuyItemType;
import com.fenvanex.zero.buy.BuyRules;
import com.fenvanex.zero.data.definition.BoundsDefinition;
import com.fenvanex.zero.data.definition.GameModeDefinition;
import com.fenvanex.zero.data.definition.MapDefinition;
import com.fenvanex.zero.data.definition.NpcSpawnDefinition;
import com.fenvanex.zero.data.definition.ObjectiveDefinition;
import com.fenvanex.zero.data.definition.RotationDefinition;
import com.fenvanex.zero.data.definition.RotationEntryDefinition;
import com.fenvanex.zero.data.definition.RotationMapDefinition;
import com.fenvanex.zero.data.definition.ShopItemDefinition;
import com.fenvanex.zero.data.definition.SpawnPointDefinition;
import com.fenvanex.zero.data.definition.ZoneDefinition;
import com.fenvanex.zero.equipment.ModeEquipmentPolicies;
import com.fenvanex.zero.equipment.ModeEquipmentPolicy;
import com.fenvanex.zero.rotation.RotationModePolicy;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Holds no per-load state in fields; each call to load builds its own issue list, counter and
 * maps, so results from one load never leak into the next.
 */
public final class FenvanexDataLoader {
    /**
     * A single parser shared by every load; Gson instances are safe to reuse across calls. Only
     * fromJson is called here, so the pretty-printing option has no effect on parsing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Returns a snapshot even when the data is badly broken: invalid files are dropped from the
     * maps and described in the report instead of aborting the load. The order matters: all five
     * categories must be loaded before validateReferences runs, because rotations, shop items and
     * NPC spawns look up maps and modes by ID.
     */
    public FenvanexDataSnapshot load(Path root) {
        List<ValidationIssue> issues = new ArrayList<>();
        // One counter is threaded through all five loadCategory calls so the report holds a single
        // total of JSON files seen across every category directory.
        Counter scannedFiles = new Counter();
        Map<String, MapDefinition> maps = loadCategory(root, DataCategory.MAPS, MapDefinition.class,
            MapDefinition::id, issues, scannedFiles);
        // Loaded modes pass through BuiltInModeCatalog.merge before anything else sees them.
        // Validation, reference lookups and the snapshot all use the merged result, so catalog
        // modes count as known mode IDs.
        Map<String, GameModeDefinition> modes = BuiltInModeCatalog.merge(loadCategory(root, DataCategory.MODES, GameModeDefinition.class,
            GameModeDefinition::id, issues, scannedFiles));
        Map<String, ShopItemDefinition> shop = loadCategory(root, DataCategory.SHOP, ShopItemDefinition.class,
            ShopItemDefinition::id, issues, scannedFiles);
        Map<String, RotationDefinition> rotations = loadCategory(root, DataCategory.ROTATIONS, RotationDefinition.class,
            RotationDefinition::id, issues, scannedFiles);
        Map<String, NpcSpawnDefinition> npcSpawns = loadCategory(root, DataCategory.NPC_SPAWNS, NpcSpawnDefinition.class,
            NpcSpawnDefinition::id, issues, scannedFiles);

        // Each validator only reads the maps and appends issues; none removes a definition. An
        // invalid definition therefore still appears in the snapshot, with its errors listed in
        // the report.
        validateMaps(maps, issues);
        validateModes(modes, issues);
        validateShop(shop, issues);
        validateRotations(rotations, issues);
        validateNpcSpawns(npcSpawns, issues);
        // Runs after the per-category checks so reference errors are reported alongside, not
        // instead of, field errors on the same definitions.
        validateReferences(maps, modes, shop, rotations, npcSpawns, issues);

        // Counts are the number of accepted definitions, not files. For example, three map files
        // where one fails to parse and two share an ID give scannedFiles 3 but a MAPS count of 1.
        EnumMap<DataCategory, Integer> counts = new EnumMap<>(DataCategory.class);
        counts.put(DataCategory.MAPS, maps.size());
        counts.put(DataCategory.MODES, modes.size());
        counts.put(DataCategory.SHOP, shop.size());
        counts.put(DataCategory.ROTATIONS, rotations.size());
        counts.put(DataCategory.NPC_SPAWNS, npcSpawns.size());
        // Orders the report for reading: every ERROR comes before any WARNING, then issues group
        // by category in enum declaration order, then by definition ID and field path, with null
        // sorting as the empty string. File-level issues, whose definition ID is null, therefore
        // lead their category. ArrayList sorting is stable, so issues tied on all four keys keep
        // the order they were added.
        issues.sort(Comparator.comparing((ValidationIssue issue) -> issue.severity() == ValidationSeverity.ERROR ? 0 : 1)
            .thenComparing(issue -> issue.category().ordinal())
            .thenComparing(issue -> issue.definitionId() == null ? "" : issue.definitionId())
            .thenComparing(issue -> issue.path() == null ? "" : issue.path()));

        // The timestamp is taken after all validation finishes, so it marks when the report was
        // built.
        DataLoadReport report = new DataLoadReport(root, Instant.now(), scannedFiles.value, counts, issues);
        return new FenvanexDataSnapshot(maps, modes, shop, rotations, npcSpawns, report);
    }

    // Loads every JSON definition from one category directory. Each file is expected to contain
    // exactly one definition object. Parsing errors are isolated to their file so one malformed
    // map cannot prevent unrelated shop or mode definitions from loading.
    private <T> Map<String, T> loadCategory(Path root, DataCategory category, Class<T> definitionType,
                                            Function<T, String> idGetter, List<ValidationIssue> issues,
                                            Counter scannedFiles) {
        // Each category lives in its own subdirectory of the root, named by the category.
        Path directory = root.resolve(category.directoryName());
        Map<String, T> definitions = new LinkedHashMap<>();
        try {
            // Creates the directory if it is missing, so a fresh or partial data root yields empty
            // categories instead of errors. When the directory already exists this does nothing.
            Files.createDirectories(directory);
        } catch (IOException exception) {
            issues.add(issue(ValidationSeverity.ERROR, category, null, directory, "",
                "Unable to create or access category directory: " + exception.getMessage()));
            // On failure the category is empty and none of its files are counted, but the other
            // categories still load.
            return definitions;
        }

        List<Path> files;
        // Files.walk is recursive, so JSON files in nested subdirectories also load. The
        // try-with-resources closes the directory handles the stream holds open.
        try (Stream<Path> stream = Files.walk(directory)) {
            // Traversal errors can surface lazily as UncheckedIOException while the stream is
            // consumed, which is why that type is caught alongside IOException.
            files = stream
                .filter(path -> Files.isRegularFile(path))
                .filter(path -> path.getFileName().toString().toLowerCase().endsWith(".json"))
                .sorted()
                .toList();
        } catch (IOException | UncheckedIOException exception) {
            issues.add(issue(ValidationSeverity.ERROR, category, null, directory, "",
                "Unable to scan category directory: " + exception.getMessage()));
            return definitions;
        }

        for (Path file : files) {
            // Counted before parsing, so malformed and rejected files still appear in the scanned
            // total.
            scannedFiles.value++;
            T definition;
            try (Reader reader = Files.newBufferedReader(file)) {
                // Gson returns null rather than throwing when the file holds no JSON value at all,
                // for example an empty file; the null check below turns that into an issue.
                definition = GSON.fromJson(reader, definitionType);
            } catch (IOException | JsonParseException exception) {
                issues.add(issue(ValidationSeverity.ERROR, category, null, file, "",
                    "Unable to parse JSON: " + exception.getMessage()));
                continue;
            }
            if (definition == null) {
                issues.add(issue(ValidationSeverity.ERROR, category, null, file, "",
                    "JSON file contains no definition object"));
                continue;
            }

            String rawId;
            try {
                // The getter is guarded so any runtime exception thrown while reading the ID
                // becomes an issue for this file instead of ending the whole load.
                rawId = idGetter.apply(definition);
            } catch (RuntimeException exception) {
                issues.add(issue(ValidationSeverity.ERROR, category, null, file, "id",
                    "Unable to read definition ID: " + exception.getMessage()));
                continue;
            }
            // The normalized form is what must pass isSimpleId and what becomes the map key. The
            // raw form is put in the issue when the check fails, so the author sees exactly what
            // they wrote.
            String id = DefinitionRules.normalizeSimpleId(rawId);
            if (!DefinitionRules.isSimpleId(id)) {
                issues.add(issue(ValidationSeverity.ERROR, category, rawId, file, "id",
                    "ID must match [a-z0-9][a-z0-9_.-]{0,63}"));
                continue;
            }
            // putIfAbsent keeps the first definition in sorted path order. For example, if
            // maps/a/dust.json and maps/b/dust.json both declare ID dust, the one under a is kept
            // and the one under b is reported with its file and dropped.
            T previous = definitions.putIfAbsent(id, definition);
            if (previous != null) {
                issues.add(issue(ValidationSeverity.ERROR, category, id, file, "id",
                    "Duplicate definition ID"));
            }
        }
        return definitions;
    }

    // Validates map-internal references and bounds. Spawn points, objectives, and zones must have
    // stable IDs and must remain inside the declared map bounds.
    private void validateMaps(Map<String, MapDefinition> maps, List<ValidationIssue> issues) {
        // Iterates in file order because the map is a LinkedHashMap. Checks never stop early, so
        // one map can collect many issues.
        maps.forEach((id, map) -> {
            validateCommon(DataCategory.MAPS, id, map.schemaVersion(), map.displayName(), issues);
            if (map.minPlayers() < 1) {
                error(issues, DataCategory.MAPS, id, "minPlayers", "Must be at least 1");
            }
            // Runs even when minPlayers is already invalid; with minPlayers 0 and maxPlayers 0
            // only the minPlayers error is raised, since 0 is not less than 0.
            if (map.maxPlayers() < map.minPlayers()) {
                error(issues, DataCategory.MAPS, id, "maxPlayers", "Must be greater than or equal to minPlayers");
            }
            if (map.weight() < 0) {
                error(issues, DataCategory.MAPS, id, "weight", "Must not be negative");
            }
            if (map.cooldownMatches() < 0) {
                error(issues, DataCategory.MAPS, id, "cooldownMatches", "Must not be negative");
            }
            // When bounds are missing or unordered, every later containment check for this map is
            // skipped, because validatePositionInsideBounds and the zone check both need ordered
            // bounds. The problem is reported once here rather than once per spawn, objective or
            // zone.
            if (map.bounds() == null) {
                error(issues, DataCategory.MAPS, id, "bounds", "Map bounds are required");
            } else if (!map.bounds().isOrdered()) {
                error(issues, DataCategory.MAPS, id, "bounds", "Minimum coordinates must not exceed maximum coordinates");
            }

            // safe turns an absent list into an empty one, so a missing supportedModes field
            // produces the warning below instead of a NullPointerException.
            List<String> supportedModes = safe(map.supportedModes());
            if (supportedModes.isEmpty()) {
                warning(issues, DataCategory.MAPS, id, "supportedModes", "Map does not support any mode");
            }
            validateSimpleIdList(supportedModes, DataCategory.MAPS, id, "supportedModes", issues);

            // Spawn IDs need only be unique within one map; each map starts with a fresh set.
            Set<String> spawnIds = new HashSet<>();
            List<SpawnPointDefinition> spawns = safe(map.spawnPoints());
            if (spawns.isEmpty()) {
                warning(issues, DataCategory.MAPS, id, "spawnPoints", "Map has no spawn points");
            }
            for (int index = 0; index < spawns.size(); index++) {
                SpawnPointDefinition spawn = spawns.get(index);
                String path = "spawnPoints[" + index + "]";
                if (spawn == null) {
                    error(issues, DataCategory.MAPS, id, path, "Spawn point must be an object");
                    continue;
                }
                // The duplicate check is only reached for valid IDs, so a malformed ID is reported
                // once as invalid and never also as a duplicate.
                if (!DefinitionRules.isSimpleId(spawn.id())) {
                    error(issues, DataCategory.MAPS, id, path + ".id", "Invalid spawn point ID");
                } else if (!spawnIds.add(spawn.id())) {
                    error(issues, DataCategory.MAPS, id, path + ".id", "Duplicate spawn point ID");
                }
                if (!DefinitionRules.isSimpleId(spawn.group())) {
                    error(issues, DataCategory.MAPS, id, path + ".group", "Invalid spawn group ID");
                }
                // The position is checked even when the ID or group is invalid, so one spawn point
                // can report several independent errors under the same index.
                validatePositionInsideBounds(map.bounds(), spawn.x(), spawn.y(), spawn.z(), DataCategory.MAPS, id, path, issues);
            }

            Set<String> objectiveIds = new HashSet<>();
            List<ObjectiveDefinition> objectives = safe(map.objectives());
            for (int index = 0; index < objectives.size(); index++) {
                ObjectiveDefinition objective = objectives.get(index);
                String path = "objectives[" + index + "]";
                if (objective == null) {
                    error(issues, DataCategory.MAPS, id, path, "Objective must be an object");
                    continue;
                }
                if (!DefinitionRules.isSimpleId(objective.id())) {
                    error(issues, DataCategory.MAPS, id, path + ".id", "Invalid objective ID");
                } else if (!objectiveIds.add(objective.id())) {
                    error(issues, DataCategory.MAPS, id, path + ".id", "Duplicate objective ID");
                }
                if (!DefinitionRules.isSimpleId(objective.type())) {
                    error(issues, DataCategory.MAPS, id, path + ".type", "Invalid objective type ID");
                }
                // Radius must be strictly positive; a radius of 0 is rejected just like a negative
                // one.
                if (objective.radius() <= 0.0D) {
                    error(issues, DataCategory.MAPS, id, path + ".radius", "Radius must be greater than 0");
                }
                validatePositionInsideBounds(map.bounds(), objective.x(), objective.y(), objective.z(), DataCategory.MAPS, id, path, issues);
            }

            Set<String> zoneIds = new HashSet<>();
            List<ZoneDefinition> zones = safe(map.zones());
            for (int index = 0; index < zones.size(); index++) {
                ZoneDefinition zone = zones.get(index);
                String path = "zones[" + index + "]";
                if (zone == null) {
                    error(issues, DataCategory.MAPS, id, path, "Zone must be an object");
                    continue;
                }
                if (!DefinitionRules.isSimpleId(zone.id())) {
                    error(issues, DataCategory.MAPS, id, path + ".id", "Invalid zone ID");
                } else if (!zoneIds.add(zone.id())) {
                    error(issues, DataCategory.MAPS, id, path + ".id", "Duplicate zone ID");
                }
                if (!DefinitionRules.isSimpleId(zone.type())) {
                    error(issues, DataCategory.MAPS, id, path + ".type", "Invalid zone type ID");
                }
                // The zone's own bounds are checked first; containment is only tested when both
                // the zone and the map have ordered bounds. Both the min and the max corner of the
                // zone must pass the map's contains test.
                if (zone.bounds() == null || !zone.bounds().isOrdered()) {
                    error(issues, DataCategory.MAPS, id, path + ".bounds", "Zone bounds are missing or unordered");
                } else if (map.bounds() != null && map.bounds().isOrdered() && (!map.bounds().contains(zone.bounds().minX(), zone.bounds().minY(), zone.bounds().minZ())
                    || !map.bounds().contains(zone.bounds().maxX(), zone.bounds().maxY(), zone.bounds().maxZ()))) {
                    error(issues, DataCategory.MAPS, id, path + ".bounds", "Zone must be inside map bounds");
                }
            }
            validateSimpleIdList(safe(map.tags()), DataCategory.MAPS, id, "tags", issues);
        });
    }

    // Performs schema and gameplay validation for modes. Team Deathmatch, Domination and Search
    // and Destroy types each require exactly two teams.
    private void validateModes(Map<String, GameModeDefinition> modes, List<ValidationIssue> issues) {
        // Covers the merged set, so modes added by BuiltInModeCatalog.merge go through the same
        // checks as loaded files.
        modes.forEach((id, mode) -> {
            validateCommon(DataCategory.MODES, id, mode.schemaVersion(), mode.displayName(), issues);
            if (!DefinitionRules.isSimpleId(mode.type())) {
                error(issues, DataCategory.MODES, id, "type", "Invalid mode type ID");
            }
            if (mode.minPlayers() < 1) {
                error(issues, DataCategory.MODES, id, "minPlayers", "Must be at least 1");
            }
            if (mode.maxPlayers() < mode.minPlayers()) {
                error(issues, DataCategory.MODES, id, "maxPlayers", "Must be greater than or equal to minPlayers");
            }
            if (mode.teamCount() < 0) {
                error(issues, DataCategory.MODES, id, "teamCount", "Must not be negative");
            }
            if (mode.scoreLimit() < 0) {
                error(issues, DataCategory.MODES, id, "scoreLimit", "Must not be negative");
            }
            if (mode.timeLimitSeconds() < 0) {
                error(issues, DataCategory.MODES, id, "timeLimitSeconds", "Must not be negative");
            }
            if (mode.overtimeSeconds() < 0) {
                error(issues, DataCategory.MODES, id, "overtimeSeconds", "Must not be negative");
            }
            // Separate from the negative check above: overtimeSeconds of -5 with overtime enabled
            // raises both errors on the same path, while 0 with overtime disabled raises neither.
            if (mode.overtimeEnabled() && mode.overtimeSeconds() <= 0) {
                error(issues, DataCategory.MODES, id, "overtimeSeconds", "Must be greater than zero when overtimeEnabled is true");
            }
            // parse yields null for an unrecognized value. A null or blank field is not an error
            // here, only a non-blank value that parse cannot read.
            ModeEquipmentPolicy equipmentPolicy = ModeEquipmentPolicy.parse(mode.equipmentPolicy());
            if (mode.equipmentPolicy() != null && !mode.equipmentPolicy().isBlank() && equipmentPolicy == null) {
                error(issues, DataCategory.MODES, id, "equipmentPolicy", "Unknown policy. Use class_loadout, round_buy or custom");
            }
            // From here on the checks use the policy resolved from the whole mode, not the raw
            // field, so a mode with no explicit policy is judged by whatever
            // ModeEquipmentPolicies.resolve derives for it.
            equipmentPolicy = ModeEquipmentPolicies.resolve(mode);
            if (equipmentPolicy == ModeEquipmentPolicy.ROUND_BUY && !mode.roundBased()) {
                error(issues, DataCategory.MODES, id, "equipmentPolicy", "round_buy requires roundBased=true");
            }
            // Type aliases are matched by exact string comparison against mode.type(). Each family
            // of aliases gets its own group of rule checks below.
            if (("team_deathmatch".equals(mode.type()) || "tdm".equals(mode.type()))
                && mode.teamCount() != 2) {
                error(issues, DataCategory.MODES, id, "teamCount", "Team Deathmatch requires exactly two teams");
            }
            // Either limit suffices: scoreLimit 0 with timeLimitSeconds 600 passes, and only both
            // at or below zero fails.
            if (("team_deathmatch".equals(mode.type()) || "tdm".equals(mode.type()))
                && mode.scoreLimit() <= 0 && mode.timeLimitSeconds() <= 0) {
                error(issues, DataCategory.MODES, id, "limits", "Team Deathmatch needs scoreLimit or timeLimitSeconds greater than zero");
            }
            if (("domination".equals(mode.type()) || "conquest".equals(mode.type()) || "control_points".equals(mode.type()))
                && mode.teamCount() != 2) {
                error(issues, DataCategory.MODES, id, "teamCount", "Domination requires exactly two teams");
            }
            if (("domination".equals(mode.type()) || "conquest".equals(mode.type()) || "control_points".equals(mode.type()))
                && !mode.respawnEnabled()) {
                error(issues, DataCategory.MODES, id, "respawnEnabled", "Domination requires respawns");
            }
            if (("domination".equals(mode.type()) || "conquest".equals(mode.type()) || "control_points".equals(mode.type()))
                && mode.scoreLimit() <= 0 && mode.timeLimitSeconds() <= 0) {
                error(issues, DataCategory.MODES, id, "limits", "Domination needs scoreLimit or timeLimitSeconds greater than zero");
            }
            if (("domination".equals(mode.type()) || "conquest".equals(mode.type()) || "control_points".equals(mode.type()))
                && safe(mode.requiredObjectives()).isEmpty()) {
                error(issues, DataCategory.MODES, id, "requiredObjectives", "Domination needs at least one objective ID");
            }
            // Search and Destroy rules are grouped in one block because they all share the same
            // alias test. scoreLimit here means rounds needed to win, and timeLimitSeconds means
            // the length of one round.
            if ("search_destroy".equals(mode.type()) || "search_and_destroy".equals(mode.type())
                || "snd".equals(mode.type()) || "bomb".equals(mode.type())) {
                if (mode.teamCount() != 2) {
                    error(issues, DataCategory.MODES, id, "teamCount", "Search and Destroy requires exactly two teams");
                }
                if (!mode.roundBased()) {
                    error(issues, DataCategory.MODES, id, "roundBased", "Search and Destroy requires roundBased=true");
                }
                if (mode.respawnEnabled()) {
                    error(issues, DataCategory.MODES, id, "respawnEnabled", "Search and Destroy requires respawnEnabled=false");
                }
                if (mode.scoreLimit() <= 0) {
                    error(issues, DataCategory.MODES, id, "scoreLimit", "Search and Destroy scoreLimit is rounds required to win");
                }
                if (mode.timeLimitSeconds() <= 0) {
                    error(issues, DataCategory.MODES, id, "timeLimitSeconds", "Search and Destroy needs a positive round duration");
                }
                // Uses the resolved policy from above, so the requirement is met whether round_buy
                // is written explicitly or derived by the resolver.
                if (equipmentPolicy != ModeEquipmentPolicy.ROUND_BUY) {
                    error(issues, DataCategory.MODES, id, "equipmentPolicy", "Search and Destroy requires equipmentPolicy=round_buy");
                }
            }
            List<String> spawnGroups = safe(mode.spawnGroups());
            validateSimpleIdList(spawnGroups, DataCategory.MODES, id, "spawnGroups", issues);
            // Convoy-style modes are exempt, and a teamCount of 0 needs no groups. For example,
            // teamCount 2 with spawnGroups ["attackers"] fails, since 1 is less than 2.
            if (!isConvoyMode(mode) && mode.teamCount() > 0 && spawnGroups.size() < mode.teamCount()) {
                error(issues, DataCategory.MODES, id, "spawnGroups", "Must provide at least one spawn group per team");
            }
            // requiredObjectives is syntax-checked for every mode type; whether maps actually
            // provide those objective types is checked in validateReferences.
            validateSimpleIdList(safe(mode.requiredObjectives()), DataCategory.MODES, id, "requiredObjectives", issues);
            validateSimpleIdList(safe(mode.tags()), DataCategory.MODES, id, "tags", issues);
        });
    }

    // Performs field-level validation for shop offers. Item type rules check that guns,
    // ammunition, armor, and plain items each provide the fields their type needs.
    private void validateShop(Map<String, ShopItemDefinition> shop, List<ValidationIssue> issues) {
        // Each offer is checked field by field, and type-specific rules only run once the type has
        // parsed.
        shop.forEach((id, item) -> {
            validateCommon(DataCategory.SHOP, id, item.schemaVersion(), item.displayName(), issues);
            // An unknown type yields null. That fails the gun and ammo comparisons below and is
            // excluded explicitly from the item-ID rule, so only the type error is raised for the
            // type itself.
            BuyItemType itemType = BuyItemType.parse(item.type());
            if (itemType == null) {
                error(issues, DataCategory.SHOP, id, "type", "Use tacz_gun, tacz_ammo, lrtactical_throwable, armor, grenade, item or equipment");
            }
            if (!DefinitionRules.isSimpleId(item.category())) {
                error(issues, DataCategory.SHOP, id, "category", "Invalid category ID");
            }
            // Guns and ammunition identify what they give through a gun ID, which must be
            // namespaced; all other types use item IDs instead.
            if ((itemType == BuyItemType.TACZ_GUN || itemType == BuyItemType.TACZ_AMMO)
                    && !DefinitionRules.isResourceLocation(item.resolvedGunId())) {
                error(issues, DataCategory.SHOP, id, "gunId", "Expected a namespaced TaCZ gun ID such as tacz:m4a1");
            }
            // Every non-gun type needs at least one resolved item ID, whether it came from itemId
            // or itemIds.
            if (itemType != null && itemType != BuyItemType.TACZ_GUN && itemType != BuyItemType.TACZ_AMMO
                    && item.resolvedItemIds().isEmpty()) {
                error(issues, DataCategory.SHOP, id, "itemId", "Expected itemId or itemIds");
            }
            // Each malformed ID adds its own error, so two bad IDs give two issues with the same
            // path.
            for (String itemId : item.resolvedItemIds()) {
                if (!DefinitionRules.isResourceLocation(itemId)) {
                    error(issues, DataCategory.SHOP, id, "itemIds", "Expected namespaced item IDs");
                }
            }
            if (item.price() < 0) {
                error(issues, DataCategory.SHOP, id, "price", "Must not be negative");
            }
            if (item.killReward() < 0) {
                error(issues, DataCategory.SHOP, id, "killReward", "Must not be negative");
            }
            if (item.maxPerPlayer() < 0) {
                error(issues, DataCategory.SHOP, id, "maxPerPlayer", "Must not be negative");
            }
            // teamLimit, count and preferredSlot are boxed values: null means the field was left
            // out, and the range check is skipped.
            if (item.teamLimit() != null && item.teamLimit() < 0) {
                error(issues, DataCategory.SHOP, id, "teamLimit", "Must not be negative");
            }
            if (item.defaultAmmo() < 0 || item.reserveAmmo() < 0) {
                error(issues, DataCategory.SHOP, id, "ammo", "Ammunition values must not be negative");
            }
            if (item.count() != null && item.count() < 0) {
                error(issues, DataCategory.SHOP, id, "count", "Must not be negative; zero uses the default count of one");
            }
            // -1 is accepted alongside the nine hotbar slots 0 through 8; -2 or 9 are rejected.
            if (item.preferredSlot() != null && (item.preferredSlot() < -1 || item.preferredSlot() > 8)) {
                error(issues, DataCategory.SHOP, id, "preferredSlot", "Use -1 or a hotbar slot from 0 to 8");
            }
            // Armor with two or more item IDs is exempt from needing a slot. A single-item or
            // item-less armor offer must name a non-blank equipmentSlot; only presence is checked
            // here, not which slot is named.
            if (itemType == BuyItemType.ARMOR && item.resolvedItemIds().size() <= 1
                    && (item.equipmentSlot() == null || item.equipmentSlot().isBlank())) {
                error(issues, DataCategory.SHOP, id, "equipmentSlot", "Armor requires head, chest, legs or feet");
            }
            // Team tokens follow BuyRules rather than the simple-ID rule, and each unknown token
            // is named in its own error.
            for (String team : safe(item.allowedTeams())) {
                if (!BuyRules.validTeamToken(team)) {
                    error(issues, DataCategory.SHOP, id, "allowedTeams", "Unknown team/role token: " + team);
                }
            }
            validateSimpleIdList(safe(item.allowedModes()), DataCategory.SHOP, id, "allowedModes", issues);
            validateSimpleIdList(safe(item.tags()), DataCategory.SHOP, id, "tags", issues);
        });
    }

    // Validates rotation descriptors: strategy, mode policy, map list and explicit entries.
    private void validateRotations(Map<String, RotationDefinition> rotations, List<ValidationIssue> issues) {
        // Aliases are listed individually: sequential and ordered, and shuffle_bag and no_repeat,
        // are both accepted spellings.
        Set<String> strategies = Set.of("sequential", "ordered", "random", "shuffle_bag",
            "no_repeat", "weighted", "vote");
        rotations.forEach((id, rotation) -> {
            // Rotations accept schema versions 1 and 2, which is why they do not call
            // validateCommon, as that allows only version 1.
            if (rotation.schemaVersion() != 1 && rotation.schemaVersion() != 2) {
                error(issues, DataCategory.ROTATIONS, id, "schemaVersion", "Expected schemaVersion 1 or 2");
            }
            if (rotation.displayName() == null || rotation.displayName().isBlank()) {
                error(issues, DataCategory.ROTATIONS, id, "displayName", "Display name is required");
            }
            if (!strategies.contains(rotation.strategy())) {
                error(issues, DataCategory.ROTATIONS, id, "strategy",
                    "Supported values: sequential/ordered, random, shuffle_bag/no_repeat, weighted, vote");
            }
            if (rotation.candidateCount() < 1) {
                error(issues, DataCategory.ROTATIONS, id, "candidateCount", "Must be at least 1");
            }
            if (rotation.historySize() < 0) {
                error(issues, DataCategory.ROTATIONS, id, "historySize", "Must not be negative");
            }
            // An unknown policy is reported once, then treated as EXPLICIT so the remaining checks
            // still run. validateReferences applies the same fallback, so both passes agree on the
            // policy.
            RotationModePolicy modePolicy = RotationModePolicy.parse(rotation.modePolicy()).orElse(null);
            if (modePolicy == null) {
                error(issues, DataCategory.ROTATIONS, id, "modePolicy", "Supported values: explicit, locked, random");
                modePolicy = RotationModePolicy.EXPLICIT;
            }
            // Only the format of lockedMode is checked here; whether that mode exists is checked
            // in validateReferences once all modes are known.
            if (modePolicy == RotationModePolicy.LOCKED
                    && !DefinitionRules.isSimpleId(rotation.lockedMode())) {
                error(issues, DataCategory.ROTATIONS, id, "lockedMode", "Locked policy requires a valid mode ID");
            }
            validateSimpleIdList(safe(rotation.allowedModes()), DataCategory.ROTATIONS, id, "allowedModes", issues);
            // Warns only when allowedModes is present but empty; an absent list (null) produces no
            // warning.
            if (modePolicy == RotationModePolicy.RANDOM && rotation.allowedModes() != null && rotation.allowedModes().isEmpty()) {
                warning(issues, DataCategory.ROTATIONS, id, "allowedModes",
                    "Random policy has an empty allowedModes list and cannot produce candidates");
            }

            List<RotationMapDefinition> maps = safe(rotation.maps());
            Set<String> mapIds = new HashSet<>();
            for (int index = 0; index < maps.size(); index++) {
                RotationMapDefinition map = maps.get(index);
                String path = "maps[" + index + "]";
                if (map == null) {
                    error(issues, DataCategory.ROTATIONS, id, path, "Rotation map must be an object");
                    continue;
                }
                if (!DefinitionRules.isSimpleId(map.mapId())) {
                    error(issues, DataCategory.ROTATIONS, id, path + ".mapId", "Invalid map ID");
                } else if (!mapIds.add(map.mapId())) {
                    error(issues, DataCategory.ROTATIONS, id, path, "Duplicate map: " + map.mapId());
                }
                if (map.weight() < 0) {
                    error(issues, DataCategory.ROTATIONS, id, path + ".weight", "Must not be negative");
                }
                // 0 means inherit the map's own limits, and a maxPlayers of 0 turns off the
                // ordering check. For example, min 4 with max 0 passes, while min 8 with max 4
                // fails.
                if (map.minPlayers() < 0 || map.maxPlayers() < 0
                        || (map.maxPlayers() > 0 && map.minPlayers() > map.maxPlayers())) {
                    error(issues, DataCategory.ROTATIONS, id, path + ".players",
                        "Use 0 to inherit metadata, or a valid player range");
                }
            }
            List<RotationEntryDefinition> entries = safe(rotation.entries());
            // An explicit rotation draws from its entries, so an empty list is flagged;
            // non-explicit policies are checked against their maps below instead.
            if (modePolicy == RotationModePolicy.EXPLICIT && entries.isEmpty()) {
                warning(issues, DataCategory.ROTATIONS, id, "entries", "Explicit rotation has no entries");
            }
            // Null map entries never count as enabled, so a list holding only nulls or disabled
            // maps warns the same as an empty list.
            if (modePolicy != RotationModePolicy.EXPLICIT
                    && maps.stream().noneMatch(rotationMap -> rotationMap != null && rotationMap.enabled())) {
                warning(issues, DataCategory.ROTATIONS, id, "maps", "Rotation has no enabled maps");
            }

            Set<String> candidateKeys = new HashSet<>();
            for (int index = 0; index < entries.size(); index++) {
                RotationEntryDefinition entry = entries.get(index);
                String path = "entries[" + index + "]";
                if (entry == null) {
                    error(issues, DataCategory.ROTATIONS, id, path, "Rotation entry must be an object");
                    continue;
                }
                if (!DefinitionRules.isSimpleId(entry.mapId())) {
                    error(issues, DataCategory.ROTATIONS, id, path + ".mapId", "Invalid map ID");
                }
                if (!DefinitionRules.isSimpleId(entry.modeId())) {
                    error(issues, DataCategory.ROTATIONS, id, path + ".modeId", "Invalid mode ID");
                }
                // The key is built from the raw values, even when either ID failed the checks
                // above. Two entries with map dust and mode tdm both give dust@tdm, and the second
                // is reported as a duplicate.
                String candidateKey = entry.mapId() + "@" + entry.modeId();
                if (!candidateKeys.add(candidateKey)) {
                    error(issues, DataCategory.ROTATIONS, id, path, "Duplicate map + mode candidate: " + candidateKey);
                }
                if (entry.weight() < 0) {
                    error(issues, DataCategory.ROTATIONS, id, path + ".weight", "Must not be negative");
                }
                // Entries use a stricter player range than rotation maps: no zero-to-inherit,
                // minPlayers at least 1, and maxPlayers no lower than minPlayers.
                if (entry.minPlayers() < 1 || entry.maxPlayers() < entry.minPlayers()) {
                    error(issues, DataCategory.ROTATIONS, id, path + ".players", "Invalid player range");
                }
            }
            validateSimpleIdList(safe(rotation.tags()), DataCategory.ROTATIONS, id, "tags", issues);
        });
    }

    // Validates configured NPC spawn point descriptors. The entity type is only checked as a
    // namespaced ID here.
    private void validateNpcSpawns(Map<String, NpcSpawnDefinition> spawns, List<ValidationIssue> issues) {
        // team and loadoutId are optional: a null or blank value skips their checks, while every
        // other ID field must be present and valid.
        spawns.forEach((id, spawn) -> {
            validateCommon(DataCategory.NPC_SPAWNS, id, spawn.schemaVersion(), spawn.displayName(), issues);
            if (!DefinitionRules.isSimpleId(spawn.mapId())) {
                error(issues, DataCategory.NPC_SPAWNS, id, "mapId", "Invalid map ID");
            }
            if (!DefinitionRules.isResourceLocation(spawn.entityId())) {
                error(issues, DataCategory.NPC_SPAWNS, id, "entityId", "Expected a namespaced entity ID");
            }
            if (!DefinitionRules.isSimpleId(spawn.role())) {
                error(issues, DataCategory.NPC_SPAWNS, id, "role", "Invalid NPC role ID");
            }
            if (spawn.team() != null && !spawn.team().isBlank() && !DefinitionRules.isSimpleId(spawn.team())) {
                error(issues, DataCategory.NPC_SPAWNS, id, "team", "Invalid team ID");
            }
            if (!DefinitionRules.isSimpleId(spawn.behaviorPreset())) {
                error(issues, DataCategory.NPC_SPAWNS, id, "behaviorPreset", "Invalid behavior preset ID");
            }
            if (spawn.loadoutId() != null && !spawn.loadoutId().isBlank() && !DefinitionRules.isSimpleId(spawn.loadoutId())) {
                error(issues, DataCategory.NPC_SPAWNS, id, "loadoutId", "Invalid loadout ID");
            }
        });
    }

    // Cross-validates references between a mode and maps, between shop items and modes,
    // between rotations and maps/modes, and between NPC spawns and maps. These checks catch
    // authoring mistakes that are impossible to detect when each JSON file is loaded alone.
    private void validateReferences(Map<String, MapDefinition> maps, Map<String, GameModeDefinition> modes,
                                    Map<String, ShopItemDefinition> shop, Map<String, RotationDefinition> rotations,
                                    Map<String, NpcSpawnDefinition> npcSpawns, List<ValidationIssue> issues) {
        // Collects which spawn groups and objective types this map provides, skipping null
        // elements and null values, so each supported mode's requirements can be looked up in a
        // set.
        maps.forEach((mapId, map) -> {
            Set<String> spawnGroups = new HashSet<>();
            safe(map.spawnPoints()).stream().filter(Objects::nonNull).map(SpawnPointDefinition::group).filter(Objects::nonNull).forEach(spawnGroups::add);
            Set<String> objectiveTypes = new HashSet<>();
            safe(map.objectives()).stream().filter(Objects::nonNull).map(ObjectiveDefinition::type).filter(Objects::nonNull).forEach(objectiveTypes::add);
            for (String modeId : safe(map.supportedModes())) {
                GameModeDefinition mode = modes.get(modeId);
                // An unknown mode ends the checks for that entry, since there are no requirements
                // to compare against.
                if (mode == null) {
                    error(issues, DataCategory.MAPS, mapId, "supportedModes", "Unknown mode: " + modeId);
                    continue;
                }
                // Convoy modes do not require the mode's spawn groups to exist on the map.
                if (!isConvoyMode(mode)) {
                    for (String requiredGroup : safe(mode.spawnGroups())) {
                        if (!spawnGroups.contains(requiredGroup)) {
                            error(issues, DataCategory.MAPS, mapId, "spawnPoints",
                                "Mode " + modeId + " requires spawn group: " + requiredGroup);
                        }
                    }
                }
                // Required objectives are matched against objective types, not objective IDs. For
                // example, a mode requiring flag is satisfied by any objective on the map whose
                // type is flag.
                for (String requiredObjective : safe(mode.requiredObjectives())) {
                    if (!objectiveTypes.contains(requiredObjective)) {
                        error(issues, DataCategory.MAPS, mapId, "objectives",
                            "Mode " + modeId + " requires objective type: " + requiredObjective);
                    }
                }
            }
        });

        // Shop mode restrictions must name modes from the merged set; each unknown name is its own
        // error.
        shop.forEach((itemId, item) -> {
            for (String modeId : safe(item.allowedModes())) {
                if (!modes.containsKey(modeId)) {
                    error(issues, DataCategory.SHOP, itemId, "allowedModes", "Unknown mode: " + modeId);
                }
            }
        });

        rotations.forEach((rotationId, rotation) -> {
            // The field path includes the list index, so each unknown mode points at its own
            // position.
            for (int index = 0; index < safe(rotation.allowedModes()).size(); index++) {
                String modeId = safe(rotation.allowedModes()).get(index);
                if (!modes.containsKey(modeId)) {
                    error(issues, DataCategory.ROTATIONS, rotationId, "allowedModes[" + index + "]", "Unknown mode: " + modeId);
                }
            }
            // Only runs when lockedMode is a well-formed ID, because a malformed one was already
            // reported in validateRotations and should not also be called unknown.
            if (RotationModePolicy.parse(rotation.modePolicy()).orElse(RotationModePolicy.EXPLICIT) == RotationModePolicy.LOCKED
                    && DefinitionRules.isSimpleId(rotation.lockedMode()) && !modes.containsKey(rotation.lockedMode())) {
                error(issues, DataCategory.ROTATIONS, rotationId, "lockedMode", "Unknown mode: " + rotation.lockedMode());
            }
            List<RotationEntryDefinition> entries = safe(rotation.entries());
            for (int index = 0; index < entries.size(); index++) {
                RotationEntryDefinition entry = entries.get(index);
                // Null entries were already reported by validateRotations, so they are skipped
                // here without a second issue.
                if (entry == null) {
                    continue;
                }
                String path = "entries[" + index + "]";
                MapDefinition map = maps.get(entry.mapId());
                GameModeDefinition mode = modes.get(entry.modeId());
                // A missing map only warns, while a missing mode below is an error; both are
                // checked so one entry can raise both.
                if (map == null) {
                    warning(issues, DataCategory.ROTATIONS, rotationId, path + ".mapId",
                        "No legacy maps/*.json definition. ROTATION-1 will validate snapshot metadata at runtime: " + entry.mapId());
                }
                if (mode == null) {
                    error(issues, DataCategory.ROTATIONS, rotationId, path + ".modeId", "Unknown mode: " + entry.modeId());
                }
                // Needs both definitions, because the comparison reads the map's supported modes
                // and the message names the mode.
                if (map != null && mode != null && !safe(map.supportedModes()).contains(entry.modeId())) {
                    warning(issues, DataCategory.ROTATIONS, rotationId, path,
                        "Legacy map definition does not support mode " + mode.id()
                            + "; metadata.json is authoritative for ROTATION-1");
                }
                // Player ranges are compared with both the map's and the mode's limits. For
                // example, an entry for 2 to 16 players on a map allowing 4 to 12 warns, because 2
                // is below 4 and 16 above 12.
                if (map != null && (entry.minPlayers() < map.minPlayers() || entry.maxPlayers() > map.maxPlayers())) {
                    warning(issues, DataCategory.ROTATIONS, rotationId, path + ".players", "Entry player range extends beyond map limits");
                }
                if (mode != null && (entry.minPlayers() < mode.minPlayers() || entry.maxPlayers() > mode.maxPlayers())) {
                    warning(issues, DataCategory.ROTATIONS, rotationId, path + ".players", "Entry player range extends beyond mode limits");
                }
            }
        });

        npcSpawns.forEach((spawnId, spawn) -> {
            MapDefinition map = maps.get(spawn.mapId());
            // The return only ends this lambda call, so the remaining NPC spawns are still
            // checked; without a map there are no bounds to test against.
            if (map == null) {
                error(issues, DataCategory.NPC_SPAWNS, spawnId, "mapId", "Unknown map: " + spawn.mapId());
                return;
            }
            // Reuses the map-bounds rule, so a spawn on a map with missing or unordered bounds is
            // not checked for position.
            validatePositionInsideBounds(map.bounds(), spawn.x(), spawn.y(), spawn.z(),
                DataCategory.NPC_SPAWNS, spawnId, "position", issues);
        });
    }

    // Shared validation for fields owned by every definition category.
    private void validateCommon(DataCategory category, String id, int schemaVersion, String displayName,
                                List<ValidationIssue> issues) {
        // Maps, modes, shop items and NPC spawns accept only schema version 1; rotations do their
        // own check instead.
        if (schemaVersion != 1) {
            error(issues, category, id, "schemaVersion", "Expected schemaVersion 1");
        }
        if (displayName == null || displayName.isBlank()) {
            error(issues, category, id, "displayName", "Display name is required");
        }
    }

    /**
     * Each invalid element is an error, while a repeated valid element is only a warning. For
     * example, ["ctf", "ctf"] gives one warning at path[1], because the first occurrence was
     * accepted.
     */
    private void validateSimpleIdList(List<String> values, DataCategory category, String definitionId, String path,
                                      List<ValidationIssue> issues) {
        Set<String> unique = new HashSet<>();
        for (int index = 0; index < values.size(); index++) {
            String value = values.get(index);
            if (!DefinitionRules.isSimpleId(value)) {
                error(issues, category, definitionId, path + "[" + index + "]", "Invalid ID");
            } else if (!unique.add(value)) {
                warning(issues, category, definitionId, path + "[" + index + "]", "Duplicate value: " + value);
            }
        }
    }

    /**
     * Stays silent when bounds are missing or unordered, since validateMaps reports that once for
     * the map.
     */
    private void validatePositionInsideBounds(BoundsDefinition bounds, double x, double y, double z,
                                              DataCategory category, String definitionId, String path,
                                              List<ValidationIssue> issues) {
        if (bounds != null && bounds.isOrdered() && !bounds.contains(x, y, z)) {
            error(issues, category, definitionId, path, "Position is outside map bounds");
        }
    }

    /**
     * A mode counts as convoy-style when either its ID or its type, after trimming and
     * lowercasing, is convoy, payload or escort. For example, type " Payload " qualifies; a null
     * mode does not.
     */
    private static boolean isConvoyMode(GameModeDefinition mode) {
        if (mode == null) {
            return false;
        }
        String id = normalizeModeToken(mode.id());
        String type = normalizeModeToken(mode.type());
        return id.equals("convoy")
            || id.equals("payload")
            || id.equals("escort")
            || type.equals("convoy")
            || type.equals("payload")
            || type.equals("escort");
    }

    /**
     * Mapping null to the empty string lets the comparisons above run without null checks; the
     * empty string matches none of the tokens.
     */
    private static String normalizeModeToken(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns an immutable empty list for null, which is enough because every caller only reads
     * the result.
     */
    private static <T> List<T> safe(List<T> values) {
        return values == null ? List.of() : values;
    }

    /**
     * Validation issues carry a null source file; they are located by definition ID and field
     * path, while file-level problems from loadCategory record the file instead.
     */
    private void error(List<ValidationIssue> issues, DataCategory category, String id, String path, String message) {
        issues.add(issue(ValidationSeverity.ERROR, category, id, null, path, message));
    }

    private void warning(List<ValidationIssue> issues, DataCategory category, String id, String path, String message) {
        issues.add(issue(ValidationSeverity.WARNING, category, id, null, path, message));
    }

    private ValidationIssue issue(ValidationSeverity severity, DataCategory category, String definitionId,
                                  Path sourceFile, String path, String message) {
        return new ValidationIssue(severity, category, definitionId, sourceFile, path, message);
    }

    /**
     * A mutable holder lets loadCategory add to one running total across calls, which a plain int
     * parameter passed by value could not do.
     */
    private static final class Counter {
        private int value;
    }
}
