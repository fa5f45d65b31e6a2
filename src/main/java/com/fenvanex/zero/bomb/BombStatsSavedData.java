/*
 * Stores per-player bomb statistics for a single match as saved data under DATA_NAME. get loads
 * the instance or creates it. load and m_7176_ convert to and from NBT using the same keys. ensure
 * ties the stored map to one matchId and wipes it when a different id arrives. ensure and clear
 * skip m_77762_ when there is nothing to change, and the LinkedHashMap keeps players in the order
 * they were first added, which is the order they are written back.
 */
package com.fenvanex.zero.bomb;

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

public final class BombStatsSavedData extends SavedData {
    private static final String DATA_NAME = "lozariszero_bomb_stats";

    private UUID matchId;
    private final Map<UUID, BombPlayerStats> players = new LinkedHashMap<>();

    /**
     * Looks up DATA_NAME, passing load for data that already exists and the no-argument
     * constructor for a new empty instance.
     */
    public static BombStatsSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                BombStatsSavedData::load,
                BombStatsSavedData::new,
                DATA_NAME
        );
    }

    /**
     * Entries without a PlayerId are skipped, and a later entry with the same id replaces an
     * earlier one.
     */
    public static BombStatsSavedData load(CompoundTag tag) {
        BombStatsSavedData data = new BombStatsSavedData();
        if (tag.m_128403_("MatchId")) {
            data.matchId = tag.m_128342_("MatchId");
        }

        ListTag listTag = tag.m_128437_("Players", 10);
        for (int index = 0; index < listTag.size(); index++) {
            CompoundTag statsTag = listTag.m_128728_(index);
            if (!statsTag.m_128403_("PlayerId")) {
                continue;
            }

            UUID playerId = statsTag.m_128342_("PlayerId");
            data.players.put(playerId, new BombPlayerStats(
                    playerId,
                    statsTag.m_128451_("Plants"),
                    statsTag.m_128451_("Defuses"),
                    statsTag.m_128451_("InteractionTicks"),
                    statsTag.m_128451_("ObjectiveKills"),
                    statsTag.m_128451_("CancelledPlants"),
                    statsTag.m_128454_("UpdatedAt")
            ));
        }

        return data;
    }

    /**
     * A null id is ignored and the current id changes nothing. Any other id switches the match and
     * discards all stats, so figures from an earlier match never mix into the new one.
     */
    public void ensure(UUID matchId) {
        if (matchId == null) {
            return;
        }

        if (!matchId.equals(this.matchId)) {
            this.matchId = matchId;
            this.players.clear();
            m_77762_();
        }
    }

    public Optional<BombPlayerStats> get(UUID playerId) {
        return Optional.ofNullable(this.players.get(playerId));
    }

    /**
     * Returns a copy, so callers cannot change the map through it and later puts do not show up in
     * it.
     */
    public Collection<BombPlayerStats> players() {
        return List.copyOf(this.players.values());
    }

    /**
     * Replaces any earlier stats for the same player; null stats or a null playerId are ignored.
     */
    public void put(BombPlayerStats stats) {
        if (stats == null || stats.playerId() == null) {
            return;
        }

        this.players.put(stats.playerId(), stats);
        m_77762_();
    }

    /**
     * Returns early when the store is already empty, so it is not flagged again.
     */
    public void clear() {
        if (this.matchId == null && this.players.isEmpty()) {
            return;
        }

        this.matchId = null;
        this.players.clear();
        m_77762_();
    }

    /**
     * Writes MatchId only when it is set, then one Players entry per player, using the keys that
     * load reads back.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (this.matchId != null) {
            tag.m_128362_("MatchId", this.matchId);
        }

        ListTag listTag = new ListTag();
        for (BombPlayerStats stats : this.players.values()) {
            CompoundTag statsTag = new CompoundTag();
            statsTag.m_128362_("PlayerId", stats.playerId());
            statsTag.m_128405_("Plants", stats.plants());
            statsTag.m_128405_("Defuses", stats.defuses());
            statsTag.m_128405_("InteractionTicks", stats.interactionTicks());
            statsTag.m_128405_("ObjectiveKills", stats.objectiveKills());
            statsTag.m_128405_("CancelledPlants", stats.cancelledPlants());
            statsTag.m_128356_("UpdatedAt", stats.updatedAt());
            listTag.add(statsTag);
        }

        tag.m_128365_("Players", listTag);
        return tag;
    }
}
