/*
 * Checks the radar projection that places an objective relative to the player. It gives the
 * target's horizontal offset across the view from -1 to 1, whether it is behind, its horizontal
 * distance and its height difference.
 */
package com.fenvanex.zero.client.objective;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.client.objective.ObjectiveGuidanceMath.RadarProjection;

import org.junit.jupiter.api.Test;

class ObjectiveGuidanceMathTest {
    @Test
    void projectionIsRelativeToTheHeadingAndPinsTargetsBehind() {
        // The player is at 0,64,0 heading along +z, and the target is 10 blocks ahead and 6 up. It
        // comes out centred, 10 away and 6 above.
        RadarProjection ahead = ObjectiveGuidanceMath.project(0, 64, 0, 0, 1, 0, 70, 10);
        assertEquals(0.0, ahead.normalizedX(), 1.0E-9);
        assertFalse(ahead.behind());
        assertEquals(10.0, ahead.horizontalDistance(), 1.0E-9);
        assertEquals(6.0, ahead.verticalDelta(), 1.0E-9);
        // A target on +x sits at the left edge, -1. One 45 degrees to the right sits at 0.5, so a
        // quarter turn spans the full half width.
        assertEquals(-1.0, ObjectiveGuidanceMath.project(0, 0, 0, 0, 1, 5, 0, 0).normalizedX(), 1.0E-9);
        assertEquals(0.5, ObjectiveGuidanceMath.project(0, 0, 0, 0, 1, -5, 0, 5).normalizedX(), 1.0E-9);
        // A target behind is flagged and pinned to the edge on its side, here 1.
        RadarProjection behind = ObjectiveGuidanceMath.project(0, 0, 0, 0, 1, -1, 0, -10);
        assertTrue(behind.behind());
        assertEquals(1.0, behind.normalizedX(), 1.0E-9);
    }

    @Test
    void aTargetStraightAboveIsCentredAndAZeroHeadingLooksSouth() {
        // A target straight above has no horizontal distance and is placed at the centre.
        RadarProjection above = ObjectiveGuidanceMath.project(3, 60, 3, 1, 0, 3, 80, 3);
        assertEquals(0.0, above.normalizedX(), 1.0E-9);
        assertEquals(0.0, above.horizontalDistance(), 1.0E-9);
        assertEquals(20.0, above.verticalDelta(), 1.0E-9);
        // A zero heading vector is treated as facing +z, so a target due south is centred.
        assertEquals(0.0, ObjectiveGuidanceMath.project(0, 0, 0, 0, 0, 0, 0, 7).normalizedX(), 1.0E-9);
    }
}
