package com.fenvanex.zero.mode.convoy.classrole;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.data.DataPaths;
import com.fenvanex.zero.data.DefinitionRules;
import com.fenvanex.zero.integration.IntegrationProbe;
import com.fenvanex.zero.integration.LrTacticalBridge;
import com.fenvanex.zero.integration.TaczLoadoutFactory;
import com.fenvanex.zero.playerclass.ClassExtraItemDefinition;
import com.fenvanex.zero.playerclass.ClassLoadReport;
import com.fenvanex.zero.playerclass.ClassValidationIssue;
import com.fenvanex.zero.playerclass.ClassWeaponDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Loads the Convoy class definitions from the config folder, as PlayerClassRegistry does the
 * combat classes. The stock files ship as resources under RESOURCE_DIRECTORY and are copied into
 * the folder when missing.
 */
public final class ConvoyClassRegistry {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String RESOURCE_DIRECTORY = "/assets/lozariszero/convoy_classes/";
    private static final List<String> STOCK_FILES = List.of(
            "README.txt",
            "assault.json",
            "cleaner.json",
            "demolitionist.json",
            "gunner.json",
            "mechanic.json",
            "medic.json",
            "saboteur.json",
            "scout.json",
            "sniper.json");

    /**
     * Replaced as a whole immutable map, never mutated, so readers need no lock.
     */
    private static volatile Map<String, ConvoyClassDefinition> active = Map.of();
    private static volatile ClassLoadReport report = ClassLoadReport.empty(directory());

    /**
     * Synchronized so concurrent reloads cannot interleave starter writes, migrations and the
     * publication of active and report.
     */
    public static synchronized ClassLoadReport reload() {
        ensureStarterFiles();
        Path directory = directory();
        // Migrations run before the scan so the repaired contents are the ones parsed and
        // validated in this same reload.
        migrateStarterFiles(directory);
        List<ClassValidationIssue> issues = new ArrayList<>();
        Map<String, ConvoyClassDefinition> candidate = new LinkedHashMap<>();
        int files = 0;

        try (Stream<Path> stream = Files.list(directory)) {
            // Sorted so that the first of two duplicates and the reported counts stay reproducible.
            List<Path> paths = stream.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted().toList();
            for (Path file : paths) {
                files++;
                try (Reader reader = Files.newBufferedReader(file)) {
                    ConvoyClassDefinition definition = GSON.fromJson(reader, ConvoyClassDefinition.class);
                    if (definition == null) {
                        issues.add(new ClassValidationIssue(true, "", file.getFileName() + ": empty JSON object"));
                        continue;
                    }
                    String id = DefinitionRules.normalizeSimpleId(definition.id());
                    if (!DefinitionRules.isSimpleId(id)) {
                        issues.add(new ClassValidationIssue(true, definition.id(), "Invalid Convoy class ID"));
                        continue;
                    }
                    // The duplicate error is filed under the same ID, so both definitions drop out.
                    if (candidate.putIfAbsent(id, definition) != null) {
                        issues.add(new ClassValidationIssue(true, id, "Duplicate Convoy class ID"));
                    }
                } catch (IOException | RuntimeException exception) {
                    // RuntimeException also covers JsonParseException and a record constructor that
                    // rejects a value, such as a null entry in items.
                    issues.add(new ClassValidationIssue(true, "", file.getFileName() + ": " + exception.getMessage()));
                }
            }
        } catch (IOException exception) {
            issues.add(new ClassValidationIssue(true, "", "Unable to scan Convoy classes directory: " + exception.getMessage()));
        }

        validate(candidate, issues);
        // Errors first, then by class ID and message.
        issues.sort(Comparator.comparing(ClassValidationIssue::error).reversed()
                .thenComparing(ClassValidationIssue::classId)
                .thenComparing(ClassValidationIssue::message));

        Set<String> invalidClassIds = issues.stream()
                .filter(ClassValidationIssue::error)
                .map(ClassValidationIssue::classId)
                .filter(id -> id != null && !id.isBlank())
                .collect(Collectors.toSet());
        // Errors without a class ID are global and block activation entirely.
        boolean globalError = issues.stream()
                .anyMatch(issue -> issue.error() && (issue.classId() == null || issue.classId().isBlank()));
        Map<String, ConvoyClassDefinition> valid = new LinkedHashMap<>(candidate);
        invalidClassIds.forEach(valid::remove);

        // A failed or empty reload keeps the previously active classes; the report always
        // describes the latest attempt.
        boolean activated = !globalError && !valid.isEmpty();
        if (activated) active = Map.copyOf(valid);
        report = new ClassLoadReport(directory, Instant.now(), files, valid.size(), issues, activated);
        FenvanexZero.LOGGER.info("FenvanexZERO Convoy classes: {} files, {} valid definitions, {} errors, {} warnings, activated={}",
                files, valid.size(), report.errorCount(), report.warningCount(), activated);
        return report;
    }

    public static Map<String, ConvoyClassDefinition> snapshot() { return active; }
    public static ClassLoadReport report() { return report; }
    public static boolean activeReady() { return !active.isEmpty(); }
    public static int activeCount() { return active.size(); }

    /**
     * The raw ID is trimmed and lowercased before lookup.
     */
    public static Optional<ConvoyClassDefinition> get(String rawId) {
        return Optional.ofNullable(active.get(normalize(rawId)));
    }

    /**
     * Sorted by definition ID, not file name, so the fallback default does not depend on how files
     * are named.
     */
    public static List<ConvoyClassDefinition> enabled() {
        return active.values().stream()
                .filter(ConvoyClassDefinition::enabled)
                .sorted(Comparator.comparing(ConvoyClassDefinition::id))
                .toList();
    }

