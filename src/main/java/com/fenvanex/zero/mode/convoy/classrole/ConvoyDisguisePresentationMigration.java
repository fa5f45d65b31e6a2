/*
 * Upgrades saboteur.json in the given directory from the old stock description to the new one, at
 * most once. The file is parsed as a JSON object and must pass three checks in order: its id is
 * "saboteur", disguiseVersion is absent or below 1, and the trimmed description is blank or
 * exactly the old stock text. Only then is a backup taken, the description and version set, and
 * the file rewritten. Any I/O or runtime failure is logged as a warning instead of being thrown.
 */
package com.fenvanex.zero.mode.convoy.classrole;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvanex.zero.FenvanexZero;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Migrates the untouched stock Saboteur description to the stolen-identity text. */
final class ConvoyDisguisePresentationMigration {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String OLD_DESCRIPTION = "Проникает в тыл с тихим пистолетом и кинжалом. "
            + "Короткое V включает маскировку, удержание V или B обезвреживает заряд либо взламывает состав.";
    private static final String NEW_DESCRIPTION = "Крадёт скин, броню, оружие и контур врага в прицеле. "
            + "Облик держится до попадания или активного сканирования Зачистником; B сохраняет взлом.";

    static void migrate(Path directory) {
        Path file = directory.resolve("saboteur.json");
        if (Files.notExists(file)) return;
        try {
            // getAsJsonObject throws if the top level is not an object, and that exception lands
            // in the catch below.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!"saboteur".equals(text(root, "id"))) return;
            // A non-numeric disguiseVersion makes getAsInt throw, which is caught. A value of 1 or
            // more means the migration already ran.
            if (root.has("disguiseVersion")
                    && root.get("disguiseVersion").getAsInt() >= 1) {
                return;
            }
            String current = text(root, "description");
            // Custom text is kept. Because text() trims, stock text with extra surrounding
            // whitespace still counts as stock.
            if (!current.isBlank() && !OLD_DESCRIPTION.equals(current)) return;

            Path backup = file.resolveSibling(file.getFileName() + ".pre-disguise-1.bak");
            // The backup is never overwritten, so it keeps the content from before the first
            // migration.
            if (Files.notExists(backup)) Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES);
            root.addProperty("description", NEW_DESCRIPTION);
            root.addProperty("disguiseVersion", 1);
            Files.writeString(file, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
            FenvanexZero.LOGGER.info("Migrated stock Convoy Saboteur presentation to stolen identity");
        } catch (IOException | RuntimeException exception) {
            FenvanexZero.LOGGER.warn("Could not migrate Convoy Saboteur presentation: {}", exception.getMessage());
        }
    }

    /**
     * Returns "" for a missing or JSON-null key. An object or array value makes getAsString throw.
     */
    private static String text(JsonObject root, String key) {
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsString().trim() : "";
    }

    private ConvoyDisguisePresentationMigration() {}
}
