package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.playerclass.ClassMenuService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request to open the class menu. It carries no data; the server answers with a
 * ClassMenuPacket, as /lz class menu does.
 */
public record ClassMenuRequestPacket() {
    public static void encode(ClassMenuRequestPacket packet, FriendlyByteBuf buffer) {
    }

    public static ClassMenuRequestPacket decode(FriendlyByteBuf buffer) {
        return new ClassMenuRequestPacket();
    }

    public static void handle(ClassMenuRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // Nothing is queued without a sending player. Otherwise the menu opens on the main thread.
        if (player != null) context.enqueueWork(() -> ClassMenuService.requestOpen(player));
        context.setPacketHandled(true);
    }
}
