/*
 * Sends spy disguise entries to clients. Each entry names the disguised player, the player whose
 * identity is borrowed, a shown name, a team byte and six equipment slots. Compact constructors
 * cap the list at 16 entries, cut names to 64 characters and route every slot through copy so that
 * no slot is null. encode writes a count and then each entry's fields in a fixed order that decode
 * reads back, and handle passes the packet to the client handler on the client dist.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Spy disguise state sent to clients, one entry per disguised player with the
 * name, team and equipment that should be shown instead.
 */
public record ConvoyDisguisePacket(List<ConvoyDisguisePacket.Entry> entries) {
	/**
	 * The constructor, encode and decode all enforce this cap, so a count above 16 in the buffer
	 * is clamped when read.
	 */
	private static final int MAX_ENTRIES = 16;

	public record Entry(UUID targetId,
			UUID sourceId,
			String sourceName,
			byte displayedTeam,
			ItemStack mainHand,
			ItemStack offHand,
			ItemStack head,
			ItemStack chest,
			ItemStack legs,
			ItemStack feet) {
		public Entry {
			// A null name becomes empty, and a longer name keeps its first 64 characters, which is
			// the same bound encode and decode use.
			sourceName = sourceName == null ? "" : sourceName.substring(0, Math.min(64, sourceName.length()));
			mainHand = copy(mainHand);
			offHand = copy(offHand);
			head = copy(head);
			chest = copy(chest);
			legs = copy(legs);
			feet = copy(feet);
		}

		/**
		 * A null stack, or one for which m_41619_ is true, maps to ItemStack.f_41583_. Any other
		 * stack is replaced by the result of m_41777_.
		 */
		private static ItemStack copy(ItemStack stack) {
			return stack == null || stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
		}
	}

	public ConvoyDisguisePacket {
		// Keeps the first 16 entries in their order. List.copyOf returns an unmodifiable list and
		// throws on a null element.
		entries = entries == null ? List.of() : List.copyOf(entries.stream().limit(MAX_ENTRIES).toList());
	}

	public static void encode(ConvoyDisguisePacket packet, FriendlyByteBuf buffer) {
		int count = Math.min(MAX_ENTRIES, packet.entries().size());
		buffer.m_130130_(count);
		for (int index = 0; index < count; index++) {
			Entry entry = packet.entries().get(index);
			buffer.m_130077_(entry.targetId());
			buffer.m_130077_(entry.sourceId());
			buffer.m_130072_(entry.sourceName(), 64);
			buffer.writeByte(entry.displayedTeam());
			buffer.m_130055_(entry.mainHand());
			buffer.m_130055_(entry.offHand());
			buffer.m_130055_(entry.head());
			buffer.m_130055_(entry.chest());
			buffer.m_130055_(entry.legs());
			buffer.m_130055_(entry.feet());
		}
	}

	public static ConvoyDisguisePacket decode(FriendlyByteBuf buffer) {
		// Clamps the count to the range 0 to 16: a negative count reads no entries, and a count of
		// 20 reads only 16.
		int count = Math.max(0, Math.min(MAX_ENTRIES, buffer.m_130242_()));
		List<Entry> entries = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			// Arguments follow encode's order: target id, source id, name, team byte, then main
			// hand, off hand, head, chest, legs and feet.
			entries.add(new Entry(buffer.m_130259_(),
					buffer.m_130259_(),
					buffer.m_130136_(64),
					buffer.readByte(),
					buffer.m_130267_(),
					buffer.m_130267_(),
					buffer.m_130267_(),
					buffer.m_130267_(),
					buffer.m_130267_(),
					buffer.m_130267_()));
		}
		return new ConvoyDisguisePacket(entries);
	}

	public static void handle(ConvoyDisguisePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> ClientPacketHandler.handleConvoyDisguise(packet));
		});
		context.setPacketHandled(true);
	}
}
