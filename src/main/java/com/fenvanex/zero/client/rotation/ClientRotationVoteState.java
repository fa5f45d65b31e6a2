/*
 * Holds the latest rotation vote snapshot in one static field that every method shares. Each
 * packet replaces that snapshot and pushes it to a MatchResultsScreen if f_91080_ holds one.
 * forMatch returns the snapshot only when its match id equals the requested id. clearForOtherMatch
 * drops it unless the ids match.
 */
package com.fenvanex.zero.client.rotation;

import com.fenvanex.zero.client.results.MatchResultsScreen;
import com.fenvanex.zero.network.packet.RotationVoteStatePacket;
import com.fenvanex.zero.rotation.vote.RotationVoteSnapshot;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class ClientRotationVoteState {
    private static RotationVoteSnapshot current;

    public static void accept(RotationVoteStatePacket packet) {
        current = packet.snapshot();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof MatchResultsScreen screen) {
            screen.updateVote(current);
        }
    }

    public static Optional<RotationVoteSnapshot> forMatch(UUID matchId) {
        if (current == null || matchId == null || !matchId.equals(current.matchId())) {
            return Optional.empty();
        }
        return Optional.of(current);
    }

    public static void clearForOtherMatch(UUID matchId) {
        // A null matchId counts as another match, so it clears any stored snapshot.
        if (current == null || (matchId != null && matchId.equals(current.matchId()))) {
            return;
        }
        current = null;
    }

    public static void clear() {
        current = null;
    }

    private ClientRotationVoteState() {
    }
}
