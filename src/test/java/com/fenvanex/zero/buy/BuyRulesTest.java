/*
 * Checks buy rules as pure functions: whether a shop item is offered in a match mode and to a team
 * or side, what an armor repair costs, and what limits a competitive loadout puts on each slot and
 * on grenades. Every item comes from one helper that varies only its mode and team lists.
 */
package com.fenvanex.zero.buy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.buy.CompetitiveLoadoutRules.LoadoutKind;
import com.fenvanex.zero.data.definition.ShopItemDefinition;
import com.fenvanex.zero.match.MatchTeam;

import java.util.List;

import org.junit.jupiter.api.Test;

class BuyRulesTest {
    /**
     * Every other field is fixed, so each result below depends only on the modes and teams passed
     * in.
     */
    private static ShopItemDefinition item(List<String> modes, List<String> teams) {
        return new ShopItemDefinition(1, "kit", "Kit", true, "equipment", "equipment", null, 400, 0, 1, 0, 0,
                modes, List.of(), teams, "", -1, 1);
    }

    @Test
    void itemsFollowTheirModesAndSides() {
        // An empty mode list means the item is offered in every mode.
        assertTrue(BuyRules.supportsMode(item(List.of(), List.of()), "domination"));
        // Mode tokens are trimmed and compared without case.
        assertTrue(BuyRules.supportsMode(item(List.of(" Search_Destroy "), List.of()), "search_destroy"));
        assertFalse(BuyRules.supportsMode(item(List.of("search_destroy"), List.of()), "team_deathmatch"));
        ShopItemDefinition defenders = item(List.of(), List.of("defenders"));
        // supportsTeam takes the player's team and then two teams. The token "defenders" matches
        // when the player's team equals the third argument, so BLUE passes here and RED does not.
        assertTrue(BuyRules.supportsTeam(defenders, MatchTeam.BLUE, MatchTeam.RED, MatchTeam.BLUE));
        assertFalse(BuyRules.supportsTeam(defenders, MatchTeam.RED, MatchTeam.RED, MatchTeam.BLUE));
        // "ALL" matches a real team regardless of case. A plain colour name matches that colour
        // whichever side it plays.
        assertTrue(BuyRules.supportsTeam(item(List.of(), List.of("ALL")), MatchTeam.RED, MatchTeam.RED, MatchTeam.BLUE));
        assertTrue(BuyRules.supportsTeam(item(List.of(), List.of("red")), MatchTeam.RED, MatchTeam.BLUE, MatchTeam.RED));
        // A player on NONE is refused, even by an item with no team list.
        assertFalse(BuyRules.supportsTeam(item(List.of(), List.of()), MatchTeam.NONE, MatchTeam.RED, MatchTeam.BLUE));
        // Tokens are trimmed and compared without case. A word such as spectators is not a valid
        // token.
        assertTrue(BuyRules.validTeamToken(" Attackers"));
        assertFalse(BuyRules.validTeamToken("spectators"));
    }

    @Test
    void armorRepairChargesTheDamagedShareInStepsOfFifty() {
        // With a base of 1000 and a maximum of 100, 37 damage costs 400 and 1 damage costs 100. A
        // base of 80 charges 80, so the price is capped at the base.
        assertEquals(400, ArmorRepairRules.repairPrice(1000, 37, 100));
        assertEquals(100, ArmorRepairRules.repairPrice(1000, 1, 100));
        assertEquals(80, ArmorRepairRules.repairPrice(80, 1, 100));
        // Zero damage and damage above the maximum both charge the full base. A negative base
        // charges 0.
        assertEquals(1000, ArmorRepairRules.repairPrice(1000, 0, 100));
        assertEquals(1000, ArmorRepairRules.repairPrice(1000, 150, 100));
        assertEquals(0, ArmorRepairRules.repairPrice(-5, 10, 100));
    }

    @Test
    void loadoutAllowsOneWeaponPerSlotAndFiveGrenades() {
        // The arguments are the kind, the count held and the count added, and an empty string
        // means allowed. A first primary fits, a second sidearm does not, and grenades fit up to a
        // total of five.
        assertEquals("", CompetitiveLoadoutRules.limitProblem(LoadoutKind.PRIMARY, 0, 1));
        assertFalse(CompetitiveLoadoutRules.limitProblem(LoadoutKind.SIDEARM, 1, 1).isEmpty());
        assertEquals("", CompetitiveLoadoutRules.limitProblem(LoadoutKind.GRENADE, 4, 1));
        assertFalse(CompetitiveLoadoutRules.limitProblem(LoadoutKind.GRENADE, 4, 2).isEmpty());
        // Already holding five grenades is reported as a problem even when nothing is added.
        assertFalse(CompetitiveLoadoutRules.limitProblem(LoadoutKind.GRENADE, 5, 0).isEmpty());
        // A null kind has no limit, whatever the counts.
        assertEquals("", CompetitiveLoadoutRules.limitProblem(null, 9, 9));
        // With both flags set the item counts as a sidearm. With only the second flag set it
        // counts as ammo.
        assertEquals(LoadoutKind.SIDEARM, CompetitiveLoadoutRules.starterTaggedKind(true, true));
        assertEquals(LoadoutKind.AMMO, CompetitiveLoadoutRules.starterTaggedKind(false, true));
    }
}
