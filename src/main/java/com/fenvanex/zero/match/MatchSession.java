/*
 * Immutable state of one match: the mode snapshot, phase and timers, roster, team lock and
 * red/blue scores. Each with-method builds a new record through copy, which keeps id, arena, map,
 * mode and createdAt and stamps updatedAt with the given timestamp. Nothing changes in place, so
 * callers must keep the returned copy.
 */
package com.fenvanex.zero.match;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public record MatchSession(
        UUID id,
        String arenaId,
        String mapId,
        MatchModeSnapshot mode,
        MatchPhase phase,
        MatchPhase pausedFrom,
        int countdownTicks,
        int remainingTicks,
        Map<UUID, MatchMember> members,
        boolean teamsLocked,
        int redScore,
        int blueScore,
        String endReason,
        String error,
        long createdAt,
        long updatedAt
) {
    /**
     * Members are copied into an unmodifiable map, with null becoming empty, and Map.copyOf
     * rejects null keys or values. Null texts become empty, a null phase becomes ERROR and scores
     * are clamped to zero. Timers are not clamped here, but withPhase and withTimers clamp them.
     */
    public MatchSession {
        members = Map.copyOf(members == null ? Map.of() : members);
        endReason = endReason == null ? "" : endReason;
        error = error == null ? "" : error;
        phase = phase == null ? MatchPhase.ERROR : phase;
        redScore = Math.max(0, redScore);
        blueScore = Math.max(0, blueScore);
    }

    /** Starts with unlocked teams and zero scores. */
    public MatchSession(UUID id, String arenaId, String mapId, MatchModeSnapshot mode, MatchPhase phase,
                        MatchPhase pausedFrom, int countdownTicks, int remainingTicks,
                        Map<UUID, MatchMember> members, String endReason, String error,
                        long createdAt, long updatedAt) {
        this(id, arenaId, mapId, mode, phase, pausedFrom, countdownTicks, remainingTicks,
                members, false, 0, 0, endReason, error, createdAt, updatedAt);
    }

    /**
     * Returns the values of the unmodifiable member map, so it cannot be used to edit the roster.
     */
    public Collection<MatchMember> roster() {
        return members.values();
    }

    public Optional<MatchMember> member(UUID playerId) {
        return Optional.ofNullable(members.get(playerId));
    }

    /**
     * Disconnected participants still count here.
     */
    public long participantCount() {
        return members.values().stream().filter(member -> member.role() == MatchRole.PARTICIPANT).count();
    }

    public long connectedParticipantCount() {
        return members.values().stream()
                .filter(member -> member.role() == MatchRole.PARTICIPANT && member.connected())
                .count();
    }

    public long spectatorCount() {
        return members.values().stream().filter(member -> member.role() == MatchRole.SPECTATOR).count();
    }

    public int teamCount(MatchTeam team) {
        return TeamRules.count(this, team);
    }

    /**
     * Only RED and BLUE keep scores, and every other team reports 0. A null team throws, as a
     * switch on a null enum does.
     */
    public int score(MatchTeam team) {
        return switch (team) {
            case RED -> redScore;
            case BLUE -> blueScore;
            default -> 0;
        };
    }

    /**
     * Adding a member whose id is already present replaces that entry, so this method serves for
     * both add and update.
     */
    public MatchSession withMember(MatchMember member, long timestamp) {
        LinkedHashMap<UUID, MatchMember> updated = new LinkedHashMap<>(members);
        updated.put(member.playerId(), member);
        return copy(phase, pausedFrom, countdownTicks, remainingTicks, updated, teamsLocked,
                redScore, blueScore, endReason, error, timestamp);
    }

    /**
     * The constructor copies the given map, so later changes to it do not reach the session.
     */
    public MatchSession withMembers(Map<UUID, MatchMember> newMembers, long timestamp) {
        return copy(phase, pausedFrom, countdownTicks, remainingTicks, newMembers, teamsLocked,
                redScore, blueScore, endReason, error, timestamp);
    }

    /**
     * Removing an absent id still returns a copy with a new updatedAt.
     */
    public MatchSession withoutMember(UUID playerId, long timestamp) {
        LinkedHashMap<UUID, MatchMember> updated = new LinkedHashMap<>(members);
        updated.remove(playerId);
        return copy(phase, pausedFrom, countdownTicks, remainingTicks, updated, teamsLocked,
                redScore, blueScore, endReason, error, timestamp);
    }

    /**
     * Replaces the phase, pausedFrom, both timers and both texts together. Negative timers become
     * 0, so a remaining time of -3 ticks is stored as 0.
     */
    public MatchSession withPhase(MatchPhase newPhase, MatchPhase newPausedFrom,
                                  int newCountdownTicks, int newRemainingTicks,
                                  String newEndReason, String newError, long timestamp) {
        return copy(newPhase, newPausedFrom, Math.max(0, newCountdownTicks), Math.max(0, newRemainingTicks),
                members, teamsLocked, redScore, blueScore, newEndReason, newError, timestamp);
    }

    public MatchSession withTimers(int newCountdownTicks, int newRemainingTicks, long timestamp) {
        return copy(phase, pausedFrom, Math.max(0, newCountdownTicks), Math.max(0, newRemainingTicks),
                members, teamsLocked, redScore, blueScore, endReason, error, timestamp);
    }

    public MatchSession withTeamsLocked(boolean locked, long timestamp) {
        return copy(phase, pausedFrom, countdownTicks, remainingTicks, members, locked,
                redScore, blueScore, endReason, error, timestamp);
    }

    public MatchSession withScores(int newRedScore, int newBlueScore, long timestamp) {
        return copy(phase, pausedFrom, countdownTicks, remainingTicks, members, teamsLocked,
                Math.max(0, newRedScore), Math.max(0, newBlueScore),
                endReason, error, timestamp);
    }

    /**
     * Single path for all with-methods, so a new field must be passed through here and in every
     * caller, or it would be reset on each update.
     */
    private MatchSession copy(MatchPhase newPhase, MatchPhase newPausedFrom,
                              int newCountdownTicks, int newRemainingTicks,
                              Map<UUID, MatchMember> newMembers, boolean newTeamsLocked,
                              int newRedScore, int newBlueScore, String newEndReason,
                              String newError, long timestamp) {
        return new MatchSession(id, arenaId, mapId, mode, newPhase, newPausedFrom,
                newCountdownTicks, newRemainingTicks, newMembers, newTeamsLocked,
                newRedScore, newBlueScore, newEndReason, newError, createdAt, timestamp);
    }
}
