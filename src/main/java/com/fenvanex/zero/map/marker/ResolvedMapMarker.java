package com.fenvanex.zero.map.marker;

import net.minecraft.world.phys.Vec3;

/** World-space position and rotation resolved for a marker. */
public record ResolvedMapMarker(MapMarker marker, Vec3 position, float yaw, float pitch) {
}
