// Stand-in for Create's com.simibubi.create.content.trains.GlobalRailwayManager (Create.RAILWAYS): the trains
// by id and the track graphs; each server tick every train drives toward its target speed.
package com.simibubi.create.content.trains;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.track.TrackPropagator;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;

public class GlobalRailwayManager {
    public final Map<UUID, Train> trains = new LinkedHashMap<>();
    public final Map<UUID, TrackGraph> trackNetworks = new LinkedHashMap<>();
    private boolean tracksDirty;
    private int trainsNamed;

    public void addTrain(Train train) {
        trains.put(train.id, train);
    }

    public void removeTrain(UUID id) {
        trains.remove(id);
    }

    // The graphs drop the pieces of track that are gone on the next tick.
    public void markTracksDirty() {
        tracksDirty = true;
    }

    public String nextTrainName() {
        return "Train " + ++trainsNamed;
    }

    // The graph of the level that holds this piece of track, or null.
    public TrackGraph graphAt(Level level, BlockPos pos) {
        for (TrackGraph graph : trackNetworks.values()) {
            if (graph.level == level && graph.nodes.contains(pos)) return graph;
        }
        return null;
    }

    // The connected pieces become one graph: it keeps the id of the first graph that held any of
    // them, and the other graphs give those pieces up.
    public TrackGraph joinGraph(Level level, Set<BlockPos> nodes) {
        TrackGraph joined = null;
        for (TrackGraph graph : List.copyOf(trackNetworks.values())) {
            if (graph.level != level || Collections.disjoint(graph.nodes, nodes)) continue;
            if (joined == null) {
                joined = graph;
                continue;
            }
            graph.nodes.removeAll(nodes);
            if (graph.nodes.isEmpty()) trackNetworks.remove(graph.id);
        }
        if (joined == null) {
            joined = new TrackGraph(UUID.randomUUID(), level);
            trackNetworks.put(joined.id, joined);
        }
        joined.nodes.clear();
        joined.nodes.addAll(nodes);
        return joined;
    }

    public void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        trains.values().removeIf(train -> train.invalid);
        for (Train train : trains.values()) train.tick();
        if (!tracksDirty) return;
        tracksDirty = false;
        for (TrackGraph graph : List.copyOf(trackNetworks.values())) {
            graph.nodes.removeIf(pos -> !TrackPropagator.isTrack(graph.level, pos));
            if (graph.nodes.isEmpty()) trackNetworks.remove(graph.id);
        }
    }
}
