package com.fenvanex.zero.data;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.arsenal.ArsenalManager;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.data.definition.GameModeDefinition;
import com.fenvanex.zero.data.definition.ShopItemDefinition;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class FenvanexDataRegistry {
    private static final FenvanexDataLoader LOADER = new FenvanexDataLoader();

    /**
     * Volatile so that lock-free readers of snapshot() and lastAttempt() see the latest published
     * value. Writes happen only inside the synchronized reload and clear.
     */
    private static volatile FenvanexDataSnapshot activeSnapshot = FenvanexDataSnapshot.empty(DataPaths.root());
    private static volatile FenvanexDataSnapshot lastAttempt = activeSnapshot;

    /**
     * Starter data and shop maintenance run before the load so that the loader sees what they
     * produce. lastAttempt is updated whatever the outcome, while activeSnapshot changes in all
     * three branches.
     */
    public static synchronized DataLoadReport reload() {
        if (FenvanexZeroConfig.GENERATE_STARTER_DATA.get()) {
            StarterDataWriter.ensureStarterData(DataPaths.root());
        }
        ShopOverrideMaintenance.Result shopMaintenance = ShopOverrideMaintenance.prepare(DataPaths.root());
        FenvanexDataSnapshot candidate = LOADER.load(DataPaths.root());
        lastAttempt = candidate;
        DataLoadReport report = candidate.report();
        boolean activated = report.ready();
        if (activated) {
            activeSnapshot = candidate;
        } else if (report.issues().stream()
                .filter(issue -> issue.severity() == ValidationSeverity.ERROR)
                .allMatch(issue -> issue.category() == DataCategory.SHOP)) {
            // Errors confined to shop definitions do not block the rest of the loaded data.
            Set<String> invalidShopIds = report.issues().stream()
                    .filter(issue -> issue.severity() == ValidationSeverity.ERROR)
                    .filter(issue -> issue.category() == DataCategory.SHOP)
                    .map(ValidationIssue::definitionId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            // Keep every valid shop entry and drop only the ones that failed validation.
            LinkedHashMap<String, ShopItemDefinition> safeShop = new LinkedHashMap<>(candidate.shopItems());
            // Errors without a definitionId are filtered out above, so they remove no entry here,
            // yet the load still counts as activated.
            invalidShopIds.forEach(safeShop::remove);
            activeSnapshot = new FenvanexDataSnapshot(candidate.maps(), candidate.modes(), safeShop,
                    candidate.rotations(), candidate.npcSpawns(), report);
            activated = true;
            FenvanexZero.LOGGER.warn("FenvanexZERO activated core data while isolating {} invalid shop definition(s)", invalidShopIds.size());
        } else {
            boolean modeErrors = report.issues().stream()
                    .anyMatch(issue -> issue.severity() == ValidationSeverity.ERROR
                            && issue.category() == DataCategory.MODES);
            // On mode errors the built-in modes are merged with the last active ones; otherwise the new
            // modes are taken. All other data stays as in the last active snapshot.
            Map<String, GameModeDefinition> safeModes = modeErrors
                    ? BuiltInModeCatalog.merge(activeSnapshot.modes())
                    : candidate.modes();
            // Maps, shop items, rotations, NPC spawns and the report come from the previous active
            // snapshot, so snapshot().report() still describes it; report() is the rejected load, and
            // activated stays false.
            activeSnapshot = new FenvanexDataSnapshot(activeSnapshot.maps(), safeModes, activeSnapshot.shopItems(),
                    activeSnapshot.rotations(), activeSnapshot.npcSpawns(), activeSnapshot.report());
            FenvanexZero.LOGGER.warn("FenvanexZERO rejected invalid non-mode data but kept official game modes online");
        }
        // Rebuilt on every outcome, using the shop maintenance result prepared before the load.
        ArsenalManager.rebuild(shopMaintenance);
        FenvanexZero.LOGGER.info("FenvanexZERO data reload finished: {} files, {} errors, {} warnings, activated={}",
                report.filesScanned(), report.errorCount(), report.warningCount(), activated);
        // Errors are always logged; warnings are logged only when debug logging is on.
        report.issues().forEach(issue -> {
            if (issue.severity() == ValidationSeverity.ERROR) {
                FenvanexZero.LOGGER.error("FenvanexZERO data: {}", issue.compactDescription());
            } else if (FenvanexZeroConfig.DEBUG_LOGGING.get()) {
                FenvanexZero.LOGGER.warn("FenvanexZERO data: {}", issue.compactDescription());
            }
        });
        return report;
    }

    public static FenvanexDataSnapshot snapshot() { return activeSnapshot; }
    public static FenvanexDataSnapshot lastAttempt() { return lastAttempt; }
    public static DataLoadReport report() { return lastAttempt.report(); }

    /** True when the last reload failed, but only because of shop definition errors. */
    public static boolean activeDespiteOptionalShopErrors() {
        // With no errors, ready() is true and this returns false, even though allMatch on an empty
        // stream is true.
        DataLoadReport value = report();
        return !value.ready()
                && value.issues().stream()
                .filter(issue -> issue.severity() == ValidationSeverity.ERROR)
                .allMatch(issue -> issue.category() == DataCategory.SHOP);
    }

    /** True when the last reload had no errors outside shop definitions. */
    public static boolean coreReady() { return report().ready() || activeDespiteOptionalShopErrors(); }

    /**
     * Resets both fields to the same empty snapshot, so report() then shows an EPOCH report with
     * zero counts.
     */
    public static synchronized void clear() {
        activeSnapshot = FenvanexDataSnapshot.empty(DataPaths.root());
        lastAttempt = activeSnapshot;
    }

    private FenvanexDataRegistry() {}
}
