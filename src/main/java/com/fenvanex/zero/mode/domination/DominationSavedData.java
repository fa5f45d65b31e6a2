/*
 * Persists at most one DominationState, for the current match, as a named saved-data entry on the
 * server. get fetches the stored instance or creates a new one, using load for existing data and
 * the no-argument constructor otherwise. Every change goes through ensure, set or clear, each of
 * which marks the data dirty so the save method writes it again. The save method and load use the
 * same key names, and a missing or unreadable state loads as no state at all.
 */
package com.fenvanex.zero.mode.domination;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.match.MatchTeam;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class DominationSavedData extends SavedData {
    private static final String DATA_NAME = "lozariszero_domination";
    private DominationState state;

    public static DominationSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                DominationSavedData::load, DominationSavedData::new, DATA_NAME);
    }

    public static DominationSavedData load(CompoundTag root) {
        DominationSavedData data = new DominationSavedData();
        // With no match id stored, as after a save made with no state, the data loads empty.
        if (!root.m_128441_("MatchId")) return data;
        try {
            // The match id is read in either of two stored forms; a malformed string throws and
            // falls through to the outer catch.
            UUID matchId = root.m_128403_("MatchId")
                    ? root.m_128342_("MatchId") : UUID.fromString(root.m_128461_("MatchId"));
            MatchTeam winner;
            // An unknown or empty winner name becomes NONE instead of failing the whole load.
            try { winner = MatchTeam.valueOf(root.m_128461_("Winner")); }
            catch (RuntimeException ignored) { winner = MatchTeam.NONE; }
            UUID mvpId = root.m_128403_("MvpPlayerId") ? root.m_128342_("MvpPlayerId") : null;
            Map<UUID, DominationPlayerStats> players = new LinkedHashMap<>();
            // 10 is the compound tag type
            ListTag list = root.m_128437_("Players", 10);
            for (int index = 0; index < list.size(); index++) {
                CompoundTag entry = list.m_128728_(index);
                // Entries without a player id are skipped; a later entry with the same id replaces
                // an earlier one.
                if (!entry.m_128403_("PlayerId")) continue;
                UUID playerId = entry.m_128342_("PlayerId");
                players.put(playerId, new DominationPlayerStats(playerId,
                        entry.m_128461_("Name"), entry.m_128451_("Captures"),
                        entry.m_128451_("Neutralizations"), entry.m_128451_("Defenses"),
                        entry.m_128451_("ObjectiveTicks"), entry.m_128451_("ObjectiveKills"),
                        entry.m_128451_("CaptureInterruptions")));
            }
            data.state = new DominationState(matchId, root.m_128451_("ScoreTicker"),
                    root.m_128471_("OvertimeActive"), root.m_128451_("OvertimeNumber"),
                    readTeam(root.m_128461_("FullControlTeam")), winner, root.m_128471_("Draw"),
                    mvpId, root.m_128461_("MvpName"), root.m_128451_("FinalRedScore"),
                    root.m_128451_("FinalBlueScore"), root.m_128461_("FinishReason"),
                    players, root.m_128454_("UpdatedAt"));
        } catch (RuntimeException exception) {
            // Any other read error is logged and the state stays null, so the next ensure call
            // starts a fresh state.
            FenvanexZero.LOGGER.warn("Ignoring invalid FenvanexZERO Domination state", exception);
        }
        return data;
    }

    private static MatchTeam readTeam(String raw) {
        try {
            MatchTeam team = MatchTeam.valueOf(raw);
            // Only RED or BLUE are kept as the full-control team; anything else, including a parse
            // failure, reads as NONE.
            return team.playable() ? team : MatchTeam.NONE;
        } catch (RuntimeException ignored) { return MatchTeam.NONE; }
    }

    public Optional<DominationState> state() { return Optional.ofNullable(state); }

    public DominationState ensure(UUID matchId, long timestamp) {
        // A stored state for a different match is thrown away and replaced with zeroed counters
        // for the requested match.
        if (state == null || !state.matchId().equals(matchId)) {
            state = DominationState.fresh(matchId, timestamp);
            m_77762_();
        }
        return state;
    }

    public void set(DominationState value) {
        state = value;
        m_77762_();
    }

    public void clear() {
        // Marks dirty only when a state existed, so clearing twice causes no extra save.
        if (state != null) { state = null; m_77762_(); }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // An empty state writes no keys, which load reads back as no state.
        if (state == null) return root;
        root.m_128362_("MatchId", state.matchId());
        root.m_128405_("ScoreTicker", state.scoreTicker());
        root.m_128379_("OvertimeActive", state.overtimeActive());
        root.m_128405_("OvertimeNumber", state.overtimeNumber());
        root.m_128359_("FullControlTeam", state.fullControlTeam().name());
        root.m_128359_("Winner", state.winner().name());
        root.m_128379_("Draw", state.draw());
        // The MVP id is written only when present, matching load, which leaves it null when the
        // key is absent.
        if (state.mvpPlayerId() != null) root.m_128362_("MvpPlayerId", state.mvpPlayerId());
        root.m_128359_("MvpName", state.mvpName());
        root.m_128405_("FinalRedScore", state.finalRedScore());
        root.m_128405_("FinalBlueScore", state.finalBlueScore());
        root.m_128359_("FinishReason", state.finishReason());
        root.m_128356_("UpdatedAt", state.updatedAt());
        ListTag players = new ListTag();
        for (DominationPlayerStats stats : state.players().values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("PlayerId", stats.playerId());
            entry.m_128359_("Name", stats.lastKnownName());
            entry.m_128405_("Captures", stats.captures());
            entry.m_128405_("Neutralizations", stats.neutralizations());
            entry.m_128405_("Defenses", stats.defenses());
            entry.m_128405_("ObjectiveTicks", stats.objectiveTicks());
            entry.m_128405_("ObjectiveKills", stats.objectiveKills());
            entry.m_128405_("CaptureInterruptions", stats.captureInterruptions());
            players.add(entry);
        }
        root.m_128365_("Players", players);
        return root;
    }
}
