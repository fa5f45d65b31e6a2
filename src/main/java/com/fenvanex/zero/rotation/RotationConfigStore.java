/*
 * Edits the JSON definition of the active rotation and reports the outcome as a result with a
 * message instead of throwing. Each public method checks its argument, then passes a mutation to
 * editActive. editActive finds the rotation's file by id, reads it, upgrades it to schema 2,
 * applies the mutation and writes it through a temporary-file move. The registry is then reloaded:
 * if core data is no longer ready, the saved original text goes back and is reloaded; otherwise
 * RotationManager is notified. Read, parse or write errors end as failures before any reload.
 */
package com.fenvanex.zero.rotation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.data.DataCategory;
import com.fenvanex.zero.data.DataPaths;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.data.definition.GameModeDefinition;
import com.fenvanex.zero.map.metadata.MapMetadata;
import com.fenvanex.zero.map.metadata.MapMetadataStore;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

/** Atomically edits active rotation JSON and only rolls files back for validation failures. */
public final class RotationConfigStore {
    /**
     * Pretty printing keeps rewritten rotation files readable; each document written by an edit
     * ends with the platform line separator.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Turning a map on requires its snapshot, while turning it off needs only a valid ID, so a map
     * without a snapshot can still be written as disabled.
     */
    public static RotationConfigEditResult setMapEnabled(MinecraftServer server, String rawMapId, boolean enabled) {
        String mapId = normalize(rawMapId);
        if (!MapSnapshotStore.validId(mapId)) return RotationConfigEditResult.failure("Некорректный ID карты: " + rawMapId);
        if (enabled && !MapSnapshotStore.exists(mapId)) return RotationConfigEditResult.failure("Снимок карты не найден: " + mapId);
        // After upgrade, maps is always an array, so getAsJsonArray here is not null; a map not
        // yet listed is appended with the defaults from createMap.
        return editActive(server, root -> {
            JsonArray maps = root.getAsJsonArray("maps");
            JsonObject map = findMap(maps, mapId);
            if (map == null) {
                map = createMap(mapId);
                maps.add(map);
            }
            map.addProperty("enabled", enabled);
        }, (enabled ? "Карта включена в ротацию: " : "Карта исключена из ротации: ") + mapId);
    }

    public static RotationConfigEditResult setMapWeight(MinecraftServer server, String rawMapId, int weight) {
        String mapId = normalize(rawMapId);
        if (!MapSnapshotStore.validId(mapId)) return RotationConfigEditResult.failure("Некорректный ID карты: " + rawMapId);
        return editActive(server, root -> {
            JsonArray maps = root.getAsJsonArray("maps");
            JsonObject map = findMap(maps, mapId);
            if (map == null) {
                map = createMap(mapId);
                maps.add(map);
            }
            // Negative weights are clamped, so -5 is both stored and reported as 0.
            map.addProperty("weight", Math.max(0, weight));
        }, "Вес карты " + mapId + " изменён на " + Math.max(0, weight));
    }

    /**
     * Only modes present and enabled in the current registry snapshot can be locked; the lookup
     * uses the normalized ID.
     */
    public static RotationConfigEditResult lockMode(MinecraftServer server, String rawModeId) {
        String modeId = normalize(rawModeId);
        GameModeDefinition mode = FenvanexDataRegistry.snapshot().modes().get(modeId);
        if (mode == null || !mode.enabled()) return RotationConfigEditResult.failure("Режим не найден или выключен: " + modeId);
        return editActive(server, root -> {
            // LOCKED plus lockedMode fixes a single mode; allowedModes is left as it was.
            root.addProperty("modePolicy", RotationModePolicy.LOCKED.id());
            root.addProperty("lockedMode", modeId);
        }, "Ротация заблокирована на режиме: " + modeId);
    }

    public static RotationConfigEditResult randomModes(MinecraftServer server) {
        // Taken before the edit from the current snapshot: enabled mode IDs, normalized,
        // de-duplicated and sorted, which then replace allowedModes completely.
        List<String> modes = enabledModes();
        return editActive(server, root -> {
            root.addProperty("modePolicy", RotationModePolicy.RANDOM.id());
            root.addProperty("lockedMode", "");
            JsonArray allowed = new JsonArray();
            modes.forEach(allowed::add);
            root.add("allowedModes", allowed);
        }, "Включён случайный выбор совместимого режима");
    }

    /**
     * Only modePolicy and lockedMode are reset; allowedModes and maps keep their contents.
     */
    public static RotationConfigEditResult explicitModes(MinecraftServer server) {
        return editActive(server, root -> {
            root.addProperty("modePolicy", RotationModePolicy.EXPLICIT.id());
            root.addProperty("lockedMode", "");
        }, "Восстановлены явные связки maps + modes из entries");
    }

