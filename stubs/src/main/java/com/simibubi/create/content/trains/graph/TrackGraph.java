// Stand-in for Create's com.simibubi.create.content.trains.graph.TrackGraph: one connected network of track in a level.
package com.simibubi.create.content.trains.graph;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class TrackGraph {
    public final UUID id;
    public final Level level;
    public final Set<BlockPos> nodes = new LinkedHashSet<>();

    public TrackGraph(UUID id, Level level) {
        this.id = id;
        this.level = level;
    }
}
