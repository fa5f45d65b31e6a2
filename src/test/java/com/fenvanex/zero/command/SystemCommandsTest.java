/*
 * Checks the system commands from the console and from players. It covers help under the three
 * command roots and in two locales, version and integration detection, and the effective limits
 * from the common config. It also covers data registry status and validation, and how a rejected
 * reload keeps the previous data. Tests that edit config or data files put them back before
 * asserting, so a failed assertion cannot leave the shared host changed.
 */
package com.fenvanex.zero.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;
import com.fenvanex.zero.client.EffectiveClientConfig;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SystemCommandsTest {
    private final TestHost host = TestHost.get();

    @Test
    void helpAndItsTopicsAnswerUnderBothRootsAndTheOldAlias() {
        // The lz0 root answers help with a topic, but bare /lz0 is an incomplete command, so the
        // command parser's error is expected.
        String out = host.run("/lz help", "/lz help teams", "/lozariszero help system", "/lz0 help limits", "/lz0");
        assertTrue(out.contains("[console] §6§lFenvanexZERO §ecommands"), out);
        assertTrue(out.contains("§eplayer teams") && out.contains("§f/lz team none §8— §7stay a participant"), out);
        assertTrue(out.contains("§f/lz data reload §8— §7reload JSON without a restart"), out);
        assertTrue(out.contains("§elarge map limits"), out);
        assertTrue(out.contains("Unknown or incomplete command at position 3: lz0<--[HERE]"), out);
    }

    @Test
    void englishAndRussianPlayersReadHelpAndStatusInTheirLanguage() {
        // Boris joins with ru_ru, so his help and status come in Russian while Alice's stay in
        // English.
        String out = host.run("join Alice", "join Boris ru_ru", "as Alice /lz help", "as Boris /lz help",
                "as Alice /lz status", "as Boris /lz status", "as Boris /lz help arena");
        assertTrue(out.contains("[Alice] §f/lz maps §8— §7show saved maps"), out);
        assertTrue(out.contains("[Boris] §6§lFenvanexZERO §eкоманды"), out);
        assertTrue(out.contains("[Boris] §f/lz maps §8— §7показать сохранённые карты"), out);
        assertTrue(out.contains("[Boris] §f/lz arena create <id> §8— §7создать арену"), out);
        assertTrue(out.contains("[Alice] §fData: §aready §8(0 errors, 0 warnings)"), out);
        assertTrue(out.contains("[Alice] §fClasses: §a3 active"), out);
        assertTrue(out.contains("[Boris] §fДанные: §aready §8(0 ошибок, 0 предупреждений)"), out);
        assertTrue(out.contains("[Boris] §fСетевой протокол: §a"), out);
    }

    @Test
    void versionModulesAndIntegrations() {
        String out = host.run("/lz version", "/lz modules", "/lz integrations", "join Rita ru_ru", "as Rita /lz integrations");
        assertTrue(out.contains("§7Minecraft 1.20.1 | Forge 47.4.10 | Java 17"), out);
        assertTrue(out.contains("§7- §fData registry §8(data)§7: §brunning"), out);
        assertTrue(out.contains("§7- §fTaCZ §8(tacz)§7: §adetected"), out);
        assertTrue(out.contains("§7- §fCAPS Awim Tactical Gear Rework §8(caps_awim_tactical_gear_rework)§7: §adetected"), out);
        assertTrue(out.contains("[Rita] §7- §fTaCZ §8(tacz)§7: §aобнаружен"), out);
    }

    @Test
    void limitsShowTheEffectiveValuesWithTheLegacyDefaultUpgraded() throws IOException {
        Path file = host.runDir().resolve("config/lozariszero-common.toml");
        String saved = Files.readString(file);
        // Writes the legacy 16777216 volume and 1500 blocks per tick. The volume is shown upgraded
        // to 67 108 864, while 1500 is kept as written.
        Files.writeString(file, saved.replace("maxSnapshotVolume = 67108864", "maxSnapshotVolume = 16777216")
                .replace("snapshotBlocksPerTick = 8192", "snapshotBlocksPerTick = 1500"));
        FenvanexZeroConfig.SPEC.load(file);
        String out = host.run("/lz limits");
        // The file and spec are restored before the asserts, so a failure cannot leave the edited
        // values for other tests.
        Files.writeString(file, saved);
        FenvanexZeroConfig.SPEC.load(file);
        assertTrue(out.contains("§7Maximum volume of one map: §f67 108 864 §7blocks"), out);
        assertTrue(out.contains("§7Saving: §f1 500 §7blocks/tick, up to §f6 §7ms/tick"), out);
        assertTrue(out.contains("§7Clearing: §f16 384 §7blocks/tick, up to §f6 §7ms/tick"), out);
    }

    @Test
    void dataStatusPathCheckIssuesAndList() {
        String out = host.run("/lz data status", "/lz data path", "/lozariszero data validate", "/lz data check",
                "/lz data issues", "/lz data list MODES", "/lz data list bogus");
        assertTrue(out.contains("§fLast reload: §aaccepted") && out.contains("§7- §fModes: §b4 §8active"), out);
        assertTrue(out.contains("§fData directory: §b" + host.runDir().toAbsolutePath().resolve("config/lozariszero")), out);
        assertTrue(out.contains("§aAll loaded FenvanexZERO definitions passed validation."), out);
        assertTrue(out.contains("§aNo data validation issues found."), out);
        assertTrue(out.contains("§6Modes §7(4):") && out.contains("§7- §fsearch_destroy"), out);
        assertTrue(out.contains("[console] FenvanexZERO: Unknown data category: bogus"), out);
    }

    @Test
    void statusAfterARejectedReloadCountsTheKeptSnapshot() throws IOException {
        Path maps = host.runDir().resolve("config/lozariszero/maps");
        Path second = maps.resolve("second_ground.json");
        // Copies the starter map under the id second_ground, so the accepted reload that follows
        // has two maps.
        Files.writeString(second, Files.readString(maps.resolve("starter_training_ground.json"))
                .replace("\"training_ground\"", "\"second_ground\""));
        host.run("/lz data reload");
        // The broken JSON makes the next reload rejected; status and list must still count the two
        // maps from the last accepted reload.
        Files.writeString(second, "{ broken");
        String out = host.run("/lz data reload", "/lz data status", "/lz data list maps");
        // Removing the copy and reloading returns the registry to the files it had before this
        // test.
        Files.delete(second);
        host.run("/lz data reload");
        assertTrue(out.contains("§fLast reload: §crejected") && out.contains("§6Maps §7(2):"), out);
        assertTrue(out.contains("§7- §fMaps: §b2 §8active"), out);
    }

    @Test
    void aJoiningClientReceivesTheServerHudPolicy() {
        // Cora's client connects, leaves and rejoins, and the server's HUD policy must be in force
        // on that client afterwards.
        host.run("join Cora", "client Cora", "leave Cora", "join Cora");
        assertTrue(EffectiveClientConfig.serverEnforced());
    }

    @Test
    void dataReloadReportsTheFilesItRead() {
        String out = host.run("/lz data reload");
        // A clean reload prints only the complete line, so the "completed with" form must not
        // appear.
        assertTrue(out.contains("§aReload complete: 7 files, 0 warnings."), out);
        assertFalse(out.contains("FenvanexZERO: Reload completed with"), out);
    }
}
