package com.fenvanex.zero.network.packet;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server answer to a jump intent: the acknowledged request sequence with the server's jump fatigue
 * and the fatigue the jump started from. The client jump engine ignores stale sequences.
 */
public record JumpStatePacket(int sequence, float fatigue, float activeJumpFatigue) {
    public static void encode(JumpStatePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(Math.max(0, packet.sequence()));
        buffer.writeFloat(packet.fatigue());
        buffer.writeFloat(packet.activeJumpFatigue());
    }

    public static JumpStatePacket decode(FriendlyByteBuf buffer) {
        return new JumpStatePacket(Math.max(0, buffer.m_130242_()), buffer.readFloat(), buffer.readFloat());
    }

    public static void handle(JumpStatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> com.fenvanex.zero.client.movement.ClientJumpEngine.acceptServerState(
                        packet.sequence(), packet.fatigue(), packet.activeJumpFatigue())));
        context.setPacketHandled(true);
    }
}
