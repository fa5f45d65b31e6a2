/*
 * Persists the current convoy capture state in the server's saved data under a single name, so
 * progress and ownership survive a restart. load rebuilds the state from the tag keys that m_7176_
 * writes. ensure, set and clear change the held state and call m_77762_ whenever they replace or
 * drop it.
 */
package com.fenvanex.zero.mode.convoy;

import com.fenvanex.zero.FenvanexZero;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class ConvoyCaptureSavedData extends SavedData {
    private static final String DATA_NAME = "lozariszero_convoy_capture";
    private ConvoyCaptureState state;

    public static ConvoyCaptureSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ConvoyCaptureSavedData::load, ConvoyCaptureSavedData::new, DATA_NAME);
    }

    public static ConvoyCaptureSavedData load(CompoundTag root) {
        ConvoyCaptureSavedData data = new ConvoyCaptureSavedData();
        // Without a MatchId the instance starts empty, and state() returns an empty Optional.
        if (!root.m_128441_("MatchId")) return data;
        try {
            // Accepts the UUID in either stored form. A text value that is not a valid UUID
            // throws; the exception is logged below and state stays null.
            UUID matchId = root.m_128403_("MatchId") ? root.m_128342_("MatchId") : UUID.fromString(root.m_128461_("MatchId"));
            data.state = new ConvoyCaptureState(matchId, root.m_128451_("ProgressMilli"), root.m_128471_("DefenseControlled"), root.m_128451_("OwnershipLockTicks"), root.m_128454_("UpdatedAt"));
        } catch (RuntimeException exception) { FenvanexZero.LOGGER.warn("Ignoring invalid FenvanexZERO Convoy capture state", exception); }
        return data;
    }

    public Optional<ConvoyCaptureState> state() { return Optional.ofNullable(state); }

    public ConvoyCaptureState ensure(UUID matchId, long timestamp) {
        // A state left over from another match is discarded and replaced by a fresh one at
        // progress 0.
        if (state == null || !state.matchId().equals(matchId)) {
            state = ConvoyCaptureState.fresh(matchId, timestamp);
            m_77762_();
        }
        return state;
    }

    public void set(ConvoyCaptureState value) { state = value; m_77762_(); }
    public void clear() { if (state != null) { state = null; m_77762_(); } }
    @Override public CompoundTag m_7176_(CompoundTag root) {
        if (state == null) return root;
        root.m_128362_("MatchId", state.matchId());
        root.m_128405_("ProgressMilli", state.progressMilli());
        root.m_128379_("DefenseControlled", state.defenseControlled());
        root.m_128405_("OwnershipLockTicks", state.ownershipLockTicks());
        root.m_128356_("UpdatedAt", state.updatedAt());
        return root;
    }
}