    public static RotationConfigEditResult setModeAllowed(MinecraftServer server, String rawModeId, boolean allowed) {
        String modeId = normalize(rawModeId);
        GameModeDefinition mode = FenvanexDataRegistry.snapshot().modes().get(modeId);
        if (mode == null || !mode.enabled()) return RotationConfigEditResult.failure("Режим не найден или выключен: " + modeId);
        return editActive(server, root -> {
            // Must be read before modePolicy is overwritten on the next line.
            boolean wasRandom = RotationModePolicy.RANDOM.id().equals(string(root, "modePolicy"));
            root.addProperty("modePolicy", RotationModePolicy.RANDOM.id());
            JsonArray current = root.getAsJsonArray("allowedModes");
            // Under a non-random policy, an empty list is first filled with all enabled modes, so
            // excluding one leaves the rest: enabled [a, b, c] minus b gives [a, c]. Under RANDOM,
            // an empty list stays empty, and allowing b then gives [b].
            if (current == null || (!wasRandom && current.size() == 0)) {
                current = new JsonArray();
                for (String enabledMode : enabledModes()) current.add(enabledMode);
                root.add("allowedModes", current);
            }
            // Removing before adding keeps one copy when a mode is allowed twice and drops every
            // copy, compared after normalizing, when it is excluded.
            removeString(current, modeId);
            if (allowed) current.add(modeId);
        }, allowed ? "Режим разрешён для рандомайзера: " + modeId : "Режим исключён из рандомайзера: " + modeId);
    }

