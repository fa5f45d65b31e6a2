/*
 * Draws a complete selection's box edges and its anchor as particles sent to the selecting player.
 * Nothing is drawn when the outline is off or the player is in another dimension. edgePoints
 * spaces points along all 12 edges so the total lands near the configured cap and truncates the
 * list when rounding overshoots it. addLine interpolates the points along each edge.
 */
package com.fenvanex.zero.map.selection;

import com.fenvanex.zero.config.FenvanexZeroConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Sends lightweight world particles to the selecting player. It does not create or modify block entities. */
public final class SelectionOutlineRenderer {
	public static void render(ServerPlayer player, MapSelection selection) {
		if (!selection.outlineVisible() || !selection.complete())
			return;

		if (!player.m_9236_().m_46472_().equals(selection.dimension()))
			return;

		// orElseThrow cannot fail here, because complete() has already confirmed both corners.
		SelectionBounds bounds = selection.bounds().orElseThrow();
		int maxParticles = FenvanexZeroConfig.SELECTION_MAX_OUTLINE_PARTICLES.get();
		List<Point> points = edgePoints(bounds, maxParticles);
		ServerLevel level = player.m_284548_();

		for (Point point : points) {
			level.m_8624_(player, ParticleTypes.f_123810_, true, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
		}

		if (selection.anchor() != null) {
			BlockPos anchor = selection.anchor();
			// The anchor marker is centred on the block horizontally and raised slightly, with
			// three particles and a small spread.
			level.m_8624_(player, ParticleTypes.f_123744_, true,
				anchor.m_123341_() + 0.5D, anchor.m_123342_() + 0.7D, anchor.m_123343_() + 0.5D,
				3, 0.12D, 0.12D, 0.12D, 0.01D);
		}
	}

	private static List<Point> edgePoints(SelectionBounds bounds, int maximum) {
		double minX = bounds.min().m_123341_();
		double minY = bounds.min().m_123342_();
		double minZ = bounds.min().m_123343_();
		// Adding 1 to each maximum puts the lines on the outer faces of the last blocks, so a
		// single block is outlined as a unit cube.
		double maxX = bounds.max().m_123341_() + 1.0D;
		double maxY = bounds.max().m_123342_() + 1.0D;
		double maxZ = bounds.max().m_123343_() + 1.0D;
		// A box has four edges along each axis, so this is the sum of all 12 edge lengths.
		double totalLength = 4.0D * ((maxX - minX) + (maxY - minY) + (maxZ - minZ));
		// Example: a 10x10x10 box has a total of 120, and a cap of 60 gives step 2. The floor of
		// 12 avoids dividing by zero or a negative cap, and step never drops below 1.
		double step = Math.max(1.0D, totalLength / Math.max(12, maximum));
		List<Point> result = new ArrayList<>();

		addLine(result, minX, minY, minZ, maxX, minY, minZ, step);
		addLine(result, minX, minY, maxZ, maxX, minY, maxZ, step);
		addLine(result, minX, maxY, minZ, maxX, maxY, minZ, step);
		addLine(result, minX, maxY, maxZ, maxX, maxY, maxZ, step);
		addLine(result, minX, minY, minZ, minX, minY, maxZ, step);
		addLine(result, maxX, minY, minZ, maxX, minY, maxZ, step);
		addLine(result, minX, maxY, minZ, minX, maxY, maxZ, step);
		addLine(result, maxX, maxY, minZ, maxX, maxY, maxZ, step);
		addLine(result, minX, minY, minZ, minX, maxY, minZ, step);
		addLine(result, maxX, minY, minZ, maxX, maxY, minZ, step);
		addLine(result, minX, minY, maxZ, minX, maxY, maxZ, step);
		addLine(result, maxX, minY, maxZ, maxX, maxY, maxZ, step);

		// Each line adds segments + 1 points, so corners are repeated and the count can pass the
		// cap. Example: a 1x1x1 box with cap 20 yields 24 points, and the tail (vertical edges,
		// added last) is cut.
		if (result.size() <= maximum)
			return result;

		return result.subList(0, maximum);
	}

	private static void addLine(List<Point> result, double x1, double y1, double z1, double x2, double y2, double z2, double step) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double dz = z2 - z1;
		double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// Ceil keeps the spacing at or under step, and at least one segment guarantees that both
		// endpoints are emitted.
		int segments = Math.max(1, (int) Math.ceil(length / step));

		for (int index = 0; index <= segments; index++) {
			double progress = (double) index / segments;
			result.add(new Point(
				x1 + dx * progress,
				y1 + dy * progress,
				z1 + dz * progress
			));
		}
	}

	private record Point(double x, double y, double z) {
	}

	private SelectionOutlineRenderer() {}
}
