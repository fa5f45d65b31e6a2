/*
 * Sends the full HUD snapshot to the client: match and map info, team and class, scores, timer,
 * personal stats, life state, ready counts, and the mode HUD block last. encode and decode list
 * the same fields in the same order with the same string bounds. writeModeHud and readModeHud
 * handle the nested mode state, which holds strings, an overtime flag and two maps of at most 64
 * pairs each. handle forwards the packet to the client handler on the client dist.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.client.ClientPacketHandler;
import com.fenvanex.zero.hud.HudSnapshot;
import com.fenvanex.zero.mode.runtime.ModeHudState;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record HudSnapshotPacket(HudSnapshot snapshot) {
	/**
	 * Each write here pairs with the argument in the same position in decode. Adding a field means
	 * adding it at the same spot in both methods.
	 */
	public static void encode(HudSnapshotPacket packet, FriendlyByteBuf buffer) {
		HudSnapshot snapshot = packet.snapshot();
		buffer.writeBoolean(snapshot.visible());
		buffer.m_130103_(snapshot.sequence());
		buffer.m_130072_(snapshot.matchId(), 40);
		buffer.m_130072_(snapshot.mapName(), 96);
		buffer.m_130072_(snapshot.modeName(), 96);
		buffer.m_130072_(snapshot.phase(), 24);
		buffer.m_130072_(snapshot.team(), 24);
		buffer.m_130072_(snapshot.classId(), 40);
		buffer.m_130072_(snapshot.className(), 80);
		buffer.m_130130_(snapshot.redScore());
		buffer.m_130130_(snapshot.blueScore());
		buffer.m_130130_(snapshot.scoreLimit());
		buffer.m_130130_(snapshot.timerTicks());
		buffer.m_130130_(snapshot.kills());
		buffer.m_130130_(snapshot.deaths());
		buffer.m_130130_(snapshot.assists());
		buffer.m_130130_(snapshot.streak());
		buffer.m_130072_(snapshot.lifeState(), 24);
		buffer.m_130130_(snapshot.lifeTicks());
		buffer.writeBoolean(snapshot.overtime());
		buffer.writeBoolean(snapshot.spectator());
		buffer.writeBoolean(snapshot.ready());
		buffer.m_130130_(snapshot.readyCount());
		buffer.m_130130_(snapshot.connectedParticipants());
		buffer.m_130130_(snapshot.requiredReady());
		buffer.writeBoolean(snapshot.autoStartEnabled());
		// The mode HUD goes last, and decode reads it last through readModeHud.
		writeModeHud(buffer, snapshot.modeHud());
	}

	public static HudSnapshotPacket decode(FriendlyByteBuf buffer) {
		return new HudSnapshotPacket(new HudSnapshot(
				buffer.readBoolean(),
				buffer.m_130258_(),
				buffer.m_130136_(40),
				buffer.m_130136_(96),
				buffer.m_130136_(96),
				buffer.m_130136_(24),
				buffer.m_130136_(24),
				buffer.m_130136_(40),
				buffer.m_130136_(80),
				buffer.m_130242_(),
				buffer.m_130242_(),
				buffer.m_130242_(),
				buffer.m_130242_(),
				buffer.m_130242_(),
				buffer.m_130242_(),
				buffer.m_130242_(),
				buffer.m_130242_(),
				buffer.m_130136_(24),
				buffer.m_130242_(),
				buffer.readBoolean(),
				buffer.readBoolean(),
				buffer.readBoolean(),
				buffer.m_130242_(),
				buffer.m_130242_(),
				buffer.m_130242_(),
				buffer.readBoolean(),
				readModeHud(buffer)));
	}

	private static void writeModeHud(FriendlyByteBuf buffer, ModeHudState modeHud) {
		// A null mode state is encoded as ModeHudState.empty("unknown"), so the reader always
		// finds the full block.
		ModeHudState source = modeHud == null ? ModeHudState.empty("unknown") : modeHud;
		buffer.m_130072_(source.runtimeId(), 48);
		buffer.m_130072_(source.stateId(), 48);
		buffer.m_130072_(source.headline(), 96);
		buffer.m_130072_(source.detail(), 160);
		buffer.writeBoolean(source.overtime());
		// The written count is capped at 64, and the loop stops after that many pairs. With 70
		// counters, the count is 64 and the first 64 in map iteration order are sent.
		int counters = Math.min(64, source.counters().size());
		buffer.m_130130_(counters);
		int written = 0;
		for (Map.Entry<String, Integer> entry : source.counters().entrySet()) {
			// The post-increment compares the old value, so with a count of 64 the loop breaks on
			// the 65th pass, after exactly 64 pairs.
			if (written++ >= counters) {
				break;
			}
			buffer.m_130072_(entry.getKey(), 96);
			buffer.m_130130_(entry.getValue());
		}
		int labels = Math.min(64, source.labels().size());
		buffer.m_130130_(labels);
		written = 0;
		for (Map.Entry<String, String> entry : source.labels().entrySet()) {
			if (written++ >= labels) {
				break;
			}
			buffer.m_130072_(entry.getKey(), 96);
			// Label values may be up to 8 * 1024 = 8192 characters, the same bound readModeHud
			// uses.
			buffer.m_130072_(entry.getValue(), 8 * 1024);
		}
	}

	/**
	 * Reads the fields in writeModeHud's order. LinkedHashMap keeps pairs in wire order, and a
	 * repeated key keeps the later value.
	 */
	private static ModeHudState readModeHud(FriendlyByteBuf buffer) {
		String runtimeId = buffer.m_130136_(48);
		String stateId = buffer.m_130136_(48);
		String headline = buffer.m_130136_(96);
		String detail = buffer.m_130136_(160);
		boolean overtime = buffer.readBoolean();
		// Clamps the count to the range 0 to 64, so a negative count reads no counters.
		int counterCount = Math.max(0, Math.min(64, buffer.m_130242_()));
		Map<String, Integer> counters = new LinkedHashMap<>();
		for (int index = 0; index < counterCount; index++) {
			counters.put(buffer.m_130136_(96), buffer.m_130242_());
		}
		int labelCount = Math.max(0, Math.min(64, buffer.m_130242_()));
		Map<String, String> labels = new LinkedHashMap<>();
		for (int index = 0; index < labelCount; index++) {
			labels.put(buffer.m_130136_(96), buffer.m_130136_(8 * 1024));
		}
		return new ModeHudState(runtimeId, stateId, headline, detail, overtime, counters, labels);
	}

	/**
	 * The HUD is applied on the queued work, and only on the client dist.
	 */
	public static void handle(HudSnapshotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleHudSnapshot(packet));
		});
		context.setPacketHandled(true);
	}
}
