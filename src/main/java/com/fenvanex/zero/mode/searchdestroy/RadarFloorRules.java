/*
 * Derives radar floor heights from per-layer walkable cell counts, picks the floor nearest a
 * player, and classifies a target as above, below or level with it. detectFloors produces the list
 * that closestFloorIndex searches.
 */
package com.fenvanex.zero.mode.searchdestroy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class RadarFloorRules {
    /**
     * Groups walkable layers into clusters and returns the weighted average Y
     * of the largest clusters, sorted by height.
     */
    public static List<Integer> detectFloors(int[] walkableCounts, int minimumY, int minimumCells,
                                             int maxFloors, int fallbackY) {
        if (walkableCounts == null || walkableCounts.length == 0) return List.of(fallbackY);
        int threshold = Math.max(1, minimumCells);
        List<Cluster> clusters = new ArrayList<>();
        Cluster current = null;
        int previousY = Integer.MIN_VALUE;

        for (int index = 0; index < walkableCounts.length; index++) {
            int count = Math.max(0, walkableCounts[index]);
            // Layers under the threshold are skipped without resetting previousY, so a run of
            // sparse layers only splits a cluster once the gap exceeds 3.
            if (count < threshold) continue;
            int y = minimumY + index;

            // Layers at most 3 blocks apart stay in the same cluster.
            if (current == null || y - previousY > 3) {
                current = new Cluster();
                clusters.add(current);
            }
            // Weighting by count pulls the average toward busy layers: y=10 with 5 cells and y=12
            // with 3 give 86/8 = 10.75, which rounds to 11.
            current.weightedY += (long) y * count;
            current.cells += count;
            previousY = y;
        }

        if (clusters.isEmpty()) return List.of(fallbackY);

        int limit = Math.max(1, maxFloors);
        // List.sort is stable, so clusters with equal cell counts keep their bottom-to-top order,
        // and the lower one wins a tie at the limit.
        clusters.sort(Comparator.<Cluster>comparingInt(cluster -> cluster.cells).reversed());
        List<Integer> floors = clusters.stream().limit(limit)
                .map(cluster -> (int) Math.round((double) cluster.weightedY / cluster.cells))
                .sorted()
                .toList();

        return floors.isEmpty() ? List.of(fallbackY) : floors;
    }

    /**
     * The strict comparison keeps the earlier index on a tie. An empty or null list still returns
     * 0.
     */
    public static int closestFloorIndex(List<Integer> floors, double playerY) {
        if (floors == null || floors.isEmpty()) return 0;
        int best = 0;
        double distance = Double.MAX_VALUE;
        for (int index = 0; index < floors.size(); index++) {
            double candidate = Math.abs(playerY - floors.get(index));
            if (candidate < distance) {
                distance = candidate;
                best = index;
            }
        }
        return best;
    }

    /** -1 means the target is below the floor height, +1 means above, 0 within the tolerance. */
    public static int verticalRelation(double targetY, double floorY, double deadband) {
        // A negative deadband is clamped to zero, so only an exact height match returns 0.
        double tolerance = Math.max(0.0, deadband);
        if (targetY > floorY + tolerance) return 1;
        if (targetY < floorY - tolerance) return -1;
        return 0;
    }

    private static final class Cluster {
        private long weightedY;
        private int cells;
    }

    private RadarFloorRules() {}
}
