/*
 * Exercises the team choice, balancing, locking and score commands on the shared match arena
 * fixture. It also covers the participant limit taken from the map config, and whether scoreboard
 * teams block melee between teammates. Each test begins with a match reset and create, so neither
 * depends on the other.
 */
package com.fenvanex.zero.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;

import org.junit.jupiter.api.Test;

class TeamCommandsTest {
    private final TestHost host = MatchArenaFixture.host();

    @Test
    void playersPickTeamsWithinTheLimitAndAdminsBalanceLockAndScore() {
        host.run("/lz match reset", "/lz match create a1 team_deathmatch", "as Bob /lz match join",
                "as Carl /lz match join", "as Dan /lz match join", "as Eve /lz match spec");
        // Traced: Bob and Dan on red with Carl on blue makes 2:1. Dan moves to blue for 1:2, and
        // Bob moving too would make 0:3, so he is refused. Eve's auto goes to the smaller red side
        // for 2:2.
        String picks = host.run("/lz team set Bob red", "/lz team set Carl blue", "/lz team set Dan red",
                "as Dan /lz team blue", "as Bob /lz team blue", "as Eve /lz team auto", "/lz team");
        assertTrue(picks.contains("[Dan] §6FenvanexZERO §8» §aDan → blue"), picks);
        assertTrue(picks.contains("[Bob] FenvanexZERO: Switching would unbalance the teams"), picks);
        assertTrue(picks.contains("[Eve] §6FenvanexZERO §8» §aEve → red"), picks);
        assertTrue(picks.contains("§cRed §7(2) §f0 §8: §f0 §9Blue §7(2)"), picks);

        // Setting Eve to blue makes 1:3, which balance evens out to 2:2; spec is then refused
        // while the teams are locked.
        String balance = host.run("/lz team set Eve blue", "/lz team balance", "/lz team lock",
                "as Bob /lz team spec", "/lz team unlock");
        assertTrue(balance.contains("Teams balanced: red 2, blue 2"), balance);
        assertTrue(balance.contains("[Bob] FenvanexZERO: Teams are locked") && balance.contains("Teams unlocked"), balance);

        // Red goes from 0 to 5; blue is set to 3, then 3 − 1 = 2; reset then returns both to 0:0.
        String score = host.run("/lz score add red 5", "/lz score set blue 3", "/lz score add blue -1", "/lz score",
                "/lz score reset", "/lz score");
        assertTrue(score.contains("Score: red 5 : 2 blue") && score.contains("§cRed §f5 §8: §f2 §9Blue"), score);
        assertTrue(score.contains("Team score reset") && score.contains("§cRed §f0 §8: §f0 §9Blue"), score);
        assertTrue(score.contains("Mode limit: §f50"), score);

        // With the map's two places taken, a spectator can't ask their way onto a team.
        try {
            // players 1 2 caps the map at two participants. Bob and Carl take both places, so
            // Eve's team pick and her join are both refused.
            String full = host.run("as Bob /lz config dust players 1 2", "/lz match reset", "/lz match create a1 team_deathmatch",
                    "as Bob /lz match join", "as Carl /lz match join", "as Eve /lz match spec", "as Eve /lz team red", "as Eve /lz match join", "/lz team");
            assertTrue(full.contains("[Eve] FenvanexZERO: Participant limit reached") && full.contains("§8Spectators §7(1)"), full);
            assertTrue(full.contains("[Eve] FenvanexZERO: The participant limit has been reached"), full);
        } finally {
            // Runs in finally so the cap returns to 1–16 even if an assertion fails.
            host.run("as Bob /lz config dust players 1 16");
        }
    }

    @Test
    void scoreboardTeamsStopMeleeBetweenTeammatesButNotAcrossTeams() {
        host.run("/lz match reset", "/lz match create a1 team_deathmatch", "as Bob /lz match join",
                "as Carl /lz match join", "as Dan /lz match join", "as Eve /lz match join",
                "/lz team set Bob red", "/lz team set Dan red", "/lz team set Carl blue", "/lz team set Eve blue",
                "/lz match start 0 force", "tick 80");
        // Bob and Dan are both red, so the hit must leave Dan alive; Carl, on blue, then kills
        // him.
        String teammate = host.run("attack Bob Dan 30", "/lz spawn");
        assertFalse(teammate.contains("[Dan] §eYou died"), teammate);
        assertTrue(teammate.contains("§cDan §8: §falive"), teammate);
        String enemy = host.run("attack Carl Dan 30", "/lz spawn");
        assertTrue(enemy.contains("[Dan] §eYou died") && enemy.contains("§cDan §8: §fwaiting"), enemy);
        host.run("/lz match reset");
    }
}
