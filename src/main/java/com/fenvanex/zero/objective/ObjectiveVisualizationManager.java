/*
 * Keeps one process-wide set of player ids that have the zone visualizer switched on; set adds or
 * removes an id, clear drops one, and clearAll empties the set.
 */
package com.fenvanex.zero.objective;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Player-local visibility state for the zone visualizer. */
public final class ObjectiveVisualizationManager {
    /**
     * A concurrent key set, so players can be toggled from any thread without extra locking.
     */
    private static final Set<UUID> ENABLED = ConcurrentHashMap.newKeySet();

    public static boolean enabled(UUID playerId) {
        return ENABLED.contains(playerId);
    }

    public static void set(UUID playerId, boolean visible) {
        if (visible) {
            ENABLED.add(playerId);
        } else {
            ENABLED.remove(playerId);
        }
    }

    public static void clear(UUID playerId) {
        ENABLED.remove(playerId);
    }

    public static void clearAll() {
        ENABLED.clear();
    }

    private ObjectiveVisualizationManager() {
    }
}
