/*
 * Draws one player's editor view of a map's markers as particles sent to that player. For each
 * enabled marker it converts the stored offset to a world position through the session and skips
 * markers outside the session box. It then draws a vertical column and a short facing line. When
 * the marker converts to an objective zone, it passes that zone to the objective zone renderer.
 */
package com.fenvanex.zero.map.marker;

import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.objective.ObjectiveZoneDefinition;
import com.fenvanex.zero.objective.ObjectiveZoneRenderer;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class MapMarkerRenderer {
    public static void render(ServerPlayer player, MapMarkerEditorSession session) {
        // Nothing is drawn while the session is hidden or while the player is in a different
        // dimension from the one being edited.
        if (!session.visible() || !player.m_9236_().m_46472_().equals(session.dimension())) {
            return;
        }
        ServerLevel level = player.m_284548_();
        int maximum = FenvanexZeroConfig.MARKER_MAX_RENDERED.get();
        int rendered = 0;
        for (MapMarker marker : MapMarkerStore.list(session.mapId())) {
            // The cap counts only markers actually drawn, so disabled and out-of-box markers do
            // not use it up. With a maximum of 2 and three drawable markers the third is skipped,
            // and a maximum of 0 draws nothing.
            if (!marker.enabled || rendered >= maximum) {
                continue;
            }
            Vec3 position = session.absolute(marker);
            if (!session.contains(position)) {
                continue;
            }
            ParticleOptions particle = particle(marker);
            // Three points stacked 0.7 apart, starting 0.15 above the marker position.
            for (int step = 0; step < 3; step++) {
                level.m_8624_(player, particle, true, position.f_82479_, position.f_82480_ + 0.15 + step * 0.7, position.f_82481_, 1, 0.05, 0.05, 0.05, 0.0);
            }
            // Short particle line showing the marker's facing direction.
            double radians = Math.toRadians(marker.yaw);
            // Yaw 0 gives direction (0, 1) along +z and yaw 90 gives (-1, 0), so the line's points
            // land 0.4, 0.8 and 1.2 blocks out at height 1.25.
            double directionX = -Math.sin(radians);
            double directionZ = Math.cos(radians);
            for (int step = 1; step <= 3; step++) {
                double distance = step * 0.4;
                level.m_8624_(player, particle, true, position.f_82479_ + directionX * distance, position.f_82480_ + 1.25, position.f_82481_ + directionZ * distance, 1, 0.02, 0.02, 0.02, 0.0);
            }
            ObjectiveZoneDefinition.from(new ResolvedMapMarker(marker, position, marker.yaw, marker.pitch))
                    .ifPresent(zone -> ObjectiveZoneRenderer.renderMarker(player, zone));
            rendered++;
        }
    }

    private static ParticleOptions particle(MapMarker marker) {
        // Player spawns pick a particle by variant, each other known type has its own particle,
        // and an unrecognized type string falls back to a default particle.
        return marker.markerType().map(type -> switch (type) {
            case PLAYER_SPAWN -> switch (marker.variant()) {
                case "red" -> ParticleTypes.f_123744_;
                case "blue" -> ParticleTypes.f_123745_;
                default -> ParticleTypes.f_123748_;
            };
            case NPC -> ParticleTypes.f_123809_;
            case OBJECTIVE -> ParticleTypes.f_123810_;
            case SHOP -> ParticleTypes.f_123749_;
            case COVER -> ParticleTypes.f_123797_;
            case PATROL -> ParticleTypes.f_123760_;
            case CONVOY -> ParticleTypes.f_175830_;
            case SPECTATOR -> ParticleTypes.f_123796_;
        }).orElse(ParticleTypes.f_123762_);
    }

    private MapMarkerRenderer() {
    }
}
