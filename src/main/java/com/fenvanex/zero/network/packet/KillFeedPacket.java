/*
 * Moves one KillFeedEvent from server to client and passes it to
 * ClientPacketHandler.handleKillFeed on the client thread. Encode and decode walk the same eleven
 * fields in the same order with the same string caps. Any field added to the event must go in at
 * the matching position in both methods.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.client.ClientPacketHandler;
import com.fenvanex.zero.combat.KillFeedEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record KillFeedPacket(KillFeedEvent event) {

    public static void encode(KillFeedPacket packet, FriendlyByteBuf buffer) {
        KillFeedEvent event = packet.event();

        buffer.m_130103_(event.eventId());
        // The number after each string is its cap. Decode passes the same caps in the same order
        // (40, 64, 16, 64, 16, 128), so the two lists must stay identical.
        buffer.m_130072_(event.matchId(), 40);
        buffer.m_130072_(event.killerName(), 64);
        buffer.m_130072_(event.killerTeam(), 16);
        buffer.m_130072_(event.victimName(), 64);
        buffer.m_130072_(event.victimTeam(), 16);
        buffer.m_130072_(event.weaponId(), 128);
        buffer.writeBoolean(event.headshot());
        buffer.writeBoolean(event.teamKill());
        buffer.writeBoolean(event.suicide());
        buffer.writeDouble(event.distance());
    }

    public static KillFeedPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so these reads consume the buffer in
        // exactly the order encode wrote the fields.
        return new KillFeedPacket(
            new KillFeedEvent(
                buffer.m_130258_(),
                buffer.m_130136_(40),
                buffer.m_130136_(64),
                buffer.m_130136_(16),
                buffer.m_130136_(64),
                buffer.m_130136_(16),
                buffer.m_130136_(128),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readDouble()
            )
        );
    }

    public static void handle(KillFeedPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        // DistExecutor runs the handler only on the client dist, so a server-side receipt does
        // nothing. The nested supplier keeps ClientPacketHandler from being touched elsewhere.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> ClientPacketHandler.handleKillFeed(packet)
        ));

        context.setPacketHandled(true);
    }
}
