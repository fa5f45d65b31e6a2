/*
 * Immutable purchase registry for one match id; withPlayer returns a copy with one player added or
 * replaced by id.
 */
package com.fenvanex.zero.buy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Complete purchase registry for the current match. */
public record BuyState(UUID matchId, Map<UUID, BuyPlayerState> players, long updatedAt) {
    public BuyState {
        // Map.copyOf makes players unmodifiable, rejects null keys and values, and does not keep
        // the insertion order of the LinkedHashMap it is given.
        players = Map.copyOf(players == null ? Map.of() : players);
    }

    public static BuyState fresh(UUID matchId, long timestamp) {
        return new BuyState(matchId, Map.of(), timestamp);
    }

    public BuyState withPlayer(BuyPlayerState player, long timestamp) {
        LinkedHashMap<UUID, BuyPlayerState> next = new LinkedHashMap<>(players);
        next.put(player.playerId(), player);
        return new BuyState(matchId, next, timestamp);
    }
}
