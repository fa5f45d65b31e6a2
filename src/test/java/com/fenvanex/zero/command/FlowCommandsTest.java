/*
 * Drives the automatic and manual match-flow cycles through commands on the shared test host. Each
 * test finishes a team deathmatch on arena ring, which opens a vote for the next map, then follows
 * the flow through vote close and map loading to a new waiting lobby. Setup runs once for the
 * class and zeroes the results and post-vote holds, so phases can advance within a few ticks.
 * Small helpers read the flow phase and cast votes directly through the voting manager, so refused
 * votes can be checked by their boolean result.
 */
package com.fenvanex.zero.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;
import com.fenvanex.zero.arena.ArenaSavedData;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.flow.FlowManager;
import com.fenvanex.zero.flow.FlowPhase;
import com.fenvanex.zero.rotation.vote.RotationVotingManager;

import java.nio.file.Files;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FlowCommandsTest {
    private static final TestHost host = TestHost.get();
    private static final MinecraftServer server = host.launcher().server();

    /** A vote rotation, arena "ring" with dock, and classes without the absent gun mod (the starter ones need it) so that players can join. */
    @BeforeAll
    static void cycle() throws Exception {
        ArenaFixture.rotation(host, "vote");
        for (String id : new String[] {"light", "medium", "heavy"}) {
            // Each class file sets defaultClass true only for light, because the result of
            // id.equals("light") is written into the JSON as a bare boolean.
            Files.writeString(host.runDir().resolve("config/lozariszero/classes/" + id + ".json"), "{\"schemaVersion\": 1, "
                    + "\"id\": \"" + id + "\", \"displayName\": \"" + id + "\", \"enabled\": true, \"defaultClass\": " + id.equals("light") + "}");
        }
        // With both holds at zero, the flow does not wait after the results or after the vote, so
        // the tests reach later phases quickly.
        FenvanexZeroConfig.FLOW_RESULTS_HOLD_TICKS.set(0);
        FenvanexZeroConfig.FLOW_POST_VOTE_HOLD_TICKS.set(0);
        // The classes are reloaded before Ben and Cid join, so joining players get classes that do
        // not need the absent gun mod.
        host.run("/lz class reload", "join Ben", "join Cid");
        ArenaFixture.arena(host, "Ada", "ring", 100, 100, "dock");
    }

    /** A lobby on the ring with Ada and Ben playing and Cid watching, stopped into its results. */
    private static String finishedMatch() {
        // Stopping the flow and resetting the match first means each test starts clean, whatever
        // the other test left. Giving Ada a client gives the later screen and click commands a
        // results screen to act on.
        return host.run("/lz flow stop", "/lz match reset", "/lz match create ring team_deathmatch", "as Ada /lz match join",
                "as Ben /lz match join", "as Cid /lz match spec", "client Ada", "tick 2", "/lz match stop", "tick 2");
    }

    private static boolean in(FlowPhase phase) {
        // A missing session counts as being in no phase, so this returns false instead of failing
        // before any cycle exists.
        return FlowManager.get().session(server) != null && FlowManager.get().session(server).phase() == phase;
    }

    private static boolean vote(String player, String map) {
        // Votes are keyed as map@mode, and castVote returns false for a vote that does not count,
        // which the tests use to check refusals.
        return RotationVotingManager.get().castVote(server.m_6846_().m_11255_(player), map + "@team_deathmatch");
    }

    @Test
    void automaticCycleTakesTheVotedMapIntoTheArenaAndOpensTheNextLobby() {
        String out = finishedMatch() + host.run("/lz flow start", "screen");
        assertTrue(out.contains("Voting for the next map has started") && out.contains("FLOW-1 started at voting"), out);
        assertTrue(out.contains("Vote for the next map") && out.contains("Click to vote"), out);

        // Ada clicks mill's card on her results screen; a spectator, an unknown map and a late vote don't count.
        boolean millFirst = RotationVotingManager.get().session(server).candidates().get(0).candidate().mapId().equals("mill");
        // The two candidate cards sit at x 100 and x 300 on the results screen, so the click lands
        // on mill's card whichever order the candidates came in.
        out = host.run("click " + (millFirst ? 100 : 300) + " 150", "/lz rotation vote");
        assertTrue(out.contains("Mill §8+ §bTeam Deathmatch §8| §a1 votes"), out);
        // Cid only spectates and nosuch is not a candidate, so both votes must be refused.
        assertFalse(vote("Cid", "mill") || vote("Ben", "nosuch"));
        assertTrue(host.run("/lz rotation vote close").contains("Winner: §emill §8+ §bteam_deathmatch"));
        // Once the vote is closed, even a vote for a valid map is refused.
        assertFalse(vote("Ben", "dock"));

        // The wait output is joined with the flow, arena and match status. The result shows the
        // flow in waiting_ready with all three online players restored, ring READY on mill, and a
        // new lobby waiting with Ada and Ben as its two participants.
        out = host.until(() -> !in(FlowPhase.WAITING_READY)) + host.run("/lz flow", "/lz arena ring", "/lz match");
        assertTrue(out.contains("Phase: §awaiting_ready") && out.contains("restored 3 online players"), out);
        assertTrue(out.contains("Map: §fmill") && out.contains("Runtime: §aREADY"), out);
        assertTrue(out.contains("Phase: §bwaiting") && out.contains("Participants: §e2"), out);
    }

    @Test
    void manualCycleStepsThroughTheVoteAndPausesItsArenaLoad() {
        // With no flow and no match, step reports that no cycle exists, and start is refused
        // because it needs a current match or waiting lobby.
        String out = host.run("/lz flow stop", "/lz match reset", "/lz flow step", "/lz flow start");
        assertTrue(out.contains("No flow cycle exists"), out);
        assertTrue(out.contains("A current match or waiting lobby is required"), out);
        // Prepare with an unknown arena is refused, while plain prepare creates the FLOW-0 cycle.
        // Step cannot pass the vote that is still open, and retry is refused outside ERROR.
        out = finishedMatch() + host.run("/lz flow prepare nosuch", "/lz flow prepare", "/lz flow step", "/lz flow retry");
        assertTrue(out.contains("Unknown arena: nosuch") && out.contains("FLOW-0 cycle prepared"), out);
        assertTrue(out.contains("Voting is still open") && out.contains("Flow is not in ERROR"), out);
        // Ben votes for the map that is not on the arena, so the cycle has to load it.
        String other = ArenaSavedData.get(server).get("ring").orElseThrow().currentMapId().equals("dock") ? "mill" : "dock";
        assertTrue(vote("Ben", other));
        // Closing the vote locks Ben's choice, and the three steps carry the cycle into
        // loading_map.
        out = host.run("/lz rotation vote close", "/lz flow step", "/lz flow step", "/lz flow step");
        assertTrue(out.contains("Vote winner locked: " + other) && out.contains("Phase: §floading_map"), out);

        // While the flow is paused, a step is refused with a hint to resume. The second resume is
        // refused because the flow is no longer paused.
        out = host.run("/lz flow step", "/lz flow pause", "/lz flow step", "/lz flow resume", "/lz flow resume");
        assertTrue(out.contains("Arena change started") && out.contains("Flow is paused. Use /lz flow resume"), out);
        assertTrue(out.contains("Flow resumed at loading_map") && out.contains("Flow is not paused"), out);
        out = host.until(() -> in(FlowPhase.LOADING_MAP))
                + host.run("/lz flow step", "/lz flow step", "/lz flow step", "/lz flow", "/lz flow stop");
        // The loaded arena is verified with its two markers, and the status still names the manual
        // cycle FLOW-0 before stop ends it.
        assertTrue(out.contains("Arena verified with 2 markers") && out.contains("FLOW-0 MANUAL"), out);
        assertTrue(out.contains("Phase: §awaiting_ready") && out.contains("Flow stopped"), out);
    }
}
