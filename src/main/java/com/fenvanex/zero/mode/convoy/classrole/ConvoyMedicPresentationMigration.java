/*
 * Rewrites medic.json in the given directory once, replacing the stock ability description with
 * the current wording and stamping medicAbilityVersion 1 so later runs skip it. It writes only
 * when the file exists, its id is "medic", the version is missing or below 1, and the description
 * is blank or exactly the old stock text, so a customized description is left alone. Before
 * writing, it copies the file to a .pre-medic-1.bak sibling unless that backup already exists.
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

final class ConvoyMedicPresentationMigration {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final String OLD_DESCRIPTION =
            "Лечит союзника под прицелом коротким нажатием V и накапливает защитный импульс. "
                    + "Удержание V или B при полном заряде усиливает выбранного союзника.";

    private static final String NEW_DESCRIPTION =
            "Полевой Медик Convoy. Лечит и очищает союзников, удержанием V реанимирует павшего бойца, а B выпускает "
                    + "командный импульс по ближайшему отряду.";

    static void migrate(Path directory) {
        Path path = directory.resolve("medic.json");
        if (Files.notExists(path)) {
            return;
        }
        try {
            // A read error, malformed JSON or a non-object root lands in the catch below, which
            // only logs a warning and leaves the file untouched.
            JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!"medic".equals(text(root, "id"))) {
                return;
            }
            // getAsInt throws on a non-numeric version value, which the catch also absorbs.
            if (root.has("medicAbilityVersion")
                    && root.get("medicAbilityVersion").getAsInt() >= 1) {
                return;
            }
            String current = text(root, "description");
            // text() trims, so the old stock text with extra surrounding whitespace still counts
            // as stock.
            if (!current.isBlank()
                    && !OLD_DESCRIPTION.equals(current)) {
                return;
            }
            Path backup = path.resolveSibling(path.getFileName() + ".pre-medic-1.bak");
            // The backup is taken only once, so a rerun never replaces the first pre-migration
            // copy.
            if (Files.notExists(backup)) {
                Files.copy(path, backup, StandardCopyOption.COPY_ATTRIBUTES);
            }
            root.addProperty("description", NEW_DESCRIPTION);
            root.addProperty("medicAbilityVersion", 1);
            Files.writeString(path, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
            FenvanexZero.LOGGER.info("Migrated stock Convoy Medic presentation to revival/team-pulse wording");
        } catch (IOException | RuntimeException exception) {
            FenvanexZero.LOGGER.warn("Could not migrate Convoy Medic presentation: {}", exception.getMessage());
        }
    }

    private static String text(JsonObject root, String key) {
        // Returns the trimmed string value, or "" when the key is absent or JSON null;
        // non-primitive values can throw from getAsString.
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsString().trim() : "";
    }

    private ConvoyMedicPresentationMigration() {}
}
