/*
 * Holds at most one paste point per player UUID in a process-wide static map; each method
 * synchronizes on the class, so calls from different threads never interleave.
 */
package com.fenvanex.zero.map.placement;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class MapPastePointManager {
    private static final Map<UUID, MapPastePoint> POINTS = new HashMap<>();

    private MapPastePointManager() {}

    public static synchronized void set(UUID playerUuid, MapPastePoint point) {
        POINTS.put(playerUuid, point);
    }

    public static synchronized Optional<MapPastePoint> get(UUID playerUuid) {
        return Optional.ofNullable(POINTS.get(playerUuid));
    }

    public static synchronized void clear(UUID playerUuid) {
        POINTS.remove(playerUuid);
    }

    public static synchronized void clearAll() {
        POINTS.clear();
    }
}
