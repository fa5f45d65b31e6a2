/*
 * Sent by a client to move its spectator view one step forward or back; the server hands the
 * sender and the direction to RoundManager's cycleSpectatorTarget as queued work.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.mode.round.RoundManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SpectatorCyclePacket(int direction) {

    /**
     * Negative values become -1, and zero or positive values become 1, e.g. 0 → 1 and -7 → -1.
     * decode also goes through here, so any received byte is normalized.
     */
    public SpectatorCyclePacket {
        direction = direction < 0 ? -1 : 1;
    }

    public static void encode(SpectatorCyclePacket packet, FriendlyByteBuf buf) {
        buf.writeByte(packet.direction);
    }

    public static SpectatorCyclePacket decode(FriendlyByteBuf buf) {
        return new SpectatorCyclePacket(buf.readByte());
    }

    public static void handle(SpectatorCyclePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // A packet with no sending player, or whose player has no m_20194_ value, queues nothing
        // but is still marked handled.
        if (player != null && player.m_20194_() != null) {
            context.enqueueWork(() -> RoundManager.get().cycleSpectatorTarget(player.m_20194_(), player, packet.direction));
        }
        context.setPacketHandled(true);
    }
}