    private static RotationConfigEditResult editActive(MinecraftServer server, Consumer<JsonObject> change, String successMessage) {
        // No active rotation maps to an empty ID, which fails before any file is touched.
        String rotationId = RotationManager.get().activeRotation(server).map(value -> value.id()).orElse("");
        if (rotationId.isBlank()) return RotationConfigEditResult.failure("Нет активной включённой ротации");
        Path file;
        try {
            file = findDefinitionFile(rotationId);
        } catch (IOException exception) {
            return RotationConfigEditResult.failure("Не удалось найти JSON ротации: " + exception.getMessage());
        }
        if (file == null) return RotationConfigEditResult.failure("JSON активной ротации не найден: " + rotationId);
        // The raw text is kept so a rollback restores the same text instead of a reserialized
        // form.
        String original;
        try {
            original = Files.readString(file, StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(original).getAsJsonObject();
            // Upgrading first lets every mutation assume that maps and allowedModes are arrays and
            // that modePolicy and lockedMode exist.
            upgrade(root);
            change.accept(root);
            writeAtomic(file, GSON.toJson(root) + System.lineSeparator());
        } catch (IOException | RuntimeException exception) {
            return RotationConfigEditResult.failure("Не удалось изменить JSON ротации: " + exception.getMessage());
        }
        FenvanexDataRegistry.reload();
        // The reload runs the registry's checks over the new file, and coreReady being false is
        // taken as rejection of the edit.
        if (!FenvanexDataRegistry.coreReady()) {
            try {
                // Writing the original back and reloading again keeps the registry in step with
                // the restored file; RotationManager is not notified on this path.
                writeAtomic(file, original);
                FenvanexDataRegistry.reload();
            } catch (IOException rollbackFailure) {
                FenvanexZero.LOGGER.error("Unable to roll back rotation JSON {}", file, rollbackFailure);
                return RotationConfigEditResult.failure("Изменение не прошло проверку, а откат JSON завершился ошибкой: " + rollbackFailure.getMessage());
            }
            return RotationConfigEditResult.failure("Изменение отклонено валидатором; исходный JSON восстановлен. Проверьте /lz data issues");
        }
        // Only a reload that passes leads RotationManager to pick up the new data.
        RotationManager.get().onDataReload(server);
        return RotationConfigEditResult.ok(successMessage);
    }

    /**
     * Upgrades a definition in place: missing policy fields get defaults, and maps is rebuilt from
     * entries when it is absent, not an array, or empty.
     */
    private static void upgrade(JsonObject root) {
        // The version is overwritten every time, whatever value the file declared.
        root.addProperty("schemaVersion", 2);
        if (!root.has("modePolicy")) root.addProperty("modePolicy", RotationModePolicy.EXPLICIT.id());
        if (!root.has("lockedMode")) root.addProperty("lockedMode", "");
        if (!root.has("allowedModes") || !root.get("allowedModes").isJsonArray()) root.add("allowedModes", new JsonArray());
        // An empty maps array is treated like a missing one, so a rotation whose maps array is
        // empty is refilled from entries on the next edit.
        if (!root.has("maps") || !root.get("maps").isJsonArray() || root.getAsJsonArray("maps").size() == 0) {
            JsonArray maps = new JsonArray();
            Map<String, JsonObject> unique = new LinkedHashMap<>();
            JsonArray entries = root.has("entries") && root.get("entries").isJsonArray() ? root.getAsJsonArray("entries") : new JsonArray();
            for (JsonElement element : entries) {
                if (!element.isJsonObject()) continue;
                JsonObject entry = element.getAsJsonObject();
                String mapId = string(entry, "mapId");
                // Only the first entry for each normalized map ID supplies weight and player
                // limits: entries a@x with weight 3 and a@y with weight 5 give one map a with
                // weight 3. LinkedHashMap keeps first-appearance order.
                if (!mapId.isBlank() && !unique.containsKey(mapId)) {
                    JsonObject map = createMap(mapId);
                    // Numeric values from the entry replace the metadata defaults set by
                    // createMap; values that are not numbers leave those defaults.
                    copyNumber(entry, map, "weight");
                    copyNumber(entry, map, "minPlayers");
                    copyNumber(entry, map, "maxPlayers");
                    unique.put(mapId, map);
                }
            }
            unique.values().forEach(maps::add);
            root.add("maps", maps);
        }
    }

    /**
     * A new map starts enabled, with weight and player limits from stored metadata clamped at
     * zero, or weight 1 and limits 0 when no metadata is read.
     */
    private static JsonObject createMap(String mapId) {
        MapMetadata metadata = MapMetadataStore.read(mapId).orElse(null);
        JsonObject map = new JsonObject();
        map.addProperty("mapId", mapId);
        map.addProperty("enabled", true);
        map.addProperty("weight", metadata == null ? 1 : Math.max(0, metadata.weight));
        map.addProperty("minPlayers", metadata == null ? 0 : Math.max(0, metadata.minPlayers));
        map.addProperty("maxPlayers", metadata == null ? 0 : Math.max(0, metadata.maxPlayers));
        return map;
    }

    private static JsonObject findMap(JsonArray maps, String mapId) {
        if (maps == null) return null;
        for (JsonElement element : maps) {
            // IDs in the file are normalized before comparing, so " Arena " in JSON matches the
            // normalized argument arena.
            if (element.isJsonObject() && normalize(string(element.getAsJsonObject(), "mapId")).equals(mapId)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static void removeString(JsonArray values, String target) {
        // Walking from the end keeps the indexes still to visit valid after each removal, so every
        // matching copy is removed.
        for (int index = values.size() - 1; index >= 0; index--) {
            JsonElement value = values.get(index);
            if (value.isJsonPrimitive() && normalize(value.getAsString()).equals(target)) values.remove(index);
        }
    }

    /**
     * Copies only JSON numbers, leaving target unchanged for strings, booleans, nulls, objects or
     * arrays.
     */
    private static void copyNumber(JsonObject source, JsonObject target, String property) {
        if (source.has(property) && source.get(property).isJsonPrimitive() && source.get(property).getAsJsonPrimitive().isNumber()) {
            target.add(property, source.get(property).deepCopy());
        }
    }

    private static String string(JsonObject object, String property) {
        // Gives the normalized string, or empty when the property is missing or cannot be read as
        // a string, such as an object.
        try { return object.has(property) ? normalize(object.get(property).getAsString()) : ""; } catch (RuntimeException ignored) { return ""; }
    }

    /**
     * Reads the registry snapshot on each call, so the list reflects the most recent reload.
     */
    private static List<String> enabledModes() {
        return FenvanexDataRegistry.snapshot().modes().values().stream()
                .filter(GameModeDefinition::enabled)
                .map(GameModeDefinition::id)
                .map(RotationConfigStore::normalize)
                .distinct()
                .sorted()
                .toList();
    }

    /**
     * Walks the rotations category recursively and returns the first .json file, in sorted path
     * order, whose normalized id equals rotationId. Files that cannot be parsed are skipped, and
     * null means no match or no directory.
     */
    private static Path findDefinitionFile(String rotationId) throws IOException {
        Path directory = DataPaths.category(DataCategory.ROTATIONS);
        if (!Files.isDirectory(directory)) return null;
        // Try-with-resources closes the stream that Files.walk holds open on the directory tree.
        try (Stream<Path> stream = Files.walk(directory)) {
            for (Path file : stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted().toList()) {
                try {
                    JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                    if (parsed.isJsonObject() && string(parsed.getAsJsonObject(), "id").equals(rotationId)) return file;
                } catch (RuntimeException ignored) {}
            }
        }
        return null;
    }

    /**
     * Writes to a sibling temporary file and then moves it over the target, atomically where the
     * file system allows it and otherwise with a plain replacing move.
     */
    private static void writeAtomic(Path target, String content) throws IOException {
        Files.createDirectories(target.getParent());
        // For example, rotation.json is staged as rotation.json.tmp in the same directory.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temporary, content, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String normalize(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
    private RotationConfigStore() {}
}
