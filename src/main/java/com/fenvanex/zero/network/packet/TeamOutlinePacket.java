/*
 * Sends the client an on/off flag and the UUIDs of the red and blue team members, with each list
 * capped at MAX_TEAM_MEMBERS. encode writes the flag and then each list as a count followed by its
 * UUIDs. decode reads them back in the same order, and handle passes the packet to the client
 * packet handler as queued work.
 */
package com.fenvanex.zero.network.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TeamOutlinePacket(boolean enabled, List<UUID> redIds, List<UUID> blueIds) {

    private static final int MAX_TEAM_MEMBERS = 64;

    /**
     * Runs both on construction and on decode, so the record only ever holds immutable lists of at
     * most 64 entries.
     */
    public TeamOutlinePacket {
        redIds = bounded(redIds);
        blueIds = bounded(blueIds);
    }

    public static void encode(TeamOutlinePacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.enabled());
        writeIds(buf, packet.redIds());
        writeIds(buf, packet.blueIds());
    }

    public static TeamOutlinePacket decode(FriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();
        // readIds fills red first and blue second because arguments are evaluated left to right,
        // which matches the write order in encode.
        return new TeamOutlinePacket(enabled, readIds(buf), readIds(buf));
    }

    public static void handle(TeamOutlinePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> com.fenvanex.zero.client.ClientPacketHandler.handleTeamOutline(packet)));
        context.setPacketHandled(true);
    }

    private static void writeIds(FriendlyByteBuf buf, List<UUID> ids) {
        int count = Math.min(MAX_TEAM_MEMBERS, ids.size());
        buf.m_130130_(count);
        for (int index = 0; index < count; index++) {
            buf.m_130077_(ids.get(index));
        }
    }

    private static List<UUID> readIds(FriendlyByteBuf buf) {
        // The wire count is clamped into 0..MAX_TEAM_MEMBERS, so a negative count reads nothing
        // and a count of 100 reads 64 UUIDs.
        int count = Math.max(0, Math.min(MAX_TEAM_MEMBERS, buf.m_130242_()));
        List<UUID> ids = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            ids.add(buf.m_130259_());
        }
        return ids;
    }

    private static List<UUID> bounded(List<UUID> ids) {
        // Null and empty both become List.of(); a longer list keeps its first 64 entries in their
        // original order.
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        return List.copyOf(ids.stream().limit(MAX_TEAM_MEMBERS).toList());
    }
}
