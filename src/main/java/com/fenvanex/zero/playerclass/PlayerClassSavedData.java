/*
 * Keeps each player's class state in world saved data, keyed by player UUID in insertion order,
 * and writes it to and reads it from a "Players" list in NBT. get(server) obtains the instance
 * from the server's saved data storage under DATA_NAME, using load when saved data exists and the
 * no-argument constructor otherwise. put, remove and clear flag the data as changed only when they
 * change something. An entry that cannot be parsed is skipped on load without aborting the rest.
 */
package com.fenvanex.zero.playerclass;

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

public final class PlayerClassSavedData extends SavedData {

    /**
     * The storage key used by get(server); changing it would leave data saved under the old key
     * unread.
     */
    private static final String DATA_NAME = "lozariszero_classes";

    /**
     * LinkedHashMap keeps insertion order, so saves list players in the order they were first put.
     */
    private final Map<UUID, PlayerClassState> states = new LinkedHashMap<>();

    public static PlayerClassSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                PlayerClassSavedData::load,
                PlayerClassSavedData::new,
                DATA_NAME);
    }

    public static PlayerClassSavedData load(CompoundTag root) {
        PlayerClassSavedData data = new PlayerClassSavedData();
        // 10 is the compound tag type id
        ListTag list = root.m_128437_("Players", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag tag = list.m_128728_(index);
            try {
                // A missing or malformed id string makes UUID.fromString throw, and the catch
                // below drops only that entry.
                UUID playerId = UUID.fromString(tag.m_128461_("PlayerId"));
                UUID matchId = UUID.fromString(tag.m_128461_("MatchId"));
                data.states.put(playerId, new PlayerClassState(
                        playerId,
                        matchId,
                        tag.m_128461_("ClassId"),
                        tag.m_128461_("PendingClassId"),
                        tag.m_128469_("InventoryBackup"),
                        tag.m_128471_("BackupPresent"),
                        tag.m_128471_("LoadoutApplied"),
                        tag.m_128471_("RestorePending"),
                        tag.m_128454_("UpdatedAt")));
            } catch (RuntimeException exception) {
                FenvanexZero.LOGGER.warn("Ignoring invalid FenvanexZERO class state", exception);
            }
        }
        return data;
    }

    public Optional<PlayerClassState> get(UUID playerId) {
        return Optional.ofNullable(states.get(playerId));
    }

    public Collection<PlayerClassState> states() {
        // Returns a copy, so callers can iterate it while states are put or removed.
        return List.copyOf(states.values());
    }

    public void put(PlayerClassState state) {
        // Putting a state for a player already present replaces the old one and keeps its original
        // position in the order.
        states.put(state.playerId(), state);
        m_77762_();
    }

    public void remove(UUID playerId) {
        // Only an actual removal flags the data as changed; an unknown id leaves it untouched.
        if (states.remove(playerId) != null) {
            m_77762_();
        }
    }

    public void clear() {
        // Clearing an already empty map does not flag the data as changed.
        if (!states.isEmpty()) {
            states.clear();
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // Field names here must match those read in load, or saved entries would come back empty
        // or be dropped.
        ListTag list = new ListTag();
        for (PlayerClassState state : states.values()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("PlayerId", state.playerId().toString());
            tag.m_128359_("MatchId", state.matchId().toString());
            tag.m_128359_("ClassId", state.classId());
            tag.m_128359_("PendingClassId", state.pendingClassId());
            tag.m_128365_("InventoryBackup", state.inventoryBackup().m_6426_());
            tag.m_128379_("BackupPresent", state.backupPresent());
            tag.m_128379_("LoadoutApplied", state.loadoutApplied());
            tag.m_128379_("RestorePending", state.restorePending());
            // Stored as a long, matching how load reads UpdatedAt.
            tag.m_128356_("UpdatedAt", state.updatedAt());
            list.add(tag);
        }
        root.m_128365_("Players", list);
        return root;
    }
}
