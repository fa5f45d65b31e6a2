/*
 * Checks the pure Team Deathmatch decisions: finishing on the score limit, the single overtime on
 * a tied expiry, converting overtime seconds to ticks, and the leader on equal scores.
 */
package com.fenvanex.zero.mode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.TeamDeathmatchDecision.Type;

import org.junit.jupiter.api.Test;

class TeamDeathmatchRulesTest {
    @Test
    void scoreLimitFinishesForTheLeaderOrDrawsOnATie() {
        // Scores are red then blue then the limit; the match continues until one side reaches the
        // limit.
        assertEquals(Type.CONTINUE, TeamDeathmatchRules.scoreDecision(29, 10, 30).type());
        // A limit of 0 turns score finishing off, so even 99 to 0 continues.
        assertEquals(Type.CONTINUE, TeamDeathmatchRules.scoreDecision(99, 0, 0).type());
        TeamDeathmatchDecision blue = TeamDeathmatchRules.scoreDecision(12, 30, 30);
        assertEquals(Type.FINISH_WINNER, blue.type());
        assertEquals(MatchTeam.BLUE, blue.winner());
        assertEquals("score_limit", blue.reason());
        // When both sides are at or above the limit, the higher score wins, so 31 to 30 goes to
        // red.
        assertEquals(MatchTeam.RED, TeamDeathmatchRules.scoreDecision(31, 30, 30).winner());
        assertEquals("score_limit_tie", TeamDeathmatchRules.scoreDecision(30, 30, 30).reason());
    }

    @Test
    void aTiedExpiryGetsOneOvertimeAndThenDraws() {
        // A tie at expiry with the third argument true and 120 seconds given starts overtime of
        // 120 × 20 = 2400 ticks.
        TeamDeathmatchDecision overtime = TeamDeathmatchRules.timeDecision(5, 5, true, 120, false);
        assertEquals(Type.START_OVERTIME, overtime.type());
        assertEquals(2400, overtime.nextTimerTicks());
        // A huge second count is capped at the largest multiple of 20 that fits in an int, so the
        // tick count does not overflow.
        assertEquals(Integer.MAX_VALUE / 20 * 20,
                TeamDeathmatchRules.timeDecision(0, 0, true, Integer.MAX_VALUE, false).nextTimerTicks());
        // A tie that lasts through overtime, shown by the last argument being true, ends as a
        // draw.
        assertEquals("overtime_draw", TeamDeathmatchRules.timeDecision(5, 5, true, 120, true).reason());
        // A false third argument or an overtime length of 0 ends the tie as a draw at once.
        assertEquals("time_limit_draw", TeamDeathmatchRules.timeDecision(5, 5, false, 120, false).reason());
        assertEquals("time_limit_draw", TeamDeathmatchRules.timeDecision(5, 5, true, 0, false).reason());
        // A lead when overtime expires wins the match, with its own reason.
        TeamDeathmatchDecision late = TeamDeathmatchRules.timeDecision(6, 5, true, 120, true);
        assertEquals(MatchTeam.RED, late.winner());
        assertEquals("overtime_time_limit", late.reason());
        assertEquals(MatchTeam.NONE, TeamDeathmatchRules.leader(3, 3));
    }
}
