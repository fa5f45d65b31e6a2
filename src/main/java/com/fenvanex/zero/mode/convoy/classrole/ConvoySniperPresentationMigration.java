/*
 * Updates a sniper.json config in the given directory at most once per stamp. It replaces the
 * description only when that text is blank or exactly matches the known prior wording, then stamps
 * sniperAbilityVersion 1 and writes a fixed tags array. The checks run in order, and a missing
 * file, a different id, an existing stamp or an operator's own description each return before
 * anything is written. Before the first rewrite it copies the file to a sibling backup that later
 * runs never overwrite. Any read, parse or write failure is logged as a warning instead of
 * propagating.
 */
package com.fenvanex.zero.mode.convoy.classrole;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvanex.zero.FenvanexZero;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Repairs the stock Sniper description without changing an operator's edited text. */
final class ConvoySniperPresentationMigration {
    /**
     * The whole object is reserialized with pretty printing, so the file's original whitespace and
     * layout are replaced on rewrite.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Compared against the trimmed current description; any difference, even one character, leaves
     * the description untouched.
     */
    private static final String OLD_DESCRIPTION =
            "\u041a\u043e\u043d\u0442\u0440\u043e\u043b\u0438\u0440\u0443\u0435\u0442 \u0434\u0430\u043b\u044c\u043d\u0438\u0435 \u043b\u0438\u043d\u0438\u0438 \u0441 "
            + "\u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u043e\u0439 \u043e\u043f\u0442\u0438\u043a\u043e\u0439. "
            + "\u0421\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u0430\u044f \u043f\u043e\u0437\u0438\u0446\u0438\u044f "
            + "\u043d\u0430\u043a\u0430\u043f\u043b\u0438\u0432\u0430\u0435\u0442 \u0424\u043e\u043a\u0443\u0441, \u0430 V "
            + "\u043f\u043e\u0434\u0433\u043e\u0442\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u0442 \u043a\u043e\u043c\u0430\u043d\u0434\u043d\u0443\u044e "
            + "\u043c\u0430\u0440\u043a\u0438\u0440\u043e\u0432\u043a\u0443 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u0433\u043e "
            + "\u043f\u043e\u043f\u0430\u0434\u0430\u043d\u0438\u044f.";
    /**
     * Written verbatim; later runs never compare against it because the version stamp stops them
     * earlier.
     */
    private static final String NEW_DESCRIPTION =
            "\u041a\u043e\u043d\u0442\u0440\u043e\u043b\u0438\u0440\u0443\u0435\u0442 \u0434\u0430\u043b\u044c\u043d\u0438\u0435 "
                    + "\u043b\u0438\u043d\u0438\u0438 \u0447\u0435\u0440\u0435\u0437 \u043e\u043f\u0442\u0438\u043a\u0443. "
                    + "\u041d\u0435\u043f\u043e\u0434\u0432\u0438\u0436\u043d\u043e\u0435 "
                    + "\u043f\u0440\u0438\u0446\u0435\u043b\u0438\u0432\u0430\u043d\u0438\u0435 "
                    + "\u043d\u0430\u043a\u0430\u043f\u043b\u0438\u0432\u0430\u0435\u0442 \u0424\u043e\u043a\u0443\u0441, "
                    + "\u0430 V \u043d\u0430 8 \u0441\u0435\u043a\u0443\u043d\u0434 "
                    + "\u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0435\u0442 "
                    + "\u0441\u0430\u043c\u043e\u043c\u0443 \u0421\u043d\u0430\u0439\u043f\u0435\u0440\u0443 "
                    + "\u0432\u0440\u0430\u0433\u043e\u0432 \u0432 \u0443\u0437\u043a\u043e\u043c "
                    + "\u0441\u0435\u043a\u0442\u043e\u0440\u0435 \u043f\u0440\u0438\u0446\u0435\u043b\u0430 "
                    + "\u0434\u043e 20 \u0431\u043b\u043e\u043a\u043e\u0432, "
                    + "\u0434\u0430\u0436\u0435 \u0437\u0430 \u0441\u0442\u0435\u043d\u0430\u043c\u0438.";

    static void migrate(Path directory) {
        Path file = directory.resolve("sniper.json");
        if (Files.notExists(file)) return;
        try {
            // A top-level value that is not a JSON object makes getAsJsonObject throw, which the
            // catch below turns into a warning.
            JsonObject root = JsonParser.parseString(
                    Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // The id is trimmed before comparison, so " sniper " passes but "Sniper" does not.
            if (!"sniper".equals(text(root, "id"))) return;
            // Once 1 has been written, every later run returns here. A non-numeric stamp makes
            // getAsInt throw, and the catch logs it.
            if (root.has("sniperAbilityVersion")
                    && root.get("sniperAbilityVersion").getAsInt() >= 1) return;
            String current = text(root, "description");
            // A missing, JSON-null or whitespace-only description counts as stock and gets the new
            // text. Any other text returns early, so that file also keeps its old version and
            // tags.
            if (!current.isBlank() && !OLD_DESCRIPTION.equals(current)) return;
            // For example, sniper.json gets the backup sniper.json.pre-sniper-1.bak. An existing
            // backup is kept, so a run that failed after copying and is then retried still
            // preserves the first untouched copy.
            Path backup = file.resolveSibling(file.getFileName() + ".pre-sniper-1.bak");
            if (Files.notExists(backup)) {
                // COPY_ATTRIBUTES carries file attributes such as the modification time over to
                // the backup.
                Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES);
            }
            root.addProperty("description", NEW_DESCRIPTION);
            root.addProperty("sniperAbilityVersion", 1);
            // The tags array replaces any tags already in the file rather than merging with them.
            JsonArray tags = new JsonArray();
            tags.add("convoy");
            tags.add("specialist");
            tags.add("sniper");
            tags.add("observation");
            root.add("tags", tags);
            // The default open options truncate and overwrite the file in place, and the appended
            // separator makes the file end with a newline.
            Files.writeString(file, GSON.toJson(root) + System.lineSeparator(),
                    StandardCharsets.UTF_8);
            FenvanexZero.LOGGER.info(
                    "Migrated stock Convoy Sniper presentation to scoped observation wording");
        } catch (IOException | RuntimeException exception) {
            FenvanexZero.LOGGER.warn(
                    "Could not migrate Convoy Sniper presentation: {}",
                    exception.getMessage());
        }
    }

    /**
     * Returns the trimmed string value, or "" when the key is absent or JSON null. An object value
     * makes getAsString throw, and the caller's catch absorbs that.
     */
    private static String text(JsonObject root, String key) {
        return root.has(key) && !root.get(key).isJsonNull()
                ? root.get(key).getAsString().trim() : "";
    }

    private ConvoySniperPresentationMigration() {}
}
