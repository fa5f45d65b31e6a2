/*
 * Immutable vote option that pairs a rotation candidate with display names, weight, player limits,
 * tags and recent-play counters. Its compact constructor normalizes every field, so later code can
 * rely on non-null names, non-negative counts and a bounded tag list.
 */
package com.fenvanex.zero.rotation.vote;

import com.fenvanex.zero.rotation.RotationCandidate;

import java.util.List;

public record RotationVoteCandidate(
        RotationCandidate candidate,
        String mapName,
        String modeName,
        int effectiveWeight,
        int minimumPlayers,
        int maximumPlayers,
        List<String> tags,
        int recentAppearances,
        int matchesSinceLast) {
    public RotationVoteCandidate {
        candidate = candidate == null ? new RotationCandidate("", "") : candidate;
        // A null or blank name falls back to the candidate's id, so a candidate ("arena", "ctf")
        // with no names shows as "arena" and "ctf".
        mapName = mapName == null || mapName.isBlank() ? candidate.mapId() : mapName;
        modeName = modeName == null || modeName.isBlank() ? candidate.modeId() : modeName;
        effectiveWeight = Math.max(0, effectiveWeight);
        minimumPlayers = Math.max(0, minimumPlayers);
        // The maximum is raised to the already clamped minimum, so a minimum of 4 with a maximum
        // of 2 becomes 4..4.
        maximumPlayers = Math.max(minimumPlayers, maximumPlayers);
        // Null and blank tags are dropped before the cap of eight, so nine real tags plus one
        // blank keep the first eight real ones.
        tags = List.copyOf(tags == null ? List.of()
                : tags.stream().filter(tag -> tag != null && !tag.isBlank()).limit(8).toList());
        recentAppearances = Math.max(0, recentAppearances);
        // -1 is the lowest value kept, and it is also what RotationVoteSavedData.readSession
        // supplies when MatchesSinceLast is absent.
        matchesSinceLast = Math.max(-1, matchesSinceLast);
    }
}
