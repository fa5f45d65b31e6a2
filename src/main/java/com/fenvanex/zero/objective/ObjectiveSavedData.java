/*
 * Persists capture state for one match: the match id plus an insertion-ordered map from marker id
 * to ObjectiveZoneState, stored under a fixed data name. ensure, put and retain each wipe the map
 * first when the given match id differs from the stored one, so states from an earlier match never
 * mix with the current one. load reads back the same tag keys that the save override writes. On
 * load, an unknown team becomes NONE and an unknown phase is derived again from the other fields.
 */
package com.fenvanex.zero.objective;

import com.fenvanex.zero.match.MatchTeam;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persisted state for objective zones of the current match session. */
public final class ObjectiveSavedData extends SavedData {
    private static final String DATA_NAME = "lozariszero_objectives";

    private UUID matchId;
    private final LinkedHashMap<String, ObjectiveZoneState> states = new LinkedHashMap<>();

    public static ObjectiveSavedData get(MinecraftServer server) {
        // Returns the stored instance, built by load from saved data or by the constructor when
        // there is none.
        return server.m_129783_().m_8895_().m_164861_(
                ObjectiveSavedData::load, ObjectiveSavedData::new, DATA_NAME);
    }

    public static ObjectiveSavedData load(CompoundTag root) {
        ObjectiveSavedData data = new ObjectiveSavedData();
        // MatchId is read in its UUID form first, then as a string; a string that is not a valid
        // UUID leaves the id null.
        if (root.m_128403_("MatchId")) {
            data.matchId = root.m_128342_("MatchId");
        } else if (root.m_128441_("MatchId")) {
            try {
                data.matchId = UUID.fromString(root.m_128461_("MatchId"));
            } catch (IllegalArgumentException ignored) {
                data.matchId = null;
            }
        }
        // 10 = compound tag type
        ListTag list = root.m_128437_("Zones", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.m_128728_(index);
            String markerId = entry.m_128461_("MarkerId");
            // Entries without a marker id cannot be keyed and are skipped.
            if (markerId.isBlank()) {
                continue;
            }
            MatchTeam owner = team(entry.m_128461_("Owner"));
            MatchTeam attacker = team(entry.m_128461_("Attacker"));
            ObjectiveZonePhase phase;
            try {
                // An unknown phase name is derived from owner, attacker and inside counts instead
                // of failing the load.
                phase = ObjectiveZonePhase.valueOf(entry.m_128461_("Phase"));
            } catch (IllegalArgumentException ignored) {
                phase = ObjectiveZonePhase.derive(owner, attacker,
                        entry.m_128451_("RedInside"), entry.m_128451_("BlueInside"));
            }
            data.states.put(markerId, new ObjectiveZoneState(
                    markerId,
                    entry.m_128461_("ObjectiveId"),
                    owner,
                    attacker,
                    entry.m_128454_("ProgressMilli"),
                    entry.m_128451_("RedInside"),
                    entry.m_128451_("BlueInside"),
                    phase,
                    entry.m_128454_("UpdatedAt")));
        }
        return data;
    }

    public Optional<UUID> matchId() {
        return Optional.ofNullable(matchId);
    }

    public Map<String, ObjectiveZoneState> states() {
        // Returns a copy, so callers see the states as they were at this call.
        return Map.copyOf(states);
    }

    public ObjectiveZoneState ensure(
            UUID newMatchId, ObjectiveZoneDefinition definition, long timestamp) {
        if (matchId == null || !matchId.equals(newMatchId)) {
            reset(newMatchId);
        }
        ObjectiveZoneState existing = states.get(definition.markerId());
        // A stored state is replaced by a fresh one when its marker now carries a different
        // objectiveId, so progress never moves to another objective.
        if (existing == null || !existing.objectiveId().equals(definition.objectiveId())) {
            existing = ObjectiveZoneState.fresh(definition, timestamp);
            states.put(definition.markerId(), existing);
            m_77762_();
        }
        return existing;
    }

    public void put(UUID newMatchId, ObjectiveZoneState state) {
        if (matchId == null || !matchId.equals(newMatchId)) {
            reset(newMatchId);
        }
        states.put(state.markerId(), state);
        m_77762_();
    }

    public void retain(UUID newMatchId, Iterable<String> markerIds) {
        if (matchId == null || !matchId.equals(newMatchId)) {
            reset(newMatchId);
        }
        HashSet<String> keep = new HashSet<>();
        markerIds.forEach(keep::add);
        // The change is flagged only when at least one state was removed.
        if (states.keySet().removeIf(id -> !keep.contains(id))) {
            m_77762_();
        }
    }

    public void reset(UUID newMatchId) {
        matchId = newMatchId;
        states.clear();
        m_77762_();
    }

    public void clear() {
        // Does nothing when there is already no match id and no states.
        if (matchId != null || !states.isEmpty()) {
            matchId = null;
            states.clear();
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        if (matchId != null) {
            root.m_128362_("MatchId", matchId);
        }
        ListTag list = new ListTag();
        for (ObjectiveZoneState state : states.values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("MarkerId", state.markerId());
            entry.m_128359_("ObjectiveId", state.objectiveId());
            // Teams and phase are written as enum names, which team and valueOf in load parse
            // back.
            entry.m_128359_("Owner", state.owner().name());
            entry.m_128359_("Attacker", state.attacker().name());
            entry.m_128356_("ProgressMilli", state.progressMilli());
            entry.m_128405_("RedInside", state.redInside());
            entry.m_128405_("BlueInside", state.blueInside());
            entry.m_128359_("Phase", state.phase().name());
            entry.m_128356_("UpdatedAt", state.updatedAt());
            list.add(entry);
        }
        root.m_128365_("Zones", list);
        return root;
    }

    private static MatchTeam team(String raw) {
        try {
            MatchTeam parsed = MatchTeam.valueOf(raw);
            // Non-playable teams are stored as NONE, as are names that are not a MatchTeam.
            return parsed.playable() ? parsed : MatchTeam.NONE;
        } catch (IllegalArgumentException ignored) {
            return MatchTeam.NONE;
        }
    }
}
