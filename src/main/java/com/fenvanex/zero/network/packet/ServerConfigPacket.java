/*
 * Carries a ServerClientConfigSnapshot of HUD, kill feed, death recap, objective display and jump
 * settings from the server to the client. encode writes every snapshot field in a fixed sequence,
 * and decode reads them back in that same sequence straight into the snapshot constructor. handle
 * then passes the decoded snapshot to the client packet handler as queued work. The three methods
 * share no state; their only contract is the field order on the wire.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.config.ServerClientConfigSnapshot;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record ServerConfigPacket(ServerClientConfigSnapshot snapshot) {

    /**
     * Writes booleans, doubles and m_130130_ values in exactly the order decode reads them with
     * readBoolean, readDouble and m_130242_. Adding, removing or reordering a field here without
     * the same change in decode shifts every later read onto the wrong bytes.
     */
    public static void encode(ServerConfigPacket packet, FriendlyByteBuf buf) {
        ServerClientConfigSnapshot snapshot = packet.snapshot();
        buf.writeBoolean(snapshot.enforced());
        buf.writeBoolean(snapshot.hudEnabled());
        buf.writeDouble(snapshot.hudScale());
        buf.writeDouble(snapshot.hudOpacity());
        buf.m_130130_(snapshot.hudTopOffset());
        buf.writeBoolean(snapshot.hudShowMapMode());
        buf.writeBoolean(snapshot.hudShowPersonalStats());
        buf.writeBoolean(snapshot.hudShowRespawn());
        buf.writeBoolean(snapshot.killFeedEnabled());
        buf.m_130130_(snapshot.killFeedMaxEntries());
        buf.m_130130_(snapshot.killFeedDurationTicks());
        buf.writeBoolean(snapshot.deathRecapEnabled());
        buf.m_130130_(snapshot.deathRecapMaxDurationTicks());
        buf.writeBoolean(snapshot.resultsScreenEnabled());
        buf.writeBoolean(snapshot.objectiveGuidanceEnabled());
        buf.writeBoolean(snapshot.objectiveRadarEnabled());
        buf.m_130130_(snapshot.objectiveRadarWidth());
        buf.writeBoolean(snapshot.objectiveWorldMarkersEnabled());
        buf.writeBoolean(snapshot.objectiveZoneOutlinesEnabled());
        buf.m_130130_(snapshot.objectiveHologramMaxDistance());
        buf.m_130130_(snapshot.objectiveOutlineMaxDistance());
        buf.writeBoolean(snapshot.bombTacticalRadarEnabled());
        buf.m_130130_(snapshot.bombTacticalRadarSize());
        buf.writeBoolean(snapshot.competitiveJumpEngineEnabled());
        buf.writeDouble(snapshot.jumpFatiguePerJump());
        buf.writeDouble(snapshot.jumpFatigueGroundRecovery());
        buf.writeDouble(snapshot.jumpFatigueAirRecovery());
        buf.writeDouble(snapshot.jumpHorizontalPenalty());
        buf.writeDouble(snapshot.jumpVerticalPenalty());
        buf.writeDouble(snapshot.jumpAirControlPenalty());
        buf.writeDouble(snapshot.jumpMinimumHorizontalFactor());
        buf.writeDouble(snapshot.jumpMinimumVerticalFactor());
    }

    public static ServerConfigPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so each read lines up by position with the
        // writes in encode and with the snapshot constructor's parameter order. All three
        // sequences must stay in step.
        return new ServerConfigPacket(new ServerClientConfigSnapshot(
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readDouble(),
                buf.readDouble(),
                buf.m_130242_(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.readBoolean(),
                buf.m_130242_(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.m_130242_(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.readBoolean(),
                buf.m_130242_(),
                buf.readBoolean(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble()));
    }

    public static void handle(ServerConfigPacket packet, Supplier<net.minecraftforge.network.NetworkEvent.Context> contextSupplier) {
        net.minecraftforge.network.NetworkEvent.Context context = contextSupplier.get();
        // The work is queued rather than run inline, and DistExecutor runs the inner runnable only
        // on the client dist, so nothing is applied on a dedicated server. The nested supplier
        // means ClientPacketHandler is referenced only when the client branch runs.
        context.enqueueWork(() -> net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(
                net.minecraftforge.api.distmarker.Dist.CLIENT,
                () -> () -> com.fenvanex.zero.client.ClientPacketHandler.handleServerConfig(packet)));
        // The packet is marked handled on both sides, whether or not the client branch ran.
        context.setPacketHandled(true);
    }
}
