/*
 * A target is allied only when both ids are set and differ, and the viewer's team is playable and
 * equal to the target's, so no one is their own ally.
 */
package com.fenvanex.zero.awareness;

import com.fenvanex.zero.match.MatchTeam;

import java.util.UUID;

public final class AllyMarkerRules {
    public static boolean isAlliedTarget(UUID viewerId, MatchTeam viewerTeam,
                                         UUID targetId, MatchTeam targetTeam) {
        return viewerId != null && targetId != null && !viewerId.equals(targetId)
                && viewerTeam != null && viewerTeam.playable() && viewerTeam == targetTeam;
    }

    private AllyMarkerRules() {}
}
