/*
 * Swaps the scout's legacy primary gun in scout.json for the fallback gun when the legacy gun is
 * not registered but the fallback is. It reads the class id and primary gunId, asks
 * TaczLoadoutFactory whether each gun exists, and leaves the decision to
 * ConvoyScoutCompatibilityRules.shouldRestore. On a restore it backs up the file once, rewrites
 * the primary weapon and stamps scoutCompatibilityVersion; errors are only logged. No version
 * check is needed to stay idempotent, because after a rewrite the gunId no longer equals the
 * legacy id.
 */
package com.fenvanex.zero.mode.convoy.classrole;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.integration.TaczLoadoutFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

final class ConvoyScoutCompatibilityMigration {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int VERSION = 1;

    static void migrate(Path directory) {
        Path path = directory.resolve("scout.json");
        if (Files.notExists(path)) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            // object() may attach an empty primaryWeapon to the in-memory tree, but the tree is
            // written only when a restore happens.
            JsonObject primary = object(root, "primaryWeapon");
            String classId = text(root, "id");
            String gunId = text(primary, "gunId");
            boolean configuredAvailable = TaczLoadoutFactory.gunExists(gunId);
            boolean fallbackAvailable = TaczLoadoutFactory.gunExists(ConvoyScoutCompatibilityRules.FALLBACK_PRIMARY);
            if (!ConvoyScoutCompatibilityRules.shouldRestore(classId, gunId, configuredAvailable, fallbackAvailable)) {
                return;
            }
            // VERSION feeds both the backup name and the stamp, giving .pre-scout-restore-1.bak
            // here.
            Path backup = path.resolveSibling(path.getFileName() + ".pre-scout-restore-" + VERSION + ".bak");
            if (Files.notExists(backup)) {
                Files.copy(path, backup, StandardCopyOption.COPY_ATTRIBUTES);
            }
            // The fallback gets fixed counts of 50 rounds in the magazine, 100 in reserve and slot
            // 0, and any preset entry is removed.
            primary.addProperty("gunId", ConvoyScoutCompatibilityRules.FALLBACK_PRIMARY);
            primary.addProperty("magazineAmmo", 50);
            primary.addProperty("reserveAmmo", 100);
            primary.addProperty("slot", 0);
            primary.remove("preset");
            root.addProperty("scoutCompatibilityVersion", VERSION);
            Files.writeString(path, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
            FenvanexZero.LOGGER.warn("Restored Convoy Scout: {} is unavailable, using {}",
                    gunId,
                    ConvoyScoutCompatibilityRules.FALLBACK_PRIMARY);
        } catch (IOException | RuntimeException exception) {
            FenvanexZero.LOGGER.warn("Could not restore Convoy Scout definition: {}", exception.getMessage());
        }
    }

    /**
     * Returns the child object under key, creating and attaching an empty one when the key is
     * missing or holds a non-object value, which it then replaces.
     */
    private static JsonObject object(JsonObject root, String key) {
        if (root.has(key) && root.get(key).isJsonObject()) {
            return root.getAsJsonObject(key);
        }
        JsonObject created = new JsonObject();
        root.add(key, created);
        return created;
    }

    /**
     * Trimmed string value, or "" for a missing or JSON null key.
     */
    private static String text(JsonObject root, String key) {
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsString().trim() : "";
    }

    private ConvoyScoutCompatibilityMigration() {}
}
