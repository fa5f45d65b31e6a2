/*
 * Tells the client whether reveal is on and which player ids it covers, with at most 32 ids. The
 * constructor keeps the first 32 ids, and encode writes the flag, a count and then the ids. decode
 * reads the flag first and clamps the count, and handle forwards the packet to the client handler
 * on the client dist.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Current scout sensor targets revealed to the client.
 */
public record ConvoyRevealPacket(boolean enabled, List<UUID> targetIds) {
	private static final int MAX_TARGETS = 32;

	public ConvoyRevealPacket {
		// List.copyOf throws on a null id, so a caller must not pass a list that contains nulls.
		targetIds = targetIds == null ? List.of() : List.copyOf(targetIds.stream().limit(MAX_TARGETS).toList());
	}

	public static void encode(ConvoyRevealPacket packet, FriendlyByteBuf buffer) {
		buffer.writeBoolean(packet.enabled());
		int count = Math.min(MAX_TARGETS, packet.targetIds().size());
		buffer.m_130130_(count);
		for (int index = 0; index < count; index++) {
			buffer.m_130077_(packet.targetIds().get(index));
		}
	}

	public static ConvoyRevealPacket decode(FriendlyByteBuf buffer) {
		boolean enabled = buffer.readBoolean();
		// The flag comes before the count, as in encode. A count of 40 reads 32 ids and a negative
		// count reads none.
		int count = Math.max(0, Math.min(MAX_TARGETS, buffer.m_130242_()));
		List<UUID> targets = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			targets.add(buffer.m_130259_());
		}
		return new ConvoyRevealPacket(enabled, targets);
	}

	public static void handle(ConvoyRevealPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> ClientPacketHandler.handleConvoyReveal(packet));
		});
		context.setPacketHandled(true);
	}
}
