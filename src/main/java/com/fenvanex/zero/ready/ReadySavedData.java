/*
 * Stores, as world saved data under one name, the id of the match and the set of players marked
 * ready in it. ensureMatch ties the set to one match id and empties it when the id changes. Every
 * mutator calls m_77762_ only when something actually changed. load and m_7176_ use the same
 * MatchId and ReadyPlayers keys.
 */
package com.fenvanex.zero.ready;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class ReadySavedData extends SavedData {
    private static final String DATA_NAME = "lozariszero_ready";

    private UUID matchId;
    /**
     * LinkedHashSet keeps the order players became ready, which is also the order written by
     * m_7176_.
     */
    private final Set<UUID> readyPlayers = new LinkedHashSet<>();

    public static ReadySavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ReadySavedData::load, ReadySavedData::new, DATA_NAME);
    }

    public static ReadySavedData load(CompoundTag root) {
        ReadySavedData data = new ReadySavedData();
        if (root.m_128403_("MatchId")) data.matchId = root.m_128342_("MatchId");
        // 10 is the NBT compound tag type
        ListTag list = root.m_128437_("ReadyPlayers", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag tag = list.m_128728_(index);
            // List entries without a PlayerId are skipped.
            if (tag.m_128403_("PlayerId")) data.readyPlayers.add(tag.m_128342_("PlayerId"));
        }
        return data;
    }

    /**
     * A null id clears everything. A new, different id empties the set before any ready flags are
     * recorded for that match.
     */
    public void ensureMatch(UUID id) {
        if (id == null) {
            clear();
            return;
        }
        if (!id.equals(matchId)) {
            matchId = id;
            readyPlayers.clear();
            m_77762_();
        }
    }

    public boolean belongsTo(UUID id) {
        return id != null && id.equals(matchId);
    }

    public boolean isReady(UUID playerId) {
        return readyPlayers.contains(playerId);
    }

    public void setReady(UUID playerId, boolean ready) {
        // add and remove report whether the set changed, so setting the same state twice does not
        // call m_77762_.
        boolean changed = ready ? readyPlayers.add(playerId) : readyPlayers.remove(playerId);
        if (changed) m_77762_();
    }

    public void remove(UUID playerId) {
        if (readyPlayers.remove(playerId)) m_77762_();
    }

    /**
     * Returns a copy, so callers can remove players while they iterate it.
     */
    public Set<UUID> readyPlayers() {
        return Set.copyOf(readyPlayers);
    }

    public void clear() {
        if (matchId != null || !readyPlayers.isEmpty()) {
            matchId = null;
            readyPlayers.clear();
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        if (matchId != null) root.m_128362_("MatchId", matchId);
        ListTag list = new ListTag();
        for (UUID playerId : readyPlayers) {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("PlayerId", playerId);
            list.add(tag);
        }
        root.m_128365_("ReadyPlayers", list);
        return root;
    }
}
