package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.buy.BuyMenuService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request to refund the last purchase, the buy menu's form of /buy refund. It carries no
 * data; the sender is the buyer.
 */
public record BuyRefundPacket() {
    public static void encode(BuyRefundPacket packet, FriendlyByteBuf buffer) { }
    public static BuyRefundPacket decode(FriendlyByteBuf buffer) { return new BuyRefundPacket(); }
    public static void handle(BuyRefundPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        ServerPlayer player = context.getSender();
        // The refund runs on the main thread, and the menu is resent with its result.
        if (player != null) context.enqueueWork(() -> BuyMenuService.refund(player));
        context.setPacketHandled(true);
    }
}
