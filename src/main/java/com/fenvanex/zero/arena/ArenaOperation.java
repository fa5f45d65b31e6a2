/*
 * Immutable record of an arena load or clear that an owner started, holding its phase, target map
 * and placement mode. The short constructor assigns a random operation id and the current
 * wall-clock time. withPhase keeps both, so one operation keeps its identity across phases.
 */
package com.fenvanex.zero.arena;

import com.fenvanex.zero.map.placement.MapPlacementMode;

import java.util.UUID;

record ArenaOperation(
        UUID operationId,
        String arenaId,
        UUID ownerId,
        Kind kind,
        Phase phase,
        String targetMapId,
        MapPlacementMode mode,
        long startedAt
) {
    ArenaOperation(String arenaId, UUID ownerId, Kind kind, Phase phase, String targetMapId, MapPlacementMode mode) {
        this(UUID.randomUUID(), arenaId, ownerId, kind, phase, targetMapId, mode, System.currentTimeMillis());
    }

    enum Kind {
        LOAD,
        CLEAR
    }

    enum Phase {
        CLEARING,
        GENERATING
    }

    ArenaOperation withPhase(Phase newPhase) {
        return new ArenaOperation(operationId, arenaId, ownerId, kind, newPhase, targetMapId, mode, startedAt);
    }
}
