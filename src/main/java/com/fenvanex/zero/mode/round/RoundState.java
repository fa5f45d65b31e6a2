/*
 * Holds one match's round progress as an immutable record: each transition method returns a new
 * RoundState through copy or the constructor, and the compact constructor normalizes every
 * instance, including the ones built by RoundSavedData.load. The transitions cover WAITING from
 * fresh, then PREPARING, RESTORING, ACTIVE, POST_ROUND, HALFTIME, PAUSED and MATCH_FINISHED. The
 * order between them is left to callers, and matchId never changes after construction.
 */
package com.fenvanex.zero.mode.round;

import com.fenvanex.zero.match.MatchTeam;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Immutable server-authoritative round progress. Persisted as a single SavedData
 * snapshot.
 */
public record RoundState(UUID matchId,
                         RoundPhase phase,
                         RoundPhase pausedFrom,
                         int roundNumber,
                         int completedRounds,
                         int redRounds,
                         int blueRounds,
                         MatchTeam attackers,
                         MatchTeam defenders,
                         int phaseTicks,
                         int roundTicks,
                         MatchTeam roundWinner,
                         String endReason,
                         boolean halftimeCompleted,
                         boolean interrupted,
                         Set<UUID> alive,
                         Set<UUID> eliminated,
                         long updatedAt) {
    /**
     * Null phase becomes ERROR, an unplayable attackers value becomes RED, and defenders falls
     * back to the side opposite attackers. Negative counters and timers clamp to 0, and both sets
     * become unmodifiable copies, which throw on null elements. matchId, pausedFrom and updatedAt
     * pass through unchecked.
     */
    public RoundState {
        phase = phase == null ? RoundPhase.ERROR : phase;
        attackers = playableOr(attackers, MatchTeam.RED);
        defenders = playableOr(defenders, attackers == MatchTeam.RED ? MatchTeam.BLUE : MatchTeam.RED);
        roundWinner = roundWinner == null ? MatchTeam.NONE : roundWinner;
        endReason = endReason == null ? "" : endReason;
        roundNumber = Math.max(0, roundNumber);
        completedRounds = Math.max(0, completedRounds);
        redRounds = Math.max(0, redRounds);
        blueRounds = Math.max(0, blueRounds);
        phaseTicks = Math.max(0, phaseTicks);
        roundTicks = Math.max(0, roundTicks);
        alive = Set.copyOf(alive == null ? Set.of() : alive);
        eliminated = Set.copyOf(eliminated == null ? Set.of() : eliminated);
    }

    public static RoundState fresh(UUID matchId, long timestamp) {
        return new RoundState(matchId, RoundPhase.WAITING, null,
                0, 0, 0, 0, MatchTeam.RED, MatchTeam.BLUE,
                0, 0, MatchTeam.NONE, "", false, false,
                Set.of(), Set.of(), timestamp);
    }

    /**
     * Teams other than RED and BLUE score 0.
     */
    public int score(MatchTeam team) {
        return team == MatchTeam.RED ? redRounds : team == MatchTeam.BLUE ? blueRounds : 0;
    }

    /**
     * Starts round nextRound with a countdown in phaseTicks: the roster becomes the alive set,
     * eliminated is emptied, and winner and reason are reset. Scores, completed rounds and the
     * halftime flag carry over.
     */
    public RoundState beginPreparation(int nextRound, int ticks, Set<UUID> roster,
                                       boolean wasInterrupted, long timestamp) {
        return new RoundState(matchId, RoundPhase.PREPARING, null, nextRound, completedRounds,
                redRounds, blueRounds, attackers, defenders, ticks, 0,
                MatchTeam.NONE, "", halftimeCompleted, wasInterrupted, roster, Set.of(), timestamp);
    }

    /**
     * Same reset as beginPreparation, but with both timers at 0.
     */
    public RoundState beginRestoring(int nextRound, Set<UUID> roster, boolean wasInterrupted, long timestamp) {
        return new RoundState(matchId, RoundPhase.RESTORING, null, nextRound, completedRounds,
                redRounds, blueRounds, attackers, defenders, 0, 0,
                MatchTeam.NONE, "", halftimeCompleted, wasInterrupted, roster, Set.of(), timestamp);
    }

    /**
     * Moves the countdown into roundTicks and zeroes phaseTicks, keeping the alive and eliminated
     * sets built during preparation.
     */
    public RoundState beginActive(int ticks, long timestamp) {
        return copy(RoundPhase.ACTIVE, null, roundNumber, completedRounds, redRounds, blueRounds,
                attackers, defenders, 0, ticks, MatchTeam.NONE, "", halftimeCompleted, interrupted,
                alive, eliminated, timestamp);
    }

    /**
     * Returns this same instance for a null id or one not in alive, so repeated eliminations of a
     * player are no-ops; otherwise the id moves from alive to eliminated.
     */
    public RoundState eliminate(UUID playerId, long timestamp) {
        if (playerId == null || !alive.contains(playerId)) {
            return this;
        }
        LinkedHashSet<UUID> remaining = new LinkedHashSet<>(alive);
        remaining.remove(playerId);
        LinkedHashSet<UUID> out = new LinkedHashSet<>(eliminated);
        out.add(playerId);
        return copy(phase, pausedFrom, roundNumber, completedRounds, redRounds, blueRounds,
                attackers, defenders, phaseTicks, roundTicks, roundWinner, endReason,
                halftimeCompleted, interrupted, remaining, out, timestamp);
    }

    public RoundState withTimers(int newPhaseTicks, int newRoundTicks, long timestamp) {
        return copy(phase, pausedFrom, roundNumber, completedRounds, redRounds, blueRounds,
                attackers, defenders, newPhaseTicks, newRoundTicks, roundWinner, endReason,
                halftimeCompleted, interrupted, alive, eliminated, timestamp);
    }

    public RoundState withRoster(Set<UUID> newAlive, Set<UUID> newEliminated, long timestamp) {
        return copy(phase, pausedFrom, roundNumber, completedRounds, redRounds, blueRounds,
                attackers, defenders, phaseTicks, roundTicks, roundWinner, endReason,
                halftimeCompleted, interrupted, newAlive, newEliminated, timestamp);
    }

    /**
     * Adds a point only for RED or BLUE and always raises completedRounds by one; for example, 5-3
     * with winner BLUE gives 5-4, while winner NONE leaves both scores as they are.
     */
    public RoundState finishRound(MatchTeam winner, String reason, int postTicks, long timestamp) {
        int red = redRounds + (winner == MatchTeam.RED ? 1 : 0);
        int blue = blueRounds + (winner == MatchTeam.BLUE ? 1 : 0);
        return copy(RoundPhase.POST_ROUND, null, roundNumber, completedRounds + 1, red, blue,
                attackers, defenders, postTicks, 0, winner, reason,
                halftimeCompleted, interrupted, alive, eliminated, timestamp);
    }

    /**
     * Scores are passed crosswise, so 4-2 red-blue becomes 2-4, while attackers and defenders
     * carry over; halftimeCompleted becomes true, which makes RoundRules.halftimeDue false from
     * then on.
     */
    public RoundState beginHalftime(int ticks, long timestamp) {
        return copy(RoundPhase.HALFTIME, null, roundNumber, completedRounds,
                blueRounds, redRounds, attackers, defenders,
                ticks, 0, MatchTeam.NONE, "", true, interrupted, alive, eliminated, timestamp);
    }

    /**
     * Records the current phase in pausedFrom; pausing a state that is already paused returns it
     * unchanged, so the remembered phase isn't overwritten with PAUSED.
     */
    public RoundState pause(long timestamp) {
        if (phase == RoundPhase.PAUSED) {
            return this;
        }
        return copy(RoundPhase.PAUSED, phase, roundNumber, completedRounds, redRounds, blueRounds,
                attackers, defenders, phaseTicks, roundTicks, roundWinner, endReason,
                halftimeCompleted, interrupted, alive, eliminated, timestamp);
    }

    /**
     * Returns to pausedFrom with the timers untouched; when pausedFrom is null it goes to
     * PREPARING.
     */
    public RoundState resume(long timestamp) {
        RoundPhase target = pausedFrom == null ? RoundPhase.PREPARING : pausedFrom;
        return copy(target, null, roundNumber, completedRounds, redRounds, blueRounds,
                attackers, defenders, phaseTicks, roundTicks, roundWinner, endReason,
                halftimeCompleted, interrupted, alive, eliminated, timestamp);
    }

    /**
     * Zeroes both timers and stores the match winner in roundWinner.
     */
    public RoundState matchFinished(MatchTeam winner, String reason, long timestamp) {
        return copy(RoundPhase.MATCH_FINISHED, null, roundNumber, completedRounds, redRounds, blueRounds,
                attackers, defenders, 0, 0, winner, reason,
                halftimeCompleted, interrupted, alive, eliminated, timestamp);
    }

    public RoundState withInterrupted(boolean value, long timestamp) {
        return copy(phase, pausedFrom, roundNumber, completedRounds, redRounds, blueRounds,
                attackers, defenders, phaseTicks, roundTicks, roundWinner, endReason,
                halftimeCompleted, value, alive, eliminated, timestamp);
    }

    /**
     * Keeps matchId from this instance, so no transition can move the state to another match;
     * timers are clamped here and again by the constructor.
     */
    private RoundState copy(RoundPhase phase, RoundPhase pausedFrom, int roundNumber, int completedRounds,
                            int redRounds, int blueRounds, MatchTeam attackers, MatchTeam defenders,
                            int phaseTicks, int roundTicks, MatchTeam roundWinner, String endReason,
                            boolean halftimeCompleted, boolean interrupted,
                            Set<UUID> alive, Set<UUID> eliminated, long timestamp) {
        return new RoundState(matchId, phase, pausedFrom, roundNumber, completedRounds,
                redRounds, blueRounds, attackers, defenders, Math.max(0, phaseTicks),
                Math.max(0, roundTicks), roundWinner, endReason, halftimeCompleted, interrupted,
                alive, eliminated, timestamp);
    }

    /**
     * Null or unplayable teams map to the fallback.
     */
    private static MatchTeam playableOr(MatchTeam value, MatchTeam fallback) {
        return value != null && value.playable() ? value : fallback;
    }
}
