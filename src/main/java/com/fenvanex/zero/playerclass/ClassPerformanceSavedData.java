/*
 * Persists per-class performance counters for one match in world saved data under DATA_NAME, keyed
 * by class id in insertion order. ensureMatch wipes the counters whenever a different match id
 * arrives, so stats never mix across matches. load and m_7176_ read and write the same MatchId and
 * Classes keys.
 */
package com.fenvanex.zero.playerclass;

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

public final class ClassPerformanceSavedData extends SavedData {
    private static final String DATA_NAME = "lozariszero_class_performance";

    private UUID matchId;
    private final Map<String, ClassPerformanceState> classes = new LinkedHashMap<>();

    /**
     * Passes load, the no-argument constructor and DATA_NAME to the server's saved-data lookup.
     */
    public static ClassPerformanceSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                ClassPerformanceSavedData::load,
                ClassPerformanceSavedData::new,
                DATA_NAME
        );
    }

    public static ClassPerformanceSavedData load(CompoundTag tag) {
        ClassPerformanceSavedData data = new ClassPerformanceSavedData();
        if (tag.m_128403_("MatchId")) {
            data.matchId = tag.m_128342_("MatchId");
        }
        ListTag list = tag.m_128437_("Classes", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.m_128728_(index);
            ClassPerformanceState state = new ClassPerformanceState(
                    entry.m_128461_("ClassId"),
                    entry.m_128451_("Selections"),
                    entry.m_128451_("Spawns"),
                    entry.m_128451_("Kills"),
                    entry.m_128451_("Deaths"),
                    entry.m_128451_("Assists"),
                    entry.m_128451_("Headshots"),
                    entry.m_128459_("Damage")
            );
            // Entries with a blank class id are skipped. Because the state constructor turns a
            // null id into an empty one, null ids are skipped here too.
            if (!state.classId().isBlank()) {
                data.classes.put(state.classId(), state);
            }
        }
        return data;
    }

    /**
     * A null id clears everything, and the same id leaves the stored stats untouched. A different
     * id replaces the id, empties the map and calls m_77762_.
     */
    public void ensureMatch(UUID newMatchId) {
        if (newMatchId == null) {
            clear();
            return;
        }
        if (!newMatchId.equals(matchId)) {
            matchId = newMatchId;
            classes.clear();
            m_77762_();
        }
    }

    public Optional<ClassPerformanceState> get(String classId) {
        return Optional.ofNullable(classes.get(classId));
    }

    /**
     * Can insert a zeroed entry without calling m_77762_; put is the method that calls it after
     * storing.
     */
    public ClassPerformanceState getOrCreate(String classId) {
        return classes.computeIfAbsent(classId, ClassPerformanceState::empty);
    }

    public void put(ClassPerformanceState state) {
        classes.put(state.classId(), state);
        m_77762_();
    }

    /**
     * Returns a copy of the values, so later puts are not seen by the caller.
     */
    public Collection<ClassPerformanceState> values() {
        return List.copyOf(classes.values());
    }

    /**
     * Calls m_77762_ only when there was a match id or an entry to remove, so clearing an empty
     * instance changes nothing.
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
        // MatchId is written only when it is set, matching the presence check in load.
        if (matchId != null) {
            tag.m_128362_("MatchId", matchId);
        }
        ListTag list = new ListTag();
        for (ClassPerformanceState state : classes.values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("ClassId", state.classId());
            entry.m_128405_("Selections", state.selections());
            entry.m_128405_("Spawns", state.spawns());
            entry.m_128405_("Kills", state.kills());
            entry.m_128405_("Deaths", state.deaths());
            entry.m_128405_("Assists", state.assists());
            entry.m_128405_("Headshots", state.headshots());
            entry.m_128347_("Damage", state.damage());
            list.add(entry);
        }
        tag.m_128365_("Classes", list);
        return tag;
    }
}
