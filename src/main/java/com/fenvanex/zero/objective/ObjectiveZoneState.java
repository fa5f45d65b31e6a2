/*
 * Holds one zone's capture state. The constructor clamps progress and head counts to non-negative
 * values, maps any team other than red or blue to NONE, and derives the phase when none is given.
 * fresh builds a neutral starting state for a definition.
 */
package com.fenvanex.zero.objective;

import com.fenvanex.zero.match.MatchTeam;

public record ObjectiveZoneState(
        String markerId,
        String objectiveId,
        MatchTeam owner,
        MatchTeam attacker,
        long progressMilli,
        int redInside,
        int blueInside,
        ObjectiveZonePhase phase,
        long updatedAt) {
    public ObjectiveZoneState {
        markerId = markerId == null ? "" : markerId;
        objectiveId = objectiveId == null ? "" : objectiveId;
        owner = playableOrNone(owner);
        attacker = playableOrNone(attacker);
        progressMilli = Math.max(0L, progressMilli);
        redInside = Math.max(0, redInside);
        blueInside = Math.max(0, blueInside);
        // The phase is derived from the already-normalized teams and counts.
        phase = phase == null ? ObjectiveZonePhase.derive(owner, attacker, redInside, blueInside) : phase;
    }

    public static ObjectiveZoneState fresh(ObjectiveZoneDefinition definition, long timestamp) {
        return new ObjectiveZoneState(
                definition.markerId(),
                definition.objectiveId(),
                MatchTeam.NONE,
                MatchTeam.NONE,
                0L,
                0,
                0,
                ObjectiveZonePhase.NEUTRAL,
                timestamp);
    }

    public double progressFraction(ObjectiveZoneDefinition definition) {
        // Progress is measured against ticks × 1000, using neutralize ticks for an owned zone;
        // with 200 capture ticks, progressMilli 50000 gives 0.25, capped at 1.
        int ticks = owner.playable() ? definition.neutralizeTicks() : definition.captureTicks();
        return Math.min(1.0D, (double) progressMilli / (ticks * 1000.0D));
    }

    private static MatchTeam playableOrNone(MatchTeam team) {
        return team == MatchTeam.RED || team == MatchTeam.BLUE ? team : MatchTeam.NONE;
    }
}
