/*
 * Carries a player's requested ready state to the server. There ReadyManager applies it, and that
 * player's class menu is refreshed with the result's message and success flag.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.playerclass.ClassMenuService;
import com.fenvanex.zero.ready.ReadyManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Người chơi bật/tắt trạng thái sẵn sàng.
 * Server xử lý và refresh lại màn hình chọn class để thay đổi được hiện ngay.
 */
public record ReadyTogglePacket(boolean ready) {

    public static void encode(ReadyTogglePacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.ready());
    }

    public static ReadyTogglePacket decode(FriendlyByteBuf buffer) {
        return new ReadyTogglePacket(buffer.readBoolean());
    }

    public static void handle(ReadyTogglePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();

        // Packets without a player sender queue no work but are still marked handled.
        if (player != null) {
            // Both steps run in order on the server thread. The refresh uses the result of set, so
            // it has to come after it.
            context.enqueueWork(() -> {
                MatchActionResult result =
                    ReadyManager.get()
                        .set(player, packet.ready());
                ClassMenuService.refresh(player, result.message(), result.success());
            });
        }

        context.setPacketHandled(true);
    }
}
