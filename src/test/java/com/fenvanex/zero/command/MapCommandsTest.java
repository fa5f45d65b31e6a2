/*
 * Exercises the map snapshot commands end to end on the shared test host: selecting a region with
 * two points and an anchor, saving it, pasting it in different placement modes, resetting and
 * clearing placements, confirming destructive actions, controlling long tasks and editing map
 * settings. A helper builds a 4×3×4 selection holding two known blocks, and each test saves it at
 * its own x offset. Each test then checks single world blocks through the block helper. The tests
 * use different player names, x offsets and map IDs so their regions and snapshots do not collide.
 */
package com.fenvanex.zero.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;
import com.fenvanex.zero.map.snapshot.LoadedMapSnapshot;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class MapCommandsTest {
    private final TestHost host = TestHost.get();

    /** Selects (x, 64, 0)..(x+3, 66, 3), anchor (x+1, 64, 1), with iron there and a dispenser at (x+2, 65, 2). */
    private void select(String p, int x) {
        // The selection spans x..x+3, 64..66 and 0..3, which is 4×3×4 = 48 blocks. Standing at
        // (x+1, 64, 1) for /lz anchor puts the anchor at relative (1, 0, 1), where the first
        // placed block goes.
        host.run("join " + p, "tp " + p + " " + x + " 64 0", "as " + p + " /lz p1", "tp " + p + " " + (x + 3)
                + " 66 3", "as " + p + " /lz p2", "tp " + p + " " + (x + 1) + " 64 1", "as " + p + " /lz anchor",
                "place " + p + " " + (x + 1) + " 64 1 minecraft:iron_block",
                "place " + p + " " + (x + 2) + " 65 2 minecraft:dispenser");
    }

    private String saveMap(String p, String mapId, int x) {
        select(p, x);
        // settle is appended so the save has finished before callers load, paste or inspect the
        // snapshot.
        return host.run("as " + p + " /lz save " + mapId) + host.settle();
    }


    private Block block(int x, int y, int z) {
        // Reads the block type at a world position on the server, for checking what paste, reset
        // and clear left behind.
        return host.launcher().server().m_129783_().m_8055_(new BlockPos(x, y, z)).m_60734_();
    }

    @Test
    void mapSavedFromASelectionReadsBackWithBlocksManifestAndInfo() throws Exception {
        String out = saveMap("Sam", "Demo", 0) + host.run("as Sam /lz maps", "as Sam /lz info demo");
        // The dispenser is the only placed block that carries a block entity, which matches the
        // block entities count of 1.
        assertTrue(out.contains("Map snapshot saved: §fdemo §8(4×3×4, palette 3, block entities 1)"), out);
        assertTrue(out.contains("- §fdemo §8| §eDemo §8| §b4×3×4"), out);
        assertTrue(out.contains("Volume: §b48") && out.contains("Anchor: §b1 0 1"), out);
        assertTrue(out.contains("Palette: §b3 §7| Block entities: §b1"), out);
        LoadedMapSnapshot loaded = LoadedMapSnapshot.decode(MapSnapshotStore.load("demo"));
        // x fastest, then z, then y: (1, 0, 1) is 1 + 4 * 1.
        assertEquals(Blocks.f_50075_, loaded.palette().get(loaded.blocks()[5]).m_60734_());

        // With the anchor at (40, 64, 40) the selection minimum lands at (39, 64, 39).
        out = host.run("tp Sam 40 64 40", "as Sam /lz paste demo") + host.settle();
        // The pasted copy's anchor cell and the dispenser cell are checked next.
        assertTrue(out.contains("Map generated: §fdemo"), out);
        assertEquals(Blocks.f_50075_, block(40, 64, 40));
        // The dispenser is at (2, 1, 2) from the selection minimum, so with the minimum at (39,
        // 64, 39) it lands at (41, 65, 41), and its block entity is placed with it.
        assertEquals(Blocks.f_50061_, block(41, 65, 41));
        assertNotNull(host.launcher().server().m_129783_().m_7702_(new BlockPos(41, 65, 41)));
        // A player without a selection who stands in the placed copy edits its markers there.
        out = host.run("join Dee", "tp Dee 41 64 40", "as Dee /lz edit demo", "as Dee /lz mark blue",
                "as Sam /lz placed demo");
        // Dee stands at (41, 64, 40), which is (1, 0, 0) from the copy's anchor at (40, 64, 40),
        // so the edit binds to deployment demo even though Dee has no selection.
        assertTrue(out.contains("using deployment §bdemo") && out.contains("Relative position: §f1 0 0"), out);
        // The placed bounds run from the minimum (39, 64, 39) to (39+3, 64+2, 39+3) = (42, 66,
        // 42), and Dee's marker shows in the count.
        assertTrue(out.contains("Bounds: §739 64 39 §8-> §742 66 42") && out.contains("markers: §b1"), out);

        // Appending one byte to the stored snapshot file makes its checksum differ from the one
        // recorded in the manifest, which check must report.
        Files.write(MapSnapshotStore.directory("demo").resolve("snapshot.lzmap"), new byte[] {1},
                StandardOpenOption.APPEND);
        out = host.run("as Sam /lz check demo");
        assertTrue(out.contains("Snapshot checksum does not match its manifest"), out);
    }

    @Test
    void wandClicksSetThePointsAndTheAnchorMustBeInside() {
        // The wand sets point 1 by hitting (5, 64, 5) and point 2 by using it on (8, 66, 9),
        // giving 4×3×5 = 60 blocks. An anchor at (20, 64, 20) lies outside the selection and is
        // refused, while (6, 64, 6) is inside at relative (1, 0, 1).
        String out = host.run("join Wendy", "as Wendy /lz wand", "hit Wendy 5 64 5", "useon Wendy 8 66 9",
                "tp Wendy 20 64 20", "as Wendy /lz anchor", "tp Wendy 6 64 6", "as Wendy /lz anchor",
                "as Wendy /lz anchor show", "as Wendy /lz anchor clear", "as Wendy /lz anchor show",
                "as Wendy /lz point", "as Wendy /lz point show", "as Wendy /lz deselect", "as Wendy /lz size",
                "as Wendy /lz save x", "as Wendy /lz save " + "a".repeat(65));
        assertTrue(out.contains("Point 1: §f5 64 5") && out.contains("Selection: §f4×3×5 §8(60 blocks)"), out);
        assertTrue(out.contains("Stand inside the selected area"), out);
        assertTrue(out.contains("Relative anchor: §b1 0 1") && out.contains("Map anchor is not set"), out);
        assertTrue(out.contains("Paste point: §b6 64 6 §8in §bminecraft:overworld"), out);
        assertTrue(out.contains("Point 1: §7not set"), out);
        // After deselect, saving x is refused for the missing selection. A 65-character ID is over
        // the 1-64 limit.
        assertTrue(out.contains("Set two selection points and an anchor before saving"), out);
        assertTrue(out.contains("Invalid map ID. Use 1-64 lowercase letters"), out);
    }

    @Test
    void mergeKeepsWorldBlocksUnderSnapshotAirAndSafeReplacesNothing() {
        // Saved from x 100, so the snapshot's anchor cell is its relative (1, 0, 1) and the
        // dispenser is at relative (2, 1, 2).
        saveMap("Mia", "modes", 100);
        // Standing at (201, 64, 1) puts the paste minimum at (200, 64, 0). The stone at (201, 64,
        // 1) sits under the snapshot's anchor block, and the barrel at (200, 64, 0) sits under a
        // snapshot air cell. The stone at (301, 64, 1) occupies the anchor cell of the later safe
        // paste.
        host.run("place Mia 201 64 1 minecraft:stone", "place Mia 200 64 0 minecraft:barrel",
                "place Mia 301 64 1 minecraft:stone", "tp Mia 201 64 1", "as Mia /lz paste modes merge");
        String out = host.settle() + host.run("tp Mia 301 64 1", "as Mia /lz paste modes as m2 safe") + host.settle()
                + host.run("as Mia /lozariszero map generate modes as m3 mode sideways");
        assertTrue(out.contains("mode: §fmerge") && out.contains("mode: §fsafe"), out);
        // Merge replaced the stone with the snapshot's block but kept the barrel where the
        // snapshot holds air.
        assertEquals(Blocks.f_50075_, block(201, 64, 1));
        assertEquals(Blocks.f_50618_, block(200, 64, 0));
        // In safe mode the existing stone at the anchor cell is kept, while the dispenser still
        // lands in empty space at (302, 65, 2).
        assertEquals(Blocks.f_50069_, block(301, 64, 1));
        assertEquals(Blocks.f_50061_, block(302, 65, 2));
        // The unknown mode is refused by the long command form, lozariszero map generate.
        assertTrue(out.contains("Unknown placement mode: sideways"), out);
    }

    @Test
    void resetRestoresAPlacementAndClearEmptiesItAfterConfirmation() {
        // Saved from x 400, the source anchor block is at (401, 64, 1). Pasting while standing at
        // (501, 64, 1) puts the copy's anchor block there.
        saveMap("Rex", "reset", 400);
        host.run("tp Rex 501 64 1", "as Rex /lz paste reset");
        // The anchor block of the placement is broken, so the exact reset must put it back.
        String out = host.settle() + host.run("break Rex 501 64 1", "as Rex /lz reset reset") + host.settle();
        assertTrue(out.contains("Exact restoration started for deployment: §freset"), out);
        assertEquals(Blocks.f_50075_, block(501, 64, 1));

        // A confirm with nothing pending, a request for clear reset blocks, a confirm that does
        // not match it, and a new plain clear request all run here, and none of them may start a
        // clear.
        out = host.run("as Rex /lz clear reset confirm", "as Rex /lz clear reset blocks",
                "as Rex /lz clear reset confirm", "as Rex /lz clear reset") + host.settle();
        assertTrue(out.contains("Run /lz clear reset blocks confirm within 30 seconds"), out);
        assertTrue(!out.contains("clear started"), out);
        // The plain clear of reset is confirmed, and then clear blocks is requested and confirmed
        // separately.
        out = host.run("as Rex /lz clear reset confirm") + host.settle()
                + host.run("as Rex /lz clear blocks", "as Rex /lz clear blocks confirm") + host.settle();
        assertTrue(out.contains("Map region cleared: §freset") && out.contains("clear started: §fblocks"), out);
        // After both clears, the placement's anchor cell at x 501 and the source anchor cell at x
        // 401 hold the same block.
        assertEquals(Blocks.f_50016_, block(501, 64, 1));
        assertEquals(Blocks.f_50016_, block(401, 64, 1));
        out = host.run("as Rex /lz reset reset");
        // The cleared placement is no longer a known deployment, so reset refuses it.
        assertTrue(out.contains("Unknown deployment: reset"), out);
    }

    @Test
    void overwriteAndDeleteNeedConfirmationAndMarkersPinTheGeometry() {
        // The selection is made before the draft, so the first save uses it together with the
        // marker added to the draft.
        select("Ola", 600);
        // Markers of an unsaved draft go into the first save and are carried over by an overwrite.
        String out = host.run("as Ola /lz edit over", "as Ola /lz mark red", "as Ola /lz save over") + host.settle()
                + host.run("as Ola /lz save over", "as Ola /lz save over confirm") + host.settle();
        assertTrue(out.contains("Unsaved map draft created: §fover"), out);
        assertTrue(out.contains("Marker added: §fspawn_red_01"), out);
        assertTrue(out.contains("Run /lz save over confirm") && out.contains("Map snapshot saved: §fover"), out);
        // Moving point 2 to (604, 66, 4) makes the selection 5 wide instead of 4, so saving over a
        // map that has markers is refused.
        out = host.run("tp Ola 604 66 4", "as Ola /lz p2", "as Ola /lz save over");
        assertTrue(out.contains("Existing markers are tied to the old size and anchor"), out);

        // A confirm with no earlier delete request does not delete. The real delete needs the
        // request and then the confirm, after which info and edit find nothing.
        out = host.run("as Ola /lz delete over confirm", "as Ola /lz delete over", "as Ola /lz delete over confirm",
                "as Ola /lz info over", "as Ola /lz edit");
        assertTrue(out.contains("Run /lz delete over confirm within 30 seconds"), out);
        assertTrue(out.contains("Map snapshot and its markers deleted: §fover"), out);
        assertTrue(out.contains("Unknown map snapshot: over") && out.contains("No active marker editing map"), out);
    }

    @Test
    void aLongSaveCanBePausedResumedAndCancelledAndBlocksOthers() {
        // Pat's selection from (1000, 64, 0) to (1099, 73, 99) is 100×10×100 = 100 000 blocks,
        // large enough that the save is still running when pause, task and the other commands
        // arrive.
        String out = host.run("join Pat", "tp Pat 1000 64 0", "as Pat /lz p1", "tp Pat 1099 73 99", "as Pat /lz p2",
                "tp Pat 1001 64 1", "as Pat /lz anchor", "as Pat /lz save big", "tick 2", "as Pat /lz pause",
                "as Pat /lz pause", "tick 5", "as Pat /lz task", "as Pat /lz deselect", "join Quin",
                "tp Quin 1050 64 50", "as Quin /lz p1", "as Quin /lz p2", "as Quin /lz anchor", "as Quin /lz save big",
                "as Quin /lz save other", "as Pat /lz resume", "as Pat /lz cancel", "as Pat /lz task",
                "as Pat /lz cancel", "/lz limits");
        assertTrue(out.contains("Map task paused.") && out.contains("Status: §bpaused"), out);
        assertTrue(out.contains("cannot be paused during its current stage"), out);
        assertTrue(out.contains("Cancel the active map task before clearing its selection"), out);
        // Quin's one-block selection at (1050, 64, 50) lies inside Pat's region, so saving under
        // Pat's ID and under a new ID are both refused, each with its own reason.
        assertTrue(out.contains("Map ID is currently being written by another task"), out);
        assertTrue(out.contains("Target region overlaps another active map task"), out);
        assertTrue(out.contains("Map task resumed.") && out.contains("Status: §bcancelled"), out);
        assertTrue(out.contains("No active map task to cancel"), out);
        assertTrue(out.contains("Maximum volume of one map: §f67 108 864"), out);
        // The cancelled save leaves no snapshot named big in the store.
        assertTrue(!MapSnapshotStore.exists("big"));
    }

    @Test
    void configChangesTheMapSettingsAndRefusesBadValues() {
        saveMap("Cfg", "dust_two", 700);
        // players 8 4 is refused because the maximum is below the minimum, while 4 8 is accepted.
        // cfg works as another name for config, since the map ends up disabled.
        String out = host.run("as Cfg /lz config dust_two name Dust II", "as Cfg /lz config dust_two players 8 4",
                "as Cfg /lz config dust_two players 4 8", "as Cfg /lz config dust_two mode add Search_Destroy",
                "as Cfg /lz config dust_two roundtime 3", "as Cfg /lz cfg dust_two disable",
                "as Cfg /lz config dust_two check", "as Cfg /lz maps", "as Cfg /lz config nomap name X",
                "as Cfg /lz config dust_two");
        assertTrue(out.contains("Maximum players cannot be less than the minimum"), out);
        assertTrue(out.contains("Map settings are valid: §fdust_two") && out.contains("Map is disabled"), out);
        assertTrue(out.contains("§fdust_two §8| §eDust II §8| §b4×3×4 §8| §74–8 players §8| §cdisabled"), out);
        assertTrue(out.contains("Unknown map snapshot: nomap"), out);
        // roundtime 3 is shown as 3:00, and the mode given as Search_Destroy is listed in lower
        // case next to team_deathmatch.
        assertTrue(out.contains("S&D round: §b3:00") && out.contains("Modes: §bsearch_destroy, team_deathmatch"), out);
    }
}
