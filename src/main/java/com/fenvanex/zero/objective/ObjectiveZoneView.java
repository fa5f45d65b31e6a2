/*
 * Pairs a zone definition with its state and a progress value; owner and attacker come straight
 * from the state.
 */
package com.fenvanex.zero.objective;

import com.fenvanex.zero.match.MatchTeam;

public record ObjectiveZoneView(
        ObjectiveZoneDefinition definition,
        ObjectiveZoneState state,
        double progress) {
    public MatchTeam owner() {
        return state.owner();
    }

    public MatchTeam attacker() {
        return state.attacker();
    }
}
