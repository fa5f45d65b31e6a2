/*
 * Sends two player id lists to the client, one for players to hide and one for players to show as
 * ghosts. The constructor cleans both lists and then removes from the ghost list any id that is
 * also hidden, so the two never overlap. encode writes the hidden list before the ghost list
 * through writeIds, and decode reads them in that order through readIds. Decoded lists go back
 * through the constructor and are cleaned again, and handle forwards the packet to the client on
 * the client dist.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Player ids the client hides completely or shows as ghosts. An id present in
 * both lists is treated as hidden.
 */
public record ConvoyScoutStealthPacket(List<UUID> hiddenPlayerIds, List<UUID> ghostPlayerIds) {
	private static final int MAX_ENTRIES = 32;

	public ConvoyScoutStealthPacket {
		List<UUID> hidden = sanitize(hiddenPlayerIds);
		// Hidden wins over ghost. With hidden [A, B] and ghost [B, C], the ghost list becomes [C].
		List<UUID> ghost = sanitize(ghostPlayerIds).stream()
				.filter(id -> !hidden.contains(id))
				.toList();
		hiddenPlayerIds = hidden;
		ghostPlayerIds = ghost;
	}

	public static void encode(ConvoyScoutStealthPacket packet, FriendlyByteBuf buffer) {
		writeIds(buffer, packet.hiddenPlayerIds());
		writeIds(buffer, packet.ghostPlayerIds());
	}

	public static ConvoyScoutStealthPacket decode(FriendlyByteBuf buffer) {
		return new ConvoyScoutStealthPacket(readIds(buffer), readIds(buffer));
	}

	public static void handle(ConvoyScoutStealthPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> ClientPacketHandler.handleConvoyScoutStealth(packet));
		});
		context.setPacketHandled(true);
	}

	/**
	 * A null or empty list gives an empty list. Otherwise nulls are dropped, repeats keep their
	 * first occurrence, and only the first 32 survive, so [A, null, A, B] becomes [A, B].
	 */
	private static List<UUID> sanitize(List<UUID> values) {
		if (values == null || values.isEmpty()) {
			return List.of();
		}
		return List.copyOf(values.stream()
				.filter(Objects::nonNull)
				.distinct()
				.limit(MAX_ENTRIES)
				.toList());
	}

	/**
	 * Writes a count and then that many ids. It is called once per list, hidden first, and decode
	 * relies on that order.
	 */
	private static void writeIds(FriendlyByteBuf buffer, List<UUID> values) {
		int count = Math.min(MAX_ENTRIES, values.size());
		buffer.m_130130_(count);
		for (int index = 0; index < count; index++) {
			buffer.m_130077_(values.get(index));
		}
	}

	private static List<UUID> readIds(FriendlyByteBuf buffer) {
		// Clamps the wire count to the range 0 to 32 before reading that many ids.
		int count = Math.max(0, Math.min(MAX_ENTRIES, buffer.m_130242_()));
		List<UUID> entries = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			entries.add(buffer.m_130259_());
		}
		return entries;
	}
}
