/*
 * Stores the single round economy state on the server as tagged data and hands it out as an
 * Optional. load rebuilds a RoundEconomyState from a tag written by m_7176_, using the same keys
 * for the match id, streaks, settled-round counter, timestamp and each player entry. A missing
 * MatchId, or any runtime error while reading, yields an instance with no state. ensure, set and
 * clear replace the whole state and call m_77762_ when they change it.
 */
package com.fenvanex.zero.economy;

import com.fenvanex.zero.FenvanexZero;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class RoundEconomySavedData extends SavedData {
    /**
     * Name handed to the lookup in get; earlier data is found only under this same name.
     */
    private static final String DATA_NAME = "lozariszero_round_economy";
    /**
     * Null until a state is ensured, set or successfully loaded. RoundEconomyState is immutable,
     * so every change swaps this whole reference.
     */
    private RoundEconomyState state;

    /**
     * Hands load, the no-argument constructor and DATA_NAME to the lookup chain on the server.
     */
    public static RoundEconomySavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                RoundEconomySavedData::load,
                RoundEconomySavedData::new,
                DATA_NAME
        );
    }

    /**
     * Always returns an instance; reading failures are logged and leave state null instead of
     * propagating.
     */
    public static RoundEconomySavedData load(CompoundTag root) {
        RoundEconomySavedData data = new RoundEconomySavedData();
        // A missing MatchId means nothing was saved, since m_7176_ writes no keys at all while
        // state is null.
        if (!root.m_128441_("MatchId")) {
            return data;
        }

        try {
            // Accepts either the form written by m_128362_ or a plain UUID string; a malformed
            // string throws IllegalArgumentException, which the catch below handles.
            UUID matchId = root.m_128403_("MatchId")
                    ? root.m_128342_("MatchId")
                    : UUID.fromString(root.m_128461_("MatchId"));
            Map<UUID, RoundEconomyPlayerState> players = new LinkedHashMap<>();
            ListTag list = root.m_128437_("Players", 10);
            for (int index = 0; index < list.size(); index++) {
                CompoundTag entry = list.m_128728_(index);
                UUID playerId = entry.m_128403_("PlayerId")
                        ? entry.m_128342_("PlayerId")
                        : UUID.fromString(entry.m_128461_("PlayerId"));
                // A repeated PlayerId keeps only the last entry read. The player constructor
                // floors negative totals and replaces a blank Name with the UUID text.
                players.put(
                        playerId,
                        new RoundEconomyPlayerState(
                                playerId,
                                entry.m_128461_("Name"),
                                entry.m_128451_("Money"),
                                entry.m_128454_("TotalEarned"),
                                entry.m_128454_("TotalSpent"),
                                entry.m_128454_("KillRewards"),
                                entry.m_128454_("RoundRewards"),
                                entry.m_128454_("ObjectiveRewards"),
                                entry.m_128454_("AdminNet"),
                                entry.m_128454_("UpdatedAt")
                        )
                );
            }
            // state is assigned only after every entry has parsed, so one bad entry discards the
            // whole saved state, not just that player; negative streaks and counters are floored
            // by the constructor.
            data.state = new RoundEconomyState(
                    matchId,
                    players,
                    root.m_128451_("RedLossStreak"),
                    root.m_128451_("BlueLossStreak"),
                    root.m_128451_("LastSettledCompletedRounds"),
                    root.m_128454_("UpdatedAt")
            );
        } catch (RuntimeException exception) {
            // The instance is still returned, so state() reports empty instead of failing the
            // load.
            FenvanexZero.LOGGER.warn("Ignoring invalid FenvanexZERO round economy state", exception);
        }
        return data;
    }

    /**
     * Empty before any ensure or set, after clear, or after a failed load.
     */
    public Optional<RoundEconomyState> state() {
        return Optional.ofNullable(state);
    }

    /**
     * Returns the current state when it belongs to matchId; otherwise it discards that state,
     * including all balances and streaks, and starts a fresh one.
     */
    public RoundEconomyState ensure(UUID matchId, long timestamp) {
        if (state == null || !state.matchId().equals(matchId)) {
            state = RoundEconomyState.fresh(matchId, timestamp);
            // Only a replacement calls m_77762_; returning the existing state leaves it unmarked.
            m_77762_();
        }
        return state;
    }

    /**
     * Replaces the state wholesale, null included, and always calls m_77762_.
     */
    public void set(RoundEconomyState value) {
        state = value;
        m_77762_();
    }

    /**
     * Calls m_77762_ only when there was a state to remove.
     */
    public void clear() {
        if (state != null) {
            state = null;
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // Writes nothing while state is null, which load reads back as an instance without state.
        if (state == null) {
            return root;
        }

        // These root keys and the per-player keys below must match the keys read in load.
        root.m_128362_("MatchId", state.matchId());
        root.m_128405_("RedLossStreak", state.redLossStreak());
        root.m_128405_("BlueLossStreak", state.blueLossStreak());
        root.m_128405_("LastSettledCompletedRounds", state.lastSettledCompletedRounds());
        root.m_128356_("UpdatedAt", state.updatedAt());

        ListTag players = new ListTag();
        // Entries are written in the iteration order of the players map.
        for (RoundEconomyPlayerState player : state.players().values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("PlayerId", player.playerId());
            entry.m_128359_("Name", player.lastKnownName());
            entry.m_128405_("Money", player.money());
            entry.m_128356_("TotalEarned", player.totalEarned());
            entry.m_128356_("TotalSpent", player.totalSpent());
            entry.m_128356_("KillRewards", player.killRewards());
            entry.m_128356_("RoundRewards", player.roundRewards());
            entry.m_128356_("ObjectiveRewards", player.objectiveRewards());
            entry.m_128356_("AdminNet", player.adminNet());
            entry.m_128356_("UpdatedAt", player.updatedAt());
            players.add(entry);
        }
        root.m_128365_("Players", players);
        return root;
    }
}
