/*
 * Snapshot of a prepared arena map: its dimension, placement bounds, metadata, and resolved
 * markers both as one list and grouped by marker type. The compact constructor swaps the caller's
 * lists and map for unmodifiable copies and the metadata for the result of its copy().
 */
package com.fenvanex.zero.arena;

import com.fenvanex.zero.map.marker.MapMarkerType;
import com.fenvanex.zero.map.marker.ResolvedMapMarker;
import com.fenvanex.zero.map.metadata.MapMetadata;
import com.fenvanex.zero.map.selection.SelectionBounds;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ArenaRuntime(
        String arenaId,
        String mapId,
        ResourceKey<Level> dimension,
        SelectionBounds bounds,
        MapMetadata metadata,
        List<ResolvedMapMarker> markers,
        Map<MapMarkerType, List<ResolvedMapMarker>> markersByType,
        int chunkCount,
        long preparedAt
) {
    /**
     * Every MapMarkerType gets a key, and a type missing from the input maps to an empty list. A
     * null markers list or markersByType map, or a null element, makes List.copyOf or getOrDefault
     * throw.
     */
    public ArenaRuntime {
        markers = List.copyOf(markers);
        EnumMap<MapMarkerType, List<ResolvedMapMarker>> safe = new EnumMap<>(MapMarkerType.class);
        for (MapMarkerType type : MapMarkerType.values()) {
            safe.put(type, List.copyOf(markersByType.getOrDefault(type, List.of())));
        }
        markersByType = Map.copyOf(safe);
        metadata = metadata.copy();
    }

    /**
     * Because the constructor fills every type, this returns an empty list rather than null for a
     * type without markers.
     */
    public List<ResolvedMapMarker> markers(MapMarkerType type) {
        return markersByType.getOrDefault(type, List.of());
    }
}
