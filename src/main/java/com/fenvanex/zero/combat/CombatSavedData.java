/*
 * Stores one match's combat statistics as SavedData under DATA_NAME: a match id plus
 * CombatPlayerStats keyed by player id. Callers bind the data to a match with ensureMatch, which
 * empties every player entry when the id changes. They then read with get or getOrCreate and write
 * back replacement records with put, because the records are immutable. Every mutation calls
 * m_77762_. m_7176_ writes the same keys that load reads back.
 */
package com.fenvanex.zero.combat;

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

public final class CombatSavedData extends SavedData {
    private static final String DATA_NAME = "lozariszero_combat";
    /**
     * A null value means no match is bound, and matches then returns false for any id.
     */
    private UUID matchId;
    /**
     * The LinkedHashMap keeps players in first-recorded order, and both m_7176_ and players return
     * them in that order.
     */
    private final Map<UUID, CombatPlayerStats> players = new LinkedHashMap<>();

    /**
     * The instance under DATA_NAME is resolved through m_164861_, with load and the no-argument
     * constructor given as its two factories.
     */
    public static CombatSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                CombatSavedData::load, CombatSavedData::new, DATA_NAME);
    }

    public static CombatSavedData load(CompoundTag root) {
        CombatSavedData data = new CombatSavedData();
        // A stored MatchId is read through m_128403_ and m_128342_ first. Otherwise its string
        // form is parsed, and a blank or malformed string leaves matchId null.
        if (root.m_128403_("MatchId")) {
            data.matchId = root.m_128342_("MatchId");
        } else {
            String raw = root.m_128461_("MatchId");
            if (!raw.isBlank()) {
                try { data.matchId = UUID.fromString(raw); }
                catch (IllegalArgumentException ignored) { data.matchId = null; }
            }
        }
        ListTag list = root.m_128437_("Players", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag tag = list.m_128728_(index);
            // Each entry is rebuilt through the CombatPlayerStats constructor, so saved numbers
            // are clamped. A malformed PlayerId skips only that entry, with a warning, and later
            // entries still load.
            try {
                UUID playerId = UUID.fromString(tag.m_128461_("PlayerId"));
                data.players.put(playerId, new CombatPlayerStats(playerId,
                        tag.m_128461_("Name"), tag.m_128451_("Shots"), tag.m_128451_("Hits"),
                        tag.m_128459_("Damage"), tag.m_128451_("Kills"), tag.m_128451_("Deaths"),
                        tag.m_128451_("Assists"), tag.m_128451_("Headshots"), tag.m_128451_("TeamKills"),
                        tag.m_128451_("Suicides"), tag.m_128451_("CurrentStreak"),
                        tag.m_128451_("BestStreak"), tag.m_128461_("LastGunId"),
                        tag.m_128459_("LongestKillDistance")));
            } catch (RuntimeException exception) {
                FenvanexZero.LOGGER.warn("Ignoring invalid FenvanexZERO combat statistics entry", exception);
            }
        }
        return data;
    }

    public Optional<UUID> matchId() { return Optional.ofNullable(matchId); }

    public boolean matches(UUID expectedMatchId) {
        return matchId != null && matchId.equals(expectedMatchId);
    }

    /**
     * A null id clears everything. A different id rebinds and empties the player map. The same id
     * leaves the data as it is and does not call m_77762_.
     */
    public void ensureMatch(UUID expectedMatchId) {
        if (expectedMatchId == null) { clear(); return; }
        if (!expectedMatchId.equals(matchId)) {
            matchId = expectedMatchId;
            players.clear();
            m_77762_();
        }
    }

    public Optional<CombatPlayerStats> get(UUID playerId) {
        return Optional.ofNullable(players.get(playerId));
    }

    /**
     * Only creating a record calls m_77762_; returning an existing one changes nothing.
     */
    public CombatPlayerStats getOrCreate(UUID playerId, String name) {
        CombatPlayerStats existing = players.get(playerId);
        if (existing != null) return existing;
        CombatPlayerStats created = CombatPlayerStats.empty(playerId, name);
        players.put(playerId, created);
        m_77762_();
        return created;
    }

    /**
     * Updates replace the whole entry for the record's playerId.
     */
    public void put(CombatPlayerStats stats) {
        players.put(stats.playerId(), stats);
        m_77762_();
    }

    public Collection<CombatPlayerStats> players() {
        // Returns an unmodifiable copy, so later put calls do not show up in it.
        return List.copyOf(players.values());
    }

    public void clear() {
        // m_77762_ is skipped when the data is already unbound and empty.
        if (matchId != null || !players.isEmpty()) {
            matchId = null;
            players.clear();
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // MatchId is omitted when null, so the written data carries no match id.
        if (matchId != null) root.m_128362_("MatchId", matchId);
        ListTag list = new ListTag();
        for (CombatPlayerStats stats : players.values()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("PlayerId", stats.playerId().toString());
            tag.m_128359_("Name", stats.lastKnownName());
            tag.m_128405_("Shots", stats.shots());
            tag.m_128405_("Hits", stats.hits());
            tag.m_128347_("Damage", stats.damage());
            tag.m_128405_("Kills", stats.kills());
            tag.m_128405_("Deaths", stats.deaths());
            tag.m_128405_("Assists", stats.assists());
            tag.m_128405_("Headshots", stats.headshots());
            tag.m_128405_("TeamKills", stats.teamKills());
            tag.m_128405_("Suicides", stats.suicides());
            tag.m_128405_("CurrentStreak", stats.currentStreak());
            tag.m_128405_("BestStreak", stats.bestStreak());
            tag.m_128359_("LastGunId", stats.lastGunId());
            tag.m_128347_("LongestKillDistance", stats.longestKillDistance());
            list.add(tag);
        }
        root.m_128365_("Players", list);
        return root;
    }
}
