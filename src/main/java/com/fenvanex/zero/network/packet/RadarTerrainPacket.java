/*
 * Sends one revision of a terrain grid around an origin to the client radar, together with its
 * size, floor selection and a cell string. The handler passes it to
 * ClientPacketHandler.handleRadarTerrain on the client thread. Fields are written in record
 * declaration order, and decode feeds the reads straight into the constructor in that same order.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Compact nearby terrain revision for the radar.
 */
public record RadarTerrainPacket(
    String matchId,
    long revision,
    int originX,
    int originZ,
    int width,
    int height,
    int floorIndex,
    int floorCount,
    int floorY,
    String cells
) {

    public static void encode(RadarTerrainPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.matchId(), 40);
        buffer.m_130103_(packet.revision());
        // The origin and floorY use writeInt, a fixed four bytes that carries negative world
        // coordinates as is. width, height and the floor fields go through m_130130_ instead.
        buffer.writeInt(packet.originX());
        buffer.writeInt(packet.originZ());
        buffer.m_130130_(packet.width());
        buffer.m_130130_(packet.height());
        buffer.m_130130_(packet.floorIndex());
        buffer.m_130130_(packet.floorCount());
        buffer.writeInt(packet.floorY());
        // cells is capped at 8192 on write, and decode must pass the same cap for the reads to
        // line up.
        buffer.m_130072_(packet.cells(), 8192);
    }

    public static RadarTerrainPacket decode(FriendlyByteBuf buffer) {
        return new RadarTerrainPacket(
            buffer.m_130136_(40),
            buffer.m_130258_(),
            buffer.readInt(),
            buffer.readInt(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.readInt(),
            buffer.m_130136_(8192)
        );
    }

    public static void handle(RadarTerrainPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> ClientPacketHandler.handleRadarTerrain(packet)
        ));
        context.setPacketHandled(true);
    }
}
