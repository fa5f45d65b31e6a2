/*
 * Saved copy of one roster member's id, name, role and team, normalized so a flow session can
 * rebuild its roster from stored data.
 */
package com.fenvanex.zero.flow;

import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchTeam;

import java.util.UUID;

public record FlowMemberSnapshot(

        UUID playerId,

        String lastKnownName,

        MatchRole role,

        MatchTeam team) {

    public FlowMemberSnapshot {

        if (playerId == null) {

            throw new IllegalArgumentException("playerId is required");

        }

        // A null or blank name falls back to the UUID string.
        lastKnownName = lastKnownName == null || lastKnownName.isBlank()

                ? playerId.toString()

                : lastKnownName;

        role = role == null

                ? MatchRole.PARTICIPANT

                : role;

        // Role decides the team. A spectator always gets team SPECTATOR, and a non-spectator with
        // no team or SPECTATOR gets NONE; for example, PARTICIPANT with SPECTATOR becomes NONE.
        team = role == MatchRole.SPECTATOR

                ? MatchTeam.SPECTATOR

                : team == null || team == MatchTeam.SPECTATOR

                ? MatchTeam.NONE

                : team;

    }

    public static FlowMemberSnapshot from(

            final MatchMember member) {

        return new FlowMemberSnapshot(

                member.playerId(),

                member.lastKnownName(),

                member.role(),

                member.team());

    }

}
