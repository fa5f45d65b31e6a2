/*
 * Holds at most one RoundState and one force-test match id for the server, converting both to and
 * from a CompoundTag. get fetches or creates the object by DATA_NAME through load and the
 * no-argument constructor. Callers then read with state and replace it with ensure or set, and
 * m_7176_ writes the same keys that load reads. Every field change is followed by m_77762_;
 * ensure, setForceTest and clear skip that call when nothing changes.
 */
package com.fenvanex.zero.mode.round;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.match.MatchTeam;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Round state and force-test flag, stored with the overworld's saved data. */
public final class RoundSavedData extends SavedData {
    private static final String DATA_NAME = "lozariszero_rounds";

    private RoundState state;
    /**
     * Kept at the root, outside State, so it still loads when the state fails to parse.
     */
    private UUID forceTestMatchId;

    public static RoundSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                RoundSavedData::load, RoundSavedData::new, DATA_NAME);
    }

    public static RoundSavedData load(CompoundTag root) {
        RoundSavedData data = new RoundSavedData();
        if (root.m_128403_("ForceTestMatchId")) {
            data.forceTestMatchId = root.m_128342_("ForceTestMatchId");
        }
        // 10 is the NBT compound tag type
        if (!root.m_128425_("State", 10)) {
            return data;
        }
        // Any runtime failure while reading the State tag leaves state null but keeps the
        // force-test id read above.
        try {
            CompoundTag tag = root.m_128469_("State");
            // When the m_128403_ check fails, the id is parsed as a string; a blank or malformed
            // one makes UUID.fromString throw into the catch.
            UUID matchId = tag.m_128403_("MatchId")
                    ? tag.m_128342_("MatchId") : UUID.fromString(tag.m_128461_("MatchId"));
            // The RoundState constructor clamps negative saved counts to 0 and replaces unplayable
            // teams; a blank PausedFrom, which is what gets written for null, reads back as null.
            data.state = new RoundState(
                    matchId,
                    RoundPhase.fromId(tag.m_128461_("Phase")),
                    tag.m_128461_("PausedFrom").isBlank() ? null : RoundPhase.fromId(tag.m_128461_("PausedFrom")),
                    tag.m_128451_("RoundNumber"),
                    tag.m_128451_("CompletedRounds"),
                    tag.m_128451_("RedRounds"),
                    tag.m_128451_("BlueRounds"),
                    readTeam(tag.m_128461_("Attackers"), MatchTeam.RED),
                    readTeam(tag.m_128461_("Defenders"), MatchTeam.BLUE),
                    tag.m_128451_("PhaseTicks"),
                    tag.m_128451_("RoundTicks"),
                    readTeam(tag.m_128461_("RoundWinner"), MatchTeam.NONE),
                    tag.m_128461_("EndReason"),
                    tag.m_128471_("HalftimeCompleted"),
                    tag.m_128471_("Interrupted"),
                    readUuidSet(tag.m_128437_("Alive", 10)),
                    readUuidSet(tag.m_128437_("Eliminated", 10)),
                    tag.m_128454_("UpdatedAt"));
        } catch (RuntimeException exception) {
            FenvanexZero.LOGGER.warn("Ignoring invalid FenvanexZERO round state", exception);
        }
        return data;
    }

    public Optional<RoundState> state() {
        return Optional.ofNullable(state);
    }

    /**
     * Replaces the state with a fresh WAITING one when none exists or it belongs to another match,
     * so ensure(B, t) discards a stored state for match A; otherwise the existing state is
     * returned unchanged.
     */
    public RoundState ensure(UUID matchId, long timestamp) {
        if (state == null || !state.matchId().equals(matchId)) {
            state = RoundState.fresh(matchId, timestamp);
            m_77762_();
        }
        return state;
    }

    public void set(RoundState value) {
        state = value;
        m_77762_();
    }

    public boolean forceTest(UUID matchId) {
        return matchId != null && matchId.equals(forceTestMatchId);
    }

    /**
     * Disabling sets the flag to null whatever id is passed, so setForceTest(B, false) also clears
     * a flag held for match A.
     */
    public void setForceTest(UUID matchId, boolean enabled) {
        UUID value = enabled ? matchId : null;
        if (Objects.equals(forceTestMatchId, value)) {
            return;
        }
        forceTestMatchId = value;
        m_77762_();
    }

    public void clear() {
        if (state != null || forceTestMatchId != null) {
            state = null;
            forceTestMatchId = null;
            m_77762_();
        }
    }

    /**
     * Writes the keys that load reads; PausedFrom is an empty string for null, and teams are
     * stored by enum name so readTeam can use valueOf.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        if (forceTestMatchId != null) {
            root.m_128362_("ForceTestMatchId", forceTestMatchId);
        }
        if (state == null) {
            return root;
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("MatchId", state.matchId());
        tag.m_128359_("Phase", state.phase().id());
        tag.m_128359_("PausedFrom", state.pausedFrom() == null ? "" : state.pausedFrom().id());
        tag.m_128405_("RoundNumber", state.roundNumber());
        tag.m_128405_("CompletedRounds", state.completedRounds());
        tag.m_128405_("RedRounds", state.redRounds());
        tag.m_128405_("BlueRounds", state.blueRounds());
        tag.m_128359_("Attackers", state.attackers().name());
        tag.m_128359_("Defenders", state.defenders().name());
        tag.m_128405_("PhaseTicks", state.phaseTicks());
        tag.m_128405_("RoundTicks", state.roundTicks());
        tag.m_128359_("RoundWinner", state.roundWinner().name());
        tag.m_128359_("EndReason", state.endReason());
        tag.m_128379_("HalftimeCompleted", state.halftimeCompleted());
        tag.m_128379_("Interrupted", state.interrupted());
        tag.m_128365_("Alive", writeUuidSet(state.alive()));
        tag.m_128365_("Eliminated", writeUuidSet(state.eliminated()));
        tag.m_128356_("UpdatedAt", state.updatedAt());
        root.m_128365_("State", tag);
        return root;
    }

    /**
     * Unknown or blank names make valueOf throw and return the fallback, as does a parsed team
     * that isn't playable; for RoundWinner the fallback is NONE.
     */
    private static MatchTeam readTeam(String raw, MatchTeam fallback) {
        try {
            MatchTeam team = MatchTeam.valueOf(raw);
            return team.playable() ? team : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * An entry lacking Id is skipped rather than failing the load.
     */
    private static Set<UUID> readUuidSet(ListTag list) {
        LinkedHashSet<UUID> result = new LinkedHashSet<>();
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.m_128728_(index);
            if (entry.m_128403_("Id")) {
                result.add(entry.m_128342_("Id"));
            }
        }
        return result;
    }

    private static ListTag writeUuidSet(Set<UUID> values) {
        ListTag list = new ListTag();
        for (UUID value : values) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", value);
            list.add(entry);
        }
        return list;
    }
}
