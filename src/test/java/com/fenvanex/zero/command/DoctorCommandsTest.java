/*
 * Runs the doctor diagnostic command on the test host after loading a class whose primary weapon
 * names a gun that TaCZ does not know. It checks that the report's summary counts match the error
 * and warning lines it prints, and that every error line comes before the warnings. It also checks
 * that the repair variant reports the same counts with zero fixes.
 */
package com.fenvanex.zero.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class DoctorCommandsTest {
    private final TestHost host = TestHost.get();

    @Test
    void doctorCountsWhatItListsErrorsFirstAndRepairReportsItsFixes() throws IOException {
        // TaCZ and Tactical Gear, which the starter classes need, are loaded; a class naming a gun
        // that TaCZ doesn't know is an error.
        Files.writeString(host.runDir().resolve("config/lozariszero/classes/odd.json"), "{\"schemaVersion\":1,\"id\":\"odd\","
                + "\"enabled\":true,\"primaryWeapon\":{\"gunId\":\"tacz:nosuch\",\"magazineAmmo\":1,\"reserveAmmo\":1,\"slot\":0}}");
        host.run("/lz class reload");
        String report = host.run("/lz doctor");
        // The counts are taken from the report itself, so the summary check below holds however
        // many other diagnostics appear, as long as the summary agrees with the listed lines.
        long errors = report.lines().filter(line -> line.contains("§c[ERROR]")).count();
        long warnings = report.lines().filter(line -> line.contains("§e[WARN]")).count();
        assertTrue(errors > 0 && warnings > 0, report);
        assertTrue(report.contains("Errors: §c" + errors + " §8| §7Warnings: §e" + warnings + " §8| §7Info: §f0"), report);
        assertTrue(report.contains("§c[ERROR] §8[§7registry.classes.errors§8]"), report);
        assertFalse(report.contains("integration.tacz") || report.contains("integration.caps_awim_tactical_gear_rework"), report);
        // The first and the last ERROR must both come before the first WARN, so every error line
        // sits ahead of all the warnings.
        assertTrue(report.indexOf("[ERROR]") < report.indexOf("[WARN]")
                && report.lastIndexOf("[ERROR]") < report.indexOf("[WARN]"), report);

        String repair = host.run("/lz doctor repair");
        // Repair repeats the same counts, so nothing it could fix changed the diagnosis.
        assertTrue(repair.contains("Errors: §c" + errors + " §8| §7Warnings: §e" + warnings + " §8| §7Info: §f0 §8| §aFixes: 0"), repair);
    }
}
