/*
 * Records what one deployed train put into the world, namely its placed block positions and glue
 * entity UUIDs, together with the arena, map, binding and route it belongs to.
 */
package com.fenvanex.zero.mode.convoy.map;

import com.fenvanex.zero.mode.convoy.create.ConvoyTrainBinding;
import com.fenvanex.zero.mode.convoy.route.ConvoyRouteDefinition;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Cleanup ledger for one deployed train. */
public record PreparedConvoyDeployment(String arenaId,
                                       String mapId,
                                       ConvoyTrainBinding binding,
                                       ConvoyRouteDefinition route,
                                       List<BlockPos> placedBlocks,
                                       List<UUID> glueEntities) {
    public PreparedConvoyDeployment {
        // Null lists become empty lists; List.copyOf throws if any UUID is null.
        placedBlocks = placedBlocks == null ? List.of() : placedBlocks.stream().map(BlockPos::m_7949_).toList();
        glueEntities = glueEntities == null ? List.of() : List.copyOf(glueEntities);
    }
}
