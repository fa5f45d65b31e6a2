/*
 * Keeps at most one marker editor session per player in a static concurrent map shared by all
 * callers; set replaces any earlier session for that player.
 */
package com.fenvanex.zero.map.marker;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MapMarkerEditorManager {
    private static final Map<UUID, MapMarkerEditorSession> SESSIONS = new ConcurrentHashMap<>();

    public static void set(UUID playerId, MapMarkerEditorSession session) {
        SESSIONS.put(playerId, session);
    }

    public static Optional<MapMarkerEditorSession> get(UUID playerId) {
        return Optional.ofNullable(SESSIONS.get(playerId));
    }

    public static void clear(UUID playerId) {
        SESSIONS.remove(playerId);
    }

    public static void clearMap(String mapId) {
        // Removes the session of every player editing the given map and leaves sessions on other
        // maps in place.
        SESSIONS.entrySet().removeIf(entry -> entry.getValue().mapId().equals(mapId));
    }

    public static void clearAll() {
        SESSIONS.clear();
    }

    private MapMarkerEditorManager() {
    }
}
