/*
 * Tests the map-rotation rules. It covers reading strategy, mode-policy and outcome names, and
 * building and splitting map@mode candidate keys. It also covers the tiers of eligibility that
 * each blocker type allows, and how the random mode policy narrows a pool to one mode per map
 * using a seed.
 */
package com.fenvanex.zero.rotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvanex.zero.data.definition.RotationDefinition;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class RotationRulesTest {
    /**
     * Builds an evaluation for one map and mode whose blockers all carry the reason "x"; the other
     * arguments are fixed values the tests do not examine.
     */
    private static RotationCandidateEvaluation evaluation(String map, String mode, RotationBlockType... blockers) {
        return new RotationCandidateEvaluation(new RotationCandidate(map, mode), "", "", 1, 1, 8,
                Arrays.stream(blockers).map(type -> new RotationBlocker(type, "x")).toList(), List.of());
    }

    private static RotationDefinition rotation(String policy) {
        // A rotation definition in which only the mode policy varies.
        return new RotationDefinition(2, "r", "R", true, "random", 3, 0, policy, "", null, List.of(), List.of(), List.of());
    }

    @Test
    void strategiesPoliciesAndOutcomesAreReadFromTheirNames() {
        // Names are trimmed and read without regard to case, with aliases such as "ordered" and
        // "no_repeat". An unknown name gives empty rather than a default, while a blank mode
        // policy gives EXPLICIT.
        assertEquals(Optional.of(RotationStrategy.SEQUENTIAL), RotationStrategy.parse(" Ordered "));
        assertEquals(Optional.of(RotationStrategy.SHUFFLE_BAG), RotationStrategy.parse("no_repeat"));
        assertEquals(Optional.empty(), RotationStrategy.parse("lottery"));
        assertEquals(Optional.of(RotationModePolicy.EXPLICIT), RotationModePolicy.parse(" "));
        assertEquals(Optional.of(RotationModePolicy.RANDOM), RotationModePolicy.parse("Random"));
        assertEquals(Optional.empty(), RotationModePolicy.parse("mixed"));
        // Finish reasons map to outcomes: a restart cancel to SERVER_INTERRUPTED,
        // "Stopped_By_Admin" to CANCELLED, and score_limit to COMPLETED.
        assertEquals(RotationOutcome.SERVER_INTERRUPTED, RotationOutcome.fromFinishReason("server_restart_cancel"));
        assertEquals(RotationOutcome.LOAD_FAILED, RotationOutcome.fromFinishReason("load_failed"));
        assertEquals(RotationOutcome.CANCELLED, RotationOutcome.fromFinishReason("Stopped_By_Admin"));
        assertEquals(RotationOutcome.COMPLETED, RotationOutcome.fromFinishReason("score_limit"));
        // Unknown ids fall back, to CANCELLED for an outcome and to STRICT for a relaxation.
        assertEquals(RotationOutcome.CANCELLED, RotationOutcome.fromId("lost"));
        assertEquals(RotationRelaxation.STRICT, RotationRelaxation.fromId("loose"));
    }

    @Test
    void candidateKeysAndTheThreeEligibilityTiers() {
        // The key trims and lowercases both parts and joins them with "@". A key whose only "@" is
        // at its start is not split: the whole key becomes the map and the mode is empty.
        assertEquals("dock@tdm", new RotationCandidate(" Dock ", "TDM").key());
        assertEquals(new RotationCandidate("dock", "tdm"), RotationCandidate.fromKey("dock@tdm"));
        assertEquals(new RotationCandidate("@tdm", ""), RotationCandidate.fromKey("@tdm"));

        // Strict eligibility lets no blocker through, eligible(true, false) also passes NO_REPEAT
        // but not COOLDOWN, and eligible(true, true) also passes COOLDOWN. QUARANTINE and a
        // blocker with a null type block at every tier tested.
        RotationCandidateEvaluation repeat = evaluation("a", "m", RotationBlockType.NO_REPEAT);
        RotationCandidateEvaluation cooldown = evaluation("a", "m", RotationBlockType.COOLDOWN);
        assertFalse(repeat.strictEligible());
        assertTrue(repeat.eligible(true, false));
        assertFalse(cooldown.eligible(true, false));
        assertTrue(cooldown.eligible(true, true));
        assertFalse(evaluation("a", "m", RotationBlockType.QUARANTINE).eligible(true, true));
        assertFalse(new RotationCandidateEvaluation(new RotationCandidate("a", "m"), "", "", 1, 1, 8,
                List.of(new RotationBlocker(null, null)), List.of()).eligible(true, true));
        // With cooldowns not relaxed, the cooldown blocker is still in force, so its reason "x" is
        // listed.
        assertEquals(List.of("x"), cooldown.activeReasons(true, false));
    }

    @Test
    void randomModePolicyKeepsOneSeededModePerMap() {
        // There are two maps with two modes each. Under the random policy with seed 42, exactly
        // one evaluation per map comes back, in map order, and the reversed pool yields the same
        // picks. Another policy value returns the pool unchanged.
        List<RotationCandidateEvaluation> pool = List.of(evaluation("a", "dom"), evaluation("a", "tdm"),
                evaluation("b", "dom"), evaluation("b", "tdm"));
        List<RotationCandidateEvaluation> picked = RotationManager.selectionCandidates(rotation("random"), pool, 42L);
        assertEquals(List.of("a", "b"), picked.stream().map(value -> value.candidate().mapId()).toList());
        assertEquals(picked, RotationManager.selectionCandidates(rotation("random"), List.of(pool.get(3), pool.get(2), pool.get(1), pool.get(0)), 42L));
        assertEquals(pool, RotationManager.selectionCandidates(rotation("locked"), pool, 42L));
    }
}
