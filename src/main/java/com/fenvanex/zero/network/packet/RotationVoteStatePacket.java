/*
 * Sends the current rotation vote snapshot from server to client. It carries vote and match ids,
 * status, timing, a tie-break seed, totals, the player's eligibility, selection and a message.
 * After that come up to eight candidate cards, each with up to eight tags. Decode reads every
 * field into locals, rebuilds RotationVoteCard and RotationVoteSnapshot in their constructors'
 * argument order, and the handler passes the result to ClientPacketHandler.handleRotationVote on
 * the client thread.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.client.ClientPacketHandler;
import com.fenvanex.zero.rotation.RotationCandidate;
import com.fenvanex.zero.rotation.vote.RotationVoteCard;
import com.fenvanex.zero.rotation.vote.RotationVoteSnapshot;
import com.fenvanex.zero.rotation.vote.RotationVoteStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record RotationVoteStatePacket(RotationVoteSnapshot snapshot) {

    public static void encode(RotationVoteStatePacket packet, FriendlyByteBuf buffer) {
        RotationVoteSnapshot snapshot = packet.snapshot();
        buffer.m_130077_(snapshot.voteId());
        // matchId is optional and sits behind a presence boolean; decode reads the UUID only when
        // the flag is true.
        buffer.writeBoolean(snapshot.matchId() != null);
        if (snapshot.matchId() != null) {
            buffer.m_130077_(snapshot.matchId());
        }
        buffer.m_130072_(snapshot.rotationId(), 80);
        // Status travels as its string id, and decode maps it back through
        // RotationVoteStatus.fromId.
        buffer.m_130072_(snapshot.status().id(), 24);
        buffer.m_130103_(snapshot.openedAt());
        buffer.m_130103_(snapshot.closesAt());
        // tieBreakSeed uses writeLong, a fixed eight bytes, while the two timestamps go through
        // m_130103_.
        buffer.writeLong(snapshot.tieBreakSeed());
        buffer.m_130130_(snapshot.totalVotes());
        buffer.writeBoolean(snapshot.eligible());
        buffer.m_130072_(snapshot.selectedCandidateKey(), 180);
        buffer.m_130072_(snapshot.winnerCandidateKey(), 180);
        buffer.m_130072_(snapshot.message(), 240);

        // Only the first eight candidates are sent, and the capped count is what gets written, so
        // the count always equals the number of cards that follow. For example, ten candidates
        // send a count of 8 and cards 0 to 7.
        int count = Math.min(8, snapshot.candidates().size());
        buffer.m_130130_(count);
        for (int index = 0; index < count; index++) {
            RotationVoteCard card = snapshot.candidates().get(index);
            buffer.m_130072_(card.candidate().mapId(), 80);
            buffer.m_130072_(card.candidate().modeId(), 80);
            buffer.m_130072_(card.mapName(), 120);
            buffer.m_130072_(card.modeName(), 120);
            buffer.m_130130_(card.effectiveWeight());
            buffer.m_130130_(card.minimumPlayers());
            buffer.m_130130_(card.maximumPlayers());
            buffer.m_130130_(card.recentAppearances());
            // matchesSinceLast duoc gui kem +1; decode tru lai 1.
            buffer.m_130130_(card.matchesSinceLast() + 1);
            buffer.m_130130_(card.votes());
            // Tags are capped the same way: the capped count is written first, with at most eight
            // tags per card.
            int tagCount = Math.min(8, card.tags().size());
            buffer.m_130130_(tagCount);
            for (int tag = 0; tag < tagCount; tag++) {
                buffer.m_130072_(card.tags().get(tag), 40);
            }
        }
    }

    public static RotationVoteStatePacket decode(FriendlyByteBuf buffer) {
        UUID voteId = buffer.m_130259_();
        UUID matchId = buffer.readBoolean() ? buffer.m_130259_() : null;
        String rotationId = buffer.m_130136_(80);
        RotationVoteStatus status = RotationVoteStatus.fromId(buffer.m_130136_(24));
        long openedAt = buffer.m_130258_();
        long closesAt = buffer.m_130258_();
        long tieBreakSeed = buffer.readLong();
        // A negative totalVotes from the wire is raised to 0.
        int totalVotes = Math.max(0, buffer.m_130242_());
        boolean eligible = buffer.readBoolean();
        String selected = buffer.m_130136_(180);
        String winner = buffer.m_130136_(180);
        String message = buffer.m_130136_(240);
        // The card count is clamped into 0..8, the same ceiling encode applies.
        int count = Math.max(0, Math.min(8, buffer.m_130242_()));
        List<RotationVoteCard> cards = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // The two candidate strings are read by left-to-right argument evaluation, so mapId is
            // read before modeId, as encode wrote them.
            RotationCandidate candidate = new RotationCandidate(
                buffer.m_130136_(80),
                buffer.m_130136_(80)
            );
            String mapName = buffer.m_130136_(120);
            String modeName = buffer.m_130136_(120);
            int effectiveWeight = buffer.m_130242_();
            int minimumPlayers = buffer.m_130242_();
            int maximumPlayers = buffer.m_130242_();
            int recentAppearances = buffer.m_130242_();
            // A wire value of 0 comes back as -1, and 6 comes back as 5.
            int matchesSinceLast = buffer.m_130242_() - 1;
            int votes = buffer.m_130242_();

            int tagCount = Math.max(0, Math.min(8, buffer.m_130242_()));
            List<String> tags = new ArrayList<>(tagCount);
            for (int tag = 0; tag < tagCount; tag++) {
                tags.add(buffer.m_130136_(40));
            }
            // The constructor takes tags before recentAppearances, unlike the wire order, which is
            // why each value was read into a local first.
            cards.add(new RotationVoteCard(
                candidate, mapName, modeName, effectiveWeight,
                minimumPlayers, maximumPlayers, tags, recentAppearances,
                matchesSinceLast, votes
            ));
        }
        // The cards come before totalVotes in the snapshot constructor, even though totalVotes was
        // read much earlier from the buffer.
        return new RotationVoteStatePacket(new RotationVoteSnapshot(
            voteId, matchId, rotationId, status, openedAt, closesAt,
            tieBreakSeed, cards, totalVotes, eligible,
            selected, winner, message
        ));
    }

    public static void handle(RotationVoteStatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> ClientPacketHandler.handleRotationVote(packet)
        ));
        context.setPacketHandled(true);
    }
}
