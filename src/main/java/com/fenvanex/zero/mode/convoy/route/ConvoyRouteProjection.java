/*
 * Carries the result of ConvoyRouteMath.project. The compact constructor clamps every field so
 * callers never see negative or NaN values, and empty() is the no-route result whose distance is
 * Double.MAX_VALUE.
 */
package com.fenvanex.zero.mode.convoy.route;

/** Deterministic position of a point on an authored route graph. */
public record ConvoyRouteProjection(double progress,
                                    double distanceAlong,
                                    double totalDistance,
                                    int segmentIndex,
                                    double distanceToRoute) {
    /**
     * Non-finite progress and distances become 0, except distanceToRoute, which becomes
     * Double.MAX_VALUE.
     */
    public ConvoyRouteProjection {
        progress = Double.isFinite(progress) ? Math.max(0.0D, Math.min(1.0D, progress)) : 0.0D;
        distanceAlong = Double.isFinite(distanceAlong) ? Math.max(0.0D, distanceAlong) : 0.0D;
        totalDistance = Double.isFinite(totalDistance) ? Math.max(0.0D, totalDistance) : 0.0D;
        segmentIndex = Math.max(0, segmentIndex);
        distanceToRoute = Double.isFinite(distanceToRoute) ? Math.max(0.0D, distanceToRoute) : Double.MAX_VALUE;
    }

    public static ConvoyRouteProjection empty() {
        return new ConvoyRouteProjection(0.0D, 0.0D, 0.0D, 0, Double.MAX_VALUE);
    }
}
