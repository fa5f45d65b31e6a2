// Stand-in for Create's com.simibubi.create.content.trains.graph.TrackGraphHelper: finds the graph at a piece of track.
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.track.TrackPropagator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TrackGraphHelper {
    private TrackGraphHelper() {
    }

    // Null when no track lies there or its graph has not taken it in yet.
    public static TrackGraphLocation getGraphLocationAt(Level level, BlockPos pos, Direction.AxisDirection direction, Vec3 axis) {
        TrackGraph graph = Create.RAILWAYS.graphAt(level, pos);
        if (graph == null || !TrackPropagator.isTrack(level, pos)) return null;
        return new TrackGraphLocation(graph);
    }
}
