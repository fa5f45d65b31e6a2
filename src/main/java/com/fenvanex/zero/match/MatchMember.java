/*
 * Immutable roster entry for one player in a match that keeps role and team consistent with each
 * other. Every constructor and each with-method goes through the canonical constructor, so the
 * spectator rule is applied again on every copy.
 */
package com.fenvanex.zero.match;

import java.util.UUID;

public record MatchMember(
        UUID playerId,
        String lastKnownName,
        MatchRole role,
        MatchTeam team,
        long joinedAt,
        boolean connected
) {
    /**
     * Blank or null names fall back to the id string and null roles become PARTICIPANT. The team
     * is then fixed from the already defaulted role, so role SPECTATOR with team RED ends up as
     * SPECTATOR.
     */
    public MatchMember {
        lastKnownName = lastKnownName == null || lastKnownName.isBlank() ? playerId.toString() : lastKnownName;
        role = role == null ? MatchRole.PARTICIPANT : role;
        team = normalizeTeam(role, team);
    }

    /** Derives the team from the role: spectators join the spectator team, everyone else starts without a team. */
    public MatchMember(UUID playerId, String lastKnownName, MatchRole role, long joinedAt, boolean connected) {
        this(playerId, lastKnownName, role,
                role == MatchRole.SPECTATOR ? MatchTeam.SPECTATOR : MatchTeam.NONE,
                joinedAt, connected);
    }

    /**
     * Leaving the spectator role drops the SPECTATOR team to NONE, and any other team is kept.
     */
    public MatchMember withRole(MatchRole newRole) {
        MatchTeam newTeam = newRole == MatchRole.SPECTATOR
                ? MatchTeam.SPECTATOR
                : team == MatchTeam.SPECTATOR ? MatchTeam.NONE : team;
        return new MatchMember(playerId, lastKnownName, newRole, newTeam, joinedAt, connected);
    }

    /**
     * Here the role follows the team, and only the SPECTATOR team makes a spectator.
     */
    public MatchMember withTeam(MatchTeam newTeam) {
        MatchTeam safeTeam = newTeam == null ? MatchTeam.NONE : newTeam;
        MatchRole newRole = safeTeam == MatchTeam.SPECTATOR
                ? MatchRole.SPECTATOR
                : MatchRole.PARTICIPANT;
        return new MatchMember(playerId, lastKnownName, newRole, safeTeam, joinedAt, connected);
    }

    public MatchMember withConnection(String name, boolean newConnected) {
        return new MatchMember(playerId, name, role, team, joinedAt, newConnected);
    }

    private static MatchTeam normalizeTeam(MatchRole role, MatchTeam team) {
        if (role == MatchRole.SPECTATOR) return MatchTeam.SPECTATOR;
        if (team == null || team == MatchTeam.SPECTATOR) return MatchTeam.NONE;
        return team;
    }
}
