/*
 * Persists at most one RotationVoteSession as a single compound named "Session" inside a
 * SavedData. writeSession flattens the session, its candidates with their display fields and tags,
 * and the player-to-key votes into tags. readSession rebuilds them, and the record constructors
 * then reapply their defaults and clamps. Callers change the state only through set and clear, and
 * each of these calls m_77762_ after a change.
 */
package com.fenvanex.zero.rotation.vote;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.rotation.RotationCandidate;
import com.fenvanex.zero.rotation.RotationRelaxation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class RotationVoteSavedData extends SavedData {
    /**
     * get looks the instance up under this name, so changing it would stop get from finding data
     * saved under the old name.
     */
    private static final String DATA_NAME = "lozariszero_rotation_vote";

    /**
     * A null value means there is no session; session() exposes this as an empty Optional and
     * m_7176_ writes nothing.
     */
    private RotationVoteSession session;

    public static RotationVoteSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                RotationVoteSavedData::load, RotationVoteSavedData::new, DATA_NAME);
    }

    public static RotationVoteSavedData load(CompoundTag root) {
        // A missing or non-compound Session entry yields an instance with no session.
        RotationVoteSavedData data = new RotationVoteSavedData();
        // 10 = compound tag type
        if (!root.m_128425_("Session", 10)) return data;
        // A RuntimeException while reading discards the whole session and logs a warning. A
        // malformed stored vote therefore loads as no session instead of failing the load.
        try {
            data.session = readSession(root.m_128469_("Session"));
        } catch (RuntimeException exception) {
            FenvanexZero.LOGGER.warn("Ignoring invalid FenvanexZERO rotation vote", exception);
        }
        return data;
    }

    public Optional<RotationVoteSession> session() { return Optional.ofNullable(session); }

    /**
     * Accepts null as well; that clears the session but still calls m_77762_, whereas clear skips
     * the call when nothing is stored.
     */
    public void set(RotationVoteSession value) {
        session = value;
        m_77762_();
    }

    public void clear() {
        if (session == null) return;
        session = null;
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // With no session the root is returned untouched, and load then finds no Session entry.
        if (session != null) root.m_128365_("Session", writeSession(session));
        return root;
    }

    private static CompoundTag writeSession(RotationVoteSession value) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("VoteId", value.voteId());
        // MatchId and Winner are written only when present, and readSession maps their absence
        // back to null.
        if (value.matchId() != null) tag.m_128362_("MatchId", value.matchId());
        tag.m_128359_("RotationId", value.rotationId());
        tag.m_128356_("OpenedAt", value.openedAt());
        tag.m_128356_("ClosesAt", value.closesAt());
        tag.m_128356_("TieBreakSeed", value.tieBreakSeed());
        tag.m_128359_("Relaxation", value.relaxation().id());
        tag.m_128359_("Status", value.status().id());
        tag.m_128359_("CloseReason", value.closeReason());
        if (value.winner() != null) tag.m_128365_("Winner", writeCandidate(value.winner()));

        ListTag candidates = new ListTag();
        for (RotationVoteCandidate candidate : value.candidates()) {
            // Each entry reuses writeCandidate's MapId and ModeId and adds the display fields to
            // the same compound, so readCandidate can read the entry directly.
            CompoundTag entry = writeCandidate(candidate.candidate());
            entry.m_128359_("MapName", candidate.mapName());
            entry.m_128359_("ModeName", candidate.modeName());
            entry.m_128405_("EffectiveWeight", candidate.effectiveWeight());
            entry.m_128405_("MinimumPlayers", candidate.minimumPlayers());
            entry.m_128405_("MaximumPlayers", candidate.maximumPlayers());
            entry.m_128405_("RecentAppearances", candidate.recentAppearances());
            entry.m_128405_("MatchesSinceLast", candidate.matchesSinceLast());
            ListTag tags = new ListTag();
            for (String text : candidate.tags()) tags.add(StringTag.m_129297_(text));
            entry.m_128365_("Tags", tags);
            candidates.add(entry);
        }
        tag.m_128365_("Candidates", candidates);

        ListTag votes = new ListTag();
        // Each vote becomes a compound with PlayerId and CandidateKey, in the iteration order of
        // the session's vote map.
        value.votes().forEach((player, candidate) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("PlayerId", player);
            entry.m_128359_("CandidateKey", candidate);
            votes.add(entry);
        });
        tag.m_128365_("Votes", votes);
        return tag;
    }

    private static RotationVoteSession readSession(CompoundTag tag) {
        // A missing VoteId is replaced by a new random id, so such a session gets a different
        // identity on each load.
        UUID voteId = tag.m_128403_("VoteId") ? tag.m_128342_("VoteId") : UUID.randomUUID();
        UUID matchId = tag.m_128403_("MatchId") ? tag.m_128342_("MatchId") : null;
        List<RotationVoteCandidate> candidates = new ArrayList<>();
        // The list is requested with element type 10, which matches the compound entries that
        // writeSession stores.
        ListTag candidateList = tag.m_128437_("Candidates", 10);
        for (int index = 0; index < candidateList.size(); index++) {
            CompoundTag entry = candidateList.m_128728_(index);
            List<String> tags = new ArrayList<>();
            // 8 = string tag type
            ListTag tagList = entry.m_128437_("Tags", 8);
            for (int tagIndex = 0; tagIndex < tagList.size(); tagIndex++) tags.add(tagList.m_128778_(tagIndex));
            // The numeric fields are passed as read and then clamped by the RotationVoteCandidate
            // constructor, which also replaces blank names with the ids. Only MatchesSinceLast is
            // checked for presence, and it defaults to -1.
            candidates.add(new RotationVoteCandidate(readCandidate(entry),
                    entry.m_128461_("MapName"), entry.m_128461_("ModeName"),
                    entry.m_128451_("EffectiveWeight"), entry.m_128451_("MinimumPlayers"),
                    entry.m_128451_("MaximumPlayers"), tags, entry.m_128451_("RecentAppearances"),
                    // 3 = int tag type
                    entry.m_128425_("MatchesSinceLast", 3) ? entry.m_128451_("MatchesSinceLast") : -1));
        }
        Map<UUID, String> votes = new LinkedHashMap<>();
        ListTag voteList = tag.m_128437_("Votes", 10);
        for (int index = 0; index < voteList.size(); index++) {
            CompoundTag entry = voteList.m_128728_(index);
            // Entries without a PlayerId are skipped. When a player appears twice, the later entry
            // overwrites the earlier one.
            if (entry.m_128403_("PlayerId")) votes.put(entry.m_128342_("PlayerId"), entry.m_128461_("CandidateKey"));
        }
        RotationCandidate winner = tag.m_128425_("Winner", 10)
                ? readCandidate(tag.m_128469_("Winner")) : null;
        // An unrecognized Status text becomes CANCELLED through RotationVoteStatus.fromId, so a
        // corrupted session reads as a finished vote rather than an open one.
        return new RotationVoteSession(voteId, matchId, tag.m_128461_("RotationId"), candidates, votes,
                tag.m_128454_("OpenedAt"), tag.m_128454_("ClosesAt"), tag.m_128454_("TieBreakSeed"),
                RotationRelaxation.fromId(tag.m_128461_("Relaxation")),
                RotationVoteStatus.fromId(tag.m_128461_("Status")), winner,
                tag.m_128461_("CloseReason"));
    }

    /**
     * Stores only the map and mode ids. It is shared by the Winner tag and every candidate entry.
     */
    private static CompoundTag writeCandidate(RotationCandidate candidate) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("MapId", candidate.mapId());
        tag.m_128359_("ModeId", candidate.modeId());
        return tag;
    }

    private static RotationCandidate readCandidate(CompoundTag tag) {
        return new RotationCandidate(tag.m_128461_("MapId"), tag.m_128461_("ModeId"));
    }
}
