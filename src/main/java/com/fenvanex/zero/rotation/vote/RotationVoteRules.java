/*
 * Static helpers for choosing vote options. sample draws distinct candidates without replacement,
 * weighting each draw by effectiveWeight. winner takes the candidates with the highest tally and
 * breaks a tie by sampling one of them. Both results depend only on the inputs and the seed, so
 * replaying the same stored seed gives the same outcome.
 */
package com.fenvanex.zero.rotation.vote;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class RotationVoteRules {
    public static List<RotationVoteCandidate> sample(List<RotationVoteCandidate> source, int requested, long seed) {
        List<RotationVoteCandidate> pool = new ArrayList<>(source == null ? List.of() : source);
        int count = Math.min(Math.max(0, requested), pool.size());
        List<RotationVoteCandidate> result = new ArrayList<>(count);
        Random random = new Random(seed);
        while (result.size() < count && !pool.isEmpty()) {
            // The total is recomputed on every pass because the previously drawn candidate has
            // been removed from the pool.
            long total = pool.stream().mapToLong(candidate -> Math.max(0, candidate.effectiveWeight())).sum();
            int index;
            if (total > 0) {
                // floorMod keeps the draw in [0, total) even when nextLong is negative. With
                // weights 3, 0 and 5, the total is 8 and a draw of 4 passes cursors 3, 3 and 8, so
                // it selects index 2. A zero-weight entry can never be hit.
                long selected = Math.floorMod(random.nextLong(), total);
                long cursor = 0;
                // Set as a default only; the loop always breaks earlier, because the final cursor
                // equals total and selected is below it.
                index = pool.size() - 1;
                for (int candidate = 0; candidate < pool.size(); candidate++) {
                    cursor += Math.max(0, pool.get(candidate).effectiveWeight());
                    if (selected < cursor) {
                        index = candidate;
                        break;
                    }
                }
            } else {
                // When every remaining weight is 0, the pick is uniform over the pool.
                index = random.nextInt(pool.size());
            }
            result.add(pool.remove(index));
        }
        return List.copyOf(result);
    }

    public static RotationVoteCandidate winner(List<RotationVoteCandidate> candidates, Map<String, Integer> tally,
            long seed) {
        // A null or empty candidate list yields null rather than a winner.
        if (candidates == null || candidates.isEmpty()) return null;
        Map<String, Integer> safeTally = tally == null ? Map.of() : new LinkedHashMap<>(tally);
        // Candidates absent from the tally count as 0 and negative tallies are clamped, so with no
        // votes at all every candidate ties at 0.
        int best = candidates.stream()
                .mapToInt(candidate -> Math.max(0, safeTally.getOrDefault(candidate.candidate().key(), 0)))
                .max().orElse(0);
        List<RotationVoteCandidate> tied = candidates.stream()
                .filter(candidate -> Math.max(0, safeTally.getOrDefault(candidate.candidate().key(), 0)) == best)
                .sorted(Comparator.comparing(candidate -> candidate.candidate().key()))
                .toList();
        if (tied.size() == 1) return tied.get(0);
        List<RotationVoteCandidate> chosen = sample(tied, 1, seed);
        // The sample cannot be empty because tied has at least one element; tied.get(0) is only a
        // fallback.
        return chosen.isEmpty() ? tied.get(0) : chosen.get(0);
    }

    private RotationVoteRules() {
    }
}
