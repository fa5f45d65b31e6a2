/*
 * Plays team deathmatches on the shared arena fixture with Bob on red and Carl on blue. Scores and
 * time are driven by command, and the tests read the mode status, the HUD on Bob's client and the
 * results screen. One test reaches the score limit of 50. The other lets the time run out with the
 * score tied, to check the single overtime and its draw.
 */
package com.fenvanex.zero.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;

import org.junit.jupiter.api.Test;

class ModeCommandsTest {
    private final TestHost host = MatchArenaFixture.host();

    @Test
    void teamDeathmatchEndsWhenATeamReachesTheScoreLimitAndTheClientShowsTheResults() {
        host.run("/lz match reset", "/lz match create a1 team_deathmatch", "as Bob /lz match join",
                "as Carl /lz match join", "/lz team set Bob red", "/lz team set Carl blue", "client Bob",
                "/lz match start 0 force");
        // Blue at 49 is one point short of the limit of 50, so the HUD shows 0 and 49 with the
        // result still in progress.
        String running = host.run("/lz mode", "/lz mode result", "/lz score add blue 49", "tick 5", "hud");
        assertTrue(running.contains("Runtime: §ateam_deathmatch") && running.contains("Score limit: §e50"), running);
        assertTrue(running.contains("Runtime state: §eactive") && running.contains("The mode result is not decided yet"), running);
        assertTrue(running.contains("  0\n  49\n  05:00\n  In progress / 50"), running);

        // One more point reaches 50, which ends the match by score_limit with blue as the winner.
        String won = host.run("/lz score add blue 1", "tick 2", "/lz mode result", "screen");
        assertTrue(won.contains("Match finished §8(§7score_limit§8)"), won);
        assertTrue(won.contains("[console] §fWinner: §9§lBlue") && won.contains("Final score: §c0 §8: §950"), won);
        assertTrue(won.contains("[screen] Match Results") && won.contains("Blue wins"), won);
        host.run("/lz match reset");
    }

    @Test
    void aTiedTimeLimitStartsOneOvertimeThatEndsInADraw() {
        host.run("/lz match reset", "/lz match create a1 team_deathmatch", "as Bob /lz match join",
                "as Carl /lz match join", "/lz team set Bob red", "/lz team set Carl blue", "client Bob",
                "/lz match start 0 force");
        // 6005 ticks passes the 05:00 limit (6000 ticks at 20 per second) with the score 0:0, so
        // one overtime of 02:00 starts.
        String overtime = host.run("tick 6005", "/lz match", "/lz mode", "hud");
        assertTrue(overtime.contains("[Bob] §6§lOVERTIME §8| §fScore is tied"), overtime);
        assertTrue(overtime.contains("§6Overtime: §f1 §8| §fRemaining: §e02:00"), overtime);
        assertTrue(overtime.contains("Runtime state: §eovertime §8| §fOVERTIME"), overtime);
        assertTrue(overtime.contains("  Overtime / 50"), overtime);

        // 2400 ticks covers the whole 02:00 overtime, and since the score is still tied, the match
        // ends as overtime_draw.
        String draw = host.run("tick 2400", "/lz match");
        assertTrue(draw.contains("Phase: §bresults") && draw.contains("Result: §ldraw"), draw);
        assertTrue(draw.contains("Finish reason: §7overtime_draw"), draw);
        host.run("/lz match reset");
    }
}
