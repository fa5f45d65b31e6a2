/*
 * Display-ready view of a vote: the session's identity and timing, per-option RotationVoteCard
 * entries with counts, the total, an eligibility flag, and the selected and winning candidate
 * keys. Null keys and messages become "" and a null status becomes CANCELLED.
 */
package com.fenvanex.zero.rotation.vote;

import java.util.List;
import java.util.UUID;

public record RotationVoteSnapshot(
        UUID voteId,
        UUID matchId,
        String rotationId,
        RotationVoteStatus status,
        long openedAt,
        long closesAt,
        long tieBreakSeed,
        List<RotationVoteCard> candidates,
        int totalVotes,
        boolean eligible,
        String selectedCandidateKey,
        String winnerCandidateKey,
        String message) {
    public RotationVoteSnapshot {
        rotationId = rotationId == null ? "" : rotationId;
        status = status == null ? RotationVoteStatus.CANCELLED : status;
        candidates = List.copyOf(candidates == null ? List.of() : candidates);
        totalVotes = Math.max(0, totalVotes);
        selectedCandidateKey = selectedCandidateKey == null ? "" : selectedCandidateKey;
        winnerCandidateKey = winnerCandidateKey == null ? "" : winnerCandidateKey;
        message = message == null ? "" : message;
    }

    /**
     * Checks only the status. Unlike RotationVoteSession.open(now), it does not compare against
     * closesAt.
     */
    public boolean open() { return status == RotationVoteStatus.OPEN; }
}
