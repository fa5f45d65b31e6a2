/*
 * Persists at most one TeamDeathmatchState per server, tied to the match id it was created for.
 * get passes load, the no-argument constructor and DATA_NAME to the server's data lookup. m_7176_
 * writes the same keys that load reads, and every mutator calls m_77762_ after changing the state.
 */
package com.fenvanex.zero.mode;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.match.MatchTeam;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent Team Deathmatch generation state. */
public final class TeamDeathmatchSavedData extends SavedData {
    private static final String DATA_NAME = "lozariszero_team_deathmatch";

    /**
     * Null means no Team Deathmatch generation is stored.
     */
    private TeamDeathmatchState state;

    /** Returns the server's team deathmatch state holder. */
    public static TeamDeathmatchSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                TeamDeathmatchSavedData::load, TeamDeathmatchSavedData::new, DATA_NAME);
    }

    /** Loads or safely initializes outcome state. */
    public static TeamDeathmatchSavedData load(CompoundTag root) {
        TeamDeathmatchSavedData data = new TeamDeathmatchSavedData();
        // Without a MatchId key the holder starts empty and nothing else is read.
        if (!root.m_128441_("MatchId")) {
            return data;
        }
        try {
            // The id is read with m_128342_ when m_128403_ accepts the key; otherwise the string
            // is parsed, and a malformed value throws into the outer catch.
            UUID matchId = root.m_128403_("MatchId")
                    ? root.m_128342_("MatchId") : UUID.fromString(root.m_128461_("MatchId"));
            MatchTeam winner;
            // An unknown winner name falls back to NONE instead of discarding the whole state.
            try {
                winner = MatchTeam.valueOf(root.m_128461_("Winner"));
            } catch (IllegalArgumentException ignored) {
                winner = MatchTeam.NONE;
            }
            UUID mvpId = root.m_128403_("MvpPlayerId") ? root.m_128342_("MvpPlayerId") : null;
            data.state = new TeamDeathmatchState(matchId, root.m_128471_("OvertimeActive"),
                    root.m_128451_("OvertimeNumber"), winner, root.m_128471_("Draw"), mvpId,
                    root.m_128461_("MvpName"), root.m_128451_("FinalRedScore"),
                    root.m_128451_("FinalBlueScore"), root.m_128461_("FinishReason"),
                    root.m_128454_("UpdatedAt"));
        } catch (RuntimeException exception) {
            // On any runtime error the warning is logged and the holder is returned with no state,
            // so one bad entry does not fail the load.
            FenvanexZero.LOGGER.warn("Ignoring invalid FenvanexZERO Team Deathmatch state", exception);
        }
        return data;
    }

    /** Current state, if a Team Deathmatch generation exists. */
    public Optional<TeamDeathmatchState> state() {
        return Optional.ofNullable(state);
    }

    /** Ensures state belongs to the supplied session generation. */
    public TeamDeathmatchState ensure(UUID matchId, long timestamp) {
        // State for a different match id is replaced with fresh state, so outcome data from an
        // earlier session is never reused.
        if (state == null || !state.matchId().equals(matchId)) {
            state = TeamDeathmatchState.fresh(matchId, timestamp);
            m_77762_();
        }
        return state;
    }

    /** Replaces the mode state. */
    public void set(TeamDeathmatchState value) {
        state = value;
        m_77762_();
    }

    /** Clears stale state. */
    public void clear() {
        // m_77762_ is called only when there was state to drop.
        if (state != null) {
            state = null;
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // With no state, nothing is written, and a later load then finds no MatchId and stays
        // empty.
        if (state == null) {
            return root;
        }
        root.m_128362_("MatchId", state.matchId());
        root.m_128379_("OvertimeActive", state.overtimeActive());
        root.m_128405_("OvertimeNumber", state.overtimeNumber());
        root.m_128359_("Winner", state.winner().name());
        root.m_128379_("Draw", state.draw());
        // An absent MVP is left out of the tag, and load reads the missing key back as null.
        if (state.mvpPlayerId() != null) {
            root.m_128362_("MvpPlayerId", state.mvpPlayerId());
        }
        root.m_128359_("MvpName", state.mvpName());
        root.m_128405_("FinalRedScore", state.finalRedScore());
        root.m_128405_("FinalBlueScore", state.finalBlueScore());
        root.m_128359_("FinishReason", state.finishReason());
        root.m_128356_("UpdatedAt", state.updatedAt());
        return root;
    }
}
