/*
 * Immutable state of one rotation vote: the offered candidates, each player's chosen candidate
 * key, the timing, the tie-break seed and the outcome. withVote and close return new instances, so
 * the caller must keep the returned value, for example by passing it to RotationVoteSavedData.set.
 * The constructor replaces nulls with defaults and copies the collections into unmodifiable ones.
 */
package com.fenvanex.zero.rotation.vote;

import com.fenvanex.zero.rotation.RotationCandidate;
import com.fenvanex.zero.rotation.RotationRelaxation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public record RotationVoteSession(
        UUID voteId,
        UUID matchId,
        String rotationId,
        List<RotationVoteCandidate> candidates,
        Map<UUID, String> votes,
        long openedAt,
        long closesAt,
        long tieBreakSeed,
        RotationRelaxation relaxation,
        RotationVoteStatus status,
        RotationCandidate winner,
        String closeReason) {
    public RotationVoteSession {
        voteId = voteId == null ? UUID.randomUUID() : voteId;
        rotationId = rotationId == null ? "" : rotationId;
        candidates = List.copyOf(candidates == null ? List.of() : candidates);
        // Map.copyOf rejects null keys and values, so every vote needs both a player id and a
        // candidate key.
        votes = Map.copyOf(votes == null ? Map.of() : new LinkedHashMap<>(votes));
        relaxation = relaxation == null ? RotationRelaxation.STRICT : relaxation;
        // A missing status counts as CANCELLED, so an incomplete session is never treated as open.
        status = status == null ? RotationVoteStatus.CANCELLED : status;
        closeReason = closeReason == null ? "" : closeReason;
    }

    /**
     * The vote is open only while now is strictly before closesAt. With closesAt at 1000, a now of
     * 999 is open and a now of 1000 is not.
     */
    public boolean open(long now) { return status == RotationVoteStatus.OPEN && now < closesAt; }

    public boolean containsCandidate(String key) {
        return key != null && candidates.stream().anyMatch(candidate -> candidate.candidate().key().equals(key));
    }

    /**
     * A player's new vote replaces their earlier one. This method accepts any key;
     * containsCandidate and open are separate checks.
     */
    public RotationVoteSession withVote(UUID playerId, String candidateKey) {
        Map<UUID, String> changed = new LinkedHashMap<>(votes);
        changed.put(playerId, candidateKey);
        return new RotationVoteSession(voteId, matchId, rotationId, candidates, changed, openedAt, closesAt,
                tieBreakSeed, relaxation, status, winner, closeReason);
    }

    /**
     * Keeps the candidates and votes as they are and replaces only the status, winner and reason;
     * the constructor turns a null reason into "".
     */
    public RotationVoteSession close(RotationVoteStatus nextStatus, RotationCandidate selectedWinner, String reason) {
        return new RotationVoteSession(voteId, matchId, rotationId, candidates, votes, openedAt, closesAt,
                tieBreakSeed, relaxation, nextStatus, selectedWinner, reason);
    }
}
