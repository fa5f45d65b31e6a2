/*
 * Immutable results payload for one match: identity, map and mode labels, outcome, MVP, display
 * duration, per-player and per-class rows, and creation time. The compact constructor normalizes
 * its inputs, so no snapshot carries null or blank labels, negative scores, fewer than 20 display
 * ticks, or mutable lists. The shorter constructor is for callers with no separate runtime id.
 */
package com.fenvanex.zero.results;

import java.util.List;
import java.util.UUID;

public record MatchResultsSnapshot(
        UUID matchId,
        String mapId,
        String mapName,
        String modeId,
        String modeName,
        String runtimeId,
        String winnerTeam,
        boolean draw,
        int redScore,
        int blueScore,
        String finishReason,
        UUID mvpPlayerId,
        String mvpName,
        int displayTicks,
        List<ResultsPlayerRow> players,
        List<ResultsClassRow> classes,
        long createdAt
) {
    public MatchResultsSnapshot {
        mapId = safe(mapId, "unknown");
        // Order matters here: mapId is normalized first, so a null mapId with a blank mapName
        // gives "unknown" for both. modeName and runtimeId likewise fall back to the already
        // normalized modeId.
        mapName = safe(mapName, mapId);
        modeId = safe(modeId, "unknown");
        modeName = safe(modeName, modeId);
        runtimeId = safe(runtimeId, modeId);
        winnerTeam = safe(winnerTeam, "none");
        redScore = Math.max(0, redScore);
        blueScore = Math.max(0, blueScore);
        finishReason = finishReason == null ? "" : finishReason;
        mvpName = mvpName == null ? "" : mvpName;
        displayTicks = Math.max(20, displayTicks);
        // Copies into unmodifiable lists, so later changes to the caller's list do not show here;
        // a null element makes the copy throw.
        players = List.copyOf(players == null ? List.of() : players);
        classes = List.copyOf(classes == null ? List.of() : classes);
    }

    public MatchResultsSnapshot(
            UUID matchId,
            String mapId,
            String mapName,
            String modeId,
            String modeName,
            String winnerTeam,
            boolean draw,
            int redScore,
            int blueScore,
            String finishReason,
            UUID mvpPlayerId,
            String mvpName,
            int displayTicks,
            List<ResultsPlayerRow> players,
            List<ResultsClassRow> classes,
            long createdAt
    ) {
        this(matchId, mapId, mapName, modeId, modeName, modeId, winnerTeam, draw, redScore, blueScore,
                finishReason, mvpPlayerId, mvpName, displayTicks, players, classes, createdAt);
    }

    private static String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
