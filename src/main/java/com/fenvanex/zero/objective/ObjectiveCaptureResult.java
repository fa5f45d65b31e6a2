/*
 * Carries the outcome of one capture step: the new zone state, at most one event, and the team
 * that event concerns.
 */
package com.fenvanex.zero.objective;

import com.fenvanex.zero.match.MatchTeam;

public record ObjectiveCaptureResult(
    ObjectiveZoneState state,
    Event event,
    MatchTeam eventTeam
) {
    public enum Event {
        NONE,
        CAPTURE_STARTED,
        CONTESTED,
        DEFENDED,
        NEUTRALIZED,
        CAPTURED
    }

    /**
     * A null event or team becomes NONE.
     */
    public ObjectiveCaptureResult {
        event = event == null ? Event.NONE : event;
        eventTeam = eventTeam == null ? MatchTeam.NONE : eventTeam;
    }
}
