/*
 * Tests the map vote: weighted sampling of candidates without replacement, and the winner chosen
 * from vote counts keyed by candidate key, with ties settled by the seed. It also checks that a
 * vote snapshot comes back equal after the state packet encodes and decodes it.
 */
package com.fenvanex.zero.rotation.vote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.network.packet.RotationVoteStatePacket;
import com.fenvanex.zero.rotation.RotationCandidate;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

class RotationVoteRulesTest {
    /**
     * A tdm candidate in which only the map and the weight vary.
     */
    private static RotationVoteCandidate candidate(String map, int weight) {
        return new RotationVoteCandidate(new RotationCandidate(map, "tdm"), "", "", weight, 2, 8, List.of(), 0, -1);
    }

    /**
     * Only b has weight; a and c weigh zero.
     */
    private static final List<RotationVoteCandidate> POOL = List.of(candidate("a", 0), candidate("b", 5), candidate("c", 0));

    @Test
    void sampleDrawsByWeightWithoutReplacement() {
        for (long seed = 0; seed < 20; seed++) {
            // For each seed from 0 to 19, a single draw is b, the only weighted candidate. Asking
            // for 5 from 3 gives all 3 with no duplicates, and the same seed repeats the same
            // order.
            assertEquals("b", RotationVoteRules.sample(POOL, 1, seed).get(0).candidate().mapId());
            List<RotationVoteCandidate> all = RotationVoteRules.sample(POOL, 5, seed);
            assertEquals(3, all.stream().distinct().count());
            assertEquals(all, RotationVoteRules.sample(POOL, 5, seed));
        }
        // A negative count gives an empty list, and two zero-weight candidates are still both
        // drawn when 2 are asked for.
        assertEquals(List.of(), RotationVoteRules.sample(POOL, -1, 1L));
        assertEquals(2, RotationVoteRules.sample(List.of(candidate("a", 0), candidate("c", 0)), 2, 7L).size());
    }

    @Test
    void mostVotesWinAndATieIsSettledBySeedWhateverTheOrder() {
        // a's 2 votes beat b's 1.
        assertEquals("a", RotationVoteRules.winner(POOL, Map.of("a@tdm", 2, "b@tdm", 1), 3L).candidate().mapId());
        // a and c tie on 1 vote each; x@tdm has 9 votes but is not in the pool, so it cannot win.
        Map<String, Integer> tie = Map.of("a@tdm", 1, "c@tdm", 1, "x@tdm", 9);
        for (long seed = 0; seed < 10; seed++) {
            String winner = RotationVoteRules.winner(POOL, tie, seed).candidate().mapId();
            assertTrue(winner.equals("a") || winner.equals("c"), winner);
            // Reversing the pool leaves the winner unchanged, so the tie is settled by the seed
            // and not by list order.
            assertEquals(winner, RotationVoteRules.winner(List.of(POOL.get(2), POOL.get(1), POOL.get(0)), tie, seed)
                    .candidate().mapId());
        }
        // An empty pool gives null.
        assertNull(RotationVoteRules.winner(List.of(), tie, 1L));
    }

    @Test
    void stateSentToTheClientReadsBackTheSame() {
        // The two cards differ in every field, and the snapshot holds a null, a negative long and
        // two booleans, so the round trip covers those values too.
        RotationVoteCard dock = new RotationVoteCard(new RotationCandidate("dock", "tdm"), "Dock", "TDM", 4, 2, 8,
                List.of("small", "night"), 3, -1, 2);
        RotationVoteCard mill = new RotationVoteCard(new RotationCandidate("mill", "tdm"), "Mill", "TDM", 1, 1, 1,
                List.of(), 0, 5, 0);
        RotationVoteSnapshot snapshot = new RotationVoteSnapshot(UUID.randomUUID(), null, "cup", RotationVoteStatus.CLOSED,
                1000L, 16000L, -7L, List.of(dock, mill), 2, true, "dock@tdm", "dock@tdm", "done");
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        RotationVoteStatePacket.encode(new RotationVoteStatePacket(snapshot), buffer);
        assertEquals(snapshot, RotationVoteStatePacket.decode(buffer).snapshot());
    }
}
