/*
 * Upgrades the five stock Convoy class JSON files in a directory to identity version 1, touching a
 * file only when it still looks untouched. For each file, the public migrate supplies the expected
 * id, fingerprints of the old primary and secondary weapons, and an edit to apply. The private
 * migrate checks the version, id, weapons and (for the saboteur) the item list, keeps a one-time
 * backup, applies the edit, stamps identityVersion and rewrites the file. Each file is handled in
 * its own try block, so a failure in one does not stop the others.
 */
package com.fenvanex.zero.mode.convoy.classrole;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvanex.zero.FenvanexZero;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Обновляет только нетронутые старые стандартные JSON-файлы. Любое расхождение гарантийной сумки
 * или количества патронов считается пользовательской настройкой и оставляет файл без изменений.
 */
final class ConvoyClassIdentityMigration {
    private static final int VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    static void migrate(Path directory) {
        // Each fingerprint must match exactly: scout.json qualifies only with p90 50/150 and
        // glock_17 17/51, so a reserve of 149 counts as a custom setting and the file is left
        // alone.
        migrate(directory.resolve("scout.json"), "scout",
                old("tacz:p90", 50, 150),
                old("tacz:glock_17", 17, 51),
                root -> root.add("primaryWeapon", weapon("tacz:mp5a5", 30, 90, 0, "")));
        migrate(directory.resolve("mechanic.json"), "mechanic",
                old("tacz:m4a1", 30, 90),
                old("tacz:p320", 12, 36),
                root -> {
                    // Display name and description change only if still blank or still the old
                    // stock text, so customised wording survives while the weapons are replaced.
                    replaceIfStock(root, "displayName", "Механик", "Инженер");
                    replaceIfStock(root, "description",
                            "Работает с управляющей частью состава: Escort получает форсаж, Defense включает аварийный тормоз, а Escort может снять саботаж.",
                            "Полевой инженер Convoy. Обслуживает состав, а M870 использует только как оружие самообороны на ближней дистанции.");
                    root.add("primaryWeapon", weapon("tacz:m870", 8, 24, 0, "engineer_shotgun"));
                    // Reuses an existing presentation object or adds an empty one, so the role and
                    // range properties can be set either way.
                    JsonObject presentation = object(root, "presentation");
                    presentation.addProperty("role", "Инженерия и обслуживание");
                    presentation.addProperty("range", 1);
                });
        migrate(directory.resolve("cleaner.json"), "cleaner",
                old("tacz:m870", 8, 40),
                old("tacz:p320", 12, 36),
                root -> root.add("primaryWeapon", weapon("tacz:m1014", 7, 28, 0, "cleaner_shotgun")));
        migrate(directory.resolve("sniper.json"), "sniper",
                old("tacz:m700", 5, 25),
                old("tacz:p320", 12, 36),
                root -> {
                    replaceIfStock(root, "description",
                            "Контролирует дальние линии. Стабильная позиция накапливает Фокус, а V подготавливает командную маркировку следующего попадания.",
                            "Контролирует дальние линии с обязательной оптикой. Стабильная позиция накапливает Фокус, а V подготавливает командную маркировку следующего попадания.");
                    root.add("primaryWeapon", weapon("tacz:m700", 5, 20, 0, "sniper_scope"));
                });
        migrate(directory.resolve("saboteur.json"), "saboteur",
                old("tacz:p90", 50, 100),
                old("tacz:glock_17", 17, 34),
                root -> {
                    replaceIfStock(root, "description",
                            "Проникает в тыл под краткой маскировкой. Короткое V включает маскировку, удержание V или B обезвреживает заряд либо взламывает состав.",
                            "Проникает в тыл с тихим пистолетом и кинжалом. Короткое V включает маскировку, удержание V или B обезвреживает заряд либо взламывает состав.");
                    root.add("primaryWeapon", weapon("tacz:glock_17", 17, 51, 0, "suppressed"));
                    // The secondary becomes an empty-id weapon with zero ammo in slot 1, and it
                    // gets no preset key because weapon() drops blank presets.
                    root.add("secondaryWeapon", weapon("", 0, 0, 1, ""));
                    // The items array is replaced wholesale with a single dagger;
                    // stockSaboteurItems has already confirmed that nothing custom was there.
                    JsonArray items = new JsonArray();
                    JsonObject dagger = new JsonObject();
                    dagger.addProperty("itemId", "lrtactical:dagger");
                    dagger.addProperty("count", 1);
                    dagger.addProperty("slot", 1);
                    items.add(dagger);
                    root.add("items", items);
                });
    }

