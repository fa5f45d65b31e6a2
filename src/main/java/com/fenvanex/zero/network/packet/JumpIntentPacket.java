/*
 * Carries a client's jump request and its sequence number to the server, where
 * CompetitiveMovementManager.onJumpIntent handles it on the server thread for the sending player.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.movement.CompetitiveMovementManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record JumpIntentPacket(int sequence) {

    // Paket nay chi la intent. Server van quyet dinh co duoc jump hop le hay khong.
    public static void encode(JumpIntentPacket packet, FriendlyByteBuf buffer) {
        // Negative sequences are written as 0, and decode clamps again, so the server only ever
        // sees a sequence of 0 or more.
        buffer.m_130130_(Math.max(0, packet.sequence()));
    }

    public static JumpIntentPacket decode(FriendlyByteBuf buffer) {
        return new JumpIntentPacket(Math.max(0, buffer.m_130242_()));
    }

    public static void handle(JumpIntentPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();

        // With no player sender no work is queued, but the packet is still marked handled below.
        if (player != null) {
            context.enqueueWork(() -> CompetitiveMovementManager.onJumpIntent(player, packet.sequence()));
        }

        context.setPacketHandled(true);
    }
}
