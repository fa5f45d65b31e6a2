/*
 * Runs StabilityDoctor for the source's server, either check-only or with repairs, and prints a
 * count summary followed by at most DISPLAY_LIMIT issue lines and a trailer counting the rest. The
 * result is SINGLE_SUCCESS when no issues come back or the report says it is healthy, and 0
 * otherwise.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.stability.StabilityDoctor;
import com.fenvanex.zero.stability.StabilityIssue;
import com.fenvanex.zero.stability.StabilityReport;
import com.fenvanex.zero.stability.StabilitySeverity;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * Stability diagnostics. Repairs are only applied through the operator-only
 * repair subcommand.
 */
public final class FenvanexDoctorCommands {
    /**
     * Cap on the number of issue lines printed per run; with 30 issues, 24 are listed and the
     * trailer reports the 6 hidden.
     */
    private static final int DISPLAY_LIMIT = 24;

    private FenvanexDoctorCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        // The bare doctor literal only diagnoses; repair passes true and is gated by the requires
        // predicate.
        return Commands.m_82127_("doctor")
                .executes(command -> run(command.getSource(), false))
                .then(Commands.m_82127_("repair")
                        .requires(source -> source.m_6761_(2))
                        .executes(command -> run(command.getSource(), true)));
    }

    private static int run(CommandSourceStack source, boolean repair) {
        StabilityReport report = StabilityDoctor.run(source.m_81377_(), repair);
        source.m_288197_(() -> LocalizedText.component(source, "§6§lFenvanexZERO Doctor"), false);
        source.m_288197_(() -> LocalizedText.component(source,
                "§7Ошибок: §c" + report.errorCount() + " §8| §7Предупреждений: §e" + report.warningCount()
                        + " §8| §7Инфо: §f" + report.infoCount()
                        + (repair ? " §8| §aИсправлений: " + report.repairsApplied() : "")), false);
        if (report.issues().isEmpty()) {
            source.m_288197_(() -> LocalizedText.component(source,
                    "§aПроблем не обнаружено. Система готова к матчу."), false);
            return Command.SINGLE_SUCCESS;
        }
        int shown = 0;
        for (StabilityIssue issue : report.issues()) {
            // shown is compared before it is incremented, so issues 0 to 23 are printed and the
            // 25th breaks the loop.
            if (shown++ >= DISPLAY_LIMIT) break;
            source.m_288197_(() -> LocalizedText.component(source,
                    prefix(issue.severity()) + " §8[§7" + issue.code() + "§8] §f" + issue.message()
                            + (issue.repairable() ? " §8(§e/lz doctor repair§8)" : "")), false);
        }
        if (report.issues().size() > DISPLAY_LIMIT) {
            int hidden = report.issues().size() - DISPLAY_LIMIT;
            source.m_288197_(() -> LocalizedText.component(source,
                    "§8... и ещё §7" + hidden + " §8сообщений"), false);
        }
        // A non-empty issue list can still return success if report.healthy() holds, so the result
        // depends on StabilityReport's rule rather than on the list alone.
        return report.healthy() ? Command.SINGLE_SUCCESS : 0;
    }

    private static String prefix(StabilitySeverity severity) {
        // The switch has no default, so adding a StabilitySeverity constant breaks compilation
        // here until that constant is given a prefix.
        return switch (severity) {
            case ERROR -> "§c[ERROR]";
            case WARNING -> "§e[WARN]";
            case INFO -> "§b[INFO]";
        };
    }
}
