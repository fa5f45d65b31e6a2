/*
 * Plays Domination through the shared TestHost on a map built in setup: red and blue spawns plus
 * three objective zones a, b and c of radius 4, loaded into arena da at 100 64 100, with a match
 * and three players waiting. An objective check made before any map or session existed is kept for
 * the first test. The ordered tests then check the objective commands, a capture made by standing
 * on A, and what a client sees in the world. Later tests rely on the match state earlier ones
 * left.
 */
package com.fenvanex.zero.mode.domination;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Objective zones from map markers and Domination played on them: arena "da" at 100 64 100. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DominationJobsTest {
    private static TestHost host;
    private static String noSession;

    @BeforeAll
    static void build() throws Exception {
        host = TestHost.get();
        noSession = host.run("join Alice", "join Boris", "join Carl", "as Alice /lz objective check");
        host.run("tp Alice 0 64 0", "as Alice /lz p1", "tp Alice 30 68 30", "as Alice /lz p2",
                "tp Alice 0 64 0", "as Alice /lz anchor", "as Alice /lz save dom");
        host.settle();
        // Markers sit relative to the anchor at the origin, so after loading at 100 64 100 zone A
        // at 15 64 15 lies at 115 64 115, where the second test puts a player.
        String out = host.run("as Alice /lz edit dom",
                "tp Alice 2 64 2", "as Alice /lz mark red", "tp Alice 28 64 28", "as Alice /lz mark blue",
                "tp Alice 15 64 15", "as Alice /lz mark objective domination a 4",
                "tp Alice 5 64 25", "as Alice /lz mark objective domination b 4",
                "tp Alice 25 64 5", "as Alice /lz mark objective domination c 4", "as Alice /lz done",
                "as Alice /lz config dom mode add domination", "tp Alice 100 64 100", "as Alice /lz arena create da",
                "as Alice /lz arena load da dom");
        host.settle();
        out += host.run("as Alice /lz match create da domination",
                "as Alice /lz match join", "as Boris /lz match join", "as Carl /lz match join");
        // Boris and Carl land on red, so the capture in the second test scores for Red.
        assertTrue(out.contains("Match created") && out.contains("Boris joined as participant | team red"), out);
        assertTrue(out.contains("Carl joined as participant | team red"), out);
    }


    @Test
    @Order(1)
    void objectiveCheckReportsErrorsWarningsAndZoneCount() {
        assertTrue(noSession.contains("[Alice] §6§lObjective check §8| §fzones: §e0"), noSession);
        assertTrue(noSession.contains("§c- §fNo match session created"), noSession);
        assertFalse(noSession.contains("check passed"), noSession);
        // Checking against team_deathmatch counts zero zones, since the markers were made for
        // domination.
        String out = host.run("as Alice /lz objective check", "as Alice /lz objective check team_deathmatch",
                "as Alice /lz objective info b", "as Alice /lz objective info zz");
        assertTrue(out.contains("zones: §e3\n[Alice] §aObjective zones check passed"), out);
        assertTrue(out.contains("zones: §e0\n[Alice] §e- §fFor mode team_deathmatch no objective zone markers"), out);
        assertTrue(out.contains("objective_domination_b_01 §8| §fshape: §ecylinder §8| §fradius: §e4.0"), out);
        assertTrue(out.contains("Objective zone not found: zz"), out);
    }

    @Test
    @Order(2)
    void aPlayerInAZoneCapturesItAndItsTeamScores() {
        // After 250 ticks of start-up one red player stands on A; 100 ticks later the zone reports
        // 50% toward capturing_red, and the further ticks finish the capture before the zone list,
        // score and stats are read.
        String out = host.run("as Alice /lz domination check", "as Alice /lz ready", "as Boris /lz ready", "as Carl /lz ready",
                "as Alice /lz match start", "tick 250", "tp Boris 115 64 115", "tick 100",
                "as Alice /lz objective info a", "tick 120", "as Alice /lz domination zones", "tick 200",
                "as Alice /lz domination", "as Alice /lz domination stats");
        assertTrue(out.contains("Domination ready: points 3, classes 3"), out);
        assertTrue(out.contains("§fPhase: §ecapturing_red §8| §fprogress: §e50% §8| §cR 1 §8/ §9B 0"), out);
        assertTrue(out.contains("[Boris] §aPoint captured: §fA"), out);
        assertTrue(out.contains("§eA §8| §fowner: §cRed §8| §fstate: §7owned_red"), out);
        // This header with Red at 0 must not appear, so Red has scored by the time the score is
        // shown.
        assertFalse(out.contains("§6§lDomination §8| §c0 §8:"), out);
        assertTrue(out.contains("§8• §fBoris §8| §ecap. 1"), out);
        // (?s) lets .* span the newlines of the multi-line output; the seconds on the point may be
        // any number.
        assertTrue(out.matches("(?s).*§8• §fBoris .* §8\\| §bon point \\d+ s §8\\|.*"), out);
    }

    @Test
    @Order(3)
    void theWorldShowsTheAllyMarkerOverATeamMateAndTheZonesHolograms() {
        // Boris stands on A; Carl, his team-mate, at the red spawn. The client switched to Boris gets
        // the HUD and the team outlines with the server's heartbeat (every 40 ticks).
        String out = host.run("client Boris", "tick 40", "world");
        // The marker sits 2.4 above the red spawn at 2 64 2 once shifted by the arena's 100 64
        // 100.
        assertTrue(out.contains("  Ally (at 102.0 66.4 102.0)"), out);
        assertTrue(out.contains("  Point A (at 115.0 ") && out.contains("  Point B (at 105.0 "), out);
    }
}
