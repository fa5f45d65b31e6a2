/*
 * Sends the id of an item the player wants to buy to the server, where handle passes it with the
 * sending player to BuyMenuService.purchase on the main thread.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.buy.BuyMenuService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record BuyPurchasePacket(String itemId) {
    /**
     * Null becomes an empty id, and a longer id keeps its first 48 characters, the same number
     * encode and decode use.
     */
    public BuyPurchasePacket { itemId = itemId == null ? "" : itemId.substring(0, Math.min(48, itemId.length())); }
    public static void encode(BuyPurchasePacket packet, FriendlyByteBuf buffer) { buffer.m_130072_(packet.itemId(), 48); }
    public static BuyPurchasePacket decode(FriendlyByteBuf buffer) { return new BuyPurchasePacket(buffer.m_130136_(48)); }
    public static void handle(BuyPurchasePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        ServerPlayer player = context.getSender();
        // Without a sending player nothing is queued, but the packet is still marked handled.
        if (player != null) context.enqueueWork(() -> BuyMenuService.purchase(player, packet.itemId()));
        context.setPacketHandled(true);
    }
}
