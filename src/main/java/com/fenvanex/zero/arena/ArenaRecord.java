/*
 * Immutable stored description of one arena: its anchor, where removed players are sent, its
 * lifecycle state, the placed map and that map's bounds. Changes produce new copies through the
 * with-methods, and each stamps updatedAt with the caller's timestamp. Those methods turn a null
 * map id or error into an empty string. An empty map id with null bounds marks an arena that holds
 * no map.
 */
package com.fenvanex.zero.arena;

import com.fenvanex.zero.map.selection.SelectionBounds;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ArenaRecord(
        String id,
        ResourceKey<Level> dimension,
        BlockPos anchor,
        ArenaWaitingPoint waitingPoint,
        ArenaState state,
        String currentMapId,
        String deploymentId,
        SelectionBounds bounds,
        String error,
        long updatedAt
) {
    /**
     * A blank id counts as no map, so "" and "  " both return false.
     */
    public boolean hasMap() {
        return currentMapId != null && !currentMapId.isBlank();
    }

    /**
     * Only arenas with bounds can be found by ArenaRuntimeController.arenaAt, so an arena without
     * bounds is never protected by position.
     */
    public boolean hasBounds() {
        return bounds != null;
    }

    /**
     * Moving the anchor drops the placed map: state becomes EMPTY, map id and error are cleared
     * and bounds become null, while the waiting point and deploymentId carry over.
     */
    public ArenaRecord withPoint(ResourceKey<Level> newDimension, BlockPos newAnchor, long timestamp) {
        return new ArenaRecord(
                id,
                newDimension,
                newAnchor.m_7949_(),
                waitingPoint,
                ArenaState.EMPTY,
                "",
                deploymentId,
                null,
                "",
                timestamp
        );
    }

    /**
     * Only the waiting point and timestamp change; state, map and bounds stay as they are.
     */
    public ArenaRecord withWaitingPoint(ArenaWaitingPoint point, long timestamp) {
        return new ArenaRecord(
                id,
                dimension,
                anchor,
                point,
                state,
                currentMapId,
                deploymentId,
                bounds,
                error,
                timestamp
        );
    }

    /**
     * Keeps the current map and bounds, so this suits state changes that leave placement
     * untouched.
     */
    public ArenaRecord withState(ArenaState newState, String newError, long timestamp) {
        return new ArenaRecord(
                id,
                dimension,
                anchor,
                waitingPoint,
                newState,
                currentMapId,
                deploymentId,
                bounds,
                newError == null ? "" : newError,
                timestamp
        );
    }

    /**
     * Replaces state, map id, bounds and error together; deploymentId, anchor and waiting point
     * are kept.
     */
    public ArenaRecord withMap(ArenaState newState, String mapId, SelectionBounds newBounds, String newError, long timestamp) {
        return new ArenaRecord(
                id,
                dimension,
                anchor,
                waitingPoint,
                newState,
                mapId == null ? "" : mapId,
                deploymentId,
                newBounds,
                newError == null ? "" : newError,
                timestamp
        );
    }

    /**
     * For example, empty(ERROR, null, t) gives state ERROR, map id "", null bounds and error "",
     * so hasMap() and hasBounds() both return false.
     */
    public ArenaRecord empty(ArenaState newState, String newError, long timestamp) {
        return withMap(newState, "", null, newError, timestamp);
    }
}
