/*
 * Sends the post-match results snapshot from server to client in three parts. First comes a header
 * of match, map, mode, score and MVP fields, then a count-prefixed list of player rows, then a
 * count-prefixed list of class rows. Decode reads the fields in the same order into locals and
 * rebuilds a MatchResultsSnapshot. The handler passes that snapshot to
 * ClientPacketHandler.handleMatchResults on the client thread. Optional UUIDs travel behind a
 * presence boolean, and decode caps the lists at 128 player rows and 32 class rows.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.client.ClientPacketHandler;
import com.fenvanex.zero.results.MatchResultsSnapshot;
import com.fenvanex.zero.results.ResultsClassRow;
import com.fenvanex.zero.results.ResultsPlayerRow;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Post-match results screen data.
 */
public record MatchResultsPacket(MatchResultsSnapshot snapshot) {

    public static void encode(MatchResultsPacket packet, FriendlyByteBuf buffer) {
        MatchResultsSnapshot snapshot = packet.snapshot();
        // The header order here must match the sequence of local reads in decode, and each string
        // keeps the same cap on both sides.
        buffer.m_130077_(snapshot.matchId());
        buffer.m_130072_(snapshot.mapId(), 80);
        buffer.m_130072_(snapshot.mapName(), 120);
        buffer.m_130072_(snapshot.modeId(), 80);
        buffer.m_130072_(snapshot.modeName(), 120);
        buffer.m_130072_(snapshot.runtimeId(), 48);
        buffer.m_130072_(snapshot.winnerTeam(), 24);
        buffer.writeBoolean(snapshot.draw());
        buffer.m_130130_(snapshot.redScore());
        buffer.m_130130_(snapshot.blueScore());
        buffer.m_130072_(snapshot.finishReason(), 160);
        // The flag lets a null MVP id travel. Decode reads a UUID only when the flag is true, so
        // the flag and the UUID must stay together and in this order.
        buffer.writeBoolean(snapshot.mvpPlayerId() != null);
        if (snapshot.mvpPlayerId() != null) {
            buffer.m_130077_(snapshot.mvpPlayerId());
        }
        buffer.m_130072_(snapshot.mvpName(), 80);
        buffer.m_130130_(snapshot.displayTicks());
        buffer.m_130103_(snapshot.createdAt());

        // Decode relies on this count to know where the player rows end and the class count
        // begins.
        buffer.m_130130_(snapshot.players().size());
        for (ResultsPlayerRow row : snapshot.players()) {
            // Each row's player id is optional and uses the same flag-then-UUID form as the MVP
            // id.
            buffer.writeBoolean(row.playerId() != null);
            if (row.playerId() != null) {
                buffer.m_130077_(row.playerId());
            }
            buffer.m_130072_(row.name(), 80);
            buffer.m_130072_(row.team(), 24);
            buffer.m_130072_(row.classId(), 48);
            buffer.m_130072_(row.className(), 80);
            buffer.m_130130_(row.kills());
            buffer.m_130130_(row.deaths());
            buffer.m_130130_(row.assists());
            buffer.m_130130_(row.headshots());
            // damage, accuracy and longestKillDistance go out as doubles, while the other numeric
            // stats go through m_130130_. Decode uses the matching read for each slot.
            buffer.writeDouble(row.damage());
            buffer.writeDouble(row.accuracy());
            buffer.m_130130_(row.bestStreak());
            buffer.writeDouble(row.longestKillDistance());
            buffer.m_130130_(row.captures());
            buffer.m_130130_(row.neutralizations());
            buffer.m_130130_(row.defenses());
            buffer.m_130130_(row.objectiveSeconds());
            buffer.m_130130_(row.objectiveKills());
            buffer.m_130130_(row.captureInterruptions());
            buffer.writeBoolean(row.mvp());
        }

        // Class rows follow the last player row directly, with their own count prefix.
        buffer.m_130130_(snapshot.classes().size());
        for (ResultsClassRow row : snapshot.classes()) {
            buffer.m_130072_(row.classId(), 48);
            buffer.m_130072_(row.className(), 80);
            buffer.m_130130_(row.selections());
            buffer.m_130130_(row.spawns());
            buffer.m_130130_(row.kills());
            buffer.m_130130_(row.deaths());
            buffer.m_130130_(row.assists());
            buffer.m_130130_(row.headshots());
            buffer.writeDouble(row.damage());
        }
    }

    public static MatchResultsPacket decode(FriendlyByteBuf buffer) {
        UUID matchId = buffer.m_130259_();
        String mapId = buffer.m_130136_(80);
        String mapName = buffer.m_130136_(120);
        String modeId = buffer.m_130136_(80);
        String modeName = buffer.m_130136_(120);
        String runtimeId = buffer.m_130136_(48);
        String winnerTeam = buffer.m_130136_(24);
        boolean draw = buffer.readBoolean();
        int redScore = buffer.m_130242_();
        int blueScore = buffer.m_130242_();
        String finish = buffer.m_130136_(160);
        // The UUID is consumed only when encode wrote a true flag; otherwise the id is null and no
        // bytes are skipped.
        UUID mvp = buffer.readBoolean() ? buffer.m_130259_() : null;
        String mvpName = buffer.m_130136_(80);
        int displayTicks = buffer.m_130242_();
        // createdAt is read here, right after displayTicks, but it is passed last to the snapshot
        // constructor, after both lists. Wire order and constructor order differ for this field.
        long createdAt = buffer.m_130258_();

        // Clamps the count into 0..128. A negative count gives an empty list, and a count of 500
        // gives 128 iterations.
        int playerCount = Math.max(0, Math.min(128, buffer.m_130242_()));
        List<ResultsPlayerRow> players = new ArrayList<>(playerCount);
        for (int index = 0; index < playerCount; index++) {
            // The id goes into a local first because its read depends on a flag. The remaining
            // arguments are read by left-to-right evaluation, matching encode's field order.
            UUID playerId = buffer.readBoolean() ? buffer.m_130259_() : null;
            players.add(new ResultsPlayerRow(
                playerId,
                buffer.m_130136_(80),
                buffer.m_130136_(24),
                buffer.m_130136_(48),
                buffer.m_130136_(80),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.m_130242_(),
                buffer.readDouble(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readBoolean()
            ));
        }

        // The same clamp is applied here, with a ceiling of 32 class rows.
        int classCount = Math.max(0, Math.min(32, buffer.m_130242_()));
        List<ResultsClassRow> classes = new ArrayList<>(classCount);
        for (int index = 0; index < classCount; index++) {
            classes.add(new ResultsClassRow(
                buffer.m_130136_(48),
                buffer.m_130136_(80),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readDouble()
            ));
        }

        // Argument order follows the snapshot constructor, not the wire, which is why every header
        // field was read into a local first.
        return new MatchResultsPacket(new MatchResultsSnapshot(
            matchId,
            mapId,
            mapName,
            modeId,
            modeName,
            runtimeId,
            winnerTeam,
            draw,
            redScore,
            blueScore,
            finish,
            mvp,
            mvpName,
            displayTicks,
            players,
            classes,
            createdAt
        ));
    }

    public static void handle(MatchResultsPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> ClientPacketHandler.handleMatchResults(packet)
        ));
        context.setPacketHandled(true);
    }
}
