// Stand-in for Create's com.simibubi.create.content.trains.graph.TrackGraphLocation: a place on a graph.
package com.simibubi.create.content.trains.graph;

public class TrackGraphLocation {
    public final TrackGraph graph;

    public TrackGraphLocation(TrackGraph graph) {
        this.graph = graph;
    }
}
