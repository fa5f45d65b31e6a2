/*
 * Carries the same fields and clamps as RotationVoteCandidate plus a vote count, and serves as the
 * per-option entry of RotationVoteSnapshot.
 */
package com.fenvanex.zero.rotation.vote;

import com.fenvanex.zero.rotation.RotationCandidate;

import java.util.List;

/**
 * One presentation-ready vote option.
 */
public record RotationVoteCard(
        RotationCandidate candidate,
        String mapName,
        String modeName,
        int effectiveWeight,
        int minimumPlayers,
        int maximumPlayers,
        List<String> tags,
        int recentAppearances,
        int matchesSinceLast,
        int votes) {
    public RotationVoteCard {
        candidate = candidate == null ? new RotationCandidate("", "") : candidate;
        mapName = mapName == null || mapName.isBlank() ? candidate.mapId() : mapName;
        modeName = modeName == null || modeName.isBlank() ? candidate.modeId() : modeName;
        effectiveWeight = Math.max(0, effectiveWeight);
        minimumPlayers = Math.max(0, minimumPlayers);
        maximumPlayers = Math.max(minimumPlayers, maximumPlayers);
        // Unlike RotationVoteCandidate, tags are taken as given, with no blank filtering and no
        // cap. List.copyOf rejects null elements, so the list passed in must not contain nulls.
        tags = List.copyOf(tags == null ? List.of() : tags);
        recentAppearances = Math.max(0, recentAppearances);
        matchesSinceLast = Math.max(-1, matchesSinceLast);
        // Negative counts become 0, which keeps the sum of all cards comparable with
        // RotationVoteSnapshot.totalVotes, also clamped at 0.
        votes = Math.max(0, votes);
    }
}
