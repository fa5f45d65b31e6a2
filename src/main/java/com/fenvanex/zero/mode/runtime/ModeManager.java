/*
 * A single shared entry point that routes match lifecycle, scoring and HUD calls to the
 * ModeRuntime chosen for the session's mode. On every call it looks the runtime up again in
 * ModeRuntimeRegistry instead of caching it. Most methods are synchronized on the one instance, so
 * callbacks from different threads run one at a time. initialize and sessionCreated first clear
 * every other registered runtime, so only the chosen one keeps match state. When no runtime
 * resolves, void callbacks are dropped and queries return neutral defaults.
 */
package com.fenvanex.zero.mode.runtime;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchModeSnapshot;
import com.fenvanex.zero.match.MatchSavedData;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.round.RoundState;
import com.fenvanex.zero.objective.ObjectiveZoneEvent;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class ModeManager {
    /**
     * This is the only instance, since the constructor is private. Synchronized methods lock on
     * it.
     */
    private static final ModeManager INSTANCE = new ModeManager();

    public static ModeManager get() {
        return INSTANCE;
    }

    private ModeManager() {
    }

    /**
     * A null session fails here. Otherwise the mode is resolved by type and then by id, and the
     * failure message names both the id and the type to help find a misconfigured mode.
     */
    public MatchActionResult validate(MatchSession session) {
        if (session == null) {
            return MatchActionResult.failure("Матчевая сессия не создана");
        }
        ModeRuntime runtime = ModeRuntimeRegistry.resolve(session.mode()).orElse(null);
        if (runtime == null) {
            return MatchActionResult.failure("Для режима " + session.mode().id()
                    + " не зарегистрирован runtime (type=" + session.mode().type() + ")");
        }
        return runtime.validate(session.mode());
    }

    /**
     * A null mode resolves to empty, so it reaches the failure branch and is reported as "unknown"
     * instead of throwing.
     */
    public MatchActionResult validate(MatchModeSnapshot mode) {
        ModeRuntime runtime = ModeRuntimeRegistry.resolve(mode).orElse(null);
        if (runtime == null) {
            return MatchActionResult.failure("Для режима " + (mode == null ? "unknown" : mode.id()) + " не зарегистрирован runtime");
        }
        return runtime.validate(mode);
    }

    /**
     * A null session clears all runtimes and still reports success. An unresolved mode clears all
     * runtimes and fails. Otherwise every other runtime is cleared, the chosen one is initialized,
     * and that runtime's own check() result is returned.
     */
    public synchronized MatchActionResult initialize(MinecraftServer server, MatchSession session) {
        if (session == null) {
            clear(server);
            return MatchActionResult.ok("Mode runtime cleared");
        }
        ModeRuntime runtime = ModeRuntimeRegistry.resolve(session.mode()).orElse(null);
        if (runtime == null) {
            clear(server);
            return MatchActionResult.failure("Не найден runtime режима "
                    + session.mode().id() + " (type=" + session.mode().type() + ")");
        }
        // Unlike clear(), an exception thrown by another runtime's clear is not caught here. It
        // stops the loop and initialize is never reached.
        clearExcept(server, runtime);
        runtime.initialize(server, session);
        return runtime.check(server, session);
    }

    /**
     * session.mode() is read directly, so session must not be null here. If the mode is
     * unregistered, nothing is cleared or notified.
     */
    public synchronized void sessionCreated(MinecraftServer server, MatchSession session) {
        ModeRuntimeRegistry.resolve(session.mode()).ifPresent(runtime -> {
            clearExcept(server, runtime);
            runtime.sessionCreated(server, session);
        });
    }

    /**
     * This and the plain forwarders that follow do nothing when runtime(session) is empty, either
     * because the session is null or because its mode is unregistered.
     */
    public synchronized void memberJoined(MinecraftServer server, MatchSession session, MatchMember member) {
        runtime(session).ifPresent(runtime -> runtime.memberJoined(server, session, member));
    }

    public synchronized void memberRemoved(MinecraftServer server, MatchSession session, MatchMember member) {
        runtime(session).ifPresent(runtime -> runtime.memberRemoved(server, session, member));
    }

    public synchronized void connectionChanged(MinecraftServer server, MatchSession session,
                                               MatchMember member, boolean connected) {
        runtime(session).ifPresent(runtime -> runtime.connectionChanged(server, session, member, connected));
    }

    public synchronized void matchStarting(MinecraftServer server, MatchSession session) {
        runtime(session).ifPresent(runtime -> runtime.matchStarting(server, session));
    }

    public synchronized void matchActivated(MinecraftServer server, MatchSession session) {
        runtime(session).ifPresent(runtime -> runtime.matchActivated(server, session));
    }

    public synchronized void matchPaused(MinecraftServer server, MatchSession session) {
        runtime(session).ifPresent(runtime -> runtime.matchPaused(server, session));
    }

    public synchronized void matchResumed(MinecraftServer server, MatchSession session) {
        runtime(session).ifPresent(runtime -> runtime.matchResumed(server, session));
    }

    public synchronized void waitingTick(MinecraftServer server, MatchSession session) {
        runtime(session).ifPresent(runtime -> runtime.waitingTick(server, session));
    }

    public synchronized void tick(MinecraftServer server, MatchSession session) {
        runtime(session).ifPresent(runtime -> runtime.tick(server, session));
    }

    /**
     * With no runtime this answers false, so by that default the runtime does not hold the match
     * timer.
     */
    public synchronized boolean holdsMatchTimer(MinecraftServer server, MatchSession session) {
        ModeRuntime runtime = runtime(session).orElse(null);
        return runtime != null && runtime.holdsMatchTimer(server, session);
    }

    public synchronized void elimination(MinecraftServer server, MatchSession session, ModeElimination elimination) {
        runtime(session).ifPresent(runtime -> runtime.elimination(server, session, elimination));
    }

    public synchronized void objectiveEvent(MinecraftServer server, MatchSession session, ObjectiveZoneEvent event) {
        runtime(session).ifPresent(runtime -> runtime.objectiveEvent(server, session, event));
    }

    /**
     * This is the only forwarder that reports a missing runtime as a failure, so round preparation
     * cannot pass quietly when no runtime exists.
     */
    public synchronized MatchActionResult roundPreparing(MinecraftServer server, MatchSession session,
                                                         RoundState round) {
        ModeRuntime runtime = runtime(session).orElse(null);
        return runtime == null
                ? MatchActionResult.failure("Runtime режима недоступен")
                : runtime.roundPreparing(server, session, round);
    }

    public synchronized void roundActivated(MinecraftServer server, MatchSession session,
                                            RoundState round) {
        runtime(session).ifPresent(runtime -> runtime.roundActivated(server, session, round));
    }

    public synchronized void roundFinished(MinecraftServer server, MatchSession session,
                                           RoundState round) {
        runtime(session).ifPresent(runtime -> runtime.roundFinished(server, session, round));
    }

    public synchronized boolean roundTimeExpired(MinecraftServer server, MatchSession session,
                                                 RoundState round) {
        ModeRuntime runtime = runtime(session).orElse(null);
        return runtime != null && runtime.roundTimeExpired(server, session, round);
    }

    /**
     * The default here is true, unlike the other boolean queries. An elimination may end the round
     * unless a resolved runtime refuses it.
     */
    public synchronized boolean roundEliminationMayFinish(MinecraftServer server, MatchSession session,
                                                          RoundState round, MatchTeam proposedWinner) {
        ModeRuntime runtime = runtime(session).orElse(null);
        return runtime == null || runtime.roundEliminationMayFinish(server, session, round, proposedWinner);
    }

    public synchronized void scoreChanged(MinecraftServer server, MatchSession session) {
        runtime(session).ifPresent(runtime -> runtime.scoreChanged(server, session));
    }

    public synchronized boolean timeExpired(MinecraftServer server, MatchSession session) {
        ModeRuntime runtime = runtime(session).orElse(null);
        return runtime != null && runtime.timeExpired(server, session);
    }

    public synchronized void beforeFinish(MinecraftServer server, MatchSession session, String reason) {
        runtime(session).ifPresent(runtime -> runtime.beforeFinish(server, session, reason));
    }

    public synchronized void broadcastResults(MinecraftServer server, MatchSession session) {
        runtime(session).ifPresent(runtime -> runtime.broadcastResults(server, session));
    }

    /**
     * The session is read from the server's saved match data, and an absent one is passed on as
     * null, which check reports as a failure.
     */
    public synchronized MatchActionResult check(MinecraftServer server) {
        MatchSession session = MatchSavedData.get(server).session().orElse(null);
        return check(server, session);
    }

    /**
     * This repeats the resolution in validate but returns the runtime's check(), which can inspect
     * the live server as well as the mode.
     */
    public synchronized MatchActionResult check(MinecraftServer server, MatchSession session) {
        if (session == null) {
            return MatchActionResult.failure("Матчевая сессия не создана");
        }
        ModeRuntime runtime = ModeRuntimeRegistry.resolve(session.mode()).orElse(null);
        if (runtime == null) {
            return MatchActionResult.failure("Runtime режима не зарегистрирован: " + session.mode().type());
        }
        return runtime.check(server, session);
    }

    /**
     * The result is empty both when no runtime resolves and when the runtime has no outcome yet.
     */
    public synchronized Optional<ModeOutcome> outcome(MinecraftServer server, MatchSession session) {
        return runtime(session).flatMap(runtime -> runtime.outcome(server, session));
    }

    /**
     * This is the viewer-less variant, and it passes null as the viewer id.
     */
    public synchronized ModeHudState hudState(MinecraftServer server, MatchSession session) {
        return hudState(server, session, null);
    }

    /**
     * With no runtime, an empty HUD state is built and tagged with the mode type, or with
     * "unknown" when the session itself is null.
     */
    public synchronized ModeHudState hudState(MinecraftServer server, MatchSession session, UUID viewerId) {
        ModeRuntime runtime = runtime(session).orElse(null);
        return runtime == null
                ? ModeHudState.empty(session == null ? "unknown" : session.mode().type())
                : runtime.hudState(server, session, viewerId);
    }

    /**
     * A missing runtime yields all-zero metrics rather than null.
     */
    public synchronized ModePlayerMetrics playerMetrics(MinecraftServer server, MatchSession session, UUID playerId) {
        ModeRuntime runtime = runtime(session).orElse(null);
        return runtime == null ? ModePlayerMetrics.empty() : runtime.playerMetrics(server, session, playerId);
    }

    /**
     * This is not synchronized. A null session maps to a null mode, which the registry resolves to
     * empty.
     */
    public Optional<ModeRuntime> runtime(MatchSession session) {
        return ModeRuntimeRegistry.resolve(session == null ? null : session.mode());
    }

    /**
     * This returns the registry's snapshot in registration order.
     */
    public List<ModeRuntime> runtimes() {
        return ModeRuntimeRegistry.runtimes();
    }

    /**
     * Each runtime is cleared on its own. A RuntimeException from one is logged and the loop moves
     * on, so one failing runtime does not leave the others holding state.
     */
    public synchronized void clear(MinecraftServer server) {
        for (ModeRuntime runtime : ModeRuntimeRegistry.runtimes()) {
            try {
                runtime.clear(server);
            } catch (RuntimeException exception) {
                FenvanexZero.LOGGER.error("Unable to clear mode runtime {}", runtime.runtimeId(), exception);
            }
        }
    }

    /**
     * Runtimes are compared by identity, so only the exact instance passed as keep is skipped.
     */
    private void clearExcept(MinecraftServer server, ModeRuntime keep) {
        for (ModeRuntime runtime : ModeRuntimeRegistry.runtimes()) {
            if (runtime != keep) {
                runtime.clear(server);
            }
        }
    }
}
