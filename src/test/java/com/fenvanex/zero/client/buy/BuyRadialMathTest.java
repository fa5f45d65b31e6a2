/*
 * Checks the radial buy menu geometry: which sector of a ring a cursor falls in, the angle at the
 * middle of a sector, how many pages a list needs and how a scroll moves between pages.
 */
package com.fenvanex.zero.client.buy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BuyRadialMathTest {
    @Test
    void sectorsRunClockwiseFromTheTopInsideTheRing() {
        // The centre is at 100,100, the ring runs from radius 20 to 80, and there are four
        // sectors. A point straight up is sector 0, one to the right is 1 and one to the left is
        // 3, so the sectors run clockwise from the top.
        assertEquals(0, BuyRadialMath.index(100, 100, 20, 80, 4, 101, 40));
        assertEquals(1, BuyRadialMath.index(100, 100, 20, 80, 4, 150, 101));
        assertEquals(3, BuyRadialMath.index(100, 100, 20, 80, 4, 50, 99));
        // A point inside the inner radius (about 7 away), a point beyond the outer one (90 away)
        // or a menu with zero sectors all give -1.
        assertEquals(-1, BuyRadialMath.index(100, 100, 20, 80, 4, 105, 105));
        assertEquals(-1, BuyRadialMath.index(100, 100, 20, 80, 4, 190, 100));
        assertEquals(-1, BuyRadialMath.index(100, 100, 20, 80, 0, 150, 100));
        // Sector 0 of 4 spans a quarter turn, so its middle lies π/4 from its start.
        assertEquals(Math.PI / 4, BuyRadialMath.sectorMid(0, 4), 1.0E-9);
    }

    @Test
    void pagesRoundUpAndScrollingWraps() {
        // Ten items at 4 per page need 3 pages. No items, or zero per page, still give 1.
        assertEquals(3, BuyRadialMath.pageCount(10, 4));
        assertEquals(1, BuyRadialMath.pageCount(0, 4));
        assertEquals(1, BuyRadialMath.pageCount(10, 0));
        // A negative scroll moves forward a page and a positive one back, wrapping at both ends,
        // so forward from the last page of 3 lands on page 0.
        assertEquals(1, BuyRadialMath.scrollPage(0, 3, -1.0));
        assertEquals(2, BuyRadialMath.scrollPage(0, 3, 1.0));
        assertEquals(0, BuyRadialMath.scrollPage(2, 3, -1.0));
    }
}
