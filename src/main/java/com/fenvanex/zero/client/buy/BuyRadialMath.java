/*
 * Stateless helpers for a radial menu: mapping a point inside a ring to a sector numbered
 * clockwise from the top, finding a sector's centre angle, and counting and wrapping pages.
 */
package com.fenvanex.zero.client.buy;

public final class BuyRadialMath {

	public static int index(double cx, double cy, double innerRadius, double outerRadius, int count, double mx, double my) {
		if (count <= 0 || outerRadius <= innerRadius || innerRadius < 0) return -1;
		double dx = mx - cx, dy = my - cy;
		double d = Math.sqrt(dx * dx + dy * dy);
		if (d < innerRadius || d > outerRadius) return -1;

		// Angle measured clockwise from straight up
		double angle = Math.atan2(dx, -dy);
		if (angle < 0) angle += Math.PI * 2;

		// With count 4, each sector spans pi/2, so an angle of 3.0 lands in sector 1; the min
		// keeps rounding at 2pi inside the last sector.
		return Math.min(count - 1, (int) Math.floor(angle / (Math.PI * 2 / count)));
	}

	public static double sectorMid(int index, int count) {
		return count <= 0 ? 0 : (Math.max(0, index) + 0.5) * Math.PI * 2 / count;
	}

	public static int pageCount(int size, int perPage) {
		if (perPage <= 0) return 1;
		return Math.max(1, (Math.max(0, size) + perPage - 1) / perPage);
	}

	public static int scrollPage(int current, int pages, double amount) {
		int max = Math.max(1, pages);
		// A negative amount moves forward one page and anything else moves back, and floorMod
		// wraps page 0 minus 1 to the last page.
		int delta = amount < 0 ? 1 : -1;
		return Math.floorMod(current + delta, max);
	}

	private BuyRadialMath() {}
}
