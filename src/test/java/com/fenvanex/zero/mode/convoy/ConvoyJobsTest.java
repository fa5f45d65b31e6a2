/*
 * Runs Convoy through ordered tests on one shared match, driven by console and client commands. A
 * static setup builds map cv with escort and defense markers, loads it into arena ca and has two
 * players join. Each later test relies on what the earlier ones left: the route, the roles picked
 * in the menu, the built barricade, and the finished result. The order annotations must therefore
 * stay in place.
 */
package com.fenvanex.zero.mode.convoy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Convoy on arena "ca" (100 64 100 to 140 70 110). The map "cv" has no Convoy train layer, so a test
 * core stands in for the train and manual drive orders are refused (ConvoyTrainJobsTest drives a Create
 * train).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConvoyJobsTest {
    /**
     * Static so that the setup and every ordered test share one host, and with it one match.
     */
    private static TestHost host;

    @BeforeAll
    static void build() throws Exception {
        host = TestHost.get();
        // The map spans 0 64 0 to 40 70 10 with its anchor at the origin; the arena is then
        // created at 100 64 100, so map x values show up shifted by 100.
        host.run("join Alice", "join Boris", "tp Alice 0 64 0", "as Alice /lz p1", "tp Alice 40 70 10",
                "as Alice /lz p2", "tp Alice 0 64 0", "as Alice /lz anchor", "as Alice /lz save cv");
        host.settle();
        host.run("as Alice /lz edit cv", "tp Alice 2 64 5", "as Alice /lz mark convoy escort 0", "tp Alice 38 64 5",
                "as Alice /lz mark convoy defense 0", "as Alice /lz done", "as Alice /lz config cv mode add convoy",
                "tp Alice 100 64 100", "as Alice /lz arena create ca", "as Alice /lz arena load ca cv");
        host.settle();
        String out = host.run("as Alice /lz match create ca convoy", "as Alice /lz match join", "as Boris /lz match join");
        // Boris, the second joiner, lands on red.
        assertTrue(out.contains("Match created") && out.contains("Boris joined as participant | team red"), out);
    }


    /**
     * Moves Alice to x on the line z = 105 and sets the test core there, which stands in for a
     * train position for the route commands that follow.
     */
    private static String core(int x) {
        return host.run("tp Alice " + x + " 64 105", "as Alice /lz convoy core set 4");
    }

    @Test
    @Order(1)
    void checkpointsAreMarkedAtTheCoreAndDriveOrdersNeedATrain() {
        // Diagnose runs first on an empty route. Then the start is marked at 103, a checkpoint is
        // tried at the same point, and bridge is added at 118 and again under both spellings.
        // Tunnel follows at 130 and the destination at 138, bridge is removed by its uppercase
        // name, and the route is validated; move and stop are then tried without a train.
        String out = host.run("as Alice /lz convoy diagnose") + core(103) + host.run("as Alice /lz convoy mark start",
                "as Alice /lz convoy checkpoint add Bridge 30") + core(118)
                + host.run("as Alice /lz convoy checkpoint add Bridge 30", "as Alice /lz convoy checkpoint add bridge")
                + core(130) + host.run("as Alice /lz convoy checkpoint add tunnel 10") + core(138)
                + host.run("as Alice /lz convoy mark destination", "as Alice /lz convoy route status",
                "as Alice /lz convoy checkpoint remove BRIDGE", "as Alice /lz convoy route validate",
                "as Alice /lz convoy move forward", "as Alice /lz convoy stop", "as Alice /lz convoy diagnose");
        assertTrue(out.contains("§cERROR §8| §fThe Convoy route is incomplete"), out);
        // The checkpoint at 103 fails because it sits on the start point, closer than the two
        // blocks required.
        assertTrue(out.contains("Checkpoint must be at least two blocks from the previous point"), out);
        // "Bridge" is stored as bridge, so the second add under either spelling is a duplicate.
        assertTrue(out.contains("Checkpoint bridge added: 118, 64, 105 | bonus 30 s"), out);
        assertTrue(out.contains("Checkpoint already exists: bridge"), out);
        assertTrue(out.contains("§f1. §6bridge §8| §b118, 64, 105 §8| §e+30 s\n[Alice] §f2. §6tunnel"), out);
        // Removing "BRIDGE" matches bridge, leaving tunnel as the one checkpoint.
        assertTrue(out.contains("Checkpoint removed: bridge") && out.contains("Route ready: 1 checkpoints"), out);
        // Both move and stop are refused with the same message, because no train is bound.
        assertTrue(out.contains("[Alice] FenvanexZERO: Bind a train first: /lz convoy bind train\n"
                + "[Alice] FenvanexZERO: Bind a train first"), out);
        // With a complete route, diagnose reports healthy, apart from a warning that the test core
        // is in use.
        assertTrue(out.contains("DIAGNOSE §8| §aHEALTHY\n[Alice] §eWARN §8| §fUsing the test core"), out);
    }

    @Test
    @Order(2)
    void aRejectedClassReloadKeepsThePreviousRegistry() throws Exception {
        // The broken file is written straight into the class folder that the reload command reads.
        Path broken = host.runDir().resolve("config/lozariszero/convoy_classes/broken.json");
        String out = host.run("/lz convoy class reload");
        Files.writeString(broken, "{");
        // The first reload, run before the file exists, gives the baseline of nine roles; the
        // second meets the file of "{" and is rejected.
        out += host.run("/lz convoy class reload", "/lz convoy class check");
        // The file is deleted right after the commands so that later tests and reloads do not meet
        // it.
        Files.delete(broken);
        assertTrue(out.contains("Convoy roles activated: §a9 §8| §cerrors 0"), out);
        assertTrue(out.contains("New configuration rejected. The previous registry keeps working: §f9 §8| §cerrors 1"), out);
        assertTrue(out.contains("§cERROR §8| §fregistry §8| §7broken.json"), out);
    }

    @Test
    @Order(3)
    void rolesFromTheMenuPlayADeliveredHalfAndTheSecondHalf() {
        // Boris then Alice open the class menu and click through it to choose roles. Alice also
        // presses the alternate ability key before the match is live, and core(138) puts the core
        // at the destination. After the start and 330 ticks, Alice uses the wrench at the tunnel
        // area while Boris holds use and presses his primary ability.
        String out = host.run("client Boris", "key key.lozariszero.open_class_menu", "click 400 15", "click 400 15",
                "click 350 100", "click 100 215", "key key.lozariszero.open_class_menu", "client Alice",
                "key key.lozariszero.open_class_menu", "click 400 15", "click 210 100", "click 100 215",
                "key key.lozariszero.open_class_menu", "key key.lozariszero.class_ability_alternate") + core(138)
                + host.run("as Alice /lz ready", "as Boris /lz ready",
                "as Alice /lz match start", "tick 330", "screen", "tp Alice 120 64 105", "select Alice 2",
                "useon Alice 120 63 107", "tick 10", "hud", "client Boris", "tick 40", "hud", "key key.use hold", "tick 2",
                "key key.lozariszero.class_ability_primary", "tick 2", "hud", "key key.use release");
        assertTrue(out.contains("[Boris] §aRole selected: §fSniper") && out.contains("[Alice] §aRole selected: §fEngineer"), out);
        // With the core at the destination, the tunnel checkpoint is secured and the first half
        // ends as delivered.
        assertTrue(out.contains("CHECKPOINT TUNNEL §8| §asecured") && out.contains("The first team delivered the objective"), out);
        // The B press made while waiting opened nothing once the match went live; the panel shows the role.
        assertTrue(out.contains("[screen] none") && out.contains("Class: Engineer") && !out.contains("Choose a class"), out);
        assertTrue(out.contains("[Alice] §a§lSECOND HALF"), out);
        // The stock Engineer carries the wrench that builds.
        assertTrue(out.contains("[Alice] §aПостроено: Баррикада") && out.contains("65 parts • 1/3 built"), out);
        // Boris aims as the Sniper: the aim packet goes through the channel to its handler.
        assertTrue(out.contains("  Focus\n  0%"), out);
        // The stock Sniper aims its own rifle, so V gets past the weapon and scope checks to the focus.
        assertTrue(out.contains("Focus is not ready yet:") && !out.contains("Hold your sniper rifle"), out);
        assertFalse(out.contains("[launcher]"), out);
    }

    @Test
    @Order(4)
    void theBarricadeUpgradesFromItsTemplateAndAbilityFeedbackReadsInTheClientsLanguage() {
        String out = host.run("client Alice", "useon Alice 120 64 107", "tick 6", "useon Alice 120 64 107", "tick 6",
                "useon Alice 120 64 107", "tick 6", "key key.lozariszero.class_ability_primary", "tick 2", "hud");
        // Level 2 adds three blocks to level 1, one per click, at 6 parts each.
        assertFalse(out.contains("Шаблон следующего уровня не содержит визуальных изменений"), out);
        // The three level 2 blocks cost 3 × 6 = 18 parts, taking the count from 65 to 47.
        assertTrue(out.contains("47 parts • 1/3 built"), out);
        // The primary ability is refused, and the feedback comes in English, the client's
        // language.
        assertTrue(out.contains("  Move closer to the train's control sect"), out);
    }

    @Test
    @Order(5)
    void theHeldBuildKeyOpensTheEngineerMenuAndAClickedStructureIsBuilt() {
        // The client takes Alice's state from the server's next sync; the build module cools down.
        String out = host.run("client Alice", "tick 200", "key key.lozariszero.class_ability_alternate hold", "screen");
        // Holding the key opens the Engineer structure wheel, which asks for release to choose.
        assertTrue(out.contains("[screen] Engineer Structures") && out.contains("Release B to choose"), out);
        // The second sector (low cover, 20 parts), then the wrench on a block.
        out = host.run("click 261 140", "key key.lozariszero.class_ability_alternate release", "screen",
                "useon Alice 124 63 107", "tick 10");
        // Releasing selects Low Cover and closes the screen; the wrench then builds it.
        assertTrue(out.contains("[Alice] §6Engineer §8• §fLow Cover") && out.contains("[screen] none"), out);
        assertTrue(out.contains("[Alice] §aПостроено: Низкое укрытие"), out);
    }

    @Test
    @Order(6)
    void aDeadPlayersRespawnCardShowsTheRoleInTheClientsLanguage() {
        // Boris attacks Alice, and after 20 ticks the client's HUD is read for the respawn card.
        String out = host.run("client Alice", "attack Boris Alice 20", "tick 20", "hud");
        // The role shows under its English name, with no Russian text and no prompt to choose a
        // class.
        assertTrue(out.contains("Class: Engineer") && !out.contains("Инженер") && !out.contains("Choose a class"), out);
    }

    @Test
    @Order(7)
    void aRefusedFinishKeepsTheResult() {
        // The first debug finish ends the match; the second, asking for a draw, is refused because
        // the match is already over.
        String out = host.run("as Alice /lz convoy finish escort", "as Alice /lz convoy finish draw", "as Alice /lz match");
        assertTrue(out.contains("Match finished: convoy_debug_finish") && out.contains("Match has already finished"), out);
        // The match summary still shows a winner and no draw result.
        assertTrue(out.contains("[Alice] §fWinner: ") && !out.contains("§eResult: §ldraw"), out);
    }
}
