/*
 * Sends engineer structure status to the client: id, type, level, health, position and a hacked
 * flag for each structure, with at most 48 entries. The Entry constructor clamps the numbers so
 * the client receives consistent values. encode writes a count and then each entry in a fixed
 * order, and decode reads them back and rebuilds each entry through the same clamps. handle
 * forwards the packet to the client handler on the client dist.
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
 * Status of engineer structures for the client HUD: type, level, health,
 * position and whether the structure has been hacked.
 */
public record EngineerStructureStatusPacket(List<EngineerStructureStatusPacket.Entry> entries) {
	private static final int MAX_ENTRIES = 48;

	public record Entry(UUID structureId,
			String typeId,
			int level,
			int health,
			int maximumHealth,
			double x,
			double y,
			double z,
			boolean hacked) {
		/**
		 * Maximum health is clamped before health, so health uses the clamped maximum. For
		 * example, level 5 becomes 3, maximum 0 becomes 1, and health 250 against a maximum of 200
		 * becomes 200.
		 */
		public Entry {
			// A null id is replaced with new UUID(0L, 0L) so the encoder always has an id to
			// write.
			structureId = structureId == null ? new UUID(0L, 0L) : structureId;
			typeId = typeId == null ? "barricade" : typeId;
			level = Math.max(1, Math.min(3, level));
			maximumHealth = Math.max(1, maximumHealth);
			health = Math.max(0, Math.min(maximumHealth, health));
		}
	}

	public EngineerStructureStatusPacket {
		// Keeps the first 48 entries in order, and the result is unmodifiable.
		entries = entries == null ? List.of() : List.copyOf(entries.stream().limit(MAX_ENTRIES).toList());
	}

	public static void encode(EngineerStructureStatusPacket packet, FriendlyByteBuf buffer) {
		int count = Math.min(MAX_ENTRIES, packet.entries().size());
		buffer.m_130130_(count);
		for (int index = 0; index < count; index++) {
			Entry entry = packet.entries().get(index);
			// The field order is id, type, level, health, maximum, x, y, z, hacked, and decode's
			// argument list must stay in the same order.
			buffer.m_130077_(entry.structureId());
			buffer.m_130072_(entry.typeId(), 40);
			buffer.m_130130_(entry.level());
			buffer.m_130130_(entry.health());
			buffer.m_130130_(entry.maximumHealth());
			buffer.writeDouble(entry.x());
			buffer.writeDouble(entry.y());
			buffer.writeDouble(entry.z());
			buffer.writeBoolean(entry.hacked());
		}
	}

	public static EngineerStructureStatusPacket decode(FriendlyByteBuf buffer) {
		// Clamps the count to the range 0 to 48, so a count of 60 reads only 48 entries.
		int count = Math.max(0, Math.min(MAX_ENTRIES, buffer.m_130242_()));
		ArrayList<Entry> entries = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			entries.add(new Entry(buffer.m_130259_(),
					buffer.m_130136_(40),
					buffer.m_130242_(),
					buffer.m_130242_(),
					buffer.m_130242_(),
					buffer.readDouble(),
					buffer.readDouble(),
					buffer.readDouble(),
					buffer.readBoolean()));
		}
		return new EngineerStructureStatusPacket(entries);
	}

	public static void handle(EngineerStructureStatusPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> ClientPacketHandler.handleEngineerStructureStatus(packet));
		});
		context.setPacketHandled(true);
	}
}
