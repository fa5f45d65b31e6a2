/*
 * Draws an objective zone for one player with particles. render picks a particle type from the
 * zone state, then traces the floor outline: a circle for a cylinder, with extra points at the top
 * height, or a square for a box. It finishes with a vertical column at the center. renderMarker
 * draws a bare definition with a fresh neutral state, so a zone can be shown without any capture
 * progress.
 */
package com.fenvanex.zero.objective;

import com.fenvanex.zero.match.MatchTeam;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Sends particle outlines of objective zones to a single player. */
public final class ObjectiveZoneRenderer {
    public static void render(ServerPlayer player, ObjectiveZoneView view) {
        if (player == null || view == null) {
            return;
        }
        ObjectiveZoneDefinition zone = view.definition();
        ServerLevel level = player.m_284548_();
        ParticleOptions particle = particle(view.state());
        // Samples grow with radius and are clamped to 16–64: radius 2 gives 12, raised to 16;
        // radius 5 gives 30; radius 20 gives 120, lowered to 64.
        int samples = Math.max(16, Math.min(64, (int) Math.ceil(zone.radius() * 6.0D)));
        if (zone.shape() == ObjectiveShape.BOX) {
            renderBox(level, player, zone, particle, samples);
        } else {
            renderCylinder(level, player, zone, particle, samples);
        }
        Vec3 center = zone.center();
        // Points are placed every 0.75 starting 0.2 above the center; height 4 gives six points,
        // from 0.2 to 3.95.
        for (double y = 0.2D; y <= zone.height(); y += 0.75D) {
            send(level, player, particle, center.f_82479_, center.f_82480_ + y, center.f_82481_);
        }
    }

    public static void renderMarker(ServerPlayer player, ObjectiveZoneDefinition zone) {
        ObjectiveZoneState state = ObjectiveZoneState.fresh(zone, System.currentTimeMillis());
        render(player, new ObjectiveZoneView(zone, state, 0.0D));
    }

    private static void renderCylinder(
            ServerLevel level,
            ServerPlayer player,
            ObjectiveZoneDefinition zone,
            ParticleOptions particle,
            int samples) {
        Vec3 center = zone.center();
        for (int index = 0; index < samples; index++) {
            double angle = Math.PI * 2.0D * index / samples;
            double x = center.f_82479_ + Math.cos(angle) * zone.radius();
            double z = center.f_82481_ + Math.sin(angle) * zone.radius();
            send(level, player, particle, x, center.f_82480_ + 0.12D, z);
            // Only every fourth sample is repeated at the top height, so 32 samples give 8 top
            // points.
            if (index % 4 == 0) {
                send(level, player, particle, x, center.f_82480_ + zone.height(), z);
            }
        }
    }

    private static void renderBox(
            ServerLevel level,
            ServerPlayer player,
            ObjectiveZoneDefinition zone,
            ParticleOptions particle,
            int samples) {
        Vec3 center = zone.center();
        // Each side gets a quarter of the samples, at least 4. The loop is inclusive, so every
        // corner is sent once by each of its two edges.
        int perSide = Math.max(4, samples / 4);
        for (int index = 0; index <= perSide; index++) {
            // t runs from 0 to 1, moving low from −radius to +radius along each edge.
            double t = (double) index / perSide;
            double low = -zone.radius() + t * zone.radius() * 2.0D;
            send(level, player, particle, center.f_82479_ + low, center.f_82480_ + 0.12D, center.f_82481_ - zone.radius());
            send(level, player, particle, center.f_82479_ + low, center.f_82480_ + 0.12D, center.f_82481_ + zone.radius());
            send(level, player, particle, center.f_82479_ - zone.radius(), center.f_82480_ + 0.12D, center.f_82481_ + low);
            send(level, player, particle, center.f_82479_ + zone.radius(), center.f_82480_ + 0.12D, center.f_82481_ + low);
        }
    }

    private static ParticleOptions particle(ObjectiveZoneState state) {
        if (state.phase() == ObjectiveZonePhase.CONTESTED) {
            return ParticleTypes.f_123810_;
        }
        // A playable attacker decides the particle before the owner does; with neither playable,
        // the third particle type is used.
        MatchTeam team = state.attacker().playable() ? state.attacker() : state.owner();
        return team == MatchTeam.RED ? ParticleTypes.f_123744_
                : team == MatchTeam.BLUE ? ParticleTypes.f_123745_
                        : ParticleTypes.f_123748_;
    }

    private static void send(
            ServerLevel level,
            ServerPlayer player,
            ParticleOptions particle,
            double x,
            double y,
            double z) {
        level.m_8624_(player, particle, true, x, y, z, 1, 0.01D, 0.01D, 0.01D, 0.0D);
    }

    private ObjectiveZoneRenderer() {
    }
}
