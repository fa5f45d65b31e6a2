/*
 * Keeps one PlayerSpawnState per player id and persists them as a "Players" list of compound tags.
 * get looks up or creates the instance under DATA_NAME, using load for saved data and the
 * constructor otherwise. load rebuilds the map entry by entry, and m_7176_ writes each state back
 * under the same keys. Every mutator calls m_77762_ only when the map actually changed, except
 * put, which always calls it. states() hands out a copy, so callers cannot alter the map through
 * it.
 */
package com.fenvanex.zero.spawn;

import com.fenvanex.zero.FenvanexZero;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class SpawnSavedData extends SavedData {
    /**
     * get looks saved data up by this name, so changing it leaves previously saved spawn states
     * unread.
     */
    private static final String DATA_NAME = "lozariszero_spawn";

    /**
     * A LinkedHashMap keeps insertion order, so saves list players in the order they were first
     * put. A later put for the same player replaces the state in place.
     */
    private final Map<UUID, PlayerSpawnState> states = new LinkedHashMap<>();

    public static SpawnSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(SpawnSavedData::load, SpawnSavedData::new, DATA_NAME);
    }

    public static SpawnSavedData load(CompoundTag root) {
        SpawnSavedData data = new SpawnSavedData();
        ListTag list = root.m_128437_("Players", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag tag = list.m_128728_(index);
            // A malformed player or match id throws while parsing. The entry is logged and
            // skipped, and loading continues with the rest of the list.
            try {
                UUID playerId = UUID.fromString(tag.m_128461_("PlayerId"));
                UUID matchId = UUID.fromString(tag.m_128461_("MatchId"));
                // The record's constructor normalizes state, ticks, game mode and marker, so
                // stored gaps load as defaults.
                data.states.put(playerId, new PlayerSpawnState(
                        playerId, matchId, SpawnLifeState.fromId(tag.m_128461_("State")), tag.m_128451_("Ticks"),
                        tag.m_128461_("PreviousGameMode"), tag.m_128461_("MarkerId"), tag.m_128454_("UpdatedAt")));
            } catch (RuntimeException exception) {
                FenvanexZero.LOGGER.warn("Ignoring invalid FenvanexZERO spawn state", exception);
            }
        }
        return data;
    }

    public Optional<PlayerSpawnState> get(UUID playerId) {
        return Optional.ofNullable(states.get(playerId));
    }

    public Collection<PlayerSpawnState> states() {
        return List.copyOf(states.values());
    }

    public void put(PlayerSpawnState state) {
        // There is no merge: the new state fully replaces any earlier state for the same player.
        states.put(state.playerId(), state);
        m_77762_();
    }

    public void remove(UUID playerId) {
        if (states.remove(playerId) != null) {
            m_77762_();
        }
    }

    public void clear() {
        if (!states.isEmpty()) {
            states.clear();
            m_77762_();
        }
    }

    public void retainMatch(UUID matchId) {
        // Drops every state belonging to another match. For example, states for matches A, A and B
        // reduced with retainMatch(A) leave two.
        if (states.entrySet().removeIf(entry -> !entry.getValue().matchId().equals(matchId))) {
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // The tag keys must stay identical to those read in load, or saved states will not
        // round-trip.
        ListTag list = new ListTag();
        for (PlayerSpawnState state : states.values()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("PlayerId", state.playerId().toString());
            tag.m_128359_("MatchId", state.matchId().toString());
            tag.m_128359_("State", state.state().id());
            tag.m_128405_("Ticks", state.ticksRemaining());
            tag.m_128359_("PreviousGameMode", state.previousGameMode());
            tag.m_128359_("MarkerId", state.markerId());
            tag.m_128356_("UpdatedAt", state.updatedAt());
            list.add(tag);
        }
        root.m_128365_("Players", list);
        return root;
    }
}
