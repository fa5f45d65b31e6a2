/*
 * Checks the data reload command end to end against a running test host. Each test writes JSON
 * files into the data folder, runs console commands, and matches the chat output against expected
 * lines. The files are put back and data is reloaded afterwards, so every test starts from the
 * starter data. The cases cover a rejected reload that keeps the active data, shop errors that are
 * isolated, mode errors, ID normalisation, warnings, and cutting a long issue list.
 */
package com.fenvanex.zero.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Data files written into the data folder, then `/lz data reload` as an admin does. */
class FenvanexDataLoaderTest {
    /**
     * One shared host serves every test, so data left behind by a test would leak into the next;
     * withFiles undoes its writes to prevent that.
     */
    private final TestHost host = TestHost.get();
    /**
     * The data folder sits under the host's run directory; the relative paths given to withFiles
     * and starter resolve against it.
     */
    private final Path data = host.runDir().resolve("config/lozariszero");

    /** Writes the files (path, content, ...), runs the lines, then puts the folder back and reloads. */
    private String withFiles(String[] files, String... lines) throws IOException {
        // Holds the prior content of each touched file, or null when the file did not exist, so
        // the finally block knows whether to rewrite or delete it.
        Map<Path, String> saved = new HashMap<>();
        try {
            // The files array is read in path/content pairs, so it must hold an even number of
            // entries or the content lookup runs past the end.
            for (int i = 0; i < files.length; i += 2) {
                Path file = data.resolve(files[i]);
                saved.put(file, Files.exists(file) ? Files.readString(file) : null);
                Files.writeString(file, files[i + 1]);
            }
            // The output of every command line comes back as one string, which the tests search
            // with contains.
            return host.run(lines);
        } finally {
            for (Map.Entry<Path, String> entry : saved.entrySet()) {
                // A null entry means the test created the file, so it is deleted rather than
                // emptied.
                if (entry.getValue() == null) Files.deleteIfExists(entry.getKey());
                else Files.writeString(entry.getKey(), entry.getValue());
            }
            // Reloading after the restore brings the runtime back to the starter data; being in
            // finally, it also runs when a command throws.
            host.run("/lz data reload");
        }
    }

    /**
     * Reads a shipped starter file so a test can copy it and change only the field under test.
     */
    private String starter(String file) throws IOException {
        return Files.readString(data.resolve(file));
    }

    @Test
    void aRejectedReloadNamesEachBrokenFileAndKeepsTheActiveData() throws IOException {
        // The starter map is replaced with broken JSON, a second map is empty, a rotation has an
        // illegal ID, and a vendor spawn is copied under a new file name but keeps the same
        // definition ID.
        String out = withFiles(new String[] {
                "maps/starter_training_ground.json", "{ not json",
                "maps/empty.json", "",
                "rotations/bad.json", "{\"schemaVersion\":2,\"id\":\"Bad ID!\"}",
                "npc_spawns/zz_copy.json", starter("npc_spawns/starter_vendor.json")},
                "/lz data reload", "/lz data status", "/lz data issues", "/lz data list maps");
        // The errors come from the unreadable maps, the bad rotation ID, and the duplicate and
        // unknown-map spawn entries; any one error rejects the whole reload.
        assertTrue(out.contains("FenvanexZERO: Reload completed with 5 errors and 1 warnings."), out);
        assertTrue(out.contains("§fLast reload: §crejected"), out);
        // When the JSON cannot be parsed, no ID can be read, so the issue is filed under
        // <unknown>.
        assertTrue(out.contains("§fmaps/<unknown>: Unable to parse JSON:"), out);
        assertTrue(out.contains("§frotations/Bad ID! [id]: ID must match [a-z0-9][a-z0-9_.-]{0,63}"), out);
        assertTrue(out.contains("§fnpc_spawns/training_vendor [id]: Duplicate definition ID"), out);
        // The spawns point at training_ground, which is missing from the new load because its file
        // no longer parses.
        assertTrue(out.contains("§fnpc_spawns/training_vendor [mapId]: Unknown map: training_ground"), out);
        // The list still shows the one map from before the reload, which proves the rejected data
        // never replaced the active set.
        assertTrue(out.contains("§6Maps §7(1):") && out.contains("§7- §ftraining_ground"), out);
    }

