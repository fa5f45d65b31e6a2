/*
 * Runs the rotation commands against a rotation fixture named "ordered" that is loaded once for
 * the class, and checks both their console text and the rotation's JSON file. Ben joins and leaves
 * inside each run, so every test starts again from a single player. The third test puts dock and
 * the team_deathmatch lock back afterwards, because the first test asserts them and the methods
 * run in no fixed order.
 */
package com.fenvanex.zero.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RotationCommandsTest {
    /**
     * One host is shared by every test in the class, so rotation state carries over between them.
     */
    private static final TestHost host = TestHost.get();

    @BeforeAll
    static void rotation() throws Exception {
        // If the fixture's reply lacks the reload success line, the whole class fails here instead
        // of running against a rotation that never loaded.
        assertTrue(ArenaFixture.rotation(host, "ordered").contains("Reload complete"));
    }

    @Test
    void statusCandidatesAndExplainFollowThePlayerCount() {
        String out = host.run("/lz rotation", "/lz rotation candidates", "/lz rotation next");
        assertTrue(out.contains("Rotation §eCup §8(§7cup§8)") && out.contains("Strategy: §bordered"), out);
        assertTrue(out.contains("Mode policy: §blocked §8→ §eteam_deathmatch"), out);
        assertTrue(out.contains("§cUNAVAILABLE §fDock §8+ §bTeam Deathmatch"), out);
        // With only one player the 2–16 range fails, so no pairing is offered; joining Ben below
        // makes the count 2, and Mill becomes ready.
        assertTrue(out.contains("Requires 2–16 players; current count is 1"), out);
        assertTrue(out.contains("No compatible map + mode candidates are available"), out);
        out = host.run("join Ben", "/lz rotation check", "/lz rotation explain mill", "leave Ben");
        assertTrue(out.contains("§astrict: 2§7/§f2") && out.contains("§aREADY §fMill"), out);
        assertTrue(out.contains("Candidate is available under current conditions"), out);
    }

    @Test
    void nextPicksInOrderAndSkipsAreRecordedUntilThePoolStartsAgain() {
        String out = host.run("join Ben", "/lz rotation next", "/lz rotation next", "/lz rotation skip",
                "/lz rotation skip", "/lz rotation history", "leave Ben");
        assertTrue(out.indexOf("Next pairing: §edock") < out.indexOf("Next pairing: §emill"), out);
        // The second skip leaves no unskipped map, so the skips are forgotten and dock comes again.
        assertTrue(out.lastIndexOf("Next pairing: §edock") > out.indexOf("Next pairing: §emill"), out);
        assertTrue(out.contains("§fmill §8+ §bteam_deathmatch §8| §eadmin_skipped"), out);
        assertTrue(out.contains("§fdock §8+ §bteam_deathmatch §8| §eadmin_skipped"), out);
    }

    @Test
    void poolAndModeEditsRewriteTheJsonAndBadValuesAreRefused() throws Exception {
        // The weight and disable edits are valid and are written to the file; the three nosuch
        // commands each hit a different lookup and must all be refused.
        String out = host.run("/lz rotation map weight mill 4", "/lz rotation map disable dock", "/lz rotation map",
                "/lz rotation mode lock nosuch", "/lz rotation map enable nosuch", "/lz rotation use nosuch",
                "/lz rotation mode random", "/lz rotation mode deny domination");
        assertTrue(out.contains("Map weight mill changed to 4") && out.contains("§cOFF §fdock"), out);
        assertTrue(out.contains("Mode not found or disabled: nosuch"), out);
        assertTrue(out.contains("Map snapshot not found: nosuch"), out);
        assertTrue(out.contains("Rotation not found or disabled: nosuch"), out);
        String json = Files.readString(host.runDir().resolve("config/lozariszero/rotations/cup.json"));
        assertTrue(json.contains("\"modePolicy\": \"random\"") && !json.contains("\"domination\""), json);
        out = host.run("/lz rotation map enable dock", "/lz rotation mode lock team_deathmatch", "/lz rotation map");
        assertTrue(out.contains("§aON §fdock") && out.contains("Rotation locked to mode: team_deathmatch"), out);
    }
}
