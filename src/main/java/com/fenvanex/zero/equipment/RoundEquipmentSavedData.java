/*
 * Keeps one RoundEquipmentState per player in server saved data, so inventory backups and round
 * flags persist alongside the world. get obtains the shared instance under DATA_NAME, handing load
 * and the no-argument constructor to the storage as the two ways to build it. put, remove and
 * clear change the map and mark the data changed. m_7176_ writes every entry as a "Players" list
 * with the same keys load reads back.
 */
package com.fenvanex.zero.equipment;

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

public final class RoundEquipmentSavedData extends SavedData {

    private static final String DATA_NAME = "lozariszero_round_equipment";

    /**
     * Keyed by player id in insertion order, so entries are saved and listed in the order players
     * were first added. A second put for the same player replaces the entry in its old position.
     */
    private final Map<UUID, RoundEquipmentState> states = new LinkedHashMap<>();

    public static RoundEquipmentSavedData get(final MinecraftServer server) {

        return server.m_129783_().m_8895_().m_164861_(

                RoundEquipmentSavedData::load,

                RoundEquipmentSavedData::new,

                DATA_NAME);

    }

    public static RoundEquipmentSavedData load(final CompoundTag root) {

        final RoundEquipmentSavedData data = new RoundEquipmentSavedData();

        // Type 10 asks for compound entries; each one is parsed independently.
        final ListTag list = root.m_128437_("Players", 10);

        for (int i = 0; i < list.size(); i++) {

            final CompoundTag tag = list.m_128728_(i);

            // A malformed PlayerId or MatchId makes UUID.fromString throw. The catch logs and
            // skips just that player, so one bad entry does not discard the rest of the list.
            try {

                final UUID playerId = UUID.fromString(tag.m_128461_("PlayerId"));

                final UUID matchId = UUID.fromString(tag.m_128461_("MatchId"));

                data.states.put(playerId, new RoundEquipmentState(

                        playerId,

                        matchId,

                        tag.m_128469_("OutsideInventory"),

                        tag.m_128471_("OutsideBackupPresent"),

                        tag.m_128469_("RoundStartInventory"),

                        tag.m_128471_("RoundStartPresent"),

                        tag.m_128471_("LoadoutApplied"),

                        tag.m_128471_("Eliminated"),

                        tag.m_128471_("RestorePending"),

                        tag.m_128454_("UpdatedAt")));

            } catch (final RuntimeException exception) {

                FenvanexZero.LOGGER.warn("Ignoring invalid round equipment state", exception);

            }

        }

        return data;

    }

    public Optional<RoundEquipmentState> get(final UUID playerId) {

        return Optional.ofNullable(states.get(playerId));

    }

    public Collection<RoundEquipmentState> states() {

        // Returns a copy, so callers may call put or remove while iterating the result.
        return List.copyOf(states.values());

    }

    public void put(final RoundEquipmentState state) {

        states.put(state.playerId(), state);

        m_77762_();

    }

    public void remove(final UUID playerId) {

        // Marks a change only when an entry was really removed, so removing an unknown player
        // triggers no save.
        if (states.remove(playerId) != null) {

            m_77762_();

        }

    }

    public void clear() {

        // An already empty map is left unmarked.
        if (!states.isEmpty()) {

            states.clear();

            m_77762_();

        }

    }

    @Override

    public CompoundTag m_7176_(final CompoundTag root) {

        final ListTag list = new ListTag();

        // The keys written here must match those load reads, one for one, or the value loads back
        // differently.
        for (final RoundEquipmentState state : states.values()) {

            final CompoundTag tag = new CompoundTag();

            tag.m_128359_("PlayerId", state.playerId().toString());

            tag.m_128359_("MatchId", state.matchId().toString());

            tag.m_128365_("OutsideInventory", state.outsideInventory().m_6426_());

            tag.m_128379_("OutsideBackupPresent", state.outsideBackupPresent());

            tag.m_128365_("RoundStartInventory", state.roundStartInventory().m_6426_());

            tag.m_128379_("RoundStartPresent", state.roundStartPresent());

            tag.m_128379_("LoadoutApplied", state.loadoutApplied());

            tag.m_128379_("Eliminated", state.eliminated());

            tag.m_128379_("RestorePending", state.restorePending());

            tag.m_128356_("UpdatedAt", state.updatedAt());

            list.add(tag);

        }

        root.m_128365_("Players", list);

        return root;

    }

}
