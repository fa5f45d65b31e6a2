/*
 * Rewrites the description of each known stock Convoy class JSON file in a directory, once, from
 * its old shipped text to a new one, and stamps classDepthVersion 1. A file is changed only if it
 * exists, has the expected id, has no version of 1 or more, and holds a blank description or
 * exactly the old text. Any other description is kept as it is. A sibling backup is copied before
 * the first rewrite and is never overwritten. Failures are logged per file, so one bad file does
 * not stop the rest.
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
import java.util.List;

final class ConvoyClassDepthPresentationMigration {
    /**
     * Pretty printing keeps the rewritten file readable, and keys keep their parsed order.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();
    /**
     * Each entry ties a file name and expected id to the exact old description that may be
     * replaced and to its replacement.
     */
    private static final List<Entry> ENTRIES = List.of(
            new Entry("scout.json", "scout",
                    "Быстрый фланговый класс. Движение накапливает Импульс, а V включает шестисекундный Адреналин.",
                    "Быстрый фланговый класс. Движение накапливает Импульс: V тратит 70% на Адреналин, а B тратит 35% на резкий наземный рывок."),
            new Entry("assault.json", "assault",
                    "Универсальная роль. V активирует Боевой натиск, временно ускоряя и защищая союзников рядом.",
                    "Универсальная роль прорыва. V ускоряет, защищает и очищает союзников рядом, а B бросает прицельный светошумовой заряд."),
            new Entry("gunner.json", "gunner",
                    "Живучий класс подавления. Приседание с пулемётом накапливает Устойчивость, V включает Упор.",
                    "Живучий класс подавления. Приседание с пулемётом накапливает Устойчивость, V включает Упор, а B создаёт сектор подавляющего огня по близким промахам."),
            new Entry("demolitionist.json", "demolitionist",
                    "Контролирует вагоны и узкие проходы двумя дистанционными зарядами. Короткое V устанавливает заряд, удержание V или B подрывает все.",
                    "Контролирует вагоны и проходы двумя зарядами. B переключает осколочный и направленный профили, короткое V устанавливает заряд, удержание V подрывает все."),
            new Entry("cleaner.json", "cleaner",
                    "Боец ближней дистанции для вагонов и узких проходов. Клавиша V запускает сканирование Диверсантов и вражеских зарядов.",
                    "Охотник на скрытые угрозы. V выполняет круговой скан рядом, B прочёсывает узкий сектор до 20 блоков, а пассивный датчик предупреждает о подозрительной сигнатуре.")
    );

    static void migrate(Path directory) {
        // Entries run in list order, each on its own, because migrate(directory, entry) catches
        // its own failures.
        for (Entry entry : ENTRIES) {
            migrate(directory, entry);
        }
    }

    private static void migrate(Path directory, Entry entry) {
        Path file = directory.resolve(entry.fileName());
        // A missing file has nothing to migrate and is not logged.
        if (Files.notExists(file)) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // The id is compared after trimming; a scout.json whose id is "assault" is skipped.
            if (!entry.id().equals(text(root, "id"))) {
                return;
            }
            // A version of 1 or more marks the file as done, so running again is a no-op. A
            // non-numeric value throws and is logged below.
            if (root.has("classDepthVersion") && root.get("classDepthVersion").getAsInt() >= 1) {
                return;
            }
            String current = text(root, "description");
            // A missing, null or whitespace-only description also gets the new text. Because the
            // comparison uses the trimmed value, the old text with surrounding spaces still
            // matches.
            if (!current.isBlank() && !entry.oldDescription().equals(current)) {
                return;
            }
            // For scout.json the backup is scout.json.pre-class-depth-2.bak. An existing backup is
            // left alone so the earliest copy survives.
            Path backup = file.resolveSibling(file.getFileName() + ".pre-class-depth-2.bak");
            if (Files.notExists(backup)) {
                Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES);
            }
            root.addProperty("description", entry.newDescription());
            root.addProperty("classDepthVersion", 1);
            Files.writeString(file, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
            FenvanexZero.LOGGER.info("Migrated stock Convoy {} presentation to Class Depth 2", entry.id());
        } catch (IOException | RuntimeException exception) {
            FenvanexZero.LOGGER.warn("Could not migrate Convoy {} presentation: {}", entry.id(), exception.getMessage());
        }
    }

    private static String text(JsonObject root, String key) {
        // getAsString throws on objects and arrays, and the caller catches it.
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsString().trim() : "";
    }

    private record Entry(String fileName, String id, String oldDescription, String newDescription) {
    }

    private ConvoyClassDepthPresentationMigration() {
    }
}
