/*
 * Carries a press or release of a convoy ability input to the server, where handle maps the
 * channel number to a ConvoyAbilityChannel. It then queues ConvoyAbilityManager.handleInput for
 * the sending player on the main thread.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.mode.convoy.classrole.ConvoyAbilityChannel;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyAbilityManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ConvoyAbilityInputPacket(int channelId, boolean pressed) {
    /**
     * The channel id travels as one byte, and decode reads it signed, so the id that arrives lies
     * in -128..127.
     */
    public static void encode(ConvoyAbilityInputPacket packet, FriendlyByteBuf buffer) { buffer.writeByte(packet.channelId()); buffer.writeBoolean(packet.pressed()); }
    public static ConvoyAbilityInputPacket decode(FriendlyByteBuf buffer) { return new ConvoyAbilityInputPacket(buffer.readByte(), buffer.readBoolean()); }
    /**
     * fromNetworkId is resolved on the receiving thread before queuing; only the handleInput call
     * runs on the main thread.
     */
    public static void handle(ConvoyAbilityInputPacket packet, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context context = supplier.get(); ServerPlayer player = context.getSender(); if (player != null) { ConvoyAbilityChannel channel = ConvoyAbilityChannel.fromNetworkId(packet.channelId()); context.enqueueWork(() -> ConvoyAbilityManager.get().handleInput(player, channel, packet.pressed())); } context.setPacketHandled(true); }
}
