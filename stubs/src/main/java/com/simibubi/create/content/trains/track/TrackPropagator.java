// Stand-in for Create's com.simibubi.create.content.trains.track.TrackPropagator: joins connected track into one graph.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.Create;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Create, which walks each piece's own track connections, curves included, this stub links
 * any two neighbouring track blocks, even ones whose rails don't meet.
 */
public class TrackPropagator {
    private TrackPropagator() {
    }

    // Every piece reachable from this one through the track beside it (north, south, west, east)
    // goes into one graph.
    public static void onRailAdded(Level level, BlockPos pos, BlockState state) {
        if (!(state.m_60734_() instanceof ITrackBlock)) return;
        Set<BlockPos> connected = new LinkedHashSet<>();
        Deque<BlockPos> open = new ArrayDeque<>(List.of(pos.m_7949_()));
        while (!open.isEmpty()) {
            BlockPos next = open.poll();
            if (connected.add(next)) open.addAll(trackBeside(level, next));
        }
        Create.RAILWAYS.joinGraph(level, connected);
    }

    public static boolean isTrack(Level level, BlockPos pos) {
        return level.m_8055_(pos).m_60734_() instanceof ITrackBlock;
    }

    public static List<BlockPos> trackBeside(Level level, BlockPos pos) {
        List<BlockPos> beside = new ArrayList<>();
        for (Direction side : Direction.values()) {
            BlockPos next = pos.m_121945_(side);
            if (!side.m_122434_().m_122478_() && isTrack(level, next)) beside.add(next);
        }
        return beside;
    }
}
