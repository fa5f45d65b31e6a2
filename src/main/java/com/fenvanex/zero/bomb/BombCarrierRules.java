/*
 * Drops null and duplicate candidates and sorts the rest by UUID text, so the input order does not
 * matter. The seed then picks where the search starts, and the previous carrier is skipped unless
 * it is the only candidate.
 */
package com.fenvanex.zero.bomb;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Seed-stable bomb ownership selection without depending on runtime hash iteration order. */
public final class BombCarrierRules {
    public static UUID choose(List<UUID> candidates, UUID previous, long seed) {
        if (candidates == null || candidates.isEmpty()) return null;
        List<UUID> ordered = candidates.stream().filter(Objects::nonNull).distinct()
                .sorted(Comparator.comparing(UUID::toString)).toList();
        if (ordered.isEmpty()) return null;
        // Example: seed 7 with three candidates gives Long.hashCode(7) = 7 and floorMod(7, 3) = 1,
        // so the second sorted id is tried first; floorMod keeps negative hashes in range.
        int start = Math.floorMod(Long.hashCode(seed), ordered.size());
        for (int offset = 0; offset < ordered.size(); offset++) {
            UUID candidate = ordered.get((start + offset) % ordered.size());
            if (ordered.size() == 1 || !candidate.equals(previous)) return candidate;
        }
        return ordered.get(start);
    }

    private BombCarrierRules() {}
}
