/*
 * Carries an enable flag plus at most 64 ally UUIDs to the client. encode writes the flag, a count
 * and the ids, and decode reads them back in that order. handle queues the client-side handler on
 * the main thread.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record AllyOutlinePacket(boolean enabled, List<UUID> allyIds) {
    private static final int MAX_ALLIES = 64;

    public AllyOutlinePacket {
        // Limits to 64 and copies, so a null list becomes empty.
        allyIds = allyIds == null ? List.of() : List.copyOf(allyIds.stream().limit(MAX_ALLIES).toList());
    }

    public static void encode(AllyOutlinePacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.enabled());
        int count = Math.min(MAX_ALLIES, packet.allyIds().size());
        buffer.m_130130_(count);
        for (int index = 0; index < count; index++) {
            buffer.m_130077_(packet.allyIds().get(index));
        }
    }

    public static AllyOutlinePacket decode(FriendlyByteBuf buffer) {
        boolean enabled = buffer.readBoolean();
        // Clamps the wire count to 0..64, so a negative or oversized value reads at most 64 ids.
        int count = Math.max(0, Math.min(MAX_ALLIES, buffer.m_130242_()));
        List<UUID> allies = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            allies.add(buffer.m_130259_());
        }
        return new AllyOutlinePacket(enabled, allies);
    }

    public static void handle(AllyOutlinePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor only runs the client handler on the client side.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleAllyOutline(packet)));
        context.setPacketHandled(true);
    }
}
