/*
 * Runs the spawn commands on the shared match arena fixture. One test runs spawn check both with
 * and without a match session. Another plays a team deathmatch where Bob is killed, waits as a
 * spectator and respawns at his team marker, then respawns a player by name from the console. Each
 * test resets the match at its start and end.
 */
package com.fenvanex.zero.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;

import org.junit.jupiter.api.Test;

class SpawnCommandsTest {
    private final TestHost host = MatchArenaFixture.host();

    @Test
    void spawnCheckPassesWithItsWarningsAndMarkersAreCounted() {
        String none = host.run("/lz match reset", "/lz spawn check");
        assertTrue(none.contains("FenvanexZERO: No match session created"), none);
        String check = host.run("/lz match create a1 team_deathmatch", "as Bob /lz match join",
                "as Carl /lz match join", "/lz spawn check", "/lz spawn markers");
        assertTrue(check.contains("§aSpawn points ready"), check);
        assertTrue(check.contains("§eWarning: §fNo spectator marker; arena waiting point will be used as fallback"), check);
        // The fixture has one red and one blue marker but no ffa or spectator marker, which is why
        // the check passes with only a warning.
        assertTrue(check.contains("§fred=1 §8| §fblue=1 §8| §fffa=0 §8| §fspectator=0"), check);
        host.run("/lz match reset");
    }

    @Test
    void aKilledParticipantWaitsAsSpectatorAndRespawnsOnItsTeamSpawn() {
        host.run("/lz match reset", "/lz match create a1 team_deathmatch", "as Bob /lz match join",
                "as Carl /lz match join", "/lz team set Bob red", "/lz team set Carl blue");
        String started = host.run("/lz match start 0 force", "/lz spawn");
        assertTrue(started.contains("§cBob §8: §fprotected §8| §f3.0 s §8| §7spawn_red_01"), started);
        // Worked: protection lasts 3.0 s, which is 60 ticks at 20 per second, so after 80 ticks
        // Carl's attack can kill Bob.
        String death = host.run("tick 80", "attack Carl Bob 30", "/lz spawn");
        assertTrue(death.contains("[Bob] §eYou died. Respawning in §f5.0 s"), death);
        assertTrue(death.contains("§cBob §8: §fwaiting §8| §f5.0 s §8| §7spectator"), death);
        // 100 ticks cover the 5.0 s respawn delay; Bob comes back at spawn_red_01 and is protected
        // again.
        String respawn = host.run("tick 100", "/lz spawn");
        assertTrue(respawn.contains("[Bob] §aSpawn point: §fspawn_red_01"), respawn);
        assertTrue(respawn.contains("§cBob §8: §fprotected"), respawn);

        String now = host.run("tp Carl 0 64 0", "/lz spawn now Carl", "/lz spawn now", "/lz spawn");
        assertTrue(now.contains("§aCarl spawned at spawn_blue_01"), now);
        assertTrue(now.contains("FenvanexZERO: Name a player when running from the console"), now);
        assertTrue(now.contains("§9Carl §8: §fprotected §8| §f3.0 s §8| §7spawn_blue_01"), now);
        host.run("/lz match reset");
    }
}
