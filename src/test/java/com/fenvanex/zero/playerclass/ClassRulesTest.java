/*
 * Tests the player-class rules: how a class-change policy name is read, and how a class's parkour
 * policy decides whether an action is blocked. The decision goes first by the profile, then by the
 * normalized blocked list, and for the search_destroy_bridge class by the bridge's own decisions.
 */
package com.fenvanex.zero.playerclass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.movement.ParCoolBridgeRules.Decision;

import java.util.List;

import org.junit.jupiter.api.Test;

class ClassRulesTest {
    @Test
    void changePolicyKnowsItsAliasesAndFallsBackToLocked() {
        // Parsing trims and ignores case and takes "respawn" and "next" as aliases of
        // NEXT_RESPAWN, while an unknown name or null gives LOCKED; the config name is the
        // lowercase snake form.
        assertEquals(ClassChangePolicy.NEXT_RESPAWN, ClassChangePolicy.parse(" Respawn "));
        assertEquals(ClassChangePolicy.NEXT_RESPAWN, ClassChangePolicy.parse("next"));
        assertEquals(ClassChangePolicy.LOCKED, ClassChangePolicy.parse("later"));
        assertEquals(ClassChangePolicy.LOCKED, ClassChangePolicy.parse(null));
        assertEquals("next_respawn", ClassChangePolicy.NEXT_RESPAWN.configName());
    }

    @Test
    void parkourPolicyDecidesByProfileThenByTheNormalizedBlockedList() {
        // The list holds a CamelCase name and a blank entry; the blank is expected to drop out and
        // "HorizontalWallRun" to become "horizontal_wall_run".
        ClassParkourPolicy limited = new ClassParkourPolicy(" scout ", "limited", List.of("HorizontalWallRun", " "));
        assertEquals(List.of("horizontal_wall_run"), limited.blockedActions());
        // Lookups are normalized the same way, so hyphens match underscores; an unlisted action
        // stays allowed under the limited profile.
        assertTrue(limited.blocks("horizontal-wall-run"));
        assertFalse(limited.blocks("Vault"));
        // A disabled profile blocks vault with an empty list, a full profile allows vault even
        // when it is listed, and a null source gives the unrestricted policy.
        assertTrue(new ClassParkourPolicy("tank", "disabled", List.of()).blocks("vault"));
        assertFalse(new ClassParkourPolicy("x", "full", List.of("vault")).blocks("vault"));
        assertEquals(ClassParkourPolicy.unrestricted(), ClassParkourPolicy.from(null));
        assertEquals("", ClassParkourDefinition.normalizeAction(null));
    }

    @Test
    void searchDestroyBridgePolicyIgnoresProfileAndUsesTheModeRules() {
        // The profile says full, yet the class id selects the bridge rules: vault is LIMITED,
        // which blocks() does not count as blocked, while slide and wall_jump are blocked.
        ClassParkourPolicy bridge = new ClassParkourPolicy("search_destroy_bridge", "full", List.of());
        assertEquals(Decision.ALLOW, bridge.decision("ClingToCliff"));
        assertEquals(Decision.LIMITED, bridge.decision("vault"));
        assertFalse(bridge.blocks("vault"));
        assertTrue(bridge.blocks("slide"));
        assertTrue(bridge.blocks("wall_jump"));
    }
}
