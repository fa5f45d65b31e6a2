package com.fenvanex.zero.command;

import com.fenvanex.zero.data.DataCategory;
import com.fenvanex.zero.data.DataLoadReport;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.data.FenvanexDataSnapshot;
import com.fenvanex.zero.data.ValidationIssue;
import com.fenvanex.zero.integration.IntegrationProbe;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.module.FenvanexModule;
import com.fenvanex.zero.module.ModuleRegistry;
import com.fenvanex.zero.module.ModuleStatus;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.playerclass.PlayerClassRegistry;
import com.fenvanex.zero.rotation.RotationManager;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;

/**
 * Static handlers behind /lz. Each returns 1 on success and 0 on failure, so callers reading the
 * command result can tell a rejected reload or failed validation from a normal run.
 */
public final class FenvanexZeroCommands {

    /**
     * Times are rendered in the server's system zone, not UTC, so they match the host clock.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    private static int helpCombat(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eTaCZ и боевая статистика");
        helpLine(source, "/lz combat", "таблица убийств, смертей, помощи и урона");
        helpLine(source, "/lz stats", "личная статистика текущего матча");
        helpLine(source, "/lz stats <игрок>", "статистика игрока, доступно администратору");
        helpLine(source, "/lz combat bridge", "состояние нативного моста событий TaCZ");
        helpLine(source, "/lz combat reset confirm", "очистить боевую статистику текущей сессии");
        send(source, "§7Мост учитывает выстрелы, попадания, урон, убийства, headshot, помощь, серии и командные убийства.");
        send(source, "§7Убийства отображаются в экранной ленте, а погибший получает карточку с оружием, расстоянием и состоянием убийцы.");
        return 1;
    }

    private static int helpDoctor(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eстабилизация");
        helpLine(source, "/lz doctor", "проверить интеграции, реестры, арены, матч, классы, респавн и инвентари");
        helpLine(source, "/lz doctor repair", "безопасно восстановить зависшие инвентари, fallback-классы и удалить старые матчевые предметы");
        send(source, "§8Repair не перезаписывает карты и не меняет счёт матча.");
        return 1;
    }

    private static int helpSystem(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eсистема");
        helpLine(source, "/lz status", "состояние ядра, данных и матча");
        helpLine(source, "/lz version", "версия FenvanexZERO");
        helpLine(source, "/lz modules", "состояние модулей ядра");
        helpLine(source, "/lz integrations", "обнаруженные интеграции");
        helpLine(source, "/lz data status", "состояние JSON-реестра");
        helpLine(source, "/lz data check", "проверить загруженные данные");
        helpLine(source, "/lz data issues", "показать ошибки данных");
        helpLine(source, "/lz data reload", "перезагрузить JSON без рестарта");
        helpLine(source, "/lz match", "текущая матчевая сессия");
        return 1;
    }

    private static void helpLine(CommandSourceStack source, String command, String description) {
        send(source, "§f" + command + " §8— §7" + description);
    }

    private static int status(CommandSourceStack source) {
        long runningModules = ModuleRegistry.modules()
                .stream()
                .filter(module -> module.status() == ModuleStatus.RUNNING)
                .count();

        DataLoadReport data = FenvanexDataRegistry.report();
        // The same version string is written out again in version(); both must change together.
        send(source, "§6FenvanexZERO §70.99.4-alpha.3");
        send(source, "§fModules: §a" + runningModules + "§7/§f" + ModuleRegistry.modules().size());
        // No session on this server prints "none". Team counts and scores are always ordered red
        // then blue.
        MatchSession matchSession = MatchManager.get().session(source.m_81377_()).orElse(null);
        send(source, "§fMatch: " + (matchSession == null
                ? "§7none"
                : "§b" + matchSession.phase().commandName()
                + " §8| §f" + matchSession.arenaId()
                + " §8| §f" + matchSession.mode().id()
                + " §8| §c" + matchSession.teamCount(MatchTeam.RED)
                + "§8:§9" + matchSession.teamCount(MatchTeam.BLUE)
                + " §8| §f" + matchSession.redScore() + ":" + matchSession.blueScore()));
        send(source, "§fData: " + (FenvanexDataRegistry.coreReady() ? "§aready" : "§cblocked")
                + " §8(" + data.errorCount() + " errors, " + data.warningCount() + " warnings)");
        send(source, "§fClasses: " + (PlayerClassRegistry.activeReady()
                ? "§a" + PlayerClassRegistry.snapshot().size() + " active"
                : "§cblocked"));
        send(source, "§fNetwork protocol: §a" + FenvanexZeroNetwork.protocolVersion());
        return 1;
    }

    private static int version(CommandSourceStack source) {
        send(source, "§6FenvanexZERO §f0.99.4-alpha.3");
        send(source, "§7Minecraft 1.20.1 | Forge 47.4.10 | Java 17");
        return 1;
    }

    private static int modules(CommandSourceStack source) {
        send(source, "§6FenvanexZERO modules:");
        ModuleRegistry.modules()
                .stream()
                .sorted(Comparator.comparing(FenvanexModule::id))
                .forEach(module -> send(source, "§7- §f" + module.displayName()
                        + " §8(" + module.id() + ")§7: §b"
                        + module.status().name().toLowerCase(java.util.Locale.ROOT)));
        return 1;
    }

    private static int integrations(CommandSourceStack source) {
        send(source, "§6FenvanexZERO integrations:");
        IntegrationProbe.snapshot().forEach(info -> send(source,
                "§7- §f" + info.displayName()
                        + " §8(" + info.modId() + ")§7: "
                        + (info.loaded() ? "§adetected" : "§cnot installed")));
        return 1;
    }


    /**
     * report() is the last reload attempt, while snapshot().report() is the snapshot actually in
     * use. After a rejected reload they differ: attempt time and error counts come from the
     * attempt, and definition counts from the preserved snapshot.
     */
    private static int dataStatus(CommandSourceStack source) {
        DataLoadReport report = FenvanexDataRegistry.report();
        DataLoadReport active = FenvanexDataRegistry.snapshot().report();

        send(source, "§6FenvanexZERO data registry:");
        send(source, "§fLast reload: " + (FenvanexDataRegistry.coreReady()
                ? "§aaccepted"
                : "§crejected"));
        send(source, "§fAttempted at: §b" + TIME_FORMAT.format(report.loadedAt()));
        send(source, "§fActive snapshot: §b" + TIME_FORMAT.format(active.loadedAt()));
        send(source, "§fFiles scanned: §b" + report.filesScanned());

        for (DataCategory category : DataCategory.values()) {
            send(source, "§7- §f" + category.displayName()
                    + ": §b" + active.definitionCount(category)
                    + " §8active");
        }

        send(source, "§fLast validation: §c" + report.errorCount()
                + " errors §7| §e" + report.warningCount() + " warnings");
        // Status still prints in full when data is blocked, but the command result is 0.
        return FenvanexDataRegistry.coreReady() ? 1 : 0;
    }

