package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.equipment.RoundEquipmentManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request to drop the selected round item; stack asks for the whole stack instead of one.
 * RoundEquipmentManager decides whether the drop is allowed.
 */
public record RoundItemDropRequestPacket(boolean stack) {
    public static void encode(RoundItemDropRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.stack());
    }

    public static RoundItemDropRequestPacket decode(FriendlyByteBuf buffer) {
        return new RoundItemDropRequestPacket(buffer.readBoolean());
    }

    public static void handle(RoundItemDropRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // Packets without a sending player are ignored but still marked handled.
        if (player != null) {
            context.enqueueWork(() -> RoundEquipmentManager.get().dropSelectedRoundItem(player, packet.stack()));
        }
        context.setPacketHandled(true);
    }
}
