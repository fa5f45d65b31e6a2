package com.fenvanex.zero.network.packet;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client hit direction: the world bearing of the attacker as seen from the victim, in
 * degrees, and the hit's intensity.
 */
public record IncomingFirePacket(float worldBearingDegrees, float intensity) {
    public static void encode(IncomingFirePacket packet, FriendlyByteBuf buf) {
        buf.writeFloat(packet.worldBearingDegrees());
        buf.writeFloat(packet.intensity());
    }

    public static IncomingFirePacket decode(FriendlyByteBuf buf) {
        // Bearing is read before intensity, matching the order encode writes them.
        return new IncomingFirePacket(buf.readFloat(), buf.readFloat());
    }

    public static void handle(IncomingFirePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> com.fenvanex.zero.client.ClientPacketHandler.handleIncomingFire(packet)));
        context.setPacketHandled(true);
    }
}