    @Test
    void shopErrorsAloneActivateTheCoreAndIsolateTheBadOffers() throws IOException {
        // bad_gun is a copy of the starter rifle with a gun ID that has no namespace, and junk
        // holds only an id field.
        String out = withFiles(new String[] {
                "shop/bad_gun.json", starter("shop/starter_rifle.json")
                        .replace("starter_rifle", "bad_gun").replace("tacz:m4a1", "M4A1"),
                "shop/junk.json", "{\"id\":\"junk\"}"},
                "/lz data reload", "/lz data list shop", "/lz data issues", "/lz status");
        // Unlike maps or modes, bad shop entries do not reject the load; only those offers are
        // dropped.
        assertTrue(out.contains("§eCore data and all modes were activated; invalid shop overrides were isolated."), out);
        assertTrue(out.contains("§6Shop §7(1):") && out.contains("§7- §fstarter_rifle"), out);
        assertTrue(out.contains("§fshop/bad_gun [gunId]: Expected a namespaced TaCZ gun ID such as tacz:m4a1"), out);
        assertTrue(out.contains("§fData: §aready §8(1 errors, 0 warnings)"), out);
        // The junk file is moved into quarantine with an .invalid.json name instead of being
        // reported in place.
        assertTrue(Files.exists(data.resolve("quarantine/shop/junk.invalid.json")));
        assertFalse(Files.exists(data.resolve("shop/junk.json")));
    }

    @Test
    void modeErrorsRejectTheLoadButTheOfficialModesStayOnline() throws IOException {
        // The copy keeps the Team Deathmatch mode type but asks for three teams.
        String out = withFiles(new String[] {"modes/tdm3.json", starter("modes/starter_team_deathmatch.json")
                        .replace("\"id\": \"team_deathmatch\"", "\"id\": \"tdm3\"").replace("\"teamCount\": 2", "\"teamCount\": 3")},
                "/lz data reload", "/lz data issues", "/lz data list modes");
        assertTrue(out.contains("§fmodes/tdm3 [teamCount]: Team Deathmatch requires exactly two teams"), out);
        // The four modes already active stay listed, and the rejected tdm3 never joins them.
        assertTrue(out.contains("§6Modes §7(4):") && out.contains("§7- §fteam_deathmatch") && !out.contains("- §ftdm3"), out);
    }

    @Test
    void idsAreTrimmedAndLowercasedBeforeTheRuleAndNamespacedIdsAreCheckedAsGiven() throws IOException {
        // Each case reuses the starter map and swaps only its quoted ID.
        String map = starter("maps/starter_training_ground.json");
        String valid = withFiles(new String[] {
                "maps/second.json", map.replace("\"training_ground\"", "\" Arena_B \""),
                "maps/third.json", map.replace("\"training_ground\"", "\"x\"")},
                "/lz data reload", "/lz data list maps");
        // " Arena_B " is trimmed and lowercased to arena_b before the pattern check, and the
        // one-character "x" passes because the pattern needs only its first character.
        assertTrue(valid.contains("§aReload complete") && valid.contains("§7- §farena_b") && valid.contains("§7- §fx"), valid);

        // The pattern allows 1 + 63 = 64 characters, so 65 fails; the spawn's namespaced entity ID
        // gets uppercase letters.
        String invalid = withFiles(new String[] {
                "maps/long.json", map.replace("\"training_ground\"", "\"" + "m".repeat(65) + "\""),
                "npc_spawns/upper.json", starter("npc_spawns/starter_vendor.json")
                        .replace("\"training_vendor\"", "\"upper\"").replace("minecraft:villager", "Minecraft:Villager")},
                "/lz data reload", "/lz data issues");
        assertTrue(invalid.contains("§fmaps/" + "m".repeat(65) + " [id]: ID must match"), invalid);
        // Namespaced IDs are not lowercased first, so "Minecraft:Villager" is rejected as it
        // stands.
        assertTrue(invalid.contains("§fnpc_spawns/upper [entityId]: Expected a namespaced entity ID"), invalid);
    }

    @Test
    void warningsAloneStillPassAndLongIssueListsAreCut() throws IOException {
        String map = starter("maps/starter_training_ground.json");
        // A repeated tag is a warning only, so the reload still passes and check reports one
        // warning.
        String warned = withFiles(new String[] {"maps/starter_training_ground.json",
                map.replace("[\"starter\", \"small\"]", "[\"starter\", \"starter\"]")},
                "/lz data reload", "/lz data check", "/lz data issues");
        assertTrue(warned.contains("§eWarnings: 1. Use /lz data issues for details."), warned);
        assertTrue(warned.contains("§e[WARN] §fmaps/training_ground [tags[1]]: Duplicate value: starter"), warned);

        // Twenty-three invalid tags give far more issues than the output shows.
        String many = withFiles(new String[] {"maps/starter_training_ground.json",
                map.replace("[\"starter\", \"small\"]", "[" + "\"Bad Tag\",".repeat(22) + "\"Bad Tag\"]")},
                "/lz data reload", "/lz data issues");
        // Issues are printed in order; the last one shown here is tags[6], and nothing from
        // tags[7] on appears.
        assertTrue(many.contains("§c[ERROR] §fmaps/training_ground [tags[6]]: Invalid ID"), many);
        assertFalse(many.contains("[tags[7]]"), many);
        // Issues that are not printed are summed in a closing line that points to the log.
        assertTrue(many.contains("§7...and 3 more. See latest.log for the full report."), many);
    }
}
