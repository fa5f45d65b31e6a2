/*
 * Turns a map's stored markers into world positions for a deployment by adding each enabled
 * marker's offset to the deployment anchor. This is the same sum the editor session uses with its
 * own anchor. Disabled markers are dropped, and yaw and pitch pass through unchanged.
 */
package com.fenvanex.zero.map.marker;

import com.fenvanex.zero.map.deployment.MapDeploymentRecord;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class MapMarkerResolver {
    public static List<ResolvedMapMarker> resolve(MapDeploymentRecord deployment) {
        return MapMarkerStore.list(deployment.mapId()).stream()
                .filter(marker -> marker.enabled)
                .map(marker -> new ResolvedMapMarker(
                        marker,
                        new Vec3(
                                deployment.anchor().m_123341_() + marker.x,
                                deployment.anchor().m_123342_() + marker.y,
                                deployment.anchor().m_123343_() + marker.z
                        ),
                        marker.yaw,
                        marker.pitch
                ))
                .toList();
    }

    private MapMarkerResolver() {
    }
}
