/*
 * Sends the chosen class id to the server, where handle queues ClassMenuService.select for the
 * sending player on the main thread.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.playerclass.ClassMenuService;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ClassSelectPacket(String classId) {
    public ClassSelectPacket {
        // Trims and lowercases with Locale.ROOT so the result does not depend on the machine's
        // locale, then caps at 40 characters; "  Assault " becomes "assault". decode goes through
        // this same constructor, so received ids are normalized too.
        classId = classId == null ? "" : classId.trim().toLowerCase(Locale.ROOT);
        if (classId.length() > 40) classId = classId.substring(0, 40);
    }

    public static void encode(ClassSelectPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.classId(), 40);
    }

    public static ClassSelectPacket decode(FriendlyByteBuf buffer) {
        return new ClassSelectPacket(buffer.m_130136_(40));
    }

    public static void handle(ClassSelectPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // No work is queued without a sending player.
        if (player != null) context.enqueueWork(() -> ClassMenuService.select(player, packet.classId()));
        context.setPacketHandled(true);
    }
}
