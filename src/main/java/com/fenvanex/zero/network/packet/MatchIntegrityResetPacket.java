/*
 * Lets the server tell a client to clear round state at one of four scopes. The scope travels as a
 * single byte id and reaches ClientPacketHandler.handleMatchIntegrityReset on the client thread. A
 * null or unknown scope falls back to FULL_RESET, both at construction and at decode.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server yeu cau client don ve trang thai tam co cua round.
 */
public record MatchIntegrityResetPacket(ResetScope scope) {

    public MatchIntegrityResetPacket {
        // A null scope becomes FULL_RESET, so encode never has to dereference null.
        scope = scope == null ? ResetScope.FULL_RESET : scope;
    }

    public static void encode(MatchIntegrityResetPacket packet, FriendlyByteBuf buffer) {
        buffer.writeByte(packet.scope().networkId());
    }

    public static MatchIntegrityResetPacket decode(FriendlyByteBuf buffer) {
        // The byte is read as unsigned (0-255). Any id with no matching constant, such as 7, maps
        // to FULL_RESET.
        return new MatchIntegrityResetPacket(ResetScope.fromNetworkId(buffer.readUnsignedByte()));
    }

    public static void handle(MatchIntegrityResetPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> ClientPacketHandler.handleMatchIntegrityReset(packet)
        ));
        context.setPacketHandled(true);
    }

    /**
     * Wire ids are explicit rather than ordinal, so reordering the constants leaves the format
     * unchanged. Ids must stay unique and fit in one unsigned byte.
     */
    public enum ResetScope {
        FINISHED(0),
        RELEASE_FOR_FLOW(1),
        FULL_RESET(2),
        NEW_SESSION(3);

        private final int networkId;

        ResetScope(int networkId) {
            this.networkId = networkId;
        }

        public int networkId() {
            return this.networkId;
        }

        /**
         * Scans all constants and returns the first one whose id is equal.
         */
        public static ResetScope fromNetworkId(int value) {
            for (ResetScope scope : values()) {
                if (scope.networkId == value) {
                    return scope;
                }
            }
            return FULL_RESET;
        }
    }
}
