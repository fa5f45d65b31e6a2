/*
 * Sends one death recap to the client: event and match ids, killer name and team, weapon, three
 * flags, three doubles and the respawn ticks. encode and decode walk these fields in the same
 * order with the same string bounds. handle hands the decoded packet to the client handler on the
 * client dist.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.client.ClientPacketHandler;
import com.fenvanex.zero.combat.DeathRecap;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Death recap details delivered to the client for display.
 */
public record DeathRecapPacket(DeathRecap recap) {
	public static void encode(DeathRecapPacket packet, FriendlyByteBuf buffer) {
		DeathRecap recap = packet.recap();
		// The event id is the first field on the wire, and decode reads it first with m_130258_.
		buffer.m_130103_(recap.eventId());
		buffer.m_130072_(recap.matchId(), 40);
		buffer.m_130072_(recap.killerName(), 64);
		// The killer team bound is 16, which is smaller than the other strings, and decode uses
		// the same 16.
		buffer.m_130072_(recap.killerTeam(), 16);
		buffer.m_130072_(recap.weaponId(), 128);
		buffer.writeBoolean(recap.headshot());
		buffer.writeBoolean(recap.teamKill());
		buffer.writeBoolean(recap.suicide());
		// Distance, damage to killer and killer health are written in this order, and decode's
		// three readDouble calls follow it.
		buffer.writeDouble(recap.distance());
		buffer.writeDouble(recap.damageToKiller());
		buffer.writeDouble(recap.killerHealth());
		buffer.m_130130_(recap.respawnTicks());
	}

	public static DeathRecapPacket decode(FriendlyByteBuf buffer) {
		// The constructor arguments are evaluated left to right, which matches encode field for
		// field.
		return new DeathRecapPacket(new DeathRecap(
				buffer.m_130258_(),
				buffer.m_130136_(40),
				buffer.m_130136_(64),
				buffer.m_130136_(16),
				buffer.m_130136_(128),
				buffer.readBoolean(),
				buffer.readBoolean(),
				buffer.readBoolean(),
				buffer.readDouble(),
				buffer.readDouble(),
				buffer.readDouble(),
				buffer.m_130242_()));
	}

	public static void handle(DeathRecapPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> ClientPacketHandler.handleDeathRecap(packet));
		});
		context.setPacketHandled(true);
	}
}
