package com.fenvanex.zero.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;

import org.junit.jupiter.api.Test;

class CombatCommandsTest {
    private final TestHost host = MatchArenaFixture.host();

    @Test
    void leaderboardAndStatsListEveryRosterMemberOfTheMatch() {
        String none = host.run("/lz match reset", "/lz combat", "/lz combat bridge");
        assertTrue(none.contains("FenvanexZERO: No match session created"), none);
        assertTrue(none.contains("TaCZ bridge: §cinactive") && none.contains("registration failed: ClassNotFoundException"), none);

        host.run("/lz match create a1 team_deathmatch", "as Bob /lz match join", "as Carl /lz match join",
                "/lz match start 0 force");
        String stats = host.run("/lz combat", "as Bob /lz stats", "/lz combat stats Carl",
                "/lz stats", "/lz combat reset confirm");
        assertTrue(stats.contains("§71. §fBob §8| §a0K §c0D §b0A §8| §60 HS §8| §e0.0 dmg"), stats);
        assertTrue(stats.contains("§72. §fCarl"), stats);
        assertTrue(stats.contains("[Bob] §6Stats §fBob") && stats.contains("§6Stats §fCarl"), stats);
        assertTrue(stats.contains("FenvanexZERO: Name a player when running from the console"), stats);
        assertTrue(stats.contains("Combat stats for the current session cleared"), stats);
        host.run("/lz match reset");
    }
}
