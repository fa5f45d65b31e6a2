/*
 * Sends a player's vote for one rotation candidate key to the server, where
 * RotationVotingManager.castVote receives it on the server thread.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.rotation.vote.RotationVotingManager;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record RotationVoteCastPacket(String candidateKey) {

    public RotationVoteCastPacket {
        // The key is normalized on every construction, so both the client's copy and the decoded
        // server copy are trimmed and lower-cased. A null key becomes an empty string, and " Dust
        // " becomes "dust".
        candidateKey = candidateKey == null ? "" : candidateKey.trim().toLowerCase(Locale.ROOT);
        // Truncating to 180 characters keeps the key within the 180 cap that encode and decode
        // pass for this string.
        if (candidateKey.length() > 180) {
            candidateKey = candidateKey.substring(0, 180);
        }
    }

    public static void encode(RotationVoteCastPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.candidateKey(), 180);
    }

    public static RotationVoteCastPacket decode(FriendlyByteBuf buffer) {
        return new RotationVoteCastPacket(buffer.m_130136_(180));
    }

    public static void handle(RotationVoteCastPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            context.enqueueWork(() ->
                RotationVotingManager.get()
                    .castVote(player, packet.candidateKey())
            );
        }
        context.setPacketHandled(true);
    }
}
