// Stand-in for Create's com.simibubi.create.content.trains.track.TrackTargetingBehaviour: a station's hold on
// the track beside it, with its id and the graph point (the GlobalStation) it gets once that track is in a graph.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public class TrackTargetingBehaviour {
    public UUID id;
    public GlobalStation edgePoint;
    // Kept for the graph's own use; nothing here sets it.
    public Object migrationData;
    private BlockPos targetTrack;

    public TrackTargetingBehaviour(UUID id) {
        this.id = id;
    }

    public BlockPos getGlobalPosition() {
        return targetTrack;
    }

    public void setTargetTrack(BlockPos track) {
        targetTrack = track;
    }
}