    private static void migrate(Path file, String expectedId, WeaponFingerprint primary,
                                WeaponFingerprint secondary, Consumer<JsonObject> update) {
        if (Files.notExists(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // A file already stamped with version 1 or higher is skipped, so reruns are no-ops; a
            // non-numeric value throws and is logged by the catch below.
            if (root.has("identityVersion") && root.get("identityVersion").getAsInt() >= VERSION) return;
            // The id is trimmed and lower-cased before comparing, so " Scout " still counts as
            // scout.
            if (!expectedId.equals(normalize(string(root, "id")))) return;
            // A missing weapon object yields gunId "" and ammo 0, which no stock fingerprint
            // matches, so such files are skipped.
            if (!primary.matches(object(root, "primaryWeapon"))
                    || !secondary.matches(object(root, "secondaryWeapon"))) return;
            if (expectedId.equals("saboteur") && !stockSaboteurItems(root)) return;

            // Backup name example: scout.json.pre-identity-1.bak; an existing backup is never
            // overwritten, so a retry keeps the first copy of the original.
            Path backup = file.resolveSibling(file.getFileName() + ".pre-identity-" + VERSION + ".bak");
            if (Files.notExists(backup)) {
                Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES);
            }
            // The edit runs on the in-memory tree; only after that is the version stamped and the
            // file rewritten as pretty-printed JSON with a trailing line separator.
            update.accept(root);
            root.addProperty("identityVersion", VERSION);
            Files.writeString(file, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
            FenvanexZero.LOGGER.info("Migrated stock Convoy class identity: {}", expectedId);
        } catch (IOException | RuntimeException error) {
            FenvanexZero.LOGGER.warn("Could not migrate Convoy class identity file {}: {}",
                    file.getFileName(), error.getMessage());
        }
    }

    /**
     * Overwrites the key only when it is blank or exactly equal to the old stock text; any other
     * value is treated as user text and kept.
     */
    private static void replaceIfStock(JsonObject root, String key, String oldValue, String newValue) {
        String current = string(root, key);
        if (current.isBlank() || current.equals(oldValue)) root.addProperty(key, newValue);
    }

    /**
     * Absent, non-array or empty items count as stock; otherwise every entry must be an object
     * whose itemId is the saboteur device, and any other entry marks the file as customised.
     */
    private static boolean stockSaboteurItems(JsonObject root) {
        if (!root.has("items") || !root.get("items").isJsonArray()) return true;
        JsonArray items = root.getAsJsonArray("items");
        if (items.size() == 0) return true;
        for (JsonElement element : items) {
            if (!element.isJsonObject()) return false;
            String id = string(element.getAsJsonObject(), "itemId");
            if (!id.equals("lozariszero:saboteur_device")) return false;
        }
        return true;
    }

    /**
     * Builds a weapon entry in the same shape the fingerprints read; the preset key is written
     * only when the preset is non-blank.
     */
    private static JsonObject weapon(String id, int magazine, int reserve, int slot, String preset) {
        JsonObject weapon = new JsonObject();
        weapon.addProperty("gunId", id);
        weapon.addProperty("magazineAmmo", magazine);
        weapon.addProperty("reserveAmmo", reserve);
        weapon.addProperty("slot", slot);
        if (preset != null && !preset.isBlank()) weapon.addProperty("preset", preset);
        return weapon;
    }

    private static WeaponFingerprint old(String id, int magazine, int reserve) {
        return new WeaponFingerprint(id, magazine, reserve);
    }

    /**
     * If the key is missing or holds a non-object, a new empty object is stored under it and
     * returned, so callers can always write into the result.
     */
    private static JsonObject object(JsonObject root, String key) {
        if (root.has(key) && root.get(key).isJsonObject()) return root.getAsJsonObject(key);
        JsonObject created = new JsonObject();
        root.add(key, created);
        return created;
    }

    /**
     * Missing or JSON-null keys read as ""; arrays or objects make getAsString throw, which
     * migrate catches.
     */
    private static String string(JsonObject root, String key) {
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsString() : "";
    }

    /**
     * Missing or JSON-null keys read as 0, which lets an absent ammo field fail a fingerprint
     * match.
     */
    private static int integer(JsonObject root, String key) {
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsInt() : 0;
    }

    private static String normalize(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }

    /**
     * Describes a stock weapon by its gun id (compared after normalising), magazine ammo and
     * reserve ammo; the slot and preset are not checked.
     */
    private record WeaponFingerprint(String id, int magazine, int reserve) {
        boolean matches(JsonObject weapon) {
            return normalize(id).equals(normalize(string(weapon, "gunId")))
                    && magazine == integer(weapon, "magazineAmmo")
                    && reserve == integer(weapon, "reserveAmmo");
        }
    }

    private ConvoyClassIdentityMigration() {}
}
