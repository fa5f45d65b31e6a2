/*
 * Tests spawn choice: a safe spawn comes before an unsafe one, and then the higher score wins. The
 * score weighs enemy distance, the number visible, time since last use against the cooldown, and
 * objective risk, with ties going to the smaller id.
 */
package com.fenvanex.zero.spawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.map.marker.MapMarker;
import com.fenvanex.zero.map.marker.MapMarkerType;
import com.fenvanex.zero.map.marker.ResolvedMapMarker;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SpawnSelectionRulesTest {
    /**
     * The arguments set safety, enemy distance, visible count, time since last use and risk; the
     * marker itself is the same for every candidate except its id.
     */
    private static SpawnCandidate candidate(String id, boolean safe, double enemy, int visible, long sinceUse, int risk) {
        MapMarker marker = new MapMarker(id, MapMarkerType.PLAYER_SPAWN, "red", 0, 0, 0, 0, 0);
        return new SpawnCandidate(new ResolvedMapMarker(marker, Vec3.f_82478_, 0, 0), safe, enemy, visible, sinceUse, risk);
    }

    private static String chosen(int cooldown, SpawnCandidate... candidates) {
        // Returns the id of the chosen spawn and fails if nothing is chosen.
        return SpawnSelectionRules.choose(List.of(candidates), cooldown).orElseThrow().marker().marker().id();
    }

    @Test
    void safetyComesFirstThenDistanceVisibilityReuseAndObjectiveRisk() {
        // safe wins although its enemy is nearer, it is seen, and it was just used.
        assertEquals("safe", chosen(600, candidate("unsafe", false, 200, 0, 10_000, 0), candidate("safe", true, 5, 3, 0, 0)));
        assertEquals("far", chosen(600, candidate("near", true, 10, 0, 10_000, 0), candidate("far", true, 100, 0, 10_000, 0)));
        // hidden wins although the enemy is only 10 away: one viewer costs more than the extra
        // distance of seen.
        assertEquals("hidden", chosen(600, candidate("seen", true, 200, 1, 10_000, 0), candidate("hidden", true, 10, 0, 10_000, 0)));
        // used, at 0 ticks since use, is still cooling down against 600, while rested has waited
        // the full cooldown.
        assertEquals("rested", chosen(600, candidate("used", true, 100, 0, 0, 0), candidate("rested", true, 100, 0, 600, 0)));
        assertEquals("calm", chosen(600, candidate("risky", true, 200, 0, 10_000, 1), candidate("calm", true, 10, 0, 10_000, 0)));
        // Equal scores fall to the smaller id; with no safe spawn the best unsafe one is still taken.
        assertEquals("a", chosen(0, candidate("b", true, 50, 0, 0, 0), candidate("a", true, 50, 0, 0, 0)));
        assertEquals("x", chosen(0, candidate("x", false, 50, 0, 0, 0)));
        // An empty list gives an empty result.
        assertTrue(SpawnSelectionRules.choose(List.of(), 0).isEmpty());
        // 1,000,000 + 3,072 − 5,000 − 800 = 997,272. Distance 999 counts as 256 blocks at 12 each,
        // the 2 visible cost 2,500 each, and 500 of the 600 cooldown ticks leaves 100 at 8 each.
        assertEquals(1_000_000 + 256 * 12 - 2 * 2_500 - 100 * 8,
                SpawnSelectionRules.score(candidate("s", true, 999, 2, 500, 0), 600), 1e-9);
    }
}
