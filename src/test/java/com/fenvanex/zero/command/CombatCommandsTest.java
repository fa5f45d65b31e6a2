/*
 * Runs Team Deathmatch on arena a1 of a shared host and checks combat commands and gun damage. The
 * checks cover the leaderboard and stats for every roster member, kills credited in stats, score,
 * kill feed and death recap, a doubled head shot, and a shot ignored during the countdown. Shots
 * are made by placing and aiming players with tp and then sending use. The start helper sets up
 * the same four-player match each time, and each test resets the match at its end.
 */
package com.fenvanex.zero.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CombatCommandsTest {
    // Bob stands 4 blocks west of Dan and looks east at Dan's body, or with a level look at his head.
    private static final String BOB_AIMS_AT_BODY = "tp Bob 102 64 104 -90 10";
    /**
     * Pitch 0 keeps Bob's look level at head height, where the body line's pitch 10 aims lower.
     * Dan stands at 106 facing back toward Bob.
     */
    private static final String BOB_AIMS_AT_HEAD = "tp Bob 102 64 104 -90 0";
    private static final String DAN_STANDS = "tp Dan 106 64 104 90 0";

    /**
     * The commands below expect arena a1 and the players Bob, Carl, Dan and Eve on this host.
     */
    private final TestHost host = MatchArenaFixture.host();

    @Test
    void leaderboardAndStatsListEveryRosterMemberOfTheMatch() {
        // After the reset there is no session, while the bridge status still reports TaCZ's native
        // event bridge as active.
        String none = host.run("/lz match reset", "/lz combat", "/lz combat bridge");
        assertTrue(none.contains("FenvanexZERO: No match session created"), none);
        assertTrue(none.contains("TaCZ bridge: §aactive") && none.contains("native TaCZ event bridge active"), none);

        // Only Bob and Carl join, and the match starts at once, forced.
        host.run("/lz match create a1 team_deathmatch", "as Bob /lz match join", "as Carl /lz match join",
                "/lz match start 0 force");
        String stats = host.run("/lz combat", "as Bob /lz stats", "/lz combat stats Carl",
                "/lz stats", "/lz combat reset confirm");
        assertTrue(stats.contains("§71. §fBob §8| §a0K §c0D §b0A §8| §60 HS §8| §e0.0 dmg"), stats);
        assertTrue(stats.contains("§72. §fCarl"), stats);
        assertTrue(stats.contains("[Bob] §6Stats §fBob") && stats.contains("§6Stats §fCarl"), stats);
        // /lz stats from the console without a name is refused, and combat reset runs with
        // confirm.
        assertTrue(stats.contains("FenvanexZERO: Name a player when running from the console"), stats);
        assertTrue(stats.contains("Combat stats for the current session cleared"), stats);
        host.run("/lz match reset");
    }

    @Test
    void gunKillsAreCreditedInStatsScoreKillFeedAndRecapAndEndTheMatchAtItsScoreLimit() throws IOException {
        // The starter mode file's score limit is lowered from 50 to 2 and restored at the end.
        // Each change is followed by a data reload so the loaded mode matches the file.
        Path mode = host.runDir().resolve("config/lozariszero/modes/starter_team_deathmatch.json");
        Files.writeString(mode, Files.readString(mode).replace("\"scoreLimit\": 50", "\"scoreLimit\": 2"));
        // Dan becomes the local client, so his kill feed and death recap appear in the hud output.
        host.run("/lz data reload", "client Dan");
        start(1);
        // Carl hits Dan once from the north, then Bob's third body shot kills him: 6 + 6 + 6 + 6 of his 20 health.
        String out = host.run(BOB_AIMS_AT_BODY, "tp Carl 106 64 100 0 10", DAN_STANDS, "tp Eve 110 64 110",
                "use Carl", "use Bob", "use Bob", "use Bob", "tick 1", "hud", "/lz combat top", "/lz stats Bob", "/lz match");
        assertTrue(out.contains("[Dan] §eYou died") && out.contains("[Carl] §bKill assist"), out);
        // Bob's three body shots at 6 each make 18 damage and the kill. Carl's single 6 earns the
        // assist, and Red leads 1 to 0.
        assertTrue(out.contains("§71. §fBob §8| §a1K §c0D §b0A §8| §60 HS §8| §e18.0 dmg"), out);
        assertTrue(out.contains("§fCarl §8| §a0K §c0D §b1A §8| §60 HS §8| §e6.0 dmg")
                && out.contains("§fDan §8| §a0K §c1D"), out);
        assertTrue(out.contains("Shots / hits / accuracy: §f3 §8/ §f3") && out.contains("Last weapon: §ftacz:m4a1"), out);
        assertTrue(out.contains("Score: §c1 §8: §90"), out);
        // Dan's client: the kill feed and the death recap.
        assertTrue(out.contains("  Bob\n    [m4a1]  →  \n  Dan\n"), out);
        assertTrue(out.contains("  Killed by\n  Bob\n  m4a1  •  4.0 m\n"), out);

        // Eve, moved to Dan's spot, takes four body shots, 24 against her 20 health. That gives
        // Red its second point and reaches the limit of 2.
        out = host.run("tp Eve 106 64 104 90 0", "use Bob", "use Bob", "use Bob", "use Bob", "tick 1", "/lz match");
        assertTrue(out.contains("[Bob] §cMatch finished §8(§7score_limit§8)"), out);
        assertTrue(out.contains("§c§lVICTORY: Red §8| §c2 §8: §90"), out);
        // Switches the client back to Bob.
        host.run("/lz match reset", "client Bob");
        Files.writeString(mode, Files.readString(mode).replace("\"scoreLimit\": 2", "\"scoreLimit\": 50"));
        host.run("/lz data reload");
    }

    @Test
    void aHeadShotDoublesTheDamageAndCountsForTheKiller() {
        start(1);
        // Two head shots at 12 each, double the body's 6, deal 24 and kill Dan. Bob's line shows
        // the head-shot kill.
        String out = host.run(BOB_AIMS_AT_HEAD, DAN_STANDS, "use Bob", "use Bob", "/lz combat top");
        assertTrue(out.contains("§fBob §8| §a1K §c0D §b0A §8| §61 HS §8| §e24.0 dmg"), out);
        host.run("/lz match reset");
    }

    @Test
    void aShotDuringTheCountdownDoesNothing() {
        start(5);
        // After tick 20 the five-second countdown is still running. The gun still holds 30 rounds
        // and Dan keeps full health, so the shot had no effect.
        String out = host.run("tick 20", BOB_AIMS_AT_HEAD, DAN_STANDS, "use Bob", "player Bob", "player Dan");
        assertTrue(out.contains("GunId:\"tacz:m4a1\"") && out.contains("GunCurrentAmmoCount:30,"), out);
        assertTrue(out.contains("[player] Dan at 106.0 64.0 104.0 (yaw 90, pitch 0) | health 20.0/20.0"), out);
        host.run("/lz match reset");
    }

    /** Team Deathmatch on a1, Bob and Carl red, Dan and Eve blue, all ready; then the countdown and spawn protection. */
    private void start(int countdownSeconds) {
        // Teams are set explicitly so each player's side is known. With a one-second countdown,
        // tick 100 runs past it and the spawn protection. Longer countdowns are left running for
        // the caller.
        String out = host.run("/lz match reset", "/lz match create a1 team_deathmatch", "as Bob /lz match join",
                "as Carl /lz match join", "as Dan /lz match join", "as Eve /lz match join", "/lz team set Bob red",
                "/lz team set Carl red", "/lz team set Dan blue", "/lz team set Eve blue", "as Bob /lz ready",
                "as Carl /lz ready", "as Dan /lz ready", "as Eve /lz ready", "/lz match start " + countdownSeconds,
                countdownSeconds == 1 ? "tick 100" : "");
        // Only the countdown start is checked here.
        assertTrue(out.contains("Countdown started"), out);
    }
}
