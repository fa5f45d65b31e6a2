/*
 * Carries an engineer's structure choice from the client to the server. The same string also sets
 * the placement rotation when it starts with "rotate:". The constructor normalizes the id, encode
 * and decode move it as one string bounded at 40 characters, and handle applies it for the sending
 * player on the queued work.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.mode.convoy.classrole.ConvoyAbilityManager;
import com.fenvanex.zero.mode.convoy.classrole.EngineerStructureType;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Engineer structure selection from the client; ids starting with "rotate:" set the placement rotation instead. */
public record EngineerBuildSelectPacket(String structureId) {
	public EngineerBuildSelectPacket {
		// A null id falls back to "barricade". Other ids are trimmed and lowercased, so " Turret "
		// becomes "turret" and "ROTATE:90" becomes "rotate:90".
		structureId = structureId == null ? "barricade" : structureId.trim().toLowerCase(Locale.ROOT);
		if (structureId.length() > 40) {
			structureId = structureId.substring(0, 40);
		}
	}

	public static void encode(EngineerBuildSelectPacket packet, FriendlyByteBuf buffer) {
		buffer.m_130072_(packet.structureId(), 40);
	}

	public static EngineerBuildSelectPacket decode(FriendlyByteBuf buffer) {
		return new EngineerBuildSelectPacket(buffer.m_130136_(40));
	}

	public static void handle(EngineerBuildSelectPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		ServerPlayer player = context.getSender();
		// The work is queued only when there is a sender. A packet without a sender is still
		// marked handled.
		if (player != null) {
			context.enqueueWork(() -> {
				// "rotate:90" sets rotation 90. A suffix that does not parse, such as
				// "rotate:left", sets rotation 0.
				if (packet.structureId().startsWith("rotate:")) {
					try {
						ConvoyAbilityManager.get().setEngineerRotation(player,
								Integer.parseInt(packet.structureId().substring("rotate:".length())));
					} catch (NumberFormatException ignored) {
						ConvoyAbilityManager.get().setEngineerRotation(player, 0);
					}
				} else {
					// Any other id goes through EngineerStructureType.byId and then to
					// selectEngineerStructure.
					ConvoyAbilityManager.get().selectEngineerStructure(player,
							EngineerStructureType.byId(packet.structureId()));
				}
			});
		}
		context.setPacketHandled(true);
	}
}
