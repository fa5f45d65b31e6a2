/*
 * Singleton that resets match-wide server and client state at set points: before a new session,
 * when a match finishes, after a failed start, when a session is released, and for a single
 * released member. Each entry point calls other managers in a fixed order, wrapping most calls in
 * safe so a failing step is logged and the later steps still run. It then clears shared transient
 * state and sends each listed player a reset packet whose scope says how much the client should
 * drop. The public methods are synchronized on the one instance, so two of these sequences never
 * interleave.
 */
package com.fenvanex.zero.stability;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.arena.ArenaManager;
import com.fenvanex.zero.arena.ArenaRecord;
import com.fenvanex.zero.arena.ArenaSavedData;
import com.fenvanex.zero.arena.ArenaState;
import com.fenvanex.zero.combat.CombatManager;
import com.fenvanex.zero.equipment.ModeEquipmentManager;
import com.fenvanex.zero.hud.HudSyncManager;
import com.fenvanex.zero.match.MatchMovementLockManager;
import com.fenvanex.zero.match.MatchSavedData;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.TeamScoreboardService;
import com.fenvanex.zero.mode.convoy.ConvoyManager;
import com.fenvanex.zero.mode.convoy.ConvoyRules;
import com.fenvanex.zero.mode.convoy.map.ConvoyModeMaterializer;
import com.fenvanex.zero.mode.runtime.ModeManager;
import com.fenvanex.zero.movement.CompetitiveMovementManager;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.network.packet.MatchIntegrityResetPacket;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.objective.ObjectiveVisualizationManager;
import com.fenvanex.zero.ready.ReadyManager;
import com.fenvanex.zero.results.MatchResultsManager;
import com.fenvanex.zero.rotation.vote.RotationVotingManager;
import com.fenvanex.zero.spawn.SpawnManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MatchIntegrityManager {
    /**
     * The only instance; the private constructor keeps callers on get().
     */
    private static final MatchIntegrityManager INSTANCE = new MatchIntegrityManager();

    public static MatchIntegrityManager get() {
        return INSTANCE;
    }

    /**
     * Refuses to run while saved match data still holds a session, so old runtimes are wiped only
     * when no session is stored; the previous session must be released first.
     */
    public synchronized void prepareForNewSession(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Throws instead of returning, so a caller that skipped releaseSession gets an exception
        // rather than a silent no-op.
        if (MatchSavedData.get(server).session().isPresent()) {
            throw new IllegalStateException("Cannot prepare a new match while a session still exists");
        }
        safe("clear old mode runtimes", () -> ModeManager.get().clear(server));
        safe("clear old combat state", () -> CombatManager.get().clear(server));
        safe("clear old ready state", () -> ReadyManager.get().sessionRemoved(server));
        // Not wrapped in safe: an exception here reaches the caller and the per-player loop below
        // does not run.
        clearTransientServerState();
        // For each player from server.m_6846_().m_11314_(), team scoreboard entries are cleared
        // before the NEW_SESSION reset is sent; clearPlayer is not wrapped in safe either.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            TeamScoreboardService.clearPlayer(server, player);
            FenvanexZeroNetwork.sendMatchIntegrityReset(
                    player,
                    MatchIntegrityResetPacket.ResetScope.NEW_SESSION
            );
        }
    }

    /**
     * Clears only transient state and sends FINISHED; spawns, equipment, the arena and the saved
     * session are left untouched, and the session argument is only null-checked.
     */
    public synchronized void matchFinished(MinecraftServer server, MatchSession session) {
        if (server == null || session == null) {
            return;
        }
        clearTransientServerState();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            FenvanexZeroNetwork.sendMatchIntegrityReset(
                    player,
                    MatchIntegrityResetPacket.ResetScope.FINISHED
            );
            // The HUD sync follows the reset packet for each player, in that order.
            HudSyncManager.get().syncNow(player);
        }
    }

    /**
     * Undoes a partly started match: spawns and equipment go through the same finishMatch calls
     * releaseSession uses, and the arena is deactivated only if it reached ACTIVE. Saved match
     * data is not cleared here, and clients get NEW_SESSION rather than FINISHED.
     */
    public synchronized void rollbackFailedStart(MinecraftServer server, MatchSession session) {
        if (server == null || session == null) {
            return;
        }
        safe("restore spawn state after failed start", () ->
                SpawnManager.get().finishMatch(server, session));
        safe("restore equipment after failed start", () ->
                ModeEquipmentManager.get().finishMatch(server, session));
        // A missing arena record becomes null, which skips deactivation.
        ArenaRecord arena = ArenaSavedData.get(server).get(session.arenaId()).orElse(null);
        if (arena != null && arena.state() == ArenaState.ACTIVE) {
            safe("deactivate arena after failed start", () ->
                    ArenaManager.deactivate(server, session.arenaId()));
        }
        clearTransientServerState();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            FenvanexZeroNetwork.sendMatchIntegrityReset(
                    player,
                    MatchIntegrityResetPacket.ResetScope.NEW_SESSION
            );
            HudSyncManager.get().syncNow(player);
        }
    }

    /**
     * Sends FULL_RESET to just this player and syncs their HUD; no server-side state changes.
     */
    public synchronized void memberReleased(ServerPlayer player) {
        if (player == null) {
            return;
        }
        FenvanexZeroNetwork.sendMatchIntegrityReset(
                player,
                MatchIntegrityResetPacket.ResetScope.FULL_RESET
        );
        HudSyncManager.get().syncNow(player);
    }

    /**
     * Full teardown of a stored session: spawns and equipment are restored before the arena is
     * deactivated, and the saved session is dropped only after the mode runtime and scoreboard
     * roster are cleared.
     */
    public synchronized void releaseSession(
            MinecraftServer server,
            MatchSession session,
            ReleaseKind kind
    ) {
        if (server == null || session == null) {
            return;
        }
        // A null kind is treated as FULL_RESET: preservePostMatch is false and ejectPlayers is
        // true, so results and votes are cleared, players are ejected, and clients receive
        // FULL_RESET.
        ReleaseKind resolved = kind == null ? ReleaseKind.FULL_RESET : kind;
        safe("restore match spawns", () ->
                SpawnManager.get().finishMatch(server, session));
        safe("restore match equipment", () ->
                ModeEquipmentManager.get().finishMatch(server, session));

        // Looked up once, before deactivation; the eject check below uses this same record.
        ArenaRecord arena = ArenaSavedData.get(server).get(session.arenaId()).orElse(null);
        if (arena != null && arena.state() == ArenaState.ACTIVE) {
            safe("deactivate match arena", () ->
                    ArenaManager.deactivate(server, session.arenaId()));
        }
        // Ejects whenever the record exists, even if the arena was not ACTIVE and so was not
        // deactivated above.
        if (resolved.ejectPlayers() && arena != null) {
            safe("eject players from arena", () ->
                    ArenaManager.eject(server, session.arenaId()));
        }
        // Convoy cleanup runs only for modes that ConvoyRules.supports accepts; the map layer is
        // cancelled before the Convoy runtime is released.
        if (ConvoyRules.supports(session.mode())) {
            safe("remove Convoy map layer", () ->
                    ConvoyModeMaterializer.cancel(server, session.arenaId(), true));
            safe("release Convoy runtime state", () ->
                    ConvoyManager.get().releaseRuntime(server));
        }
        safe("clear mode runtime", () -> ModeManager.get().clear(server));
        safe("clear managed scoreboard roster", () ->
                TeamScoreboardService.clearRoster(server, session));
        // Not wrapped in safe, so an exception here stops every later step, including the packets
        // sent below.
        MatchSavedData.get(server).clear();

        safe("clear combat state", () -> CombatManager.get().clear(server));
        safe("clear ready state", () -> ReadyManager.get().sessionRemoved(server));
        // FLOW keeps match results and rotation votes; FULL_RESET clears both.
        if (!resolved.preservePostMatch()) {
            safe("clear result state", () -> MatchResultsManager.get().clear(server));
            safe("clear rotation vote state", () -> RotationVotingManager.get().clear(server));
        }
        clearTransientServerState();

        // The client scope mirrors the kind: FLOW sends RELEASE_FOR_FLOW, and FULL_RESET sends
        // FULL_RESET.
        MatchIntegrityResetPacket.ResetScope scope = resolved.preservePostMatch()
                ? MatchIntegrityResetPacket.ResetScope.RELEASE_FOR_FLOW
                : MatchIntegrityResetPacket.ResetScope.FULL_RESET;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            FenvanexZeroNetwork.sendMatchIntegrityReset(player, scope);
            HudSyncManager.get().syncNow(player);
        }
    }

    /**
     * Clears four static managers shared across sessions; every lifecycle method here except
     * memberReleased calls it, and none of these calls are wrapped in safe.
     */
    private static void clearTransientServerState() {
        MatchMovementLockManager.clear();
        CompetitiveMovementManager.clear();
        ObjectiveVisualizationManager.clearAll();
        PlayerNotificationService.clearAll();
    }

    /**
     * Runs the action and logs any RuntimeException with the operation label instead of
     * rethrowing, so a teardown sequence continues past a failed step; Errors still propagate.
     */
    private static void safe(String operation, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException exception) {
            FenvanexZero.LOGGER.error("Match integrity operation failed: {}", operation, exception);
        }
    }

    /**
     * Chooses how releaseSession ends a session: FLOW keeps post-match results and votes and does
     * not eject players, while FULL_RESET clears them and ejects.
     */
    public enum ReleaseKind {
        FLOW(true, false),
        FULL_RESET(false, true);

        private final boolean preservePostMatch;
        private final boolean ejectPlayers;

        ReleaseKind(boolean preservePostMatch, boolean ejectPlayers) {
            this.preservePostMatch = preservePostMatch;
            this.ejectPlayers = ejectPlayers;
        }

        public boolean preservePostMatch() {
            return preservePostMatch;
        }

        public boolean ejectPlayers() {
            return ejectPlayers;
        }
    }

    private MatchIntegrityManager() {
    }
}
