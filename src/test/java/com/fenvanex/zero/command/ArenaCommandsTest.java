/*
 * Drives arena commands through the test host as a player or the console would, and checks their
 * messages and effects. It covers creating, listing and moving an arena and its waiting point,
 * then loading a map snapshot, checking, activating, ejecting, clearing and deleting. It also
 * covers the refusals for bad ids, unknown snapshots or modes, and wrong arena states. A yard
 * snapshot is made once before the tests, and settle waits out operations that run over ticks
 * before their results are read.
 */
package com.fenvanex.zero.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ArenaCommandsTest {
    private static final TestHost host = TestHost.get();

    @BeforeAll
    static void snapshot() {
        // ArenaFixture.map builds a 9×3×9 yard from x 0 with a red and a blue marker.
        assertTrue(ArenaFixture.map(host, "Ada", "yard", 0).contains("Map snapshot saved: §fyard"));
    }

    @Test
    void slotIsCreatedListedShownAndMovedWithItsWaitingPoint() {
        // The id North is stored as north and NORTH finds it, so ids ignore case. The point
        // command moves the anchor to 210 70 5.
        String out = host.run("tp Ada 200 64 0", "as Ada /lz arena create North", "tp Ada 210 70 5",
                "as Ada /lz arena point north", "tp Ada 190 64 0", "as Ada /lz arena wait north", "/lz arenas", "/lz arena NORTH");
        assertTrue(out.contains("Arena created at your position: north"), out);
        assertTrue(out.contains("- §fnorth §8| §7empty §8| §7map: §fempty"), out);
        assertTrue(out.contains("Anchor: §f210 70 5") && out.contains("Waiting point: §fminecraft:overworld @ 190.0 64.0 0.0"), out);
        // With its waiting point cleared, the arena falls back to the overworld spawn.
        out = host.run("/lz arena wait north clear", "/lz arena north");
        assertTrue(out.contains("Waiting point: §foverworld spawn (fallback)"), out);
    }

    @Test
    void loadedArenaIsCheckedActivatedEjectsPlayersAndIsClearedAndDeleted() {
        String out = ArenaFixture.arena(host, "Ada", "main", 100, 100, "yard");
        assertTrue(out.contains("Arena ready: §fmain §8| §7map: §fyard §8| §7markers: §f2"), out);
        out = host.run("/lz arena main", "/lz arena check main", "/lz arena activate main", "/lz arenas");
        // The bounds from 100 64 100 to 108 66 108 are the 9×3×9 yard placed at the arena's
        // position.
        assertTrue(out.contains("Bounds: §f100 64 100 §8→ §f108 66 108") && out.contains("Runtime: §aREADY"), out);
        assertTrue(out.contains("Arena runtime check passed: §fmain"), out);
        assertTrue(out.contains("- §fmain §8| §bactive §8| §7map: §fyard"), out);

        // The waiting point at 80 64 80 lies outside the bounds. Ada then stands inside, so eject
        // moves her to that point.
        out = host.run("tp Ada 80 64 80", "as Ada /lz arena wait main", "tp Ada 103 65 103", "/lz arena eject main");
        assertTrue(out.contains("Players moved out of arena main: 1"), out);
        assertEquals(new BlockPos(80, 64, 80), host.launcher().server().m_6846_().m_11255_("Ada").m_20183_());

        // The first clear is refused because the arena is active. After deactivation, the second
        // clear starts.
        out = host.run("as Ada /lz arena clear main", "/lz arena deactivate main", "as Ada /lz arena clear main");
        assertTrue(out.contains("Deactivate the arena before clearing it") && out.contains("Arena clear started: main"), out);
        // settle lets the clear finish so the arena is EMPTY, which delete requires along with
        // confirm. After that the arena is unknown.
        out = host.settle() + host.run("/lz arena delete main confirm", "/lz arena main");
        assertTrue(out.contains("Arena is empty: §fmain") && out.contains("Arena deleted: main"), out);
        assertTrue(out.contains("Unknown arena: main"), out);
    }

    @Test
    void idsSnapshotsModesAndStatesRefuseWhatTheRulesForbid() {
        // Each command here is refused for a different rule: the id _bad, East clashing with east,
        // an unknown snapshot, an unknown placement mode, activating an arena that is not READY,
        // deactivating an inactive one, and creating from the console, which has no position.
        String out = host.run("tp Ada 300 64 0", "as Ada /lz arena create _bad", "as Ada /lz arena create east",
                "as Ada /lz arena create East", "as Ada /lz arena load east nosuch", "as Ada /lz arena load east yard sideways",
                "/lz arena activate east", "/lz arena deactivate east", "/lz arena create west");
        assertTrue(out.contains("Arena ID must use a-z, 0-9, dot, underscore or dash"), out);
        assertTrue(out.contains("Arena already exists: east") && out.contains("Unknown map snapshot: nosuch"), out);
        assertTrue(out.contains("Unknown placement mode: sideways"), out);
        assertTrue(out.contains("Only a READY arena can become active") && out.contains("Arena is not active"), out);
        assertTrue(out.contains("A player is required"), out);

        // The second load arrives while the safe load is still running. Delete fails because the
        // arena is not EMPTY.
        out = host.run("as Ada /lz arena load east yard safe", "as Ada /lz arena load east yard", "/lz arena delete east confirm");
        assertTrue(out.contains("Arena already has an active operation"), out);
        assertTrue(out.contains("Only a completely EMPTY arena can be deleted"), out);
        // Once the load settles, a waiting point at 302 65 2 falls inside east's bounds from 300
        // and is refused. Moving the point is refused until the arena is cleared. Then south is
        // loaded and east is activated.
        out = host.settle() + host.run("tp Ada 302 65 2", "as Ada /lz arena wait east",
                "as Ada /lz arena point east", "tp Ada 340 64 0", "as Ada /lz arena create south",
                "as Ada /lz arena load south yard", "/lz arena activate east");
        // Only one arena may be active, so south is refused while east is. East is then
        // deactivated.
        out += host.settle() + host.run("/lz arena activate south", "/lz arena deactivate east");
        assertTrue(out.contains("mode: §fsafe") && out.contains("Waiting point must be outside the arena bounds"), out);
        assertTrue(out.contains("Clear the arena before moving its point"), out);
        assertTrue(out.contains("Another arena is already active: east"), out);
    }
}
