/*
 * Plays a whole Convoy game through the shared TestHost, which runs scripted lines (joins,
 * teleports, block placement, /lz commands, ticks) and returns their output as one string for the
 * asserts to search. The setup builds and saves the convoy map, loads it into an arena and creates
 * a match, and the three ordered tests share that match: first the bound train is moved by command
 * before play, then the match starts and a wrench is refused, then two pushes play both halves.
 * Each test depends on the world the previous one left, so the order annotations must hold.
 */
package com.fenvanex.zero.mode.convoy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A Convoy map "tr" built with Create's stand-in: track along x 2..36 (z 5), a station at 2 64 4, a
 * carriage of two bogeys and the control core glued at 4..6 65 5, checkpoint bridge on 18 64 5 and the
 * finish on 34 64 5. Loaded into arena "ta" at 100 64 100, where the match assembles the train.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConvoyTrainJobsTest {
    /**
     * Static so the setup and all three ordered tests act on the same world and match.
     */
    private static TestHost host;

    @BeforeAll
    static void build() {
        host = TestHost.get();
        // p1, p2 and the anchor are set from three teleport positions, then "edit new tr convoy"
        // opens map tr in Convoy mode before any track is placed.
        List<String> lines = new ArrayList<>(List.of("join Alice", "join Boris", "join Carl", "join Dana",
                "tp Alice 0 64 0", "as Alice /lz p1", "tp Alice 40 70 10", "as Alice /lz p2", "tp Alice 0 64 0",
                "as Alice /lz anchor", "as Alice /lz edit new tr convoy"));
        for (int x = 2; x <= 36; x++) lines.add("place Alice " + x + " 64 5 create:track");
        lines.addAll(List.of("place Alice 2 64 4 create:track_station", "place Alice 4 65 5 create:small_bogey",
                "place Alice 5 65 5 lozariszero:convoy_control_core", "place Alice 6 65 5 create:small_bogey",
                "give Alice create:super_glue", "useon Alice 4 65 5", "useon Alice 6 65 5",
                "tp Alice 18.5 65 5.5", "as Alice /lz mark convoy checkpoint bridge 30", "tp Alice 3 64 8",
                "as Alice /lz mark convoy escort 0", "tp Alice 30 64 8", "as Alice /lz mark convoy defense 0",
                "as Alice /lz save tr"));
        // The first save has no finish marker yet and is expected to fail with "found 0"; the
        // finish is marked next and the save repeated with confirm.
        String out = host.run(lines.toArray(String[]::new)) + host.settle();
        out += host.run("tp Alice 34.5 65 5.5", "as Alice /lz mark convoy finish", "as Alice /lz save tr confirm");
        out += host.settle();
        out += host.run("as Alice /lz done", "as Alice /lz config tr mode add convoy", "tp Alice 100 64 100",
                "as Alice /lz arena create ta", "as Alice /lz arena load ta tr");
        // The 40 ticks after match creation let the match assemble the train before the asserts
        // read its block and glue counts.
        out += host.settle() + host.run("as Alice /lz match create ta convoy", "tick 40");
        assertTrue(out.contains("Convoy map requires exactly one /lz mark convoy finish; found 0"), out);
        assertTrue(out.contains("§6Convoy train: §f4 blocks, 1 glue volumes"), out);
        assertTrue(out.contains("Match created"), out);
    }

    @Test
    @Order(1)
    void beforePlayTheBoundTrainMovesOnCommandAndStops() {
        // Each bind comes after a teleport with yaw and pitch 0, because binding looks for a
        // carriage in line of sight: the second bind at 105.5 finds nothing once the train has run
        // east, and the binds at 135.5 and 103.5 follow it there and back.
        String out = host.run("tp Alice 105.5 64 102 0 0", "as Alice /lz convoy bind train", "/lz convoy check",
                "/lz convoy diagnose", "as Alice /lz convoy move forward 0.3", "tick 20", "/lz convoy diagnose", "tick 100",
                "as Alice /lz convoy bind train", "tp Alice 135.5 64 102 0 0", "as Alice /lz convoy bind train",
                "as Alice /lz convoy move reverse 0.3", "tick 120", "tp Alice 103.5 64 102 0 0",
                "as Alice /lz convoy bind train", "as Alice /lz convoy stop", "/lz convoy diagnose",
                "as Alice /lz convoy recover", "as Alice /lz convoy unbind", "tick 2", "/lz convoy check");
        assertTrue(out.contains("Create train bound Train 1 | UUID"), out);
        assertTrue(out.contains("Create train ready: Train 1 | UUID") && out.contains("DIAGNOSE §8| §aHEALTHY"), out);
        // Forward at 0.3 blocks a tick runs the carriage to the east end of the track, where it stops.
        assertTrue(out.contains("Convoy train: forward speed=0.300") && out.contains("train=Train 1, speed=0.3,"), out);
        assertTrue(out.contains("No Create carriage found in your line of sight"), out);
        // The newline in the expected text requires the diagnose report to follow the stop message
        // directly, under the console prefix of a command run without "as".
        assertTrue(out.contains("Convoy train stopped\n[console] §6§lCONVOY DIAGNOSE §8| §aHEALTHY"), out);
        assertTrue(out.contains("Recovery signal sent to Train 1 | speed=0.0"), out);
        // Comparing positions proves a ready report appears after the unbind, so it comes from the
        // final check.
        assertTrue(out.contains("Train unbound and stopped") && out.lastIndexOf("Create train ready") > out.indexOf("unbound"), out);
    }

    @Test
    @Order(2)
    void aCreateWrenchOnTheBoundTrainIsRefusedInPlay() {
        // All four players join and ready, the match runs 200 ticks, then one player loses
        // operator rights and is given a Create wrench before interacting at the carriage.
        String out = host.run("as Alice /lz match join", "as Boris /lz match join", "as Carl /lz match join",
                "as Dana /lz match join", "as Alice /lz ready", "as Boris /lz ready", "as Carl /lz ready", "as Dana /lz ready",
                "as Alice /lz match start", "tick 200", "deop Dana", "give Dana create:wrench",
                "tp Dana 103.5 64 102.5 0 0", "interact Dana", "/lz convoy diagnose");
        assertTrue(out.contains("Alice joined as participant | team blue") && out.contains("Dana joined as participant | team blue"), out);
        assertTrue(out.contains("[Dana] §cThe train is controlled by Convoy mode"), out);
        assertTrue(out.contains("DIAGNOSE §8| §aHEALTHY"), out);
    }

    @Test
    @Order(3)
    void theEscortDrivesTheTrainThroughTheCheckpointToDeliveryInBothHalves() {
        // In the first push one pair escorts and the other defends; after the 140-tick gap the
        // second push swaps the pairs.
        String out = push("Alice", "Dana", "Boris", "Carl") + host.run("tick 140") + push("Boris", "Carl", "Alice", "Dana");
        assertTrue(out.contains("[Alice] §6§lCHECKPOINT BRIDGE §8| §asecured §8• §e+30 s"), out);
        assertTrue(out.contains("[Alice] §7The first team delivered the objective"), out);
        assertTrue(out.contains("[Alice] §eA new train was created at the start of the route"), out);
        assertTrue(out.contains("[Alice] §a§lSECOND HALF"), out);
        assertTrue(out.contains("[Alice] §cMatch finished §8(§7convoy_"), out);
        // Alice's side escorted first and, after the swap, defends as Red: its faster first half wins.
        assertTrue(out.contains("[Alice] §6§lCONVOY §8| §c§lRed WIN §8• §7The first-half result was faster"), out);
        // Neither a technical pause nor any launcher-prefixed line may appear anywhere in the run.
        assertFalse(out.contains("TECHNICAL PAUSE") || out.contains("[launcher]"), out);
    }

    // The escort walks beside the train for 180 ticks; the defenders step behind it once it has left.
    private static String push(String escort, String escortToo, String defender, String defenderToo) {
        StringBuilder out = new StringBuilder();
        for (int step = 0; step < 9; step++) {
            // x runs 104, 108, up to 136, four blocks every 20 ticks, with the second escort one
            // block further along z.
            int x = 104 + 4 * step;
            out.append(host.run("tp " + escort + " " + x + " 64 108", "tp " + escortToo + " " + x + " 64 109"));
            // At step 3, after 60 ticks, the defenders are put at x 101, behind the train's
            // starting blocks at 104 to 106.
            if (step == 3) out.append(host.run("tp " + defender + " 101 64 109", "tp " + defenderToo + " 101 64 110"));
            out.append(host.run("tick 20"));
        }
        return out.toString();
    }
}
