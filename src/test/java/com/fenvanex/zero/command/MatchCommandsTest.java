package com.fenvanex.zero.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchState;

import org.junit.jupiter.api.Test;

class MatchCommandsTest {
    private final TestHost host = MatchArenaFixture.host();

    @Test
    void matchRunsFromCreateThroughCountdownPauseStopAndResultsToReset() {
        String created = host.run("/lz match reset", "/lz match create a1 team_deathmatch",
                "as Bob /lz match join", "as Carl /lz match join", "as Dan /lz match spec", "/lz match add Eve spec",
                "/lz match remove Eve", "as Eve /lz match leave", "/lz match players");
        assertTrue(created.contains("Match created:") && created.contains("| arena a1 | mode team_deathmatch"), created);
        assertTrue(created.contains("Bob joined as participant | team") && created.contains("Dan joined as spectator"), created);
        assertTrue(created.contains("Eve joined as spectator") && created.contains("Eve left the match roster"), created);
        assertTrue(created.contains("[Eve] FenvanexZERO: Player is not in the match roster"), created);
        assertTrue(created.contains("Match participants §7(3)"), created);

        String started = host.run("as Bob /lz ready", "as Carl /lz ready", "/lz match start 2", "/lz match");
        assertTrue(started.contains("Countdown started: 2 seconds") && started.contains("Phase: §bcountdown"), started);
        assertTrue(started.contains("Until start: §e00:02"), started);
        String active = host.run("tick 45", "/lz match");
        assertTrue(active.contains("Phase: §bactive") && active.contains("Match time: §e05:00"), active);

        String paused = host.run("/lz match pause", "/lz match", "tick 40", "/lz match resume", "/lz match");
        assertTrue(paused.contains("Match paused") && paused.contains("paused §8← §7active"), paused);
        assertTrue(paused.contains("Match resumed: active") && paused.contains("Phase: §bactive"), paused);

        String stopped = host.run("/lz match stop test end", "/lz match results", "/lz match");
        assertTrue(stopped.contains("Match finished: test end") && stopped.contains("Results phase activated"), stopped);
        assertTrue(stopped.contains("Phase: §bresults") && stopped.contains("Result: §ldraw"), stopped);
        assertTrue(stopped.contains("Finish reason: §7test end"), stopped);

        String reset = host.run("/lz match reset", "/lz match");
        assertTrue(reset.contains("Match session removed") && reset.contains("No match session created"), reset);
    }

    @Test
    void createStartJoinAndPhaseCommandsRefuseWhatTheStateDoesNotAllow() {
        String none = host.run("/lz match reset", "as Bob /lz match join", "/lz match players", "/lz match stop");
        assertTrue(none.contains("[Bob] FenvanexZERO: No match session exists"), none);
        assertTrue(none.contains("[console] FenvanexZERO: No match session exists"), none);

        String create = host.run("/lz match create a1 tdm", "/lz match create nowhere team_deathmatch",
                "/lz match create a1 team_deathmatch", "/lz match create a1 team_deathmatch");
        assertTrue(create.contains("Unknown game mode: tdm") && create.contains("Unknown arena: nowhere"), create);
        assertTrue(create.contains("A match session already exists"), create);

        String waiting = host.run("/lz match start", "as Bob /lz match join", "as Carl /lz match join",
                "/lz match start", "/lz match pause", "/lz match resume", "/lz match results");
        assertTrue(waiting.contains("Connected participant count 0 is outside 2..16"), waiting);
        assertTrue(waiting.contains("Not all required players are ready: 0/2"), waiting);
        assertTrue(waiting.contains("Only a countdown or active match can be paused")
                && waiting.contains("Match is not paused")
                && waiting.contains("Results are available only after the match finishes"), waiting);

        String running = host.run("/lz match start 0 force", "as Dan /lz match join", "/lz match start");
        assertTrue(running.contains("Match started"), running);
        assertTrue(running.contains("Participants can only join while the match is waiting or paused"), running);
        assertTrue(running.contains("Match must be in waiting phase; current phase: active"), running);
        host.run("/lz match reset");
    }

    @Test
    void serverStartMovesTheLifecycleMachineToLobby() {
        assertEquals(MatchState.LOBBY, MatchManager.get().stateMachine().state());
    }
}
