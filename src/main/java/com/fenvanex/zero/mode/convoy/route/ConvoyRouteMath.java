/*
 * Measures routes as polylines through the centers of their ordered block points. project finds
 * the point on any segment nearest to a world position and reports how far along the route it
 * lies. checkpointProgress gives the fraction of the route length reached at a given checkpoint.
 * Both divide by the same total length.
 */
package com.fenvanex.zero.mode.convoy.route;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Pure route positioning. */
public final class ConvoyRouteMath {
    public static ConvoyRouteProjection project(ConvoyRouteDefinition route, Vec3 point) {
        if (route == null || point == null) return ConvoyRouteProjection.empty();
        List<BlockPos> raw = route.orderedPoints();
        // Fewer than two points, or a near-zero total length, gives the empty projection instead
        // of dividing by zero.
        if (raw.size() < 2) return ConvoyRouteProjection.empty();
        double total = totalLength(raw);
        if (total <= 0.000001D) return ConvoyRouteProjection.empty();

        double bestDistanceSqr = Double.POSITIVE_INFINITY;
        double bestAlong = 0.0D;
        int bestSegment = 0;
        double prefix = 0.0D;
        for (int index = 0; index < raw.size() - 1; index++) {
            Vec3 a = center(raw.get(index));
            Vec3 b = center(raw.get(index + 1));
            Vec3 ab = b.m_82546_(a);
            double lengthSqr = ab.m_82556_();
            double length = Math.sqrt(lengthSqr);
            if (length <= 0.000001D) continue;
            // t is the clamped fraction along ab of the closest point. For centers (0.5,0.5,0.5)
            // to (10.5,0.5,0.5) and the point (5.5,3.5,0.5), t is 0.5 and the distance is 3.
            double t = point.m_82546_(a).m_82526_(ab) / lengthSqr;
            t = Math.max(0.0D, Math.min(1.0D, t));
            Vec3 projected = a.m_82549_(ab.m_82490_(t));
            double distanceSqr = point.m_82557_(projected);
            // Strict less-than keeps the earlier segment when two segments tie.
            if (distanceSqr < bestDistanceSqr) {
                bestDistanceSqr = distanceSqr;
                // Continuing the example on a route that turns at (10,0,0) toward (10,0,10) with
                // total 20, along is 5 and progress is 0.25.
                bestAlong = prefix + length * t;
                bestSegment = index;
            }
            prefix += length;
        }
        return new ConvoyRouteProjection(bestAlong / total, bestAlong, total, bestSegment, Math.sqrt(bestDistanceSqr));
    }

    public static double totalLength(ConvoyRouteDefinition route) {
        return route == null ? 0.0D : totalLength(route.orderedPoints());
    }

    public static double checkpointProgress(ConvoyRouteDefinition route, int checkpointIndex) {
        if (route == null || !route.hasStart() || checkpointIndex < 0 || checkpointIndex >= route.checkpoints().size()) {
            return 0.0D;
        }
        List<BlockPos> points = route.orderedPoints();
        double total = totalLength(points);
        if (total <= 0.000001D) return 0.0D;
        // Checkpoint i is ordered point i + 1 because the start is point 0, which is why a start
        // is required. On the route above, a checkpoint at (10,0,0) gives 10 / 20 = 0.5.
        int targetPointIndex = checkpointIndex + 1;
        double along = 0.0D;
        for (int index = 0; index < targetPointIndex && index < points.size() - 1; index++) {
            along += center(points.get(index)).m_82554_(center(points.get(index + 1)));
        }
        return Math.max(0.0D, Math.min(1.0D, along / total));
    }

    /**
     * Double.MAX_VALUE is returned for missing input, the same distance the empty projection
     * reports.
     */
    public static double distance(Vec3 point, BlockPos pos) {
        return point == null || pos == null ? Double.MAX_VALUE : point.m_82554_(center(pos));
    }

    public static Vec3 center(BlockPos pos) {
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
    }

    private static double totalLength(List<BlockPos> points) {
        if (points == null || points.size() < 2) return 0.0D;
        double total = 0.0D;
        for (int index = 0; index < points.size() - 1; index++) total += center(points.get(index)).m_82554_(center(points.get(index + 1)));
        return total;
    }

    private ConvoyRouteMath() {
    }
}
