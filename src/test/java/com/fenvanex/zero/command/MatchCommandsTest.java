/*
 * Drives the match session commands on the shared arena fixture. It covers creating a session on
 * a1, editing the roster, readiness, countdown, pause, stop, results and reset. It also covers
 * what the server enforces on players during a match: food, block protection and external
 * containers. All tests share one session slot, and a second create is refused while a session
 * exists. For that reason each test starts with /lz match reset, and most end with one too.
 */
package com.fenvanex.zero.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchState;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class MatchCommandsTest {
    private final TestHost host = MatchArenaFixture.host();

    @Test
    void matchRunsFromCreateThroughCountdownPauseStopAndResultsToReset() {
        // Eve is added as a spectator and removed by the admin, so her own leave fails because she
        // is no longer in the roster. Bob, Carl and Dan remain, which gives the count of 3 in the
        // players list.
        String created = host.run("/lz match reset", "/lz match create a1 team_deathmatch",
                "as Bob /lz match join", "as Carl /lz match join", "as Dan /lz match spec", "/lz match add Eve spec",
                "/lz match remove Eve", "as Eve /lz match leave", "/lz match players");
        assertTrue(created.contains("Match created:") && created.contains("| arena a1 | mode team_deathmatch"), created);
        assertTrue(created.contains("Bob joined as participant | team") && created.contains("Dan joined as spectator"), created);
        assertTrue(created.contains("Eve joined as spectator") && created.contains("Eve left the match roster"), created);
        assertTrue(created.contains("[Eve] FenvanexZERO: Player is not in the match roster"), created);
        assertTrue(created.contains("Match participants §7(3)"), created);

        // Both participants are ready, so start 2 begins a two-second countdown.
        String started = host.run("as Bob /lz ready", "as Carl /lz ready", "/lz match start 2", "/lz match");
        assertTrue(started.contains("Countdown started: 2 seconds") && started.contains("Phase: §bcountdown"), started);
        assertTrue(started.contains("Until start: §e00:02"), started);
        // Forty-five ticks is past the 40 ticks of a two-second countdown at 20 ticks per second,
        // so the match is active with its clock still at 05:00.
        String active = host.run("tick 45", "/lz match");
        assertTrue(active.contains("Phase: §bactive") && active.contains("Match time: §e05:00"), active);

        // The 40 ticks spent paused do not move the phase, and resume returns the match to active.
        String paused = host.run("/lz match pause", "/lz match", "tick 40", "/lz match resume", "/lz match");
        assertTrue(paused.contains("Match paused") && paused.contains("paused §8← §7active"), paused);
        assertTrue(paused.contains("Match resumed: active") && paused.contains("Phase: §bactive"), paused);

        String stopped = host.run("/lz match stop test end", "/lz match results", "/lz match");
        assertTrue(stopped.contains("Match finished: test end") && stopped.contains("Results phase activated"), stopped);
        // Stopped with no score on either side, the match ends as a draw and keeps the given
        // reason.
        assertTrue(stopped.contains("Phase: §bresults") && stopped.contains("Result: §ldraw"), stopped);
        assertTrue(stopped.contains("Finish reason: §7test end"), stopped);

        String reset = host.run("/lz match reset", "/lz match");
        assertTrue(reset.contains("Match session removed") && reset.contains("No match session created"), reset);
    }

    @Test
    void createStartJoinAndPhaseCommandsRefuseWhatTheStateDoesNotAllow() {
        // Without a session, a player's join and the console's stop are refused with the same
        // message.
        String none = host.run("/lz match reset", "as Bob /lz match join", "/lz match players", "/lz match stop");
        assertTrue(none.contains("[Bob] FenvanexZERO: No match session exists"), none);
        assertTrue(none.contains("[console] FenvanexZERO: No match session exists"), none);

        String create = host.run("/lz match create a1 tdm", "/lz match create nowhere team_deathmatch",
                "/lz match create a1 team_deathmatch", "/lz match create a1 team_deathmatch");
        assertTrue(create.contains("Unknown game mode: tdm") && create.contains("Unknown arena: nowhere"), create);
        assertTrue(create.contains("A match session already exists"), create);

        // Start before anyone joins sees 0 connected participants against the 2..16 range. With
        // Bob and Carl joined but not ready, it fails on 0/2 ready.
        String waiting = host.run("/lz match start", "as Bob /lz match join", "as Carl /lz match join",
                "/lz match start", "/lz match pause", "/lz match resume", "/lz match results");
        assertTrue(waiting.contains("Connected participant count 0 is outside 2..16"), waiting);
        assertTrue(waiting.contains("Not all required players are ready: 0/2"), waiting);
        assertTrue(waiting.contains("Only a countdown or active match can be paused")
                && waiting.contains("Match is not paused")
                && waiting.contains("Results are available only after the match finishes"), waiting);

        // force starts the match at once with countdown 0 even though nobody is ready. After that,
        // Dan cannot join an active match, and a plain start is refused outside the waiting phase.
        String running = host.run("/lz match start 0 force", "as Dan /lz match join", "/lz match start");
        assertTrue(running.contains("Match started"), running);
        assertTrue(running.contains("Participants can only join while the match is waiting or paused"), running);
        assertTrue(running.contains("Match must be in waiting phase; current phase: active"), running);
        host.run("/lz match reset");
    }

    @Test
    void participantsAreHeldAtFood17AndRefusedBreadWhileASpectatorEats() {
        // Dan, hit before he joins, heals by himself and that uses up a food point, so he can eat.
        host.run("/lz match reset", "/lz match create a1 team_deathmatch", "attack Bob Dan 6", "as Bob /lz match join",
                "as Dan /lz match spec", "give Bob minecraft:bread", "give Dan minecraft:bread", "tick 200");
        // After 200 ticks, Bob as a participant stays at food 17 with his bread untouched, while
        // Dan as a spectator has eaten his.
        String out = host.run("use Bob", "use Dan", "tick 40", "player Bob");
        assertTrue(out.contains("food 17, saturation 0.0 | survival | slot 0\n  slot 0: minecraft:bread x1"), out);
        out = host.run("player Dan", "/lz match reset");
        assertTrue(out.contains("[player] Dan at") && !out.contains("bread"), out);
    }

    @Test
    void mapProtectionRefusesANonOperatorsBreakInTheActiveArenaWhileAnOperatorBreaksOutside() {
        ServerLevel level = host.launcher().server().m_129783_();
        // The break comes after the spawn protection.
        host.run("/lz match reset", "as Bob /lz config dust break off", "/lz match create a1 team_deathmatch",
                "as Bob /lz match join", "as Carl /lz match join", "/lz match start 0 force", "tick 120",
                "place Bob 104 64 104 minecraft:stone", "place Bob 30 64 30 minecraft:stone");
        // Carl loses operator status so the protection applies to him inside the arena near (100,
        // 100). Bob's break at (30, 64, 30) lies outside the arena and is allowed. Carl is made
        // operator again afterwards.
        String out = host.run("deop Carl", "break Carl 104 64 104", "break Bob 30 64 30", "op Carl");
        assertTrue(out.contains("Made Carl no longer a server operator"), out);
        assertTrue(out.contains("[Carl] §cBlock damage is disabled on map dust"), out);
        assertEquals(Blocks.f_50069_, level.m_8055_(new BlockPos(104, 64, 104)).m_60734_());
        assertTrue(level.m_8055_(new BlockPos(30, 64, 30)).m_60795_());
        // The map's break setting is switched back on so later tests on dust keep block damage.
        host.run("/lz match reset", "as Bob /lz config dust break on");
    }

    @Test
    void aParticipantWithAMatchKitHasAnOpenedChestClosedWithTheMessage() {
        // Carl's player object is fetched up front so it can be inspected after he tries to open
        // the chest.
        ServerPlayer carl = host.launcher().server().m_6846_().m_11255_("Carl");
        String out = host.run("/lz match reset", "/lz match create a1 team_deathmatch", "as Bob /lz match join",
                "as Carl /lz match join", "/lz match start 0 force", "tick 120", "place Bob 102 64 102 minecraft:chest",
                "useon Carl 102 64 102");
        assertTrue(out.contains("[Carl] §cExternal containers are unavailable with the match kit"), out);
        assertSame(carl.f_36095_, carl.f_36096_);
        host.run("/lz match reset");
    }

    @Test
    void serverStartMovesTheLifecycleMachineToLobby() {
        // The check relies only on the server having started; no match command runs before it.
        assertEquals(MatchState.LOBBY, MatchManager.get().stateMachine().state());
    }
}
