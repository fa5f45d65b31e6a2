/*
 * Checks the per-round block journal on a real arena, and the order in which restore decisions are
 * made. The first test builds a map, loads it into an arena and creates a match. It then opens the
 * journal, breaks one block inside the arena and one outside, and plans a restore. The sparse
 * restore it runs puts back only the journalled block.
 */
package com.fenvanex.zero.map.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.TestHost;
import com.fenvanex.zero.arena.ArenaRuntime;
import com.fenvanex.zero.arena.ArenaRuntimeRegistry;
import com.fenvanex.zero.map.restore.RoundMapDamageTracker.RestoreKind;
import com.fenvanex.zero.map.restore.RoundMapDamageTracker.RestorePlan;
import com.fenvanex.zero.map.restore.SparseRestoreRules.Decision;
import com.fenvanex.zero.map.task.MapTaskManager;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchSession;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class RoundMapDamageTrackerTest {
    private final TestHost host = TestHost.get();

    // The journal is begun and planned as RoundManager does around a round, on a real arena and match session.
    @Test
    void blocksBrokenDuringARoundAreRestoredAndOthersAreLeftAlone() throws Exception {
        // The map spans 0 64 0 to 7 66 7 and has a block placed at 3 64 3, three blocks in from
        // the corner on each axis.
        String out = host.run("join Ria", "tp Ria 0 64 0", "as Ria /lz p1", "tp Ria 7 66 7", "as Ria /lz p2",
                "tp Ria 1 64 1", "as Ria /lz anchor", "place Ria 3 64 3 minecraft:iron_block",
                "as Ria /lz save rounds", "tick 1");
        // settle lets the save's background work finish before the arena is created and loaded.
        host.settle();
        out += host.run("as Ria /lz config rounds mode add search_destroy", "tp Ria 100 64 100",
                "as Ria /lz arena create r1", "as Ria /lz arena load r1 rounds");
        host.settle();
        out += host.run("tick 2", "as Ria /lz match create r1 search_destroy");
        assertTrue(out.contains("Match created:"), out);
        MinecraftServer server = host.launcher().server();
        MatchSession session = MatchManager.get().session(server).orElseThrow();
        ArenaRuntime arena = ArenaRuntimeRegistry.get("r1").orElseThrow();
        // The block sits 3,0,3 from the arena's minimum corner, the same offset it had in the
        // saved map.
        BlockPos iron = arena.bounds().min().m_7918_(3, 0, 3);
        // Checks the copied block before the round starts; the same check after the restore shows
        // it came back.
        assertEquals(Blocks.f_50075_, server.m_129783_().m_8055_(iron).m_60734_());

        RoundMapDamageTracker.begin(session);
        // One break is inside the arena and one is far outside at 300 63 300; only the first
        // should be journalled.
        host.run("break Ria " + iron.m_123341_() + " 64 " + iron.m_123343_(), "break Ria 300 63 300");
        // The first plan is SPARSE while its snapshot future is still loading; joining that future
        // and planning again gives the settled position list.
        RestorePlan plan = RoundMapDamageTracker.plan(server, session, false);
        assertEquals(RestoreKind.SPARSE, plan.kind());
        plan.snapshotFuture().join();
        plan = RoundMapDamageTracker.plan(server, session, false);
        // Only the break inside the arena counts, so the plan holds one position.
        assertEquals(1, plan.positions().size());
        // Passing true for the last argument marks the round as interrupted, which the plan gives
        // as its reason.
        assertEquals("interrupted round", RoundMapDamageTracker.plan(server, session, true).reason());

        // A fresh owner ID ties the restore task to this test, so its state can be looked up.
        UUID owner = UUID.randomUUID();
        assertTrue(MapTaskManager.startSparseRestore(server, owner, "rounds", arena.dimension(), arena.bounds(),
                plan.positions(), plan.snapshotFuture()).success());
        // host.until is given this owner's task state as its condition; the asserts after it
        // expect the restore to have run.
        host.until(() -> MapTaskManager.hasActiveTask(owner));
        assertEquals(Blocks.f_50075_, server.m_129783_().m_8055_(iron).m_60734_());
        // The block broken outside the arena is left as the break made it.
        assertEquals(Blocks.f_50016_, server.m_129783_().m_8055_(new BlockPos(300, 63, 300)).m_60734_());
        // Once the restore has run, a new plan finds nothing to do.
        assertEquals(RestoreKind.NONE, RoundMapDamageTracker.plan(server, session, false).kind());
    }


    @Test
    void restoreDecisionsFollowTheirOrder() {
        // The rules are checked in order. A false first argument gives NONE whatever follows.
        // Next, a true third argument, a false second one or a true sixth one gives FULL. After
        // that, a count of 0 or a false fourth argument gives NONE, and only what remains is
        // SPARSE.
        assertEquals(Decision.NONE, SparseRestoreRules.decide(false, true, true, true, 5, true));
        assertEquals(Decision.FULL, SparseRestoreRules.decide(true, true, true, false, 0, false));
        assertEquals(Decision.FULL, SparseRestoreRules.decide(true, false, false, true, 5, false));
        assertEquals(Decision.FULL, SparseRestoreRules.decide(true, true, false, true, 5, true));
        assertEquals(Decision.NONE, SparseRestoreRules.decide(true, true, false, true, 0, false));
        assertEquals(Decision.NONE, SparseRestoreRules.decide(true, true, false, false, 5, false));
        assertEquals(Decision.SPARSE, SparseRestoreRules.decide(true, true, false, true, 5, false));
    }
}
