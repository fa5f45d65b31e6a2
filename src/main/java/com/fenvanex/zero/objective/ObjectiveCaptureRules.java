/*
 * Advances an objective zone by one step from the red and blue head counts inside it, and returns
 * the next state with a single event. Progress is kept in thousandths of a tick, so fractional
 * speed multipliers add up exactly. An unowned zone needs captureTicks of progress and an owned
 * zone needs neutralizeTicks. A tied zone freezes, an empty zone decays, and the owner pushes
 * progress back, while any other dominant team first drains a rival's progress before building its
 * own.
 */
package com.fenvanex.zero.objective;

import com.fenvanex.zero.match.MatchTeam;

public final class ObjectiveCaptureRules {
    public static ObjectiveCaptureResult advance(
        ObjectiveZoneDefinition definition,
        ObjectiveZoneState previous,
        int redInside,
        int blueInside,
        int elapsedTicks,
        long timestamp
    ) {
        // A missing previous state starts from fresh() and negative counts are read as zero;
        // elapsed is at least one tick, so each call moves progress.
        ObjectiveZoneState safe = previous == null ? ObjectiveZoneState.fresh(definition, timestamp) : previous;
        int red = Math.max(0, redInside);
        int blue = Math.max(0, blueInside);
        int elapsed = Math.max(1, elapsedTicks);
        // When both teams are present in equal numbers, progress, owner and attacker stay put, and
        // CONTESTED fires only on the step that enters this phase.
        if (red == blue && red > 0) {
            ObjectiveZoneState next = state(
                safe,
                safe.owner(),
                safe.attacker(),
                safe.progressMilli(),
                red,
                blue,
                ObjectiveZonePhase.CONTESTED,
                timestamp
            );
            ObjectiveCaptureResult.Event event = safe.phase() == ObjectiveZonePhase.CONTESTED
                ? ObjectiveCaptureResult.Event.NONE
                : ObjectiveCaptureResult.Event.CONTESTED;
            return new ObjectiveCaptureResult(next, event, MatchTeam.NONE);
        }
        MatchTeam dominant = red > blue ? MatchTeam.RED : (blue > red ? MatchTeam.BLUE : MatchTeam.NONE);
        if (dominant == MatchTeam.NONE) {
            // In an empty zone, progress decays by 1000 per elapsed tick whatever the advantage,
            // and the attacker is forgotten once progress reaches zero.
            long decayed = Math.max(0L, safe.progressMilli() - elapsed * 1_000L);
            MatchTeam attacker = decayed == 0L ? MatchTeam.NONE : safe.attacker();
            ObjectiveZoneState next = state(
                safe,
                safe.owner(),
                attacker,
                decayed,
                red,
                blue,
                ObjectiveZonePhase.derive(safe.owner(), attacker, red, blue),
                timestamp
            );
            return new ObjectiveCaptureResult(next, ObjectiveCaptureResult.Event.NONE, MatchTeam.NONE);
        }
        int advantage = Math.abs(red - blue);
        // Speed scales with the head-count gap: 20 ticks at a 2-player lead gives round(20 × 1.5 ×
        // 1000) = 30000.
        long delta = Math.round(elapsed * multiplier(advantage) * 1_000D);
        if (safe.owner() == dominant) {
            long reversed = Math.max(0L, safe.progressMilli() - delta);
            MatchTeam attacker = reversed == 0L ? MatchTeam.NONE : safe.attacker();
            ObjectiveZoneState next = state(
                safe,
                safe.owner(),
                attacker,
                reversed,
                red,
                blue,
                ObjectiveZonePhase.derive(safe.owner(), attacker, red, blue),
                timestamp
            );
            // DEFENDED fires only when progress goes from above zero to exactly zero; the event
            // team is the owner even when no event fires.
            ObjectiveCaptureResult.Event event = safe.progressMilli() > 0L && reversed == 0L
                ? ObjectiveCaptureResult.Event.DEFENDED
                : ObjectiveCaptureResult.Event.NONE;
            return new ObjectiveCaptureResult(next, event, dominant);
        }
        long progress;
        MatchTeam attacker;
        // A rival's progress must be drained to zero before the dominant team can become the
        // attacker, and until then the phase still shows the rival capturing.
        if (safe.attacker().playable() && safe.attacker() != dominant && safe.progressMilli() > 0L) {
            progress = Math.max(0L, safe.progressMilli() - delta);
            attacker = progress == 0L ? MatchTeam.NONE : safe.attacker();
        } else {
            attacker = dominant;
            progress = safe.progressMilli() + delta;
        }
        // For example, captureTicks 100 needs 100000, so at 30000 per step an unowned zone is
        // captured on the fourth step and the excess is dropped.
        long required = (safe.owner().playable() ? definition.neutralizeTicks() : definition.captureTicks()) * 1_000L;
        if (progress >= required) {
            // An owned zone is not flipped directly: it goes neutral with zero progress, and the
            // dominant team must then capture it from scratch.
            if (safe.owner().playable()) {
                ObjectiveZoneState neutral = state(
                    safe,
                    MatchTeam.NONE,
                    MatchTeam.NONE,
                    0L,
                    red,
                    blue,
                    ObjectiveZonePhase.NEUTRAL,
                    timestamp
                );
                return new ObjectiveCaptureResult(neutral, ObjectiveCaptureResult.Event.NEUTRALIZED, dominant);
            }
            ObjectiveZoneState captured = state(
                safe,
                dominant,
                MatchTeam.NONE,
                0L,
                red,
                blue,
                dominant == MatchTeam.RED ? ObjectiveZonePhase.OWNED_RED : ObjectiveZonePhase.OWNED_BLUE,
                timestamp
            );
            return new ObjectiveCaptureResult(captured, ObjectiveCaptureResult.Event.CAPTURED, dominant);
        }
        ObjectiveZonePhase phase = attacker == MatchTeam.RED
            ? ObjectiveZonePhase.CAPTURING_RED
            : (attacker == MatchTeam.BLUE ? ObjectiveZonePhase.CAPTURING_BLUE : ObjectiveZonePhase.NEUTRAL);
        ObjectiveZoneState next = state(safe, safe.owner(), attacker, progress, red, blue, phase, timestamp);
        // True only on the step where the dominant team takes over as attacker from no attacker or
        // from another team; the event team returned is the attacker, which may be NONE.
        boolean started = attacker == dominant && safe.attacker() != attacker && attacker.playable();
        return new ObjectiveCaptureResult(
            next,
            started ? ObjectiveCaptureResult.Event.CAPTURE_STARTED : ObjectiveCaptureResult.Event.NONE,
            attacker
        );
    }

    /**
     * Gaps of 0 or 1 give 1.0, a gap of 2 gives 1.5, 3 gives 1.8, and 4 or more give 2.0.
     */
    public static double multiplier(int advantage) {
        return switch (Math.max(1, advantage)) {
            case 1 -> 1.0D;
            case 2 -> 1.5D;
            case 3 -> 1.8D;
            default -> 2.0D;
        };
    }

    private static ObjectiveZoneState state(
        ObjectiveZoneState previous,
        MatchTeam owner,
        MatchTeam attacker,
        long progress,
        int red,
        int blue,
        ObjectiveZonePhase phase,
        long timestamp
    ) {
        return new ObjectiveZoneState(
            previous.markerId(),
            previous.objectiveId(),
            owner,
            attacker,
            progress,
            red,
            blue,
            phase,
            timestamp
        );
    }

    private ObjectiveCaptureRules() {}
}
