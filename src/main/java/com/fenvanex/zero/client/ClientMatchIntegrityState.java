/*
 * Clears client-side match state to a depth set by the reset scope. Every scope clears match-time
 * state such as combat HUD, radar, convoy class overlays, movement and menu states. The general
 * HUD state and the end-of-match results and rotation vote state are wiped only for the wider
 * scopes.
 */
package com.fenvanex.zero.client;

import com.fenvanex.zero.client.awareness.ClientIncomingFireState;
import com.fenvanex.zero.client.awareness.ClientTeamOutlineState;
import com.fenvanex.zero.client.buy.ClientBuyMenuState;
import com.fenvanex.zero.client.classmenu.ClientClassMenuState;
import com.fenvanex.zero.client.convoyclass.ClientConvoyDisguiseState;
import com.fenvanex.zero.client.convoyclass.ClientConvoyRevealState;
import com.fenvanex.zero.client.convoyclass.ClientConvoyScoutStealthState;
import com.fenvanex.zero.client.convoyclass.ClientEngineerStructureStatusState;
import com.fenvanex.zero.client.hud.ClientCombatHudState;
import com.fenvanex.zero.client.hud.ClientHudState;
import com.fenvanex.zero.client.movement.ClientJumpEngine;
import com.fenvanex.zero.client.playerclass.ClientParkourPolicyState;
import com.fenvanex.zero.client.radar.ClientRadarState;
import com.fenvanex.zero.client.results.ClientResultsState;
import com.fenvanex.zero.client.rotation.ClientRotationVoteState;
import com.fenvanex.zero.network.packet.MatchIntegrityResetPacket;

public final class ClientMatchIntegrityState {
    public static void reset(MatchIntegrityResetPacket.ResetScope scope) {
        // A null scope is treated as FULL_RESET, which takes every branch below.
        MatchIntegrityResetPacket.ResetScope resolved = scope == null
                ? MatchIntegrityResetPacket.ResetScope.FULL_RESET
                : scope;
        ClientCombatHudState.clear();
        ClientRadarState.clear();
        ClientTeamOutlineState.clear();
        ClientConvoyRevealState.clear();
        ClientConvoyDisguiseState.clear();
        ClientConvoyScoutStealthState.clear();
        ClientEngineerStructureStatusState.clear();
        ClientIncomingFireState.clear();
        ClientJumpEngine.clear();
        ClientParkourPolicyState.clear();
        ClientBuyMenuState.clear();
        ClientClassMenuState.clear();
        // Under FINISHED the HUD state survives, while all the match-time state above is still
        // wiped.
        if (resolved != MatchIntegrityResetPacket.ResetScope.FINISHED) {
            ClientHudState.clear();
        }
        // Results and vote state survive every scope except these two; FINISHED, for example,
        // keeps them.
        if (resolved == MatchIntegrityResetPacket.ResetScope.FULL_RESET
                || resolved == MatchIntegrityResetPacket.ResetScope.NEW_SESSION) {
            ClientResultsState.clear();
            ClientRotationVoteState.clear();
        }
    }

    private ClientMatchIntegrityState() {
    }
}
