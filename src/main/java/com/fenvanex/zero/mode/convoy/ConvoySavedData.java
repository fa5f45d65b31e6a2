/*
 * Keeps at most one Convoy match state and round-trips it through a compound tag, one key per
 * record component. get builds the instance from saved data, using load when data exists and the
 * no-argument constructor otherwise. Callers then read the state, replace it, or reset it through
 * ensure, set and clear, each of which calls m_77762_ after a change. m_7176_ writes the same keys
 * that load reads, so a key renamed in one place must be renamed in the other.
 */
package com.fenvanex.zero.mode.convoy;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.match.MatchTeam;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Holds the single active Convoy state in the overworld's saved data. */
public final class ConvoySavedData extends SavedData {
    /**
     * Key the data is stored under; changing it leaves existing saves unread and starts from an
     * empty instance.
     */
    private static final String DATA_NAME = "lozariszero_convoy";

    /**
     * Null means no Convoy match is tracked; state() turns this into an empty Optional.
     */
    private ConvoyState state;

    public static ConvoySavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ConvoySavedData::load, ConvoySavedData::new, DATA_NAME);
    }

    public static ConvoySavedData load(CompoundTag root) {
        ConvoySavedData data = new ConvoySavedData();
        // With no MatchId the tag holds no state, which is also what m_7176_ produces for a null
        // state.
        if (!root.m_128441_("MatchId")) {
            return data;
        }
        try {
            // The id is accepted in either the UUID tag form written by m_7176_ or as a string, so
            // both encodings load.
            UUID matchId = root.m_128403_("MatchId") ? root.m_128342_("MatchId") : UUID.fromString(root.m_128461_("MatchId"));
            ConvoyPhase phase = ConvoyPhase.parse(root.m_128461_("Phase")).orElse(ConvoyPhase.ERROR);
            // Older saves have no kind; infer it from whether an object was placed
            String objectKind = root.m_128441_("ObjectKind")
                    ? root.m_128461_("ObjectKind")
                    : root.m_128461_("ObjectDimension").isBlank() ? "none" : "test_core";
            // Arguments are positional and must follow ConvoyState's component order. Missing
            // optional keys take defaults: radius 6.0, carriage and checkpoint indices -1,
            // requested speed ConvoyRules.DEFAULT_TRAIN_SPEED. ControlChangedAt falls back to
            // UpdatedAt.
            data.state = new ConvoyState(
                    matchId, phase, root.m_128461_("ObjectDimension"), root.m_128451_("ObjectX"),
                    root.m_128451_("ObjectY"), root.m_128451_("ObjectZ"),
                    root.m_128441_("ControlRadius") ? root.m_128459_("ControlRadius") : 6.0,
                    objectKind, root.m_128461_("TrainId"), root.m_128461_("CarriageEntityId"), root.m_128461_("TrainName"),
                    root.m_128441_("CarriageIndex") ? root.m_128451_("CarriageIndex") : -1,
                    root.m_128451_("CoreLocalX"), root.m_128451_("CoreLocalY"), root.m_128451_("CoreLocalZ"),
                    root.m_128471_("CoreLocated"),
                    ConvoyDriveCommand.parse(root.m_128461_("DriveCommand")).orElse(ConvoyDriveCommand.STOP),
                    root.m_128441_("RequestedSpeed") ? root.m_128459_("RequestedSpeed") : ConvoyRules.DEFAULT_TRAIN_SPEED,
                    root.m_128459_("ActualSpeed"), root.m_128454_("LastTrainSeenAt"),
                    root.m_128451_("RouteProgressMilli"), root.m_128451_("CurrentSegment"),
                    root.m_128441_("LockedCheckpointIndex") ? root.m_128451_("LockedCheckpointIndex") : -1,
                    root.m_128451_("LockedProgressMilli"), root.m_128461_("LastCheckpointId"),
                    root.m_128451_("CheckpointPauseTicks"),
                    ConvoyControlState.parse(root.m_128461_("ControlState")).orElse(ConvoyControlState.IDLE),
                    root.m_128451_("EscortPlayersInZone"), root.m_128451_("DefensePlayersInZone"), root.m_128451_("EscortSpeedMilli"),
                    root.m_128441_("ControlChangedAt") ? root.m_128454_("ControlChangedAt") : root.m_128454_("UpdatedAt"),
                    readTeam(root.m_128461_("EscortTeam"), MatchTeam.BLUE),
                    readTeam(root.m_128461_("DefenseTeam"), MatchTeam.RED),
                    readTeam(root.m_128461_("Winner"), MatchTeam.NONE), root.m_128471_("Draw"),
                    root.m_128461_("FinishReason"), root.m_128454_("UpdatedAt"));
        } catch (RuntimeException exception) {
            // Any runtime failure while building leaves state null, so a corrupt tag yields an
            // empty instance rather than a failed load.
            FenvanexZero.LOGGER.warn("Ignoring invalid FenvanexZERO Convoy state", exception);
        }
        return data;
    }

    /**
     * Gives callers an Optional instead of the nullable field.
     */
    public Optional<ConvoyState> state() { return Optional.ofNullable(state); }

    /**
     * Returns the stored state when it belongs to matchId. Otherwise it replaces it: with match A
     * stored, ensure(B, t) discards A and stores ConvoyState.fresh(B, t).
     */
    public ConvoyState ensure(UUID matchId, long timestamp) {
        if (state == null || !state.matchId().equals(matchId)) {
            state = ConvoyState.fresh(matchId, timestamp);
            // Only runs when a new state was created, so repeated calls for the same match leave
            // the data unchanged.
            m_77762_();
        }
        return state;
    }

    public void set(ConvoyState value) {
        // Calls m_77762_ even when value equals the current state; null is accepted and acts like
        // clear.
        state = value;
        m_77762_();
    }

    public void clear() {
        // Skips m_77762_ when nothing is stored, so clearing twice has no effect.
        if (state != null) {
            state = null;
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // Writes no keys for a null state, so a later load returns an empty instance.
        if (state == null) {
            return root;
        }
        root.m_128362_("MatchId", state.matchId());
        root.m_128359_("Phase", state.phase().id());
        root.m_128359_("ObjectDimension", state.objectDimension());
        root.m_128405_("ObjectX", state.objectX());
        root.m_128405_("ObjectY", state.objectY());
        root.m_128405_("ObjectZ", state.objectZ());
        root.m_128347_("ControlRadius", state.controlRadius());
        root.m_128359_("ObjectKind", state.objectKind());
        root.m_128359_("TrainId", state.trainId());
        root.m_128359_("CarriageEntityId", state.carriageEntityId());
        root.m_128359_("TrainName", state.trainName());
        root.m_128405_("CarriageIndex", state.carriageIndex());
        root.m_128405_("CoreLocalX", state.coreLocalX());
        root.m_128405_("CoreLocalY", state.coreLocalY());
        root.m_128405_("CoreLocalZ", state.coreLocalZ());
        root.m_128379_("CoreLocated", state.coreLocated());
        root.m_128359_("DriveCommand", state.driveCommand().id());
        root.m_128347_("RequestedSpeed", state.requestedSpeed());
        root.m_128347_("ActualSpeed", state.actualSpeed());
        root.m_128356_("LastTrainSeenAt", state.lastTrainSeenAt());
        root.m_128405_("RouteProgressMilli", state.routeProgressMilli());
        root.m_128405_("CurrentSegment", state.currentSegment());
        root.m_128405_("LockedCheckpointIndex", state.lockedCheckpointIndex());
        root.m_128405_("LockedProgressMilli", state.lockedProgressMilli());
        root.m_128359_("LastCheckpointId", state.lastCheckpointId());
        root.m_128405_("CheckpointPauseTicks", state.checkpointPauseTicks());
        root.m_128359_("ControlState", state.controlState().id());
        root.m_128405_("EscortPlayersInZone", state.escortPlayersInZone());
        root.m_128405_("DefensePlayersInZone", state.defensePlayersInZone());
        root.m_128405_("EscortSpeedMilli", state.escortSpeedMilli());
        root.m_128356_("ControlChangedAt", state.controlChangedAt());
        // Teams are stored by enum name, which readTeam parses back with valueOf.
        root.m_128359_("EscortTeam", state.escortTeam().name());
        root.m_128359_("DefenseTeam", state.defenseTeam().name());
        root.m_128359_("Winner", state.winner().name());
        root.m_128379_("Draw", state.draw());
        root.m_128359_("FinishReason", state.finishReason());
        root.m_128356_("UpdatedAt", state.updatedAt());
        return root;
    }

    /**
     * Parses an enum name and returns fallback when it is unknown or null, since valueOf throws a
     * RuntimeException in both cases. For example "PURPLE" for the winner gives NONE.
     */
    private static MatchTeam readTeam(String raw, MatchTeam fallback) {
        try {
            return MatchTeam.valueOf(raw);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