    private static int dataPath(CommandSourceStack source) {
        send(source, "§fData directory: §b"
                + FenvanexDataRegistry.report().rootDirectory().toAbsolutePath());
        return 1;
    }

    /**
     * Warnings alone do not fail validation; only a report that is not ready returns 0.
     */
    private static int dataValidate(CommandSourceStack source) {
        DataLoadReport report = FenvanexDataRegistry.report();
        if (report.ready()) {
            send(source, "§aAll loaded FenvanexZERO definitions passed validation.");
            if (report.warningCount() > 0) {
                send(source, "§eWarnings: " + report.warningCount()
                        + ". Use /lz data issues for details.");
            }
            return 1;
        }

        sendError(source, "Data validation failed: " + report.errorCount()
                + " errors, " + report.warningCount() + " warnings.");
        send(source, "§7Use §f/lz data issues §7for details.");
        return 0;
    }

    private static int dataIssues(CommandSourceStack source) {
        // Output is capped at 20 lines. For example, 27 issues print 20 and then "...and 7 more".
        List<ValidationIssue> issues = FenvanexDataRegistry.report().issues();
        if (issues.isEmpty()) {
            send(source, "§aNo data validation issues found.");
            return 1;
        }

        send(source, "§6FenvanexZERO data issues §7(showing up to 20):");
        issues.stream()
                .limit(20)
                .forEach(issue -> {
                    // Severity is matched by enum constant name. Any severity other than ERROR is
                    // labelled WARN.
                    String prefix = issue.severity().name().equals("ERROR")
                            ? "§c[ERROR] "
                            : "§e[WARN] ";
                    send(source, prefix + "§f" + issue.compactDescription());
                });

        if (issues.size() > 20) {
            send(source, "§7...and " + (issues.size() - 20)
                    + " more. See latest.log for the full report.");
        }
        return 1;
    }

