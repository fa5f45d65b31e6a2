/*
 * Immutable per-match summary of objective zones; null ids become empty strings and the zone list
 * is stored as an unmodifiable copy.
 */
package com.fenvanex.zero.objective;

import java.util.List;
import java.util.UUID;

public record ObjectiveSnapshot(
        UUID matchId,
        String arenaId,
        String mapId,
        String modeId,
        List<ObjectiveZoneView> zones) {
    public ObjectiveSnapshot {
        arenaId = arenaId == null ? "" : arenaId;
        mapId = mapId == null ? "" : mapId;
        modeId = modeId == null ? "" : modeId;
        zones = List.copyOf(zones == null ? List.of() : zones);
    }
}
