/*
 * Immutable record of one objective event in a match; nulls become an empty id, the id as display
 * name, the NONE event type and team, and an empty unmodifiable actor list.
 */
package com.fenvanex.zero.objective;

import com.fenvanex.zero.match.MatchTeam;

import java.util.List;
import java.util.UUID;

public record ObjectiveZoneEvent(
        UUID matchId,
        String objectiveId,
        String displayName,
        ObjectiveCaptureResult.Event type,
        MatchTeam team,
        List<UUID> actors,
        long timestamp) {
    public ObjectiveZoneEvent {
        objectiveId = objectiveId == null ? "" : objectiveId;
        displayName = displayName == null ? objectiveId : displayName;
        type = type == null ? ObjectiveCaptureResult.Event.NONE : type;
        team = team == null ? MatchTeam.NONE : team;
        actors = List.copyOf(actors == null ? List.of() : actors);
    }
}