    /**
     * Steps must stay in this order: reload first, then check acceptance, and notify rotation only
     * if accepted. A rejected candidate leaves the active snapshot and rotation state untouched.
     */
    private static int dataReload(CommandSourceStack source) {
        send(source, "§7Reloading FenvanexZERO JSON definitions...");
        DataLoadReport report = FenvanexDataRegistry.reload();
        if (!FenvanexDataRegistry.coreReady()) {
            sendError(source, "Reload completed with " + report.errorCount()
                    + " errors and " + report.warningCount() + " warnings.");
            send(source, "§7The last valid active snapshot was preserved. "
                    + "Use /lz data issues to inspect the rejected candidate.");
            return 0;
        }

        // Rotation runs only after the new snapshot is active, so it never sees rejected data.
        RotationManager.get().onDataReload(source.m_81377_());
        // An accepted reload can still carry shop errors. In that case the shop overrides are
        // isolated and a different message is sent.
        if (FenvanexDataRegistry.activeDespiteOptionalShopErrors()) {
            send(source, "§eCore data and all modes were activated; "
                    + "invalid shop overrides were isolated.");
        } else {
            send(source, "§aReload complete: " + report.filesScanned()
                    + " files, " + report.warningCount() + " warnings.");
        }
        return 1;
    }

    private static int dataList(CommandSourceStack source, String requestedCategory) {
        // The category is matched case-insensitively against its directory name, not its display
        // name. An unmatched value returns 0 without reading the snapshot.
        DataCategory category = Arrays.stream(DataCategory.values())
                .filter(value -> value.directoryName().equalsIgnoreCase(requestedCategory))
                .findFirst()
                .orElse(null);

        if (category == null) {
            sendError(source, "Unknown data category: " + requestedCategory);
            return 0;
        }

        FenvanexDataSnapshot snapshot = FenvanexDataRegistry.snapshot();
        // The switch has no default, so adding a DataCategory constant is a compile error here
        // until a case is added.
        Collection<String> ids = switch (category) {
            case MAPS -> snapshot.maps().keySet();
            case MODES -> snapshot.modes().keySet();
            case SHOP -> snapshot.shopItems().keySet();
            case ROTATIONS -> snapshot.rotations().keySet();
            case NPC_SPAWNS -> snapshot.npcSpawns().keySet();
        };

        send(source, "§6" + category.displayName() + " §7(" + ids.size() + "):");
        if (ids.isEmpty()) {
            send(source, "§8- none");
            return 1;
        }

        // IDs are sorted so the listing order does not depend on map iteration order.
        ids.stream()
                .sorted()
                .forEach(id -> send(source, "§7- §f" + id));
        return 1;
    }
    /**
     * For example, 1234567 becomes "1 234 567". The ROOT locale always yields commas, so the
     * replace always has something to swap.
     */
    private static String formatNumber(long value) {
        // Groups thousands with spaces instead of commas.
        return String.format(Locale.ROOT, "%,d", value).replace(',', ' ');
    }

    private static void send(CommandSourceStack source, String message) {
        source.m_288197_(() -> LocalizedText.component(source, message), false);
    }

    private static void sendError(CommandSourceStack source, String message) {
        source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + message));
    }

    private FenvanexZeroCommands() {
    }
}
