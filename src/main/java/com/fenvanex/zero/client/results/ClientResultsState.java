/*
 * Applies a match-results packet on the client when the results screen is enabled. If f_91080_
 * already holds a MatchResultsScreen, that screen is updated in place; otherwise a new one is
 * built and passed to m_91152_. The stored rotation vote for the same match is then pushed onto
 * the screen. clear passes null to m_91152_ only while a results screen is shown.
 */
package com.fenvanex.zero.client.results;

import com.fenvanex.zero.client.EffectiveClientConfig;
import com.fenvanex.zero.client.rotation.ClientRotationVoteState;
import com.fenvanex.zero.network.packet.MatchResultsPacket;

import net.minecraft.client.Minecraft;

public final class ClientResultsState {
    public static void accept(MatchResultsPacket packet) {
        if (!EffectiveClientConfig.resultsScreenEnabled()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // This runs before the forMatch lookup below, so a vote left over from an earlier match
        // never reaches this match's screen.
        ClientRotationVoteState.clearForOtherMatch(packet.snapshot().matchId());
        MatchResultsScreen screen;
        if (minecraft.f_91080_ instanceof MatchResultsScreen existing) {
            existing.update(packet.snapshot());
            screen = existing;
        } else {
            screen = new MatchResultsScreen(packet.snapshot());
            minecraft.m_91152_(screen);
        }
        ClientRotationVoteState.forMatch(packet.snapshot().matchId())
                .ifPresent(screen::updateVote);
    }

    public static void clear() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof MatchResultsScreen) {
            minecraft.m_91152_(null);
        }
    }

    private ClientResultsState() {
    }
}
