/*
 * Carries a class ability HUD snapshot and an optional feedback line to the client. The compact
 * constructor fixes both inputs before encode ever sees them: a null snapshot becomes the hidden
 * one, and feedback is never null and is at most 180 characters. encode writes the snapshot fields
 * first and then the feedback and its success flag, and decode reads them back in that same order
 * with the same bounds. handle queues the work and forwards the packet to the client handler only
 * on the client dist.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.client.ClientPacketHandler;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyAbilityHudSnapshot;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ConvoyAbilityStatePacket(ConvoyAbilityHudSnapshot snapshot,
		String feedback,
		boolean feedbackSuccess) {
	/**
	 * Decoded packets pass through here too, so both directions share these rules. For example, "
	 * Ready  " becomes "Ready", and a 200-character message keeps only its first 180 characters.
	 */
	public ConvoyAbilityStatePacket {
		snapshot = snapshot == null ? ConvoyAbilityHudSnapshot.hidden() : snapshot;
		feedback = feedback == null ? "" : feedback.trim();
		if (feedback.length() > 180) {
			feedback = feedback.substring(0, 180);
		}
	}

	/**
	 * Each string bound here must equal the bound decode passes for the same field. Each field
	 * must also keep its position, or every later read shifts.
	 */
	public static void encode(ConvoyAbilityStatePacket packet, FriendlyByteBuf buffer) {
		ConvoyAbilityHudSnapshot snapshot = packet.snapshot();
		buffer.writeBoolean(snapshot.visible());
		buffer.m_130072_(snapshot.classId(), 40);
		buffer.m_130072_(snapshot.primaryLabelKey(), 120);
		buffer.m_130072_(snapshot.alternateLabelKey(), 120);
		buffer.m_130130_(snapshot.primaryCooldownTicks());
		buffer.m_130130_(snapshot.primaryCooldownTotalTicks());
		buffer.m_130130_(snapshot.alternateCooldownTicks());
		buffer.m_130130_(snapshot.alternateCooldownTotalTicks());
		buffer.m_130130_(snapshot.resourceCurrent());
		buffer.m_130130_(snapshot.resourceMaximum());
		buffer.m_130130_(snapshot.chargesCurrent());
		buffer.m_130130_(snapshot.chargesMaximum());
		buffer.writeBoolean(snapshot.primaryEnabled());
		buffer.writeBoolean(snapshot.alternateEnabled());
		buffer.writeBoolean(snapshot.primaryHeld());
		buffer.writeBoolean(snapshot.alternateHeld());
		buffer.m_130072_(snapshot.stateKey(), 120);
		buffer.m_130072_(packet.feedback(), 180);
		buffer.writeBoolean(packet.feedbackSuccess());
	}

	/**
	 * Java evaluates constructor arguments left to right, so this argument list is the read order.
	 * Moving one argument moves which wire value lands in which field.
	 */
	public static ConvoyAbilityStatePacket decode(FriendlyByteBuf buffer) {
		ConvoyAbilityHudSnapshot snapshot = new ConvoyAbilityHudSnapshot(
				buffer.readBoolean(),
				buffer.m_130136_(40),
				buffer.m_130136_(120),
				buffer.m_130136_(120),
				buffer.m_130242_(),
				buffer.m_130242_(),
				buffer.m_130242_(),
				buffer.m_130242_(),
				buffer.m_130242_(),
				buffer.m_130242_(),
				buffer.m_130242_(),
				buffer.m_130242_(),
				buffer.readBoolean(),
				buffer.readBoolean(),
				buffer.readBoolean(),
				buffer.readBoolean(),
				buffer.m_130136_(120)
		);
		// Feedback and its flag are the tail that encode writes last. Building through the
		// constructor applies the trim and the 180 cap again.
		return new ConvoyAbilityStatePacket(snapshot, buffer.m_130136_(180), buffer.readBoolean());
	}

	/**
	 * The client handler runs later, inside the queued work, while setPacketHandled is called
	 * right away.
	 */
	public static void handle(ConvoyAbilityStatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleConvoyAbilityState(packet));
		});
		context.setPacketHandled(true);
	}
}
