/*
 * Persists the single convoy flow state in the server's saved data: halves, first-half benchmark,
 * halftime, overtime and wave timers. load tolerates missing keys by using defaults. m_7176_
 * writes every field plus the current wave interval. ensure, set and clear manage the stored state
 * for the running match.
 */
package com.fenvanex.zero.mode.convoy;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.match.MatchTeam;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class ConvoyFlowSavedData extends SavedData {
    private static final String DATA_NAME = "lozariszero_convoy_flow";
    private ConvoyFlowState state;

    public static ConvoyFlowSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                ConvoyFlowSavedData::load, ConvoyFlowSavedData::new, DATA_NAME);
    }

    public static ConvoyFlowSavedData load(CompoundTag root) {
        ConvoyFlowSavedData data = new ConvoyFlowSavedData();
        // With no MatchId there is no stored flow, and the instance starts empty.
        if (!root.m_128441_("MatchId")) return data;
        try {
            // A MatchId text that is not a valid UUID throws and is caught below. The load then
            // leaves state null rather than failing.
            UUID matchId = root.m_128403_("MatchId") ? root.m_128342_("MatchId") : UUID.fromString(root.m_128461_("MatchId"));
            // A missing WaveIntervalTicks falls back to 160. That differs from the current
            // interval of 600, so the stored wave timers are discarded as well.
            int storedInterval = root.m_128441_("WaveIntervalTicks") ? root.m_128451_("WaveIntervalTicks") : 160;
            int redWaveTicks = root.m_128441_("RedWaveTicks") ? root.m_128451_("RedWaveTicks") : ConvoyFlowRules.WAVE_INTERVAL_TICKS;
            int blueWaveTicks = root.m_128441_("BlueWaveTicks") ? root.m_128451_("BlueWaveTicks") : ConvoyFlowRules.WAVE_INTERVAL_TICKS;
            // Wave timers saved under a different interval are reset to a full 600 ticks instead
            // of being kept.
            if (storedInterval != ConvoyFlowRules.WAVE_INTERVAL_TICKS) {
                redWaveTicks = ConvoyFlowRules.WAVE_INTERVAL_TICKS;
                blueWaveTicks = ConvoyFlowRules.WAVE_INTERVAL_TICKS;
            }

            // A missing Half reads as 1. An unknown or missing team name falls back to BLUE
            // escorting and RED defending.
            data.state = new ConvoyFlowState(
                    matchId,
                    root.m_128441_("Half") ? root.m_128451_("Half") : 1,
                    readTeam(root.m_128461_("EscortTeam"), MatchTeam.BLUE),
                    readTeam(root.m_128461_("DefenseTeam"), MatchTeam.RED),
                    root.m_128451_("FirstHalfProgressMilli"),
                    root.m_128451_("FirstHalfRemainingTicks"),
                    root.m_128471_("FirstHalfDelivered"),
                    root.m_128471_("ReturningToStart"),
                    root.m_128451_("HalftimeTicks"),
                    root.m_128471_("OvertimeActive"),
                    root.m_128451_("OvertimeTicksRemaining"),
                    redWaveTicks,
                    blueWaveTicks,
                    root.m_128454_("UpdatedAt"));
        } catch (RuntimeException exception) {
            FenvanexZero.LOGGER.warn("Ignoring invalid FenvanexZERO Convoy flow state", exception);
        }
        return data;
    }

    public Optional<ConvoyFlowState> state() { return Optional.ofNullable(state); }

    public ConvoyFlowState ensure(UUID matchId, long timestamp) {
        // A flow stored for another match is replaced by a fresh first-half state.
        if (state == null || !state.matchId().equals(matchId)) {
            state = ConvoyFlowState.fresh(matchId, timestamp);
            m_77762_();
        }
        return state;
    }

    public void set(ConvoyFlowState value) { state = value; m_77762_(); }
    public void clear() { if (state != null) { state = null; m_77762_(); } }

    @Override public CompoundTag m_7176_(CompoundTag root) {
        // An empty instance writes nothing, so reloading it yields no state.
        if (state == null) return root;
        root.m_128362_("MatchId", state.matchId());
        root.m_128405_("Half", state.half());
        root.m_128359_("EscortTeam", state.escortTeam().name());
        root.m_128359_("DefenseTeam", state.defenseTeam().name());
        root.m_128405_("FirstHalfProgressMilli", state.firstHalfProgressMilli());
        root.m_128405_("FirstHalfRemainingTicks", state.firstHalfRemainingTicks());
        root.m_128379_("FirstHalfDelivered", state.firstHalfDelivered());
        root.m_128379_("ReturningToStart", state.returningToStart());
        root.m_128405_("HalftimeTicks", state.halftimeTicks());
        root.m_128379_("OvertimeActive", state.overtimeActive());
        root.m_128405_("OvertimeTicksRemaining", state.overtimeTicksRemaining());
        root.m_128405_("RedWaveTicks", state.redWaveTicks());
        root.m_128405_("BlueWaveTicks", state.blueWaveTicks());
        // Stores the interval in force so that load can tell whether the saved wave timers use it.
        root.m_128405_("WaveIntervalTicks", ConvoyFlowRules.WAVE_INTERVAL_TICKS);
        root.m_128356_("UpdatedAt", state.updatedAt());
        return root;
    }

    /**
     * If valueOf fails on a null or unknown name, the fallback team is returned.
     */
    private static MatchTeam readTeam(String raw, MatchTeam fallback) {
        try { return MatchTeam.valueOf(raw); } catch (RuntimeException ignored) { return fallback; }
    }
}
