/*
 * Checks team balancing, the choice of the smaller team, and the checks before a team match can
 * start, using hand-built sessions for a two-team deathmatch mode.
 */
package com.fenvanex.zero.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TeamRulesTest {
    private static final MatchModeSnapshot TDM = new MatchModeSnapshot("team_deathmatch", "TDM", true,
            "team_deathmatch", 2, 16, 2, 50, 300, false, true, false);

    /**
     * The LinkedHashMap keeps the order the members are given in, so a session's roster follows
     * the argument list; a repeated player ID would replace the earlier entry.
     */
    private static MatchSession session(MatchMember... members) {
        Map<UUID, MatchMember> roster = new LinkedHashMap<>();
        for (MatchMember member : members) roster.put(member.playerId(), member);
        return new MatchSession(UUID.randomUUID(), "a1", "dust", TDM, MatchPhase.WAITING, null, 0, 0, roster, "", "", 0, 0);
    }

    /**
     * n sets a predictable UUID, the name and the int field that orders joiners, so a higher n
     * means a later joiner.
     */
    private static MatchMember member(int n, MatchTeam team, boolean connected) {
        return new MatchMember(new UUID(0, n), "p" + n, MatchRole.PARTICIPANT, team, n, connected);
    }

    @Test
    void balanceKeepsEarlierJoinersAndMovesTheLatestFromTheLargerTeam() {
        // Four red against one blue: only player 4, the latest red joiner, moves, giving 3 to 2;
        // the spectator is left out of the five assignments.
        TeamBalancePlan plan = TeamRules.balancedAssignments(session(member(1, MatchTeam.RED, true),
                member(2, MatchTeam.RED, true), member(3, MatchTeam.RED, true), member(4, MatchTeam.RED, true),
                member(5, MatchTeam.BLUE, true),
                new MatchMember(new UUID(0, 6), "spec", MatchRole.SPECTATOR, MatchTeam.SPECTATOR, 6, true)));
        assertEquals(3, plan.redCount());
        assertEquals(2, plan.blueCount());
        assertEquals(MatchTeam.BLUE, plan.assignments().get(new UUID(0, 4)));
        assertEquals(MatchTeam.RED, plan.assignments().get(new UUID(0, 1)));
        assertEquals(5, plan.assignments().size());

        // Player 2, unassigned, goes to red next to the single blue player, and the final counts
        // differ by at most one.
        TeamBalancePlan fill = TeamRules.balancedAssignments(session(member(1, MatchTeam.BLUE, true),
                member(2, MatchTeam.NONE, true), member(3, MatchTeam.NONE, true)));
        assertEquals(MatchTeam.RED, fill.assignments().get(new UUID(0, 2)));
        assertTrue(Math.abs(fill.redCount() - fill.blueCount()) <= 1);
    }

    @Test
    void smallerTeamIgnoresTheMovingPlayerAndStartNeedsBothTeamsWithinTheAllowedGap() {
        MatchSession twoOne = session(member(1, MatchTeam.RED, true), member(2, MatchTeam.RED, true),
                member(3, MatchTeam.BLUE, true));
        // Player 9 is not in the session, so nothing is left out and blue, with one player, is the
        // smaller team.
        assertEquals(MatchTeam.BLUE, TeamRules.smallerTeam(twoOne, new UUID(0, 9)));
        // Leaving out player 3 (blue) gives red 2 and blue 0, so blue is still the smaller team.
        assertEquals(MatchTeam.BLUE, TeamRules.smallerTeam(twoOne, new UUID(0, 3)));

        // An empty string means no problem; a 2 to 1 split is within an allowed gap of 1.
        assertEquals("", TeamRules.startProblem(twoOne, 1));
        // A negative gap is reported as 0, so the same 2 to 1 split is refused.
        assertTrue(TeamRules.startProblem(twoOne, -1).contains("допустимая разница 0"));
        // A connected member with no team blocks the start and is counted in the message.
        assertTrue(TeamRules.startProblem(session(member(1, MatchTeam.RED, true), member(2, MatchTeam.NONE, true)), 1)
                .startsWith("Подключённых участников без команды: 1"));
        // A disconnected player neither blocks nor fills a team.
        assertTrue(TeamRules.startProblem(session(member(1, MatchTeam.RED, true), member(2, MatchTeam.BLUE, false),
                member(3, MatchTeam.NONE, false)), 1).startsWith("Для командного режима нужны игроки в обеих командах"));
    }
}