    /**
     * The enabled class marked defaultClass wins, otherwise the first enabled class by ID. No
     * enabled class gives empty.
     */
    public static Optional<ConvoyClassDefinition> defaultClass() {
        List<ConvoyClassDefinition> enabled = enabled();
        return enabled.stream().filter(ConvoyClassDefinition::defaultClass).findFirst()
                .or(() -> enabled.stream().findFirst());
    }

    public static Path directory() { return DataPaths.root().resolve("convoy_classes"); }

    /**
     * Each step re-reads its file, so one file can receive several changes in this order. The
     * identity step runs first because the Scout, Engineer, Saboteur and Sniper steps expect the
     * text and weapons it writes.
     */
    private static void migrateStarterFiles(Path directory) {
        ConvoyClassIdentityMigration.migrate(directory);
        ConvoyScoutCompatibilityMigration.migrate(directory);
        ConvoyClassDepthPresentationMigration.migrate(directory);
        ConvoyScoutStealthPresentationMigration.migrate(directory);
        ConvoyEngineerPresentationMigration.migrate(directory);
        ConvoyDisguisePresentationMigration.migrate(directory);
        ConvoyMedicPresentationMigration.migrate(directory);
        ConvoySniperPresentationMigration.migrate(directory);
    }

    /**
     * Runs on every parsed candidate, including ones that a later error will drop.
     */
    private static void validate(Map<String, ConvoyClassDefinition> definitions, List<ClassValidationIssue> issues) {
        long defaults = definitions.values().stream().filter(ConvoyClassDefinition::enabled)
                .filter(ConvoyClassDefinition::defaultClass).count();
        if (defaults == 0) issues.add(new ClassValidationIssue(false, "", "No default Convoy class is marked; first enabled class will be used"));
        else if (defaults > 1) issues.add(new ClassValidationIssue(true, "", "Only one enabled Convoy class may be defaultClass=true"));

        for (ConvoyClassDefinition definition : definitions.values()) {
            String id = DefinitionRules.normalizeSimpleId(definition.id());
            if (definition.schemaVersion() != 1) issues.add(new ClassValidationIssue(true, id, "Unsupported schemaVersion " + definition.schemaVersion()));
            // Armor that cannot be found is skipped when the loadout is issued, so it only warns.
            for (String armorId : definition.armor().itemIds()) {
                if (!itemExists(armorId)) {
                    issues.add(new ClassValidationIssue(false, id, "Unknown armor item is skipped: " + armorId));
                }
            }
            validateWeapon(id, "primaryWeapon", definition.primaryWeapon(), issues);
            validateWeapon(id, "secondaryWeapon", definition.secondaryWeapon(), issues);
            for (ClassExtraItemDefinition extra : definition.items()) {
                if (!LrTacticalBridge.meleeExists(extra.itemId()) && !itemExists(extra.itemId())) {
                    issues.add(new ClassValidationIssue(true, id, "Unknown item in items: " + extra.itemId()));
                }
            }
            if (ConvoyClassReleaseBalanceRules.exceedsRecommendation(id, definition.balance().maxPerTeam())) {
                issues.add(new ClassValidationIssue(false, id, "balance.maxPerTeam is above the recommendation: "
                        + ConvoyClassReleaseBalanceRules.summary(id)));
            }
            if (definition.balance().maxTotal() > 0
                    && definition.balance().maxPerTeam() > definition.balance().maxTotal()) {
                issues.add(new ClassValidationIssue(false, id, "maxPerTeam is higher than maxTotal"));
            }
            if (!List.of("full", "limited", "disabled").contains(definition.parkour().profile())) {
                issues.add(new ClassValidationIssue(true, id, "Unknown parkour profile: " + definition.parkour().profile()));
            }
        }
    }

    /**
     * A weapon that cannot be created fails the loadout, so every problem here is an error.
     */
    private static void validateWeapon(String classId, String field, ClassWeaponDefinition weapon,
                                       List<ClassValidationIssue> issues) {
        if (!weapon.present()) return;
        if (!IntegrationProbe.isLoaded("tacz")) {
            issues.add(new ClassValidationIssue(true, classId, "TaCZ is required for " + field));
            return;
        }
        if (!TaczLoadoutFactory.gunExists(weapon.gunId())) {
            issues.add(new ClassValidationIssue(true, classId, "Unknown TaCZ gun in " + field + ": " + weapon.gunId()));
        }
    }

    private static boolean itemExists(String rawId) {
        ResourceLocation id = ResourceLocation.m_135820_(rawId);
        return id != null && ForgeRegistries.ITEMS.containsKey(id);
    }

    /**
     * Failures are logged and the reload continues; an unreadable directory then surfaces as a
     * global scan error in the report.
     */
    private static void ensureStarterFiles() {
        try {
            Files.createDirectories(directory());
            for (String name : STOCK_FILES) {
                copyIfMissing(name);
            }
        } catch (IOException exception) {
            FenvanexZero.LOGGER.error("Unable to write FenvanexZERO Convoy class templates", exception);
        }
    }

    /**
     * Existing files are never overwritten. A deleted stock file comes back on the next reload, so
     * a stock class is removed by setting enabled to false.
     */
    private static void copyIfMissing(String name) throws IOException {
        Path path = directory().resolve(name);
        if (Files.exists(path)) return;
        try (InputStream stream = ConvoyClassRegistry.class.getResourceAsStream(RESOURCE_DIRECTORY + name)) {
            if (stream == null) {
                FenvanexZero.LOGGER.error("Missing stock Convoy class resource {}", RESOURCE_DIRECTORY + name);
                return;
            }
            Files.copy(stream, path);
        }
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private ConvoyClassRegistry() {}
}
