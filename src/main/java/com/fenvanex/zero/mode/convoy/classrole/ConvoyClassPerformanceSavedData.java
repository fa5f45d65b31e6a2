/*
 * Keeps a table of per-class performance records, keyed by class id, together with the id of the
 * match those records belong to. The shared instance comes from get, which builds it through load
 * or the no-arg constructor under DATA_NAME. ensureMatch wipes the records whenever the bound
 * match id changes. Because each record is immutable, an update reads a record with getOrCreate,
 * derives a new record from it and stores that with put. load and m_7176_ read and write the same
 * tag keys, so each field survives a round trip.
 */
package com.fenvanex.zero.mode.convoy.classrole;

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

/** Persists Convoy class metrics for the active match. */
public final class ConvoyClassPerformanceSavedData extends SavedData {
    private static final String DATA_NAME = "lozariszero_convoy_class_performance";
    /**
     * Null when no match is bound; it is set by load or ensureMatch and reset to null by clear.
     */
    private UUID matchId;
    /**
     * Insertion-ordered, so m_7176_ writes classes in the order they were first added; replacing
     * an existing key keeps its original position.
     */
    private final Map<String, ConvoyClassPerformanceState> classes = new LinkedHashMap<>();

    public static ConvoyClassPerformanceSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ConvoyClassPerformanceSavedData::load,
                ConvoyClassPerformanceSavedData::new, DATA_NAME);
    }

    /**
     * Each stored entry is passed through the record constructor, so negative counts read back as
     * 0 and non-finite damage is normalized.
     */
    public static ConvoyClassPerformanceSavedData load(CompoundTag tag) {
        ConvoyClassPerformanceSavedData data = new ConvoyClassPerformanceSavedData();
        if (tag.m_128403_("MatchId")) {
            data.matchId = tag.m_128342_("MatchId");
        }
        // 10 is the compound tag type id
        ListTag list = tag.m_128437_("Classes", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag stored = list.m_128728_(index);
            ConvoyClassPerformanceState state = new ConvoyClassPerformanceState(stored.m_128461_("ClassId"),
                    stored.m_128451_("Selections"), stored.m_128451_("Spawns"), stored.m_128451_("Kills"),
                    stored.m_128451_("Deaths"), stored.m_128451_("Assists"), stored.m_128451_("Headshots"),
                    stored.m_128459_("PlayerDamage"), stored.m_128459_("StructureDamage"),
                    stored.m_128459_("Healing"),
                    stored.m_128451_("Revives"), stored.m_128451_("EscortTicks"), stored.m_128451_("DefenseTicks"),
                    stored.m_128451_("ContestedTicks"), stored.m_128451_("StructuresPlaced"),
                    stored.m_128451_("UpgradeSteps"), stored.m_128451_("RepairsHp"),
                    stored.m_128451_("SaboteursRevealed"), stored.m_128451_("ChargesDetected"),
                    stored.m_128451_("DevicesCleansed"), stored.m_128451_("AbilitiesUsed"),
                    stored.m_128451_("AbilitiesSucceeded"));
            // Entries whose ClassId is blank are dropped, matching put, which refuses blank ids.
            if (!state.classId().isBlank()) {
                data.classes.put(state.classId(), state);
            }
        }
        return data;
    }

    /**
     * A null id clears everything, a different id replaces matchId and discards all class records,
     * and the same id leaves everything untouched. For example, calling with match A twice keeps
     * A's records, and calling next with match B empties the table.
     */
    public void ensureMatch(UUID expectedMatchId) {
        if (expectedMatchId == null) {
            clear();
            return;
        }
        if (!expectedMatchId.equals(matchId)) {
            matchId = expectedMatchId;
            classes.clear();
            m_77762_();
        }
    }

    public Optional<UUID> matchId() {
        return Optional.ofNullable(matchId);
    }

    /**
     * A missing class id gets a zeroed record from ConvoyClassPerformanceState.empty, stored right
     * away; the record is immutable, so any later change has to be stored again through put.
     */
    public ConvoyClassPerformanceState getOrCreate(String classId) {
        return classes.computeIfAbsent(classId, ConvoyClassPerformanceState::empty);
    }

    /**
     * Null records and blank class ids are ignored; otherwise the record replaces any earlier one
     * for the same class.
     */
    public void put(ConvoyClassPerformanceState state) {
        if (state == null || state.classId().isBlank()) {
            return;
        }
        classes.put(state.classId(), state);
        m_77762_();
    }

    /**
     * Returns an unmodifiable snapshot, so later puts do not alter a list that was already handed
     * out.
     */
    public Collection<ConvoyClassPerformanceState> values() {
        return List.copyOf(classes.values());
    }

    /**
     * Calls m_77762_ only if a match id or at least one record was present, so clearing
     * already-empty data changes nothing.
     */
    public void clear() {
        if (matchId != null || !classes.isEmpty()) {
            matchId = null;
            classes.clear();
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // MatchId is left out when no match is bound; load then finds no MatchId and leaves
        // matchId null.
        if (matchId != null) {
            tag.m_128362_("MatchId", matchId);
        }
        ListTag list = new ListTag();
        // Each key written here must match the key load reads for the same field, or load will not
        // find that value.
        for (ConvoyClassPerformanceState state : classes.values()) {
            CompoundTag stored = new CompoundTag();
            stored.m_128359_("ClassId", state.classId());
            stored.m_128405_("Selections", state.selections());
            stored.m_128405_("Spawns", state.spawns());
            stored.m_128405_("Kills", state.kills());
            stored.m_128405_("Deaths", state.deaths());
            stored.m_128405_("Assists", state.assists());
            stored.m_128405_("Headshots", state.headshots());
            stored.m_128347_("PlayerDamage", state.playerDamage());
            stored.m_128347_("StructureDamage", state.structureDamage());
            stored.m_128347_("Healing", state.healing());
            stored.m_128405_("Revives", state.revives());
            stored.m_128405_("EscortTicks", state.escortTicks());
            stored.m_128405_("DefenseTicks", state.defenseTicks());
            stored.m_128405_("ContestedTicks", state.contestedTicks());
            stored.m_128405_("StructuresPlaced", state.structuresPlaced());
            stored.m_128405_("UpgradeSteps", state.upgradeSteps());
            stored.m_128405_("RepairsHp", state.repairsHp());
            stored.m_128405_("SaboteursRevealed", state.saboteursRevealed());
            stored.m_128405_("ChargesDetected", state.chargesDetected());
            stored.m_128405_("DevicesCleansed", state.devicesCleansed());
            stored.m_128405_("AbilitiesUsed", state.abilitiesUsed());
            stored.m_128405_("AbilitiesSucceeded", state.abilitiesSucceeded());
            list.add(stored);
        }
        tag.m_128365_("Classes", list);
        return tag;
    }
}
