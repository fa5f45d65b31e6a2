/*
 * Checks readiness toggling through /lz ready and through the ready button of the client's class
 * menu, with Bob and Carl as participants on the shared arena fixture. The first test also covers
 * refusals for a spectator, for the console and for repeated states, plus the admin reset. It also
 * checks that the countdown starts by itself once every participant is ready.
 */
package com.fenvanex.zero.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;

import org.junit.jupiter.api.Test;

class ReadyCommandsTest {
    private final TestHost host = MatchArenaFixture.host();

    @Test
    void participantsToggleReadinessAnAdminClearsItAndAllReadyStartsTheCountdown() {
        String none = host.run("/lz match reset", "as Bob /lz ready");
        assertTrue(none.contains("[Bob] §6FenvanexZERO §8» §cNo match session created"), none);
        host.run("/lz match create a1 team_deathmatch", "as Bob /lz match join", "as Carl /lz match join",
                "as Dan /lz match spec");
        // Bob's first toggle sets ready, and ready on is then refused as already set. Dan is a
        // spectator and the console is not a player, so both are refused. Bob's second toggle
        // clears ready, and the explicit off is refused as already cleared.
        String toggled = host.run("as Bob /lz ready", "as Bob /lz ready on", "as Bob /lz ready status",
                "as Dan /lz ready", "/lz ready", "as Bob /lz ready", "as Bob /lz ready off");
        assertTrue(toggled.contains("[Bob] §6FenvanexZERO §8» §aReady status confirmed"), toggled);
        assertTrue(toggled.contains("[Bob] §6FenvanexZERO §8» §cYou are already ready"), toggled);
        // Status counts only participants: Bob is the one ready of Bob and Carl, and both are
        // connected.
        assertTrue(toggled.contains("§aREADY §8| §7ready §f1§7/§f2 §8| §7connected §f2"), toggled);
        assertTrue(toggled.contains("[Dan] §6FenvanexZERO §8» §cJoin the match as a participant first"), toggled);
        assertTrue(toggled.contains("[console] §6FenvanexZERO §8» §cThis command is for players only"), toggled);
        assertTrue(toggled.contains("[Bob] §6FenvanexZERO §8» §aReady status cleared")
                && toggled.contains("[Bob] §6FenvanexZERO §8» §cReady status already cleared"), toggled);

        // Carl's ready state is wiped by the admin reset, so the players list shows him not ready.
        String reset = host.run("as Carl /lz ready on", "/lz ready reset", "/lz match players");
        assertTrue(reset.contains("Ready state cleared for all players"), reset);
        assertTrue(reset.contains("§9Carl §8[§7participant§8/§9blue§8] §8not ready"), reset);

        // With both participants ready, 40 ticks is enough for the countdown to begin without a
        // start command.
        String autoStart = host.run("as Bob /lz ready on", "as Carl /lz ready on", "tick 40", "/lz match");
        assertTrue(autoStart.contains("Phase: §bcountdown"), autoStart);
        host.run("/lz match reset");
    }

    @Test
    void theReadyButtonOfTheClassMenuSendsTheToggleToTheServer() {
        host.run("/lz match reset", "/lz match create a1 team_deathmatch", "as Bob /lz match join",
                "as Carl /lz match join", "client Bob", "tick 1", "key key.lozariszero.open_class_menu");
        // The ready button sits 34 px left of the centre of the 427×240 screen, 31 px above its bottom.
        String ready = host.run("click 240 215", "screen", "/lz match players");
        assertTrue(ready.contains("Ready status confirmed") && ready.contains("Ready: 1/2"), ready);
        assertTrue(ready.contains("Bob §8[§7participant§8/§cred§8] §aREADY"), ready);
        // A second click on the same spot toggles readiness off again.
        String cleared = host.run("click 240 215", "/lz match players");
        assertTrue(cleared.contains("Bob §8[§7participant§8/§cred§8] §8not ready"), cleared);
        host.run("/lz match reset");
    }
}
