/*
 * Holds the result of checking one candidate: display names, weight, player limits, and the
 * blockers and warnings found. Eligibility is worked out from the blockers alone, where NO_REPEAT
 * and COOLDOWN can be ignored on request but HARD and QUARANTINE always block.
 */
package com.fenvanex.zero.rotation;

import java.util.List;

/** Deterministic explanation of why one candidate can or cannot be selected. */
public record RotationCandidateEvaluation(
        RotationCandidate candidate,
        String mapName,
        String modeName,
        int effectiveWeight,
        int minimumPlayers,
        int maximumPlayers,
        List<RotationBlocker> blockers,
        List<String> warnings) {

    public RotationCandidateEvaluation {
        // Blank or null names fall back to the candidate's IDs, so candidate must not be null when
        // this runs.
        mapName = mapName == null || mapName.isBlank() ? candidate.mapId() : mapName;
        modeName = modeName == null || modeName.isBlank() ? candidate.modeId() : modeName;
        effectiveWeight = Math.max(0, effectiveWeight);
        blockers = List.copyOf(blockers == null ? List.of() : blockers);
        warnings = List.copyOf(warnings == null ? List.of() : warnings);
    }

    /**
     * True when no blocker is still active; for example, one COOLDOWN blocker passes with
     * ignoreCooldown true, but one QUARANTINE blocker never does.
     */
    public boolean eligible(boolean ignoreNoRepeat, boolean ignoreCooldown) {
        return blockers.stream().noneMatch(blocker -> switch (blocker.type()) {
            case HARD, QUARANTINE -> true;
            case NO_REPEAT -> !ignoreNoRepeat;
            case COOLDOWN -> !ignoreCooldown;
        });
    }

    public boolean strictEligible() {
        return eligible(false, false);
    }

    /**
     * Uses the same filter as eligible, so it returns exactly the messages that make eligible
     * false for the same flags.
     */
    public List<String> activeReasons(boolean ignoreNoRepeat, boolean ignoreCooldown) {
        return blockers.stream()
                .filter(blocker -> switch (blocker.type()) {
                    case HARD, QUARANTINE -> true;
                    case NO_REPEAT -> !ignoreNoRepeat;
                    case COOLDOWN -> !ignoreCooldown;
                })
                .map(RotationBlocker::message)
                .toList();
    }
}
