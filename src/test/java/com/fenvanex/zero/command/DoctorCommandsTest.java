package com.fenvanex.zero.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;

import org.junit.jupiter.api.Test;

class DoctorCommandsTest {
    private final TestHost host = TestHost.get();

    @Test
    void doctorCountsWhatItListsErrorsFirstAndRepairReportsItsFixes() {
        String report = host.run("/lz doctor");
        long errors = report.lines().filter(line -> line.contains("§c[ERROR]")).count();
        long warnings = report.lines().filter(line -> line.contains("§e[WARN]")).count();
        assertTrue(errors > 0 && warnings > 0, report);
        assertTrue(report.contains("Errors: §c" + errors + " §8| §7Warnings: §e" + warnings + " §8| §7Info: §f0"), report);
        // TaCZ is missing here, which the starter classes need.
        assertTrue(report.contains("§c[ERROR] §8[§7integration.tacz§8]"), report);
        assertTrue(report.indexOf("[ERROR]") < report.indexOf("[WARN]")
                && report.lastIndexOf("[ERROR]") < report.indexOf("[WARN]"), report);

        String repair = host.run("/lz doctor repair");
        assertTrue(repair.contains("Errors: §c" + errors + " §8| §7Warnings: §e" + warnings + " §8| §7Info: §f0 §8| §aFixes: 0"), repair);
    }
}
