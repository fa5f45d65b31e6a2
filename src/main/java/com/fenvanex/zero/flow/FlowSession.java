/*
 * Immutable state of one flow cycle: the phase, the phase to return to after a pause or error, the
 * target arena, map and mode, the arena load operation, the roster and timing. Every method
 * returns a new session that keeps cycleId, sourceMatchId, arenaId and roster. pause and resume,
 * and fail and retry, work as pairs through resumePhase, and resume treats updatedAt as the moment
 * the pause began.
 */
package com.fenvanex.zero.flow;

import java.util.List;
import java.util.UUID;

public record FlowSession(

        UUID cycleId,

        FlowPhase phase,

        FlowPhase resumePhase,

        UUID sourceMatchId,

        String arenaId,

        String mapId,

        String modeId,

        UUID arenaOperationId,

        List<FlowMemberSnapshot> roster,

        int retryCount,

        long phaseStartedAt,

        long deadlineAt,

        long updatedAt,

        String note,

        String error) {

    /**
     * A missing cycle id is generated, a null phase becomes IDLE, null strings become empty and
     * the roster becomes an immutable copy. resumePhase, sourceMatchId and arenaOperationId may
     * stay null.
     */
    public FlowSession {

        if (cycleId == null) {

            cycleId = UUID.randomUUID();

        }

        phase = phase == null ? FlowPhase.IDLE : phase;

        arenaId = safe(arenaId);

        mapId = safe(mapId);

        modeId = safe(modeId);

        roster = roster == null

                ? List.of()

                : List.copyOf(roster);

        retryCount = Math.max(0, retryCount);

        note = safe(note);

        error = safe(error);

    }

    /**
     * Moving to any phase clears resumePhase, the deadline and the error. arenaOperationId is kept
     * only when the next phase is LOADING_MAP, so it is dropped on every other move.
     */
    public FlowSession transition(

            final FlowPhase next,

            final long now,

            final String newNote) {

        return new FlowSession(

                cycleId,

                next,

                null,

                sourceMatchId,

                arenaId,

                mapId,

                modeId,

                next == FlowPhase.LOADING_MAP

                        ? arenaOperationId

                        : null,

                roster,

                retryCount,

                now,

                0L,

                now,

                newNote,

                "");

    }

    /**
     * Starts a load attempt: the phase becomes LOADING_MAP with the new operation id and deadline,
     * and both phaseStartedAt and updatedAt are set to now.
     */
    public FlowSession startOperation(

            final UUID operationId,

            final long now,

            final long deadline) {

        return new FlowSession(

                cycleId,

                FlowPhase.LOADING_MAP,

                null,

                sourceMatchId,

                arenaId,

                mapId,

                modeId,

                operationId,

                roster,

                retryCount,

                now,

                deadline,

                now,

                "Arena load operation started",

                "");

    }

    /**
     * Only map, mode and updatedAt change; phase, deadline and arenaOperationId are kept as they
     * are.
     */
    public FlowSession withTarget(

            final String newMapId,

            final String newModeId,

            final long now) {

        return new FlowSession(

                cycleId,

                phase,

                resumePhase,

                sourceMatchId,

                arenaId,

                newMapId,

                newModeId,

                arenaOperationId,

                roster,

                retryCount,

                phaseStartedAt,

                deadlineAt,

                now,

                note,

                error);

    }

    public FlowSession pause(

            final long now,

            final String reason) {

        // Pausing an already paused session keeps its resumePhase and its updatedAt, so the pause
        // is still measured from when it first began.
        final FlowPhase target = phase == FlowPhase.PAUSED

                ? resumePhase

                : phase;

        return new FlowSession(

                cycleId,

                FlowPhase.PAUSED,

                target,

                sourceMatchId,

                arenaId,

                mapId,

                modeId,

                arenaOperationId,

                roster,

                retryCount,

                phaseStartedAt,

                deadlineAt,

                phase == FlowPhase.PAUSED

                        ? updatedAt

                        : now,

                reason,

                "");

    }

    public FlowSession resume(final long now) {

        // Without a resumePhase, the flow restarts at RESULTS.
        final FlowPhase target = resumePhase == null

                ? FlowPhase.RESULTS

                : resumePhase;

        // Extend a pending load deadline by the time spent paused
        final long adjustedDeadline =

                target == FlowPhase.LOADING_MAP && deadlineAt > 0L

                        ? deadlineAt + Math.max(0L, now - updatedAt)

                        : deadlineAt;

        // Example: paused at updatedAt 1000 with deadlineAt 5000 and resumed at 3000 into
        // LOADING_MAP gives a deadline of 7000; any other target keeps 5000. A call that refreshes
        // updatedAt while paused, such as withNote, shortens that extension.
        return new FlowSession(

                cycleId,

                target,

                null,

                sourceMatchId,

                arenaId,

                mapId,

                modeId,

                arenaOperationId,

                roster,

                retryCount,

                now,

                adjustedDeadline,

                now,

                "Resumed",

                "");

    }

    /**
     * Records the phase that failed as resumePhase so retry can return to it. Timing and note stay
     * as they were; only error and updatedAt change.
     */
    public FlowSession fail(

            final FlowPhase failedFrom,

            final long now,

            final String failure) {

        return new FlowSession(

                cycleId,

                FlowPhase.ERROR,

                failedFrom,

                sourceMatchId,

                arenaId,

                mapId,

                modeId,

                arenaOperationId,

                roster,

                retryCount,

                phaseStartedAt,

                deadlineAt,

                now,

                note,

                failure);

    }

    public FlowSession retry(final long now) {

        // Example: after fail(LOADING_MAP, ...), a retry returns to LOADING_MAP with retryCount
        // raised by one, no operation id and deadline 0, ready for startOperation.
        final FlowPhase target = resumePhase == null

                ? FlowPhase.RESULTS

                : resumePhase;

        return new FlowSession(

                cycleId,

                target,

                null,

                sourceMatchId,

                arenaId,

                mapId,

                modeId,

                null,

                roster,

                retryCount + 1,

                now,

                0L,

                now,

                "Retry requested",

                "");

    }

    /**
     * Skips resumePhase and goes straight to LOADING_MAP with a new map and mode, still counting
     * as a retry.
     */
    public FlowSession retryWithTarget(

            final String newMapId,

            final String newModeId,

            final long now,

            final String newNote) {

        return new FlowSession(

                cycleId,

                FlowPhase.LOADING_MAP,

                null,

                sourceMatchId,

                arenaId,

                newMapId,

                newModeId,

                null,

                roster,

                retryCount + 1,

                now,

                0L,

                now,

                newNote,

                "");

    }

    /**
     * Changes only the note and updatedAt and keeps the current error, whereas transition clears
     * it.
     */
    public FlowSession withNote(

            final long now,

            final String newNote) {

        return new FlowSession(

                cycleId,

                phase,

                resumePhase,

                sourceMatchId,

                arenaId,

                mapId,

                modeId,

                arenaOperationId,

                roster,

                retryCount,

                phaseStartedAt,

                deadlineAt,

                now,

                newNote,

                error);

    }

    private static String safe(final String value) {

        return value == null ? "" : value;

    }

}
