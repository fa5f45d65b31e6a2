/*
 * Routes each decoded server packet, or the single field it carries, to one static client-side
 * state holder through a matching static handler, so renderers read only those holders and never
 * the packets. Most handlers are one-line forwards. handleHudSnapshot is the only one that touches
 * several holders: it feeds the snapshot to two of them and then clears the radar, convoy and
 * incoming-fire caches whose data no longer fits the reported mode or life state. The config
 * packet goes to EffectiveClientConfig rather than a state class, which changes what that class's
 * getters return.
 */
package com.fenvanex.zero.client;

import com.fenvanex.zero.client.awareness.ClientIncomingFireState;
import com.fenvanex.zero.client.awareness.ClientTeamOutlineState;
import com.fenvanex.zero.client.buy.ClientBuyMenuState;
import com.fenvanex.zero.client.classmenu.ClientClassMenuState;
import com.fenvanex.zero.client.convoyclass.ClientConvoyAbilityState;
import com.fenvanex.zero.client.convoyclass.ClientConvoyDisguiseState;
import com.fenvanex.zero.client.convoyclass.ClientConvoyRevealState;
import com.fenvanex.zero.client.convoyclass.ClientConvoyScoutStealthState;
import com.fenvanex.zero.client.convoyclass.ClientEngineerStructureStatusState;
import com.fenvanex.zero.client.hud.ClientCombatHudState;
import com.fenvanex.zero.client.hud.ClientHudState;
import com.fenvanex.zero.client.playerclass.ClientParkourPolicyState;
import com.fenvanex.zero.client.radar.ClientRadarState;
import com.fenvanex.zero.client.results.ClientResultsState;
import com.fenvanex.zero.client.rotation.ClientRotationVoteState;
import com.fenvanex.zero.network.packet.BuyMenuPacket;
import com.fenvanex.zero.network.packet.ClassMenuPacket;
import com.fenvanex.zero.network.packet.ClassParkourPolicyPacket;
import com.fenvanex.zero.network.packet.ConvoyAbilityStatePacket;
import com.fenvanex.zero.network.packet.ConvoyDisguisePacket;
import com.fenvanex.zero.network.packet.ConvoyRevealPacket;
import com.fenvanex.zero.network.packet.ConvoyScoutStealthPacket;
import com.fenvanex.zero.network.packet.DeathRecapPacket;
import com.fenvanex.zero.network.packet.EngineerStructureStatusPacket;
import com.fenvanex.zero.network.packet.HudSnapshotPacket;
import com.fenvanex.zero.network.packet.IncomingFirePacket;
import com.fenvanex.zero.network.packet.KillFeedPacket;
import com.fenvanex.zero.network.packet.MatchIntegrityResetPacket;
import com.fenvanex.zero.network.packet.MatchResultsPacket;
import com.fenvanex.zero.network.packet.RadarTerrainPacket;
import com.fenvanex.zero.network.packet.RotationVoteStatePacket;
import com.fenvanex.zero.network.packet.ServerConfigPacket;
import com.fenvanex.zero.network.packet.TeamOutlinePacket;

/**
 * Receives server packets and updates the small client caches consumed
 * by HUD/radar/results/rotation-vote renderers.
 */
public final class ClientPacketHandler {
    /**
     * Stores the snapshot in the general HUD state and the combat HUD state first, then runs three
     * independent clear checks. Each check treats a hidden snapshot as a reason to clear, so a
     * snapshot with visible false wipes all five mode-specific caches at once.
     */
    public static void handleHudSnapshot(HudSnapshotPacket packet) {
        ClientHudState.accept(packet.snapshot());
        ClientCombatHudState.onHudSnapshot(packet.snapshot());
        // Radar terrain survives only while the HUD is visible and the mode runtime id is exactly
        // search_destroy. For example, a visible snapshot with runtime id convoy clears it, and
        // the radar stays empty until handleRadarTerrain stores new data.
        if (!packet.snapshot().visible() || !"search_destroy".equals(packet.snapshot().modeHud().runtimeId())) {
            ClientRadarState.clear();
        }
        // The three convoy-class caches are kept only for a visible snapshot whose runtime id is
        // convoy. The reveal and disguise caches are not cleared here and keep whatever they last
        // accepted.
        if (!packet.snapshot().visible() || !"convoy".equals(packet.snapshot().modeHud().runtimeId())) {
            ClientConvoyAbilityState.clear();
            ClientEngineerStructureStatusState.clear();
            ClientConvoyScoutStealthState.clear();
        }
        // Incoming-fire markers are kept only while the HUD is visible and the life state is alive
        // or protected. Any other value, such as dead, or a null life state, clears them.
        if (!packet.snapshot().visible() || (!"alive".equals(packet.snapshot().lifeState()) && !"protected".equals(packet.snapshot().lifeState()))) {
            ClientIncomingFireState.clear();
        }
    }

    public static void handleTeamOutline(TeamOutlinePacket packet) {
        ClientTeamOutlineState.accept(packet);
    }

    public static void handleConvoyReveal(ConvoyRevealPacket packet) {
        ClientConvoyRevealState.accept(packet);
    }

    public static void handleConvoyDisguise(ConvoyDisguisePacket packet) {
        ClientConvoyDisguiseState.accept(packet);
    }

    public static void handleConvoyScoutStealth(ConvoyScoutStealthPacket packet) {
        ClientConvoyScoutStealthState.accept(packet);
    }

    public static void handleConvoyAbilityState(ConvoyAbilityStatePacket packet) {
        ClientConvoyAbilityState.accept(packet);
    }

    public static void handleEngineerStructureStatus(EngineerStructureStatusPacket packet) {
        ClientEngineerStructureStatusState.accept(packet);
    }

    public static void handleIncomingFire(IncomingFirePacket packet) {
        ClientIncomingFireState.accept(packet);
    }

    public static void handleRadarTerrain(RadarTerrainPacket packet) {
        ClientRadarState.accept(packet);
    }

    /**
     * Kill-feed events and death recaps both go to ClientCombatHudState.accept. Only the inner
     * event or recap is passed, never the packet wrapper.
     */
    public static void handleKillFeed(KillFeedPacket packet) {
        ClientCombatHudState.accept(packet.event());
    }

    public static void handleDeathRecap(DeathRecapPacket packet) {
        ClientCombatHudState.accept(packet.recap());
    }

    public static void handleClassMenu(ClassMenuPacket packet) {
        ClientClassMenuState.accept(packet);
    }

    public static void handleBuyMenu(BuyMenuPacket packet) {
        ClientBuyMenuState.accept(packet);
    }

    public static void handleMatchResults(MatchResultsPacket packet) {
        ClientResultsState.accept(packet);
    }

    public static void handleClassParkourPolicy(ClassParkourPolicyPacket packet) {
        ClientParkourPolicyState.accept(packet.policy());
    }

    public static void handleRotationVote(RotationVoteStatePacket packet) {
        ClientRotationVoteState.accept(packet);
    }

    /**
     * Passes only the scope value; what gets reset for a given scope is handled by
     * ClientMatchIntegrityState.
     */
    public static void handleMatchIntegrityReset(MatchIntegrityResetPacket packet) {
        ClientMatchIntegrityState.reset(packet.scope());
    }

    /**
     * Storing the server snapshot switches the enforced getters in EffectiveClientConfig from
     * local settings to server values when the snapshot is marked enforced. It also changes the
     * jump settings whether or not it is enforced.
     */
    public static void handleServerConfig(ServerConfigPacket packet) {
        EffectiveClientConfig.accept(packet.snapshot());
    }

    private ClientPacketHandler() {
    }
}
