/*
 * Stores one class-state record per player and converts the whole table to and from a tag list
 * under the Players key. get supplies the shared instance, built through load or the no-arg
 * constructor under DATA_NAME. put, remove and clear change the map and call m_77762_ when the map
 * may have changed, and m_7176_ writes every entry back out.
 */
package com.fenvanex.zero.mode.convoy.classrole;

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

/** Class backups and restore lifecycle markers per player. */
public final class ConvoyClassSavedData extends SavedData {
    private static final String DATA_NAME = "lozariszero_convoy_classes";
    /**
     * Keyed by player id; insertion order sets the order in which m_7176_ writes entries.
     */
    private final Map<UUID, ConvoyClassState> states = new LinkedHashMap<>();

    /**
     * Load from the server's overworld storage.
     */
    public static ConvoyClassSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ConvoyClassSavedData::load,
                ConvoyClassSavedData::new, DATA_NAME);
    }

    /**
     * Restore every entry that has a valid player and match identity.
     */
    public static ConvoyClassSavedData load(CompoundTag tag) {
        ConvoyClassSavedData data = new ConvoyClassSavedData();
        // 10 is the compound tag type id
        ListTag list = tag.m_128437_("Players", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag stored = list.m_128728_(index);
            // Each entry is parsed on its own, so a failure here affects only that entry.
            try {
                // UUID.fromString throws on a malformed id string, which sends this entry to the
                // catch block below.
                UUID playerId = UUID.fromString(stored.m_128461_("PlayerId"));
                UUID matchId = UUID.fromString(stored.m_128461_("MatchId"));
                data.states.put(playerId, new ConvoyClassState(playerId, matchId, stored.m_128461_("ClassId"),
                        stored.m_128461_("PendingClassId"), stored.m_128469_("InventoryBackup"),
                        stored.m_128471_("BackupPresent"), stored.m_128471_("LoadoutApplied"),
                        stored.m_128471_("RestorePending"), stored.m_128454_("UpdatedAt")));
            } catch (RuntimeException exception) {
                // The bad entry is logged and skipped, and loading continues with the next one.
                FenvanexZero.LOGGER.warn("Ignoring invalid Convoy class state", exception);
            }
        }
        return data;
    }

    /**
     * Empty when the player has no stored state.
     */
    public Optional<ConvoyClassState> get(UUID playerId) {
        return Optional.ofNullable(states.get(playerId));
    }

    public Collection<ConvoyClassState> states() {
        return List.copyOf(states.values());
    }

    /**
     * Replaces any earlier state for the same player; the record's own playerId is the key, so get
     * finds it by that id.
     */
    public void put(ConvoyClassState state) {
        states.put(state.playerId(), state);
        m_77762_();
    }

    /**
     * m_77762_ is called only when an entry was actually removed.
     */
    public void remove(UUID playerId) {
        if (states.remove(playerId) != null) {
            m_77762_();
        }
    }

    /**
     * Only non-empty data is flagged, so clearing an empty table changes nothing.
     */
    public void clear() {
        if (!states.isEmpty()) {
            states.clear();
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (ConvoyClassState state : states.values()) {
            CompoundTag stored = new CompoundTag();
            // Ids are written as strings, the form that load parses back with UUID.fromString.
            stored.m_128359_("PlayerId", state.playerId().toString());
            stored.m_128359_("MatchId", state.matchId().toString());
            stored.m_128359_("ClassId", state.classId());
            stored.m_128359_("PendingClassId", state.pendingClassId());
            stored.m_128365_("InventoryBackup", state.inventoryBackup().m_6426_());
            stored.m_128379_("BackupPresent", state.backupPresent());
            stored.m_128379_("LoadoutApplied", state.loadoutApplied());
            stored.m_128379_("RestorePending", state.restorePending());
            stored.m_128356_("UpdatedAt", state.updatedAt());
            list.add(stored);
        }
        tag.m_128365_("Players", list);
        return tag;
    }
}
