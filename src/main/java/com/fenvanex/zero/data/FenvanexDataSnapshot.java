/*
 * Bundles the five definition maps of one data load with the report describing it, as immutable
 * data. The registry replaces whole snapshots rather than editing them.
 */
package com.fenvanex.zero.data;

import com.fenvanex.zero.data.definition.GameModeDefinition;
import com.fenvanex.zero.data.definition.MapDefinition;
import com.fenvanex.zero.data.definition.NpcSpawnDefinition;
import com.fenvanex.zero.data.definition.RotationDefinition;
import com.fenvanex.zero.data.definition.ShopItemDefinition;

import java.nio.file.Path;
import java.util.Map;

public record FenvanexDataSnapshot(
        Map<String, MapDefinition> maps,
        Map<String, GameModeDefinition> modes,
        Map<String, ShopItemDefinition> shopItems,
        Map<String, RotationDefinition> rotations,
        Map<String, NpcSpawnDefinition> npcSpawns,
        DataLoadReport report
) {
    /**
     * Map.copyOf makes unmodifiable copies, so callers may pass mutable maps such as a
     * LinkedHashMap, though its insertion order is not kept. It throws NullPointerException for a
     * null map, key or value.
     */
    public FenvanexDataSnapshot {
        maps = Map.copyOf(maps);
        modes = Map.copyOf(modes);
        shopItems = Map.copyOf(shopItems);
        rotations = Map.copyOf(rotations);
        npcSpawns = Map.copyOf(npcSpawns);
    }

    public static FenvanexDataSnapshot empty(Path root) {
        return new FenvanexDataSnapshot(Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), DataLoadReport.empty(root));
    }
}
