/*
 * Applies the same one-time, guarded rewrite as the Saboteur migration, but to mechanic.json. The
 * target there is id "mechanic", with engineerBuildVersion as the guard and a set of earlier stock
 * descriptions instead of a single one. The steps run in order: read, check id, check version,
 * check description, back up, set fields, rewrite. Each check returns early without touching the
 * file.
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

/**
 * Upgrades untouched earlier Engineer presentation text to the current description.
 *
 * <p>Custom text is deliberately preserved; the numeric version guard makes the backup
 * and content rewrite run only once.</p>
 */
final class ConvoyEngineerPresentationMigration {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Matching is exact against the trimmed description, so any edit to a stock text here stops
     * matching files that still hold the old wording. Set.of also throws at class initialisation
     * if two entries are equal.
     */
    private static final Set<String> STOCK_DESCRIPTIONS = Set.of(
            "Полевой инженер Convoy. Обслуживает состав, а M870 использует только как оружие самообороны на "
                    + "ближней дистанции.",
            "Полевой инженер Convoy. V обслуживает состав, а B открывает меню баррикад и укрытий.",
            "Полевой инженер Convoy. V обслуживает состав, B открывает каталог сооружений. Детали расходуются на "
                    + "укрытия, турель и станцию снабжения; ключ устанавливает, ремонтирует и разбирает постройки.",
            "Полевой инженер Convoy. V обслуживает состав, B открывает компактный Create-каталог. Постройки "
                    + "загружаются из NBT-шаблонов, Детали расходуются на механические укрытия, турель и полевой "
                    + "ящик снабжения.",
            "Полевой инженер Convoy. Рядом с составом собирает Металлолом, улучшает и ремонтирует сооружения "
                    + "ключом. Ящик снабжения содержит ограниченный запас стартовых комплектов патронов, "
                    + "Металлолома и стрел для турелей.");

    private static final String NEXT_DESCRIPTION = "Полевой инженер Convoy. Улучшения ключом физически "
            + "перестраивают Create-сооружения: турель получает металлический корпус, замедляющие стрелы и два "
            + "ствола, а ящик снабжения меняет уровень и цвет.";

    static void migrate(Path directory) {
        Path file = directory.resolve("mechanic.json");
        if (Files.notExists(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!"mechanic".equals(text(root, "id"))) return;
            // If a file is at version 3 with custom text, it returns at the description check and
            // stays at 3. Only stock or blank descriptions get bumped.
            if (root.has("engineerBuildVersion")
                    && root.get("engineerBuildVersion").getAsInt() >= 5) return;
            String current = text(root, "description");
            // An empty description, or one that is whitespace only, is treated like stock text and
            // replaced.
            if (!current.isBlank() && !STOCK_DESCRIPTIONS.contains(current)) return;

            // Fixed-name backup is created only once, so repeated runs don't pile up .bak files.
            Path backup = file.resolveSibling(file.getFileName() + ".pre-engineer-visual-upgrade-1.bak");
            if (Files.notExists(backup)) Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES);
            root.addProperty("description", NEXT_DESCRIPTION);
            // The written version equals the guard threshold, so a second run returns early at the
            // version check and leaves both the file and the backup unchanged.
            root.addProperty("engineerBuildVersion", 5);
            Files.writeString(file, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
            FenvanexZero.LOGGER.info("Migrated stock Convoy Engineer presentation to Visual Upgrades 1");
        } catch (IOException | RuntimeException exception) {
            // Only the exception message is logged, with no stack trace. The file stays as it was
            // unless the failure happened during the write itself.
            FenvanexZero.LOGGER.warn("Could not migrate Convoy Engineer presentation: {}", exception.getMessage());
        }
    }

    /**
     * Same lookup as in the Saboteur migration: missing or null gives "", and non-primitive values
     * throw into the caller's catch.
     */
    private static String text(JsonObject root, String key) {
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsString().trim() : "";
    }

    private ConvoyEngineerPresentationMigration() {}
}
