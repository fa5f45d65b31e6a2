/*
 * Pushes HUD snapshots and allied-outline lists from the server to each player, throttled by a
 * tick counter and deduplicated by per-player hashes. On every fifth `tick` it rebuilds both
 * payloads for each player and sends only those whose hash differs from the last one sent; every
 * fortieth tick it forces sending. `build` gathers data from the match, arena, combat, spawn,
 * mode, class and ready managers, while `buildTeamOutlines` picks the viewer's living allies. The
 * hash maps and counters are shared state, reached only through the synchronized public methods.
 */
package com.fenvanex.zero.hud;

import com.fenvanex.zero.arena.ArenaRuntime;
import com.fenvanex.zero.arena.ArenaRuntimeRegistry;
import com.fenvanex.zero.awareness.AllyMarkerRules;
import com.fenvanex.zero.combat.CombatManager;
import com.fenvanex.zero.combat.CombatPlayerStats;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.runtime.ModeHudState;
import com.fenvanex.zero.mode.runtime.ModeManager;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.playerclass.ClassManager;
import com.fenvanex.zero.playerclass.PlayerClassDefinition;
import com.fenvanex.zero.ready.ReadyManager;
import com.fenvanex.zero.ready.ReadySnapshot;
import com.fenvanex.zero.spawn.PlayerSpawnState;
import com.fenvanex.zero.spawn.SpawnLifeState;
import com.fenvanex.zero.spawn.SpawnManager;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class HudSyncManager {
    private static final HudSyncManager INSTANCE = new HudSyncManager();
    private static final int UPDATE_INTERVAL_TICKS = 5;
    /**
     * The heartbeat is checked only on update ticks, so it fires every 40 ticks only while 40 is a
     * multiple of UPDATE_INTERVAL_TICKS; 40 % 5 == 0.
     */
    private static final int HEARTBEAT_INTERVAL_TICKS = 40;

    /**
     * Last hash sent to each player, by player id. A missing entry means the next send goes
     * through even when it is not forced.
     */
    private final Map<UUID, Integer> lastContentHashes = new HashMap<>();
    private final Map<UUID, Integer> lastTeamOutlineHashes = new HashMap<>();
    private int ticks;
    /**
     * Shared across all players and incremented before each HUD send. The first send after
     * `initialize` therefore carries 1, and one player's numbers rise with gaps.
     */
    private long sequence;

    public static HudSyncManager get() {
        return INSTANCE;
    }

    /**
     * Clears the caches and counters, then force-sends to every player so clients start from the
     * server's current state.
     */
    public synchronized void initialize(MinecraftServer server) {
        lastContentHashes.clear();
        lastTeamOutlineHashes.clear();
        ticks = 0;
        sequence = 0L;
        syncAll(server, true);
    }

    /**
     * `sequence` is kept, so numbering continues until the next `initialize` resets it.
     */
    public synchronized void shutdown(MinecraftServer server) {
        lastContentHashes.clear();
        lastTeamOutlineHashes.clear();
        ticks = 0;
    }

    public synchronized void tick(MinecraftServer server) {
        ticks++;
        // Ticks 5, 10 and 15 sync; ticks 40 and 80 also count as heartbeats.
        if (ticks % UPDATE_INTERVAL_TICKS != 0) return;

        // Periodically resend even unchanged state so clients can recover from missed packets.
        boolean heartbeat = ticks % HEARTBEAT_INTERVAL_TICKS == 0;
        syncAll(server, heartbeat);
    }

    /**
     * Sends to one player, forced, and also updates that player's cached hashes. It does nothing
     * when `m_20194_()` yields null.
     */
    public synchronized void syncNow(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        send(player, build(server, player), true);
        sendTeamOutlines(player, buildTeamOutlines(server, player), true);
    }

    public synchronized void syncAllNow(MinecraftServer server) {
        if (server == null) return;
        syncAll(server, true);
    }

    /**
     * Removing the hashes means a player who rejoins gets the next payload even if it is
     * unchanged.
     */
    public synchronized void playerDisconnected(UUID playerId) {
        lastContentHashes.remove(playerId);
        lastTeamOutlineHashes.remove(playerId);
    }

    private void syncAll(MinecraftServer server, boolean force) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            send(player, build(server, player), force);
            sendTeamOutlines(player, buildTeamOutlines(server, player), force);
        }
    }

    /**
     * `previous == hash` unboxes the Integer, so it compares values, not references. The hash is
     * recorded before the packet goes out.
     */
    private void send(ServerPlayer player, HudSnapshot content, boolean force) {
        int hash = content.contentHash();
        Integer previous = lastContentHashes.get(player.m_20148_());
        if (!force && previous != null && previous == hash) return;
        lastContentHashes.put(player.m_20148_(), hash);
        // The sequence is attached after hashing; because `contentHash` ignores it, the number
        // cannot defeat deduplication.
        FenvanexZeroNetwork.sendHud(player, content.withSequence(++sequence));
    }

    private void sendTeamOutlines(ServerPlayer player, TeamOutlineState state, boolean force) {
        // A List hash depends on element order, which is why `buildTeamOutlines` sorts the ids.
        int hash = Objects.hash(state.enabled(), state.redIds(), state.blueIds());
        Integer previous = lastTeamOutlineHashes.get(player.m_20148_());
        if (!force && previous != null && previous == hash) return;
        lastTeamOutlineHashes.put(player.m_20148_(), hash);
        FenvanexZeroNetwork.sendTeamOutlines(player, state.enabled(), state.redIds(), state.blueIds());
    }

    /**
     * Outlines are disabled when there is no session, the phase is not running, or the viewer is
     * not a participant on a playable team.
     */
    private TeamOutlineState buildTeamOutlines(MinecraftServer server, ServerPlayer viewer) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session == null || !session.phase().running()) return TeamOutlineState.disabled();
        MatchMember member = session.member(viewer.m_20148_()).orElse(null);
        if (member == null || member.role() != MatchRole.PARTICIPANT || !member.team().playable()) {
            return TeamOutlineState.disabled();
        }

        // Keeps participants on playable teams for whom `m_11259_` yields non-null and whose life
        // state is ALIVE or PROTECTED. A participant with no spawn state counts as living because
        // of `orElse(true)`.
        List<MatchMember> livingParticipants = session.roster().stream()
                .filter(candidate -> candidate.role() == MatchRole.PARTICIPANT)
                .filter(candidate -> candidate.team().playable())
                .filter(candidate -> server.m_6846_().m_11259_(candidate.playerId()) != null)
                .filter(candidate -> SpawnManager.get().state(server, candidate.playerId())
                        .map(state -> state.state() == SpawnLifeState.ALIVE || state.state() == SpawnLifeState.PROTECTED)
                        .orElse(true))
                .toList();
        // Sorting by the UUID string gives the same set the same order each tick, keeping the hash
        // at `sendTeamOutlines` stable.
        List<UUID> alliedIds = livingParticipants.stream()
                .filter(candidate -> AllyMarkerRules.isAlliedTarget(
                        viewer.m_20148_(), member.team(), candidate.playerId(), candidate.team()))
                .map(MatchMember::playerId)
                .sorted(Comparator.comparing(UUID::toString))
                .toList();
        // Allies go only into the viewer's own team slot: a RED viewer gets redIds = allies and
        // blueIds empty. A playable team other than RED or BLUE gets both lists empty, with
        // enabled still true.
        List<UUID> redIds = member.team() == MatchTeam.RED ? alliedIds : List.of();
        List<UUID> blueIds = member.team() == MatchTeam.BLUE ? alliedIds : List.of();
        return new TeamOutlineState(true, redIds, blueIds);
    }

    /**
     * Returns `hidden(0)` when there is no session or the player is not a member. The 0 sequence,
     * like the 0L below, is replaced in `send`.
     */
    private HudSnapshot build(MinecraftServer server, ServerPlayer player) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session == null) return HudSnapshot.hidden(0);
        MatchMember member = session.member(player.m_20148_()).orElse(null);
        if (member == null) return HudSnapshot.hidden(0);

        // The session's mapId is used unless the arena runtime exists and has a non-blank
        // displayName.
        ArenaRuntime runtime = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        String mapName = session.mapId();
        if (runtime != null && runtime.metadata().displayName != null && !runtime.metadata().displayName.isBlank()) {
            mapName = runtime.metadata().displayName;
        }

        // Missing stats fall back to an empty record, so the HUD shows zeros rather than failing.
        CombatPlayerStats stats = CombatManager.get().stats(server, player.m_20148_())
                .orElseGet(() -> CombatPlayerStats.empty(player.m_20148_(), player.m_36316_().getName()));
        PlayerSpawnState spawn = SpawnManager.get().state(server, player.m_20148_()).orElse(null);
        // With no spawn state, a spectator member counts as SPECTATING and anyone else as ALIVE,
        // and lifeTicks is 0.
        SpawnLifeState lifeState = spawn == null
                ? (member.role() == MatchRole.SPECTATOR ? SpawnLifeState.SPECTATING : SpawnLifeState.ALIVE)
                : spawn.state();
        int lifeTicks = spawn == null ? 0 : spawn.ticksRemaining();
        ModeHudState modeHud = ModeManager.get().hudState(server, session, player.m_20148_());
        // Countdown uses countdownTicks. Round-based modes show the search_destroy bomb fuse when
        // it is positive, otherwise round_ticks in the "active" state and phase_ticks in any other
        // state. Convoy in overtime shows overtime_ticks, and everything else shows
        // remainingTicks. Example: search_destroy, active, bomb_fuse_ticks 120, round_ticks 900
        // gives 120. Absent counters read as 0.
        int timerTicks;
        if (session.phase() == MatchPhase.COUNTDOWN) {
            timerTicks = session.countdownTicks();
        } else if (session.mode().roundBased()) {
            int bombFuse = modeHud.counters().getOrDefault("bomb_fuse_ticks", 0);
            timerTicks = "search_destroy".equals(modeHud.runtimeId()) && bombFuse > 0
                    ? bombFuse
                    : ("active".equals(modeHud.stateId())
                    ? modeHud.counters().getOrDefault("round_ticks", 0)
                    : modeHud.counters().getOrDefault("phase_ticks", 0));
        } else if ("convoy".equals(modeHud.runtimeId()) && modeHud.overtime()) {
            timerTicks = modeHud.counters().getOrDefault("overtime_ticks", 0);
        } else {
            timerTicks = session.remainingTicks();
        }
        boolean overtime = modeHud.overtime();
        // A participant whose spawn state is SPECTATING is also treated as a spectator.
        boolean spectator = member.role() == MatchRole.SPECTATOR || lifeState == SpawnLifeState.SPECTATING;
        PlayerClassDefinition playerClass = ClassManager.get().selected(server, player.m_20148_()).orElse(null);
        String classId = playerClass == null ? "" : playerClass.id();
        String className = playerClass == null ? "" : playerClass.displayName();
        ReadySnapshot ready = ReadyManager.get().snapshot(server, session, player.m_20148_());

        return new HudSnapshot(
                true, 0L, session.id().toString(), mapName, session.mode().displayName(), session.phase().commandName(),
                member.team().commandName(), classId, className, session.redScore(), session.blueScore(),
                session.mode().scoreLimit(), timerTicks, stats.kills(), stats.deaths(), stats.assists(),
                stats.currentStreak(), lifeState.id(), lifeTicks, overtime, spectator,
                ready.ready(), ready.readyCount(), ready.connectedParticipants(), ready.requiredReady(),
                ready.autoStartEnabled(), modeHud);
    }

    private HudSyncManager() {
    }

    /**
     * Null lists become empty and others are copied with `List.copyOf`, so later changes to the
     * caller's list do not alter the state.
     */
    private record TeamOutlineState(boolean enabled, List<UUID> redIds, List<UUID> blueIds) {
        private TeamOutlineState {
            redIds = redIds == null ? List.of() : List.copyOf(redIds);
            blueIds = blueIds == null ? List.of() : List.copyOf(blueIds);
        }

        private static TeamOutlineState disabled() {
            return new TeamOutlineState(false, List.of(), List.of());
        }
    }
}
