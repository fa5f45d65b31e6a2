// Stand-in for Create's com.simibubi.create.content.trains.station.GlobalStation: a station's point on a track
// graph and the train that stands at it.
package com.simibubi.create.content.trains.station;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;

import java.util.UUID;

public class GlobalStation {
    public final UUID id;
    public final TrackGraph graph;
    public Train presentTrain;

    public GlobalStation(UUID id, TrackGraph graph) {
        this.id = id;
        this.graph = graph;
    }

    // A removed train stands nowhere.
    public Train getPresentTrain() {
        return presentTrain == null || presentTrain.invalid ? null : presentTrain;
    }
}
