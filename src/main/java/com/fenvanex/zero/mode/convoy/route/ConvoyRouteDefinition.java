/*
 * Holds one arena's route as a start, ordered checkpoints and a destination. Every change returns
 * a new instance stamped with the caller's timestamp. The compact constructor normalizes the arena
 * id so that every instance shares one key form, and start and destination stay null until they
 * are set. The with and add methods fix the dimension the first time one is given, and
 * orderedPoints flattens the route into the polyline that ConvoyRouteMath measures.
 */
package com.fenvanex.zero.mode.convoy.route;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;

/** Immutable route for one arena. */
public record ConvoyRouteDefinition(String arenaId,
                                    String dimension,
                                    BlockPos start,
                                    List<ConvoyCheckpoint> checkpoints,
                                    BlockPos destination,
                                    long updatedAt) {
    public ConvoyRouteDefinition {
        // " Arena_1 " becomes "arena_1", while the dimension keeps its case.
        arenaId = arenaId == null ? "" : arenaId.trim().toLowerCase(Locale.ROOT);
        dimension = dimension == null ? "" : dimension;
        // Null means the point is unset, which is what hasStart, hasDestination and complete test.
        start = start == null ? null : start.m_7949_();
        checkpoints = List.copyOf(checkpoints == null ? List.of() : checkpoints);
        destination = destination == null ? null : destination.m_7949_();
    }

    public static ConvoyRouteDefinition empty(String arenaId, long timestamp) {
        return new ConvoyRouteDefinition(arenaId, "", null, List.of(), null, timestamp);
    }

    public boolean hasStart() { return start != null; }
    public boolean hasDestination() { return destination != null; }
    public boolean complete() { return hasStart() && hasDestination(); }

    /**
     * Returns the first checkpoint whose id equals the normalized id, since addCheckpoint lets
     * duplicate ids in.
     */
    public Optional<ConvoyCheckpoint> checkpoint(String rawId) {
        String id = ConvoyCheckpoint.normalizeId(rawId);
        return checkpoints.stream().filter(value -> value.id().equals(id)).findFirst();
    }

    public ConvoyRouteDefinition withStart(String nextDimension, BlockPos pos, long timestamp) {
        return new ConvoyRouteDefinition(arenaId, chooseDimension(nextDimension), pos, checkpoints, destination, timestamp);
    }

    public ConvoyRouteDefinition withDestination(String nextDimension, BlockPos pos, long timestamp) {
        return new ConvoyRouteDefinition(arenaId, chooseDimension(nextDimension), start, checkpoints, pos, timestamp);
    }

    public ConvoyRouteDefinition addCheckpoint(String nextDimension, ConvoyCheckpoint checkpoint, long timestamp) {
        var changed = new ArrayList<>(checkpoints);
        changed.add(checkpoint);
        return new ConvoyRouteDefinition(arenaId, chooseDimension(nextDimension), start, changed, destination, timestamp);
    }

    /**
     * Removes every checkpoint with a matching id and leaves the dimension unchanged.
     */
    public ConvoyRouteDefinition removeCheckpoint(String rawId, long timestamp) {
        String id = ConvoyCheckpoint.normalizeId(rawId);
        List<ConvoyCheckpoint> changed = checkpoints.stream().filter(value -> !value.id().equals(id)).toList();
        return new ConvoyRouteDefinition(arenaId, dimension, start, changed, destination, timestamp);
    }

    public ConvoyRouteDefinition clearCheckpoints(long timestamp) {
        return new ConvoyRouteDefinition(arenaId, dimension, start, List.of(), destination, timestamp);
    }

    /**
     * Unset ends are skipped, so on a route without a start the first checkpoint is point 0.
     */
    public List<BlockPos> orderedPoints() {
        var points = new ArrayList<BlockPos>();
        if (start != null) points.add(start);
        for (ConvoyCheckpoint checkpoint : checkpoints) points.add(checkpoint.pos());
        if (destination != null) points.add(destination);
        return List.copyOf(points);
    }

    /**
     * While the stored dimension is blank, "minecraft:overworld" is taken as given and null yields
     * "". Once a dimension is stored, any different next value is ignored.
     */
    private String chooseDimension(String nextDimension) {
        return dimension.isBlank() ? nextDimension == null ? "" : nextDimension : dimension;
    }
}
