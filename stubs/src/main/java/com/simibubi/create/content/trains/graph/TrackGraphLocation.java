// Stand-in for Create's com.simibubi.create.content.trains.graph.TrackGraphLocation: a place on a graph, facing one way.
package com.simibubi.create.content.trains.graph;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class TrackGraphLocation {
    public final TrackGraph graph;
    public final BlockPos position;
    public final Vec3 facing;

    public TrackGraphLocation(TrackGraph graph, BlockPos position, Vec3 facing) {
        this.graph = graph;
        this.position = position;
        this.facing = facing;
    }
}
