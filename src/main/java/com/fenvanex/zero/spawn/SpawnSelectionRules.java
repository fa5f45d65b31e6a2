/*
 * Picks the best spawn candidate by a numeric score. If any candidate is physically safe, unsafe
 * candidates are dropped; otherwise all stay in the pool. The highest score wins. Because max is
 * used with a reversed id comparator, a tie goes to the lexicographically smallest marker id. The
 * overloads without a penalty argument use 12,000 per unit of objective risk.
 */
package com.fenvanex.zero.spawn;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public final class SpawnSelectionRules {
    public static Optional<SpawnCandidate> choose(List<SpawnCandidate> candidates, int recentUseCooldownTicks) {
        return choose(candidates, recentUseCooldownTicks, 12_000);
    }

    public static Optional<SpawnCandidate> choose(List<SpawnCandidate> candidates, int recentUseCooldownTicks,
                                                  int objectiveRiskPenalty) {
        if (candidates == null || candidates.isEmpty()) {
            return Optional.empty();
        }
        boolean hasSafe = candidates.stream().anyMatch(SpawnCandidate::physicallySafe);
        return candidates.stream()
                .filter(candidate -> !hasSafe || candidate.physicallySafe())
                .max(Comparator
                        .comparingDouble((SpawnCandidate candidate) ->
                                score(candidate, recentUseCooldownTicks, objectiveRiskPenalty))
                        .thenComparing(candidate -> candidate.marker().marker().id(), Comparator.reverseOrder()));
    }

    public static double score(SpawnCandidate candidate, int recentUseCooldownTicks) {
        return score(candidate, recentUseCooldownTicks, 12_000);
    }

    public static double score(SpawnCandidate candidate, int recentUseCooldownTicks, int objectiveRiskPenalty) {
        // For a safe candidate 40 blocks from the nearest enemy, with 1 visible enemy, used 50
        // ticks ago under a 200-tick cooldown, with risk 1 and penalty 12,000: 1,000,000 + 480 −
        // 2,500 − 1,200 − 12,000 = 984,780. Distance stops adding score beyond 256 blocks.
        double distanceScore = Math.min(256.0D, Math.max(0.0D, candidate.nearestEnemyDistance())) * 12.0D;
        double visibilityPenalty = Math.max(0, candidate.visibleEnemies()) * 2_500.0D;
        // Only the part of the cooldown still left is penalized, so a candidate unused for longer
        // than the cooldown gets no reuse penalty.
        long recent = Math.max(0L, recentUseCooldownTicks - candidate.ticksSinceLastUse());
        double reusePenalty = recent * 8.0D;
        double safetyBonus = candidate.physicallySafe() ? 1_000_000.0D : 0.0D;
        // A negative penalty argument is treated as 0, and risk is already non-negative from
        // SpawnCandidate, so this term only ever lowers the score.
        double objectivePenalty = candidate.objectiveRisk() * Math.max(0, objectiveRiskPenalty);
        return safetyBonus + distanceScore - visibilityPenalty - reusePenalty - objectivePenalty;
    }

    private SpawnSelectionRules() {
    }
}
