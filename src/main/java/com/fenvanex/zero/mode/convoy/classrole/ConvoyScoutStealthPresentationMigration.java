/*
 * Updates scout.json once to the stealth-ability description, stamping scoutStealthVersion 1 so
 * later runs skip it. It writes only when the file's id is scout, the version is absent or below
 * 1, and the description is blank or one of two known stock texts; any other description is
 * treated as customized and kept. The file is first backed up once to .pre-scout-stealth-1.bak,
 * and read, parse or type errors are only logged.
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
import java.util.Set;

final class ConvoyScoutStealthPresentationMigration {
    private static final int VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Matching is exact against these trimmed texts, so any wording change inside a description
     * stops the migration.
     */
    private static final Set<String> STOCK_DESCRIPTIONS = Set.of(
            "Быстрый фланговый класс. Движение накапливает Импульс, а V включает шестисекундный Адреналин.",
            "Быстрый фланговый класс. Движение накапливает Импульс: V тратит 70% на Адреналин, а B тратит 35% "
                    + "на резкий наземный рывок.");
    private static final String NEW_DESCRIPTION =
            "Быстрый фланговый класс. Движение накапливает Импульс: V тратит 70% на Адреналин, а B тратит 50% "
                    + "на 5 секунд полной невидимости.";

    static void migrate(Path directory) {
        Path path = directory.resolve("scout.json");
        if (Files.notExists(path)) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            // The compatibility migration also writes scout.json; each reads the file fresh and
            // rewrites the whole tree, so running them one after another keeps both sets of
            // changes.
            if (!"scout".equals(text(root, "id"))) {
                return;
            }
            if (root.has("scoutStealthVersion")
                    && root.get("scoutStealthVersion").getAsInt() >= 1) {
                return;
            }
            String description = text(root, "description");
            if (!description.isBlank() && !STOCK_DESCRIPTIONS.contains(description)) {
                return;
            }
            Path backup = path.resolveSibling(path.getFileName() + ".pre-scout-stealth-" + VERSION + ".bak");
            // The backup is taken only once, so reruns keep the earliest pre-migration copy.
            if (Files.notExists(backup)) {
                Files.copy(path, backup, StandardCopyOption.COPY_ATTRIBUTES);
            }
            root.addProperty("description", NEW_DESCRIPTION);
            root.addProperty("scoutStealthVersion", VERSION);
            Files.writeString(path, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
            FenvanexZero.LOGGER.info("Migrated stock Convoy Scout presentation to short full invisibility");
        } catch (IOException | RuntimeException exception) {
            FenvanexZero.LOGGER.warn("Could not migrate Convoy Scout stealth presentation: {}", exception.getMessage());
        }
    }

    /**
     * Trimmed string value, or "" for a missing or JSON null key.
     */
    private static String text(JsonObject root, String key) {
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsString().trim() : "";
    }

    private ConvoyScoutStealthPresentationMigration() {}
}
