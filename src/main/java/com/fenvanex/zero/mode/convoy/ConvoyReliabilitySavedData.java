/*
 * Stores one ConvoyReliabilityState in the overworld's saved data under DATA_NAME, so the counters
 * outlive a restart. get reads the stored instance through load, or creates an empty one. The
 * ensure, set and clear methods change the state and call m_77762_, and m_7176_ writes the fields
 * back out under the same keys that load reads. A null state means no match is being tracked; in
 * that case nothing is written and load returns an empty holder.
 */
package com.fenvanex.zero.mode.convoy;

import com.fenvanex.zero.FenvanexZero;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists Convoy reliability counters in the overworld saved data.
 */
public final class ConvoyReliabilitySavedData extends SavedData {

    private static final String DATA_NAME = "lozariszero_convoy_reliability";

    /**
     * Null until ensure or set runs, or when the stored data lacks MatchId or fails to parse.
     */
    private ConvoyReliabilityState state;

    public static ConvoyReliabilitySavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                ConvoyReliabilitySavedData::load, ConvoyReliabilitySavedData::new, DATA_NAME);
    }

    /**
     * With no MatchId key, the result stays empty.
     */
    public static ConvoyReliabilitySavedData load(CompoundTag root) {
        ConvoyReliabilitySavedData data = new ConvoyReliabilitySavedData();
        if (!root.m_128441_("MatchId")) return data;
        try {
            // Both stored forms of MatchId are accepted: the native UUID form when m_128403_
            // reports it, or otherwise a string parsed with UUID.fromString.
            UUID matchId = root.m_128403_("MatchId")
                    ? root.m_128342_("MatchId") : UUID.fromString(root.m_128461_("MatchId"));
            data.state = new ConvoyReliabilityState(
                    matchId,
                    root.m_128461_("BootId"),
                    root.m_128451_("MissingTrainTicks"),
                    root.m_128451_("StalledTrainTicks"),
                    root.m_128451_("HealthyTicks"),
                    root.m_128451_("RecoveryAttempts"),
                    root.m_128451_("RecoveryCooldownTicks"),
                    root.m_128471_("TechnicalPause"),
                    root.m_128451_("TechnicalPauseTicks"),
                    root.m_128471_("RestartRecoveryRequired"),
                    root.m_128461_("IssueCode"),
                    root.m_128461_("IssueDetail"),
                    root.m_128454_("LastHealthyAt"),
                    root.m_128454_("LastRecoveryAt"),
                    root.m_128454_("UpdatedAt"));
        } catch (RuntimeException exception) {
            // A bad string makes UUID.fromString throw. The exception is logged, and the state is
            // left null, so the data loads as empty.
            FenvanexZero.LOGGER.warn(
                    "Ignoring invalid FenvanexZERO Convoy reliability state", exception);
        }
        return data;
    }

    public Optional<ConvoyReliabilityState> state() {
        return Optional.ofNullable(state);
    }

    /**
     * When the tracked match differs from matchId or nothing is stored, fresh counters replace the
     * old ones. For the same match the stored counters are kept and bootId is not updated.
     */
    public ConvoyReliabilityState ensure(UUID matchId, String bootId, long currentTick) {
        if (state == null || !state.matchId().equals(matchId)) {
            state = ConvoyReliabilityState.fresh(matchId, bootId, currentTick);
            m_77762_();
        }
        return state;
    }

    public void set(ConvoyReliabilityState value) {
        this.state = value;
        m_77762_();
    }

    /**
     * m_77762_ is called only when something was actually removed.
     */
    public void clear() {
        if (state != null) {
            state = null;
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // An empty state writes nothing, so the next load sees no MatchId.
        if (state == null) return root;
        root.m_128362_("MatchId", state.matchId());
        root.m_128359_("BootId", state.bootId());
        root.m_128405_("MissingTrainTicks", state.missingTrainTicks());
        root.m_128405_("StalledTrainTicks", state.stalledTrainTicks());
        root.m_128405_("HealthyTicks", state.healthyTicks());
        root.m_128405_("RecoveryAttempts", state.recoveryAttempts());
        root.m_128405_("RecoveryCooldownTicks", state.recoveryCooldownTicks());
        root.m_128379_("TechnicalPause", state.technicalPause());
        root.m_128405_("TechnicalPauseTicks", state.technicalPauseTicks());
        root.m_128379_("RestartRecoveryRequired", state.restartRecoveryRequired());
        root.m_128359_("IssueCode", state.issueCode());
        root.m_128359_("IssueDetail", state.issueDetail());
        root.m_128356_("LastHealthyAt", state.lastHealthyAt());
        root.m_128356_("LastRecoveryAt", state.lastRecoveryAt());
        root.m_128356_("UpdatedAt", state.updatedAt());
        return root;
    }
}
