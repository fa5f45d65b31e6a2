/*
 * Carries one boolean from client to server: whether the Sniper is aiming. The handler passes the
 * flag, together with the sending player, to ConvoyAbilityManager.handleSniperAim as queued work.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.mode.convoy.classrole.ConvoyAbilityManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client report that the Sniper started or stopped aiming. The server decides whether the aim
 * counts.
 */
public record ConvoySniperAimPacket(boolean aiming) {
    /**
     * The boolean is the whole payload, so encode and decode each touch exactly one boolean and
     * must stay in step.
     */
    public static void encode(ConvoySniperAimPacket packet, FriendlyByteBuf buffer) { buffer.writeBoolean(packet.aiming()); }
    public static ConvoySniperAimPacket decode(FriendlyByteBuf buffer) { return new ConvoySniperAimPacket(buffer.readBoolean()); }
    public static void handle(ConvoySniperAimPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        ServerPlayer player = context.getSender();
        // Without a sender nothing is queued, yet the packet is still marked handled.
        if (player != null) context.enqueueWork(() -> ConvoyAbilityManager.get().handleSniperAim(player, packet.aiming()));
        context.setPacketHandled(true);
    }
}
