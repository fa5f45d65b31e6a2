/*
 * Checks the arithmetic behind Convoy class abilities with fixed inputs: demolition damage and its
 * breach variant by distance, engineer upgrade costs split into steps, turret yaw turning across
 * the ±180 seam, clamped medic, scout and sniper resources, and when sabotage stops the train.
 */
package com.fenvanex.zero.mode.convoy.classrole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.convoy.ConvoyDriveCommand;

import org.junit.jupiter.api.Test;

class ConvoyAbilityRulesTest {
    @Test
    void chargesFallOffWithDistanceAndOnlyInsideTheirReach() {
        assertEquals(12.0F, ConvoyAbilityRules.demolitionDamage(0.0D));
        // 12 at zero, 4 at 3 and 0 at 4.5 fit a straight fall to zero over 4.5: 12 × (1 − 3/4.5) =
        // 4.
        assertEquals(4.0F, ConvoyAbilityRules.demolitionDamage(3.0D), 1.0E-5F);
        assertEquals(0.0F, ConvoyAbilityRules.demolitionDamage(4.5D));
        assertEquals(3.0F, ConvoyAbilityRules.demolitionBreachDamage(7.0D, 1.0D));
        assertEquals(0.0F, ConvoyAbilityRules.demolitionBreachDamage(1.0D, 0.5D));
    }

    @Test
    void engineerUpgradesAreSplitIntoStepsThatAddUpAndTurretsTurnTheShortWay() {
        assertEquals(23, ConvoyAbilityRules.engineerUpgradeCost(30, 3));
        // A cost of 10 over 3 steps charges 4 for the first, leaving 6 after one step.
        assertEquals(4, ConvoyAbilityRules.engineerUpgradeStepCost(10, 3, 0));
        assertEquals(6, ConvoyAbilityRules.engineerUpgradeRemainingCost(10, 3, 1));
        // From 170 toward −170 the yaw rises to 178 rather than falling, and from 178 it goes 8
        // further to 186, shown wrapped as −174.
        assertEquals(178.0F, ConvoyAbilityRules.approachTurretYaw(170.0F, -170.0F));
        assertEquals(-174.0F, ConvoyAbilityRules.approachTurretYaw(178.0F, -170.0F));
    }

    @Test
    void classResourcesStayInTheirBoundsAndSabotageBlocksOnlyTheHelpfulDirection() {
        assertEquals(100, ConvoyAbilityRules.medicChargeAfterHeal(70, 5.0F));
        assertTrue(ConvoyAbilityRules.medicCanRevive(60, 50, false, 4.5D, 1));
        assertFalse(ConvoyAbilityRules.medicCanRevive(60, 50, false, 4.5D, 0));
        assertEquals(100, ConvoyAbilityRules.scoutMomentumAfterMovement(99, 0.5D, true));
        assertEquals(40, ConvoyAbilityRules.sniperFocusAfterTick(40, true, true));
        // In this team arrangement sabotage stops FORWARD but not REVERSE, while with BLUE as the
        // first argument it stops REVERSE.
        assertTrue(ConvoyAbilityRules.sabotageStops(MatchTeam.RED, MatchTeam.BLUE, MatchTeam.RED, ConvoyDriveCommand.FORWARD));
        assertFalse(ConvoyAbilityRules.sabotageStops(MatchTeam.RED, MatchTeam.BLUE, MatchTeam.RED, ConvoyDriveCommand.REVERSE));
        assertTrue(ConvoyAbilityRules.sabotageStops(MatchTeam.BLUE, MatchTeam.BLUE, MatchTeam.RED, ConvoyDriveCommand.REVERSE));
    }
}
