/*
 * Checks which HUD overlays the combat HUD recognises by namespace and path: food bars, TaCZ's
 * interaction hint, and which vanilla overlays it hides depending on its two flags.
 */
package com.fenvanex.zero.client.hud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CombatHudOverlayRulesTest {
    @Test
    void foodAndTaczInteractionHintsAreRecognised() {
        assertTrue(CombatHudOverlayRules.isFood("minecraft", "food_level"));
        // A hunger bar from any namespace counts as food, with the path trimmed and compared
        // without case.
        assertTrue(CombatHudOverlayRules.isFood("othermod", " Hunger_Bar "));
        // The namespace is compared without case. The same kind of path under minecraft does not
        // count as foreign.
        assertTrue(CombatHudOverlayRules.isForeignInteractionHint("TACZ", "tac_interact_key_overlay"));
        assertFalse(CombatHudOverlayRules.isForeignInteractionHint("minecraft", "interact_key_overlay"));
    }

    @Test
    void vitalsAndHotbarAreSuppressedOnlyWithTheirFlags() {
        // The experience bar is hidden even with both flags off.
        assertTrue(CombatHudOverlayRules.suppress("minecraft", "experience_bar", false, false));
        // The first flag hides health and armor but not the hotbar. The second flag hides the item
        // name but not health.
        assertFalse(CombatHudOverlayRules.suppress("minecraft", "player_health", false, true));
        assertTrue(CombatHudOverlayRules.suppress("minecraft", "player_health", true, false));
        assertTrue(CombatHudOverlayRules.suppress("minecraft", "armor_level", true, false));
        assertFalse(CombatHudOverlayRules.suppress("minecraft", "hotbar", true, false));
        assertTrue(CombatHudOverlayRules.suppress("minecraft", "item_name", false, true));
        // A blank path is never hidden, even with both flags set.
        assertFalse(CombatHudOverlayRules.suppress("minecraft", " ", true, true));
    }
}
