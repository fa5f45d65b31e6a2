package com.fenvanex.zero.spawn;

import java.util.UUID;

/**
 * Immutable per-player spawn record that ties a player to a match, with a life state, a tick
 * countdown, a previous game mode, a marker id and a timestamp. The compact constructor turns a
 * null state into ALIVE, a blank game mode into "survival" and a null marker into "", and clamps
 * ticks at 0. Both with-methods keep the player, match and game mode, and withState keeps the old
 * marker when it is given null.
 */
public record PlayerSpawnState(
        UUID playerId,
        UUID matchId,
        SpawnLifeState state,
        int ticksRemaining,
        String previousGameMode,
        String markerId,
        long updatedAt
) {
    public PlayerSpawnState {
        state = state == null ? SpawnLifeState.ALIVE : state;
        ticksRemaining = Math.max(0, ticksRemaining);
        previousGameMode = previousGameMode == null || previousGameMode.isBlank() ? "survival" : previousGameMode;
        markerId = markerId == null ? "" : markerId;
    }

    public PlayerSpawnState withState(SpawnLifeState newState, int ticks, String newMarkerId, long timestamp) {
        return new PlayerSpawnState(playerId, matchId, newState, Math.max(0, ticks), previousGameMode,
                newMarkerId == null ? markerId : newMarkerId, timestamp);
    }

    public PlayerSpawnState withTicks(int ticks, long timestamp) {
        return new PlayerSpawnState(playerId, matchId, state, Math.max(0, ticks), previousGameMode, markerId, timestamp);
    }
}
