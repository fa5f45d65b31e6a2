/*
 * Immutable snapshot of one match's economy: player ledgers keyed by UUID, loss streaks for the
 * red and blue sides, a settled completed-rounds counter, and a timestamp. Updates return new
 * snapshots.
 */
package com.fenvanex.zero.economy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public record RoundEconomyState(
        UUID matchId,
        Map<UUID, RoundEconomyPlayerState> players,
        int redLossStreak,
        int blueLossStreak,
        int lastSettledCompletedRounds,
        long updatedAt
) {
    /**
     * Map.copyOf makes players unmodifiable (a null map becomes empty) and throws on null keys or
     * values; negative counters become 0.
     */
    public RoundEconomyState {
        players = Map.copyOf(players == null ? Map.of() : players);
        redLossStreak = Math.max(0, redLossStreak);
        blueLossStreak = Math.max(0, blueLossStreak);
        lastSettledCompletedRounds = Math.max(0, lastSettledCompletedRounds);
    }

    public static RoundEconomyState fresh(UUID matchId, long timestamp) {
        return new RoundEconomyState(matchId, Map.of(), 0, 0, 0, timestamp);
    }

    /**
     * Adds or replaces the ledger under the player's own playerId and keeps every counter.
     */
    public RoundEconomyState withPlayer(RoundEconomyPlayerState player, long timestamp) {
        LinkedHashMap<UUID, RoundEconomyPlayerState> updated = new LinkedHashMap<>(players);
        updated.put(player.playerId(), player);
        return new RoundEconomyState(
                matchId,
                updated,
                redLossStreak,
                blueLossStreak,
                lastSettledCompletedRounds,
                timestamp
        );
    }

    /**
     * Replaces players and all counters in one step; the constructor copies the given map and
     * floors negative counters.
     */
    public RoundEconomyState withPlayers(
            Map<UUID, RoundEconomyPlayerState> newPlayers,
            int newRedLossStreak,
            int newBlueLossStreak,
            int completedRounds,
            long timestamp
    ) {
        return new RoundEconomyState(
                matchId,
                newPlayers,
                newRedLossStreak,
                newBlueLossStreak,
                completedRounds,
                timestamp
        );
    }
}
