/*
 * Checks how a hit becomes an incoming-fire indicator: the bearing from the victim to the shooter
 * in degrees, the wrapping of angles, and the intensity given by damage.
 */
package com.fenvanex.zero.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IncomingFireRulesTest {
    @Test
    void bearingPointsFromTheVictimToTheShooterAndIntensityFollowsDamage() {
        // An offset of +1 in x gives -90 and -1 gives 90, as in Minecraft yaw. A point on the
        // victim, or a NaN coordinate, gives 0.
        assertEquals(-90F, IncomingFireRules.bearingDegrees(1, 0, 0, 0), 1e-4);
        assertEquals(90F, IncomingFireRules.bearingDegrees(-1, 0, 0, 0), 1e-4);
        assertEquals(180F, IncomingFireRules.bearingDegrees(5, 7, 5, 8), 1e-4);
        assertEquals(0F, IncomingFireRules.bearingDegrees(3, 3, 3, 3));
        assertEquals(0F, IncomingFireRules.bearingDegrees(Double.NaN, 0, 0, 0));

        // Angles wrap into the range above -180 up to 180. Both 540 and -180 become 180, and 270
        // becomes -90.
        assertEquals(180F, IncomingFireRules.normalize(540F));
        assertEquals(180F, IncomingFireRules.normalize(-180F));
        assertEquals(-90F, IncomingFireRules.normalize(270F));

        // Intensity is damage over 10, capped at 1 with a floor of 0.25. So 5 gives 0.5, while 1
        // and negative damage both give 0.25.
        assertEquals(0.5F, IncomingFireRules.intensity(5));
        assertEquals(1F, IncomingFireRules.intensity(20));
        assertEquals(0.25F, IncomingFireRules.intensity(1));
        assertEquals(0.25F, IncomingFireRules.intensity(-3));
    }
}
