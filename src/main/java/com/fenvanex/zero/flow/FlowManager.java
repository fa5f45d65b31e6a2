/*
 * Drives one persisted cycle per match: results, map vote, ejecting players, releasing the
 * finished match, loading the next map into the arena, verifying it, materializing the mode layer,
 * creating a new lobby, then following readiness, countdown and play until the match ends and a
 * new cycle begins. All state lives in FlowSavedData (the session, the automatic flag and the
 * auto-attach suppression flag), which every method re-reads from the server instead of caching.
 * In manual mode each call to step advances at most one phase. In automatic mode tick calls
 * advanceAutomatic every configured interval, and it adds hold timers before leaving results and
 * voting. Failures pass through candidateFailure, which may swap in a fallback map in automatic
 * mode, or through fail, which stores an ERROR session; initialize and shutdown reconcile the
 * stored phase across server restarts.
 */
package com.fenvanex.zero.flow;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.arena.ArenaActionResult;
import com.fenvanex.zero.arena.ArenaManager;
import com.fenvanex.zero.arena.ArenaRecord;
import com.fenvanex.zero.arena.ArenaRuntimeValidation;
import com.fenvanex.zero.arena.ArenaSavedData;
import com.fenvanex.zero.arena.ArenaState;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.map.placement.MapPlacementMode;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.match.TeamManager;
import com.fenvanex.zero.mode.convoy.map.ConvoyModeMaterializer;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.ready.ReadyManager;
import com.fenvanex.zero.rotation.RotationCandidate;
import com.fenvanex.zero.rotation.RotationManager;
import com.fenvanex.zero.rotation.RotationPendingSelection;
import com.fenvanex.zero.rotation.RotationSavedData;
import com.fenvanex.zero.rotation.RotationSelectionResult;
import com.fenvanex.zero.rotation.vote.RotationVoteSession;
import com.fenvanex.zero.rotation.vote.RotationVoteStatus;
import com.fenvanex.zero.rotation.vote.RotationVotingManager;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Persistent FLOW-0/FLOW-1 transition coordinator. The actual performers stay in their own managers.
 */
public final class FlowManager {
    /**
     * The only instance; because the public methods are synchronized on it, commands, ticks and
     * lifecycle hooks never interleave their read-modify-write of the saved session.
     */
    private static final FlowManager INSTANCE = new FlowManager();

    /**
     * Counts qualifying ticks for spacing automatic steps. It is kept only in memory and
     * initialize resets it to zero, so after a restart the first automatic step waits a full
     * interval.
     */
    private int automaticTickCounter;

    public static FlowManager get() {
        return INSTANCE;
    }

    private FlowManager() {
    }

    /**
     * Runs at server start to turn whatever phase was saved into one the loop can continue from. A
     * missing session clears the automatic flag, an interrupted map load is either promoted to
     * verification or marked ERROR, and automatic resting phases are kept as they are. Other
     * transitional phases are paused for an administrator.
     */
    public synchronized void initialize(MinecraftServer server) {
        this.automaticTickCounter = 0;
        FlowSavedData data = FlowSavedData.get(server);
        FlowSession session = data.session();
        if (session == null) {
            data.setAutomatic(false);
            return;
        }

        // A load counts as interrupted both when LOADING_MAP is current and when it is the phase a
        // pause would resume into. If the arena already reports READY with the target map, the
        // load finished before the stop and only verification remains; otherwise the session goes
        // to ERROR with LOADING_MAP as the failed phase.
        long now = now();
        if (session.phase() == FlowPhase.LOADING_MAP
                || (session.phase() == FlowPhase.PAUSED && session.resumePhase() == FlowPhase.LOADING_MAP)) {
            ArenaRecord arena = ArenaSavedData.get(server).get(session.arenaId()).orElse(null);
            if (arena != null && arena.state() == ArenaState.READY && session.mapId().equals(arena.currentMapId())) {
                data.set(session.transition(FlowPhase.VERIFYING_MAP, now,
                        "Arena completed before restart; verification is required"));
            } else {
                data.set(session.fail(FlowPhase.LOADING_MAP, now,
                        "Server restarted during the arena operation. Inspect the arena and use /lz flow retry"));
            }
            return;
        }

        // In automatic mode a match left paused while the flow showed COUNTDOWN or ACTIVE pauses
        // the flow too, so that resume later restarts both together.
        if (data.automatic()) {
            MatchSession match = MatchManager.get().session(server).orElse(null);
            if ((session.phase() == FlowPhase.ACTIVE || session.phase() == FlowPhase.COUNTDOWN)
                    && match != null && match.phase() == MatchPhase.PAUSED) {
                data.set(session.pause(now, "Recovered after restart with the match paused. Use /lz flow resume"));
                return;
            }
            // These four phases are stored as they are because the automatic tick re-evaluates
            // them from live match and vote state.
            if (session.phase() == FlowPhase.RESULTS
                    || session.phase() == FlowPhase.VOTING
                    || session.phase() == FlowPhase.WAITING_READY
                    || session.phase() == FlowPhase.ACTIVE) {
                // Safe points: state is persisted and the next automatic loop step can be evaluated.
                return;
            }
        }

        // The transitional() flag comes from FlowPhase; any such phase not handled above needs /lz
        // flow resume after a restart.
        if (session.phase().transitional()) {
            data.set(session.pause(now, "Recovered after server restart. Continue with /lz flow resume"));
        }
    }

    /**
     * Persists a state that initialize can handle on the next start, using the same phase rules in
     * the opposite direction: terminal, paused and automatic results or voting sessions stay as
     * they are, a running load becomes ERROR, and anything else is paused.
     */
    public synchronized void shutdown(MinecraftServer server) {
        FlowSavedData data = FlowSavedData.get(server);
        FlowSession session = data.session();
        // Mode materialization is cancelled before the early returns below, so it is stopped
        // whatever else happens to the session.
        if (session != null && session.phase() == FlowPhase.MATERIALIZING_MODE) {
            ConvoyModeMaterializer.cancel(server, session.arenaId(), false);
        }
        if (session == null || session.phase().terminal() || session.phase() == FlowPhase.PAUSED) {
            return;
        }
        // In automatic mode RESULTS and VOTING are kept unpaused because initialize returns early
        // for them and the tick picks them up again.
        if (data.automatic() && (session.phase() == FlowPhase.RESULTS || session.phase() == FlowPhase.VOTING)) {
            return;
        }
        // A running load is stored as ERROR rather than PAUSED, which matches initialize: an
        // interrupted LOADING_MAP is only continued through retry unless the arena already shows
        // the finished map.
        if (session.phase() == FlowPhase.LOADING_MAP) {
            data.set(session.fail(FlowPhase.LOADING_MAP, now(),
                    "Server stopped while the arena operation was running. Retry after startup"));
            return;
        }
        data.set(session.pause(now(), "Server stopped during a flow transition"));
    }

    public synchronized FlowSession session(MinecraftServer server) {
        return FlowSavedData.get(server).session();
    }

    public synchronized boolean automatic(MinecraftServer server) {
        return FlowSavedData.get(server).automatic();
    }

    /**
     * Set by stop and cleared by start; while it is set, attachAfterResults refuses to create a
     * cycle.
     */
    public synchronized boolean autoAttachSuppressed(MinecraftServer server) {
        return FlowSavedData.get(server).autoAttachSuppressed();
    }

    /**
     * Entry point when a match reaches results, used to enter automatic mode without an
     * administrator command. The checks run in order: server config, administrator suppression, an
     * existing session, then the match phase. The first failing check decides the message.
     */
    public synchronized FlowActionResult attachAfterResults(MinecraftServer server, MatchSession finished) {
        FlowSavedData data = FlowSavedData.get(server);
        if (!FenvanexZeroConfig.ROTATION_AUTO_CYCLE.get()) {
            return FlowActionResult.failure("Automatic rotation cycle is disabled in server config", data.session());
        }
        if (data.autoAttachSuppressed()) {
            return FlowActionResult.failure("Automatic rotation cycle was stopped by an administrator", data.session());
        }
        if (data.session() != null) {
            if (!data.automatic()) {
                // An existing manual session is promoted through start, which keeps its current
                // phase. The arena argument is not examined on that path because start returns
                // before validating it.
                return start(server, finished == null ? "" : finished.arenaId());
            }
            return FlowActionResult.ok("Existing flow session will continue the rotation cycle", data.session());
        }
        if (finished == null || (finished.phase() != MatchPhase.FINISHED && finished.phase() != MatchPhase.RESULTS)) {
            return FlowActionResult.failure("Automatic rotation can attach only to match results", null);
        }
        return start(server, finished.arenaId());
    }

    /**
     * Builds a manual (FLOW-0) session from a finished match. Only a missing or IDLE session may
     * be replaced. The arena must be the match's own, and either an open vote for this match or a
     * stored pending selection must exist. The automatic flag is cleared so the session advances
     * only through step.
     */
    public synchronized FlowActionResult prepare(MinecraftServer server, String requestedArenaId) {
        FlowSavedData data = FlowSavedData.get(server);
        FlowSession existing = data.session();
        if (existing != null && existing.phase() != FlowPhase.IDLE) {
            return FlowActionResult.failure("A flow cycle already exists. Stop it before preparing another",
                    existing);
        }

        MatchSession match = MatchManager.get().session(server).orElse(null);
        if (match == null) {
            return FlowActionResult.failure("A finished match session is required", existing);
        }
        if (match.phase() != MatchPhase.FINISHED && match.phase() != MatchPhase.RESULTS) {
            return FlowActionResult.failure("Prepare FLOW only from finished/results phase; current phase: "
                    + match.phase().commandName(), existing);
        }
        String arenaProblem = validateArenaRequest(server, match, requestedArenaId);
        if (!arenaProblem.isEmpty()) {
            return FlowActionResult.failure(arenaProblem, existing);
        }

        RotationVoteSession vote = RotationVotingManager.get().session(server);
        RotationPendingSelection pending = RotationSavedData.get(server).pending().orElse(null);
        // A vote counts only when its match id equals this match's id. An open vote makes the
        // session start in VOTING with an empty target; otherwise it starts in RESULTS with the
        // pending map and mode as target.
        boolean voteOpen = voteMatches(vote, match) && vote.status() == RotationVoteStatus.OPEN;
        if (!voteOpen && pending == null) {
            return FlowActionResult.failure("No pending map+mode exists. Finish voting or run /lz rotation next",
                    existing);
        }
        FlowSession session = resultsSession(match, voteOpen, pending,
                voteOpen ? "Waiting for the current map vote" : "Prepared from match results");
        data.setAutomatic(false);
        data.set(session);
        return FlowActionResult.ok("FLOW-0 cycle prepared", session);
    }

    /**
     * Enables automatic (FLOW-1) mode. With an existing manual session that is not in ERROR, only
     * the flags change and the session keeps its phase. Without a session, one is built from the
     * current match after the arena and active-rotation checks. Both paths clear the stop
     * suppression and notify the roster.
     */
    public synchronized FlowActionResult start(MinecraftServer server, String requestedArenaId) {
        FlowSavedData data = FlowSavedData.get(server);
        FlowSession existing = data.session();
        if (existing != null) {
            if (data.automatic()) {
                return FlowActionResult.failure("FLOW-1 is already running", existing);
            }
            if (existing.phase() == FlowPhase.ERROR) {
                return FlowActionResult.failure("The prepared flow is in ERROR. Retry or stop it first", existing);
            }
            data.setAutomatic(true);
            data.setAutoAttachSuppressed(false);
            announce(server, existing, "§aАвтоматический цикл включён");
            return FlowActionResult.ok("FLOW-1 automatic mode enabled from " + existing.phase().id(), existing);
        }

        MatchSession match = MatchManager.get().session(server).orElse(null);
        if (match == null) {
            return FlowActionResult.failure("A current match or waiting lobby is required. Create the first match before /lz flow start", null);
        }
        String arenaProblem = validateArenaRequest(server, match, requestedArenaId);
        if (!arenaProblem.isEmpty()) {
            return FlowActionResult.failure(arenaProblem, null);
        }
        if (RotationManager.get().activeRotation(server).isEmpty()) {
            return FlowActionResult.failure("No enabled rotation is available. Configure it before starting FLOW-1", null);
        }

        FlowSession session;
        // The match phase picks the starting flow phase. PAUSED and ERROR are refused, FINISHED
        // and RESULTS start from results exactly as in prepare, and WAITING, COUNTDOWN and ACTIVE
        // map to WAITING_READY, COUNTDOWN and ACTIVE with the match's current map and mode as
        // target. For example, a match in COUNTDOWN yields a COUNTDOWN session.
        if (match.phase() == MatchPhase.PAUSED || match.phase() == MatchPhase.ERROR) {
            return FlowActionResult.failure("Cannot attach FLOW-1 to match phase "
                    + match.phase().commandName(), null);
        } else if (match.phase() == MatchPhase.FINISHED || match.phase() == MatchPhase.RESULTS) {
            RotationVoteSession vote = RotationVotingManager.get().session(server);
            RotationPendingSelection pending = RotationSavedData.get(server).pending().orElse(null);
            boolean voteOpen = voteMatches(vote, match) && vote.status() == RotationVoteStatus.OPEN;
            if (!voteOpen && pending == null) {
                return FlowActionResult.failure("Results have no vote or pending candidate. Run /lz rotation next or reopen voting", null);
            }
            session = resultsSession(match, voteOpen, pending, "FLOW-1 attached to match results");
        } else {
            FlowPhase phase = switch (match.phase()) {
                case WAITING -> FlowPhase.WAITING_READY;
                case COUNTDOWN -> FlowPhase.COUNTDOWN;
                case ACTIVE -> FlowPhase.ACTIVE;
                // Reached only for a match phase outside the cases handled above, since PAUSED,
                // ERROR, FINISHED and RESULTS already returned or branched.
                default -> throw new IllegalStateException("Unsupported flow attach phase: " + match.phase());
            };
            session = attachedSession(match, phase, "FLOW-1 attached to the current match");
        }

        data.setAutomatic(true);
        data.setAutoAttachSuppressed(false);
        data.set(session);
        announce(server, session, "§aАвтоматический цикл запущен");
        return FlowActionResult.ok("FLOW-1 started at " + session.phase().id(), session);
    }

    /**
     * Manual advance by one phase, or one observation in the observing phases. PAUSED and ERROR
     * are rejected before the switch, which is why their arm throws. Each handler saves its own
     * successor session and returns it.
     */
    public synchronized FlowActionResult step(MinecraftServer server) {
        FlowSavedData data = FlowSavedData.get(server);
        FlowSession session = data.session();
        if (session == null) {
            return FlowActionResult.failure("No flow cycle exists. Use /lz flow prepare or /lz flow start", null);
        }
        if (session.phase() == FlowPhase.PAUSED) {
            return FlowActionResult.failure("Flow is paused. Use /lz flow resume", session);
        }
        if (session.phase() == FlowPhase.ERROR) {
            return FlowActionResult.failure("Flow is in ERROR. Inspect it and use /lz flow retry or stop", session);
        }
        return switch (session.phase()) {
            case IDLE -> FlowActionResult.failure("Flow is idle. Use /lz flow start", session);
            case RESULTS -> moveFromResults(server, data, session);
            case VOTING -> moveFromVoting(server, data, session);
            case EJECTING -> eject(server, data, session);
            case RELEASING_MATCH -> releaseMatch(server, data, session);
            case LOADING_MAP -> loadOrInspect(server, data, session);
            case VERIFYING_MAP -> verify(server, data, session);
            case MATERIALIZING_MODE -> materializeMode(server, data, session);
            case CREATING_LOBBY -> createLobby(server, data, session);
            // Passing true lets a manual step start the match once the ready threshold is met, the
            // same as the automatic loop.
            case WAITING_READY -> observeWaitingReady(server, data, session, true);
            case COUNTDOWN -> observeCountdown(server, data, session);
            case ACTIVE -> observeActive(server, data, session);
            case PAUSED, ERROR -> throw new IllegalStateException("Handled above");
        };
    }

    /**
     * Leaves RESULTS. Any open vote moves the flow to VOTING, and unlike the session builders this
     * does not check which match the vote belongs to. Without a vote, the stored pending selection
     * becomes the target and the flow moves to EJECTING. With neither, the session goes to ERROR.
     */
    private FlowActionResult moveFromResults(MinecraftServer server, FlowSavedData data, FlowSession session) {
        RotationVoteSession vote = RotationVotingManager.get().session(server);
        if (vote != null && vote.status() == RotationVoteStatus.OPEN) {
            FlowSession next = session.transition(FlowPhase.VOTING, now(), "Waiting for map voting");
            data.set(next);
            return FlowActionResult.ok("Flow moved to voting", next);
        }
        RotationPendingSelection pending = RotationSavedData.get(server).pending().orElse(null);
        if (pending == null) {
            return fail(data, session, FlowPhase.RESULTS,
                    "No pending candidate exists. Run /lz rotation next or finish voting");
        }
        // The pending selection is only read here, not cleared; it stays stored until createLobby
        // succeeds.
        FlowSession next = session.withTarget(pending.candidate().mapId(), pending.candidate().modeId(), now())
                .transition(FlowPhase.EJECTING, now(), "Candidate locked; players can be ejected");
        data.set(next);
        announce(server, next, "§eПодготавливается следующая карта: §f" + next.mapId());
        return FlowActionResult.ok("Candidate locked: " + next.mapId() + " + " + next.modeId(), next);
    }

    /**
     * Same as moveFromResults once the vote has closed, and it refuses without changing the
     * session while the vote is still open. A closed vote that left no pending selection is an
     * ERROR at VOTING.
     */
    private FlowActionResult moveFromVoting(MinecraftServer server, FlowSavedData data, FlowSession session) {
        RotationVoteSession vote = RotationVotingManager.get().session(server);
        if (vote != null && vote.status() == RotationVoteStatus.OPEN) {
            return FlowActionResult.failure("Voting is still open. Close it or wait for the timer", session);
        }
        RotationPendingSelection pending = RotationSavedData.get(server).pending().orElse(null);
        if (pending == null) {
            return fail(data, session, FlowPhase.VOTING,
                    "Voting ended without a pending candidate. Inspect /lz rotation vote and /lz rotation check");
        }
        FlowSession next = session.withTarget(pending.candidate().mapId(), pending.candidate().modeId(), now())
                .transition(FlowPhase.EJECTING, now(), "Vote winner locked; players can be ejected");
        data.set(next);
        announce(server, next, "§eПобедитель голосования загружается: §f" + next.mapId());
        return FlowActionResult.ok("Vote winner locked: " + next.mapId() + " + " + next.modeId(), next);
    }

    /**
     * Removes players from the arena through ArenaManager; a failure keeps EJECTING as the failed
     * phase in the ERROR session.
     */
    private FlowActionResult eject(MinecraftServer server, FlowSavedData data, FlowSession session) {
        ArenaActionResult result = ArenaManager.eject(server, session.arenaId());
        if (!result.success()) {
            return fail(data, session, FlowPhase.EJECTING, result.message());
        }
        FlowSession next = session.transition(FlowPhase.RELEASING_MATCH, now(),
                "Players ejected; finished match can be released");
        data.set(next);
        return FlowActionResult.ok(result.message(), next);
    }

    /**
     * Releases the finished match so no match session reserves the arena; loadOrInspect refuses to
     * start a load while any match session still exists.
     */
    private FlowActionResult releaseMatch(MinecraftServer server, FlowSavedData data, FlowSession session) {
        MatchActionResult result = MatchManager.get().releaseForFlow(server);
        if (!result.success()) {
            return fail(data, session, FlowPhase.RELEASING_MATCH, result.message());
        }
        FlowSession next = session.transition(FlowPhase.LOADING_MAP, now(),
                "Finished match released; arena load is ready to start");
        data.set(next);
        return FlowActionResult.ok(result.message(), next);
    }

    /**
     * Called repeatedly while in LOADING_MAP and written so that repeating it is harmless. It
     * first checks the target, the arena and whether the expected map is already READY. Only when
     * no operation id is stored does it start a load. Later calls inspect the arena state and the
     * running operation to report progress, keep waiting, or fail the candidate.
     */
    private FlowActionResult loadOrInspect(MinecraftServer server, FlowSavedData data, FlowSession session) {
        if (session.mapId().isBlank() || session.modeId().isBlank()) {
            return candidateFailure(server, data, session, FlowPhase.LOADING_MAP, "Flow target map or mode is empty");
        }
        ArenaRecord arena = ArenaSavedData.get(server).get(session.arenaId()).orElse(null);
        if (arena == null) {
            return fail(data, session, FlowPhase.LOADING_MAP, "Arena disappeared: " + session.arenaId());
        }
        // Checked before starting a load, so a call after the arena finished advances to
        // VERIFYING_MAP instead of loading the same map again.
        if (arena.state() == ArenaState.READY && session.mapId().equals(arena.currentMapId())) {
            FlowSession next = session.transition(FlowPhase.VERIFYING_MAP, now(),
                    "Arena is READY with the expected map");
            data.set(next);
            return FlowActionResult.ok("Arena load completed", next);
        }
        // A null operation id means no load was started for this session yet.
        if (session.arenaOperationId() == null) {
            if (MatchManager.get().session(server).isPresent()) {
                return fail(data, session, FlowPhase.LOADING_MAP, "Old match session still reserves the arena");
            }
            // The id is created here and stored through startOperation, so tick, pause, resume and
            // stop can later refer to the same arena operation.
            UUID operationId = UUID.randomUUID();
            ArenaActionResult start = ArenaManager.loadSystem(
                    server, operationId, session.arenaId(), session.mapId(), MapPlacementMode.EXACT);
            if (!start.success()) {
                return candidateFailure(server, data, session, FlowPhase.LOADING_MAP, start.message());
            }
            long now = now();
            // The watchdog converts ticks to milliseconds at 50 ms per tick and never goes below
            // ten seconds. For example, 100 ticks gives 5000 ms, which is raised to 10000, and
            // 1200 ticks gives 60000 ms.
            long watchdog = Math.max(10_000L, FenvanexZeroConfig.FLOW_OPERATION_TIMEOUT_TICKS.get() * 50L);
            FlowSession next = session.startOperation(operationId, now, now + watchdog);
            data.set(next);
            return FlowActionResult.ok(start.message() + " | operation " + shortId(operationId), next);
        }
        if (arena.state() == ArenaState.ERROR) {
            return candidateFailure(server, data, session, FlowPhase.LOADING_MAP,
                    arena.error().isBlank() ? "Arena entered ERROR" : arena.error());
        }
        // While ArenaManager still knows the operation, only its phase and progress are reported,
        // for example "42.5%", and the session is not changed.
        ArenaManager.ArenaOperationView operation = ArenaManager.operationById(session.arenaOperationId()).orElse(null);
        if (operation != null) {
            return FlowActionResult.ok("Arena operation is still running: " + operation.phase()
                    + " " + String.format(Locale.ROOT, "%.1f%%", operation.progressPercent()), session);
        }
        // The operation is no longer listed but the arena still reports a busy state, so the call
        // waits for the arena to settle.
        if (arena.state().busy()) {
            return FlowActionResult.ok("Arena is still busy; waiting for runtime state", session);
        }
        // The operation is gone and the arena is neither busy, in ERROR, nor READY with the
        // expected map, so the candidate is treated as failed.
        return candidateFailure(server, data, session, FlowPhase.LOADING_MAP,
                "Arena operation disappeared before the expected map became READY");
    }

    /**
     * Checks again that the arena is READY with the target map, which also covers the case where
     * the arena changed since loading, then runs the runtime check. All validation errors are
     * joined with "; " into a single failure message.
     */
    private FlowActionResult verify(MinecraftServer server, FlowSavedData data, FlowSession session) {
        ArenaRecord arena = ArenaSavedData.get(server).get(session.arenaId()).orElse(null);
        if (arena == null || arena.state() != ArenaState.READY
                || !session.mapId().equals(arena.currentMapId())) {
            return candidateFailure(server, data, session, FlowPhase.VERIFYING_MAP,
                    "Arena is not READY with the expected map");
        }
        ArenaRuntimeValidation validation = ArenaManager.check(server, session.arenaId());
        if (!validation.valid()) {
            return candidateFailure(server, data, session, FlowPhase.VERIFYING_MAP,
                    "Arena verification failed: " + String.join("; ", validation.errors()));
        }
        FlowSession next = session.transition(FlowPhase.MATERIALIZING_MODE, now(),
                "Arena verified; mode-specific map content can be materialized");
        data.set(next);
        return FlowActionResult.ok("Arena verified with " + validation.runtime().markers().size()
                + " markers; preparing mode layer", next);
    }

    /**
     * Called repeatedly while in MATERIALIZING_MODE. The convoy materializer works in steps, and
     * the flow stays in this phase with an unchanged session until a step reports ready, or leaves
     * it through candidateFailure when a step fails.
     */
    private FlowActionResult materializeMode(MinecraftServer server, FlowSavedData data, FlowSession session) {
        ConvoyModeMaterializer.MaterializationResult result = ConvoyModeMaterializer.step(
                server, session.arenaId(), session.mapId(), session.modeId());
        if (result.failed()) {
            return candidateFailure(server, data, session, FlowPhase.MATERIALIZING_MODE,
                    "Mode materialization failed: " + result.message());
        }
        if (!result.ready()) {
            return FlowActionResult.ok(result.message(), session);
        }

        FlowSession next = session.transition(FlowPhase.CREATING_LOBBY, now(),
                "Mode-specific map layer is ready; the lobby can be created");
        data.set(next);
        return FlowActionResult.ok(result.message(), next);
    }

    /**
     * Creates the new lobby for the target mode on the same arena, then re-adds the members
     * captured from the previous match with their roles and teams. Only after that is the pending
     * selection cleared and the flow moved to WAITING_READY.
     */
    private FlowActionResult createLobby(MinecraftServer server, FlowSavedData data, FlowSession session) {
        MatchActionResult create = MatchManager.get().create(server, session.arenaId(), session.modeId(), false);
        if (!create.success()) {
            return candidateFailure(server, data, session, FlowPhase.CREATING_LOBBY, create.message());
        }
        int restored = 0;
        int offline = 0;
        // Offline members are counted and skipped. A member whose join fails is only logged and
        // counted in neither total. For example, a roster of 6 with 4 online, one of whom fails to
        // join, gives restored 3 and offline 2.
        for (FlowMemberSnapshot member : session.roster()) {
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) {
                offline++;
                continue;
            }
            MatchActionResult join = MatchManager.get().addMember(server, player, member.role());
            if (!join.success()) {
                FenvanexZero.LOGGER.warn("FLOW could not restore {}: {}", member.lastKnownName(), join.message());
                continue;
            }
            // Participants get back their recorded team when it is playable, and spectators are
            // moved to SPECTATOR if recorded elsewhere. A failed team assignment is only logged,
            // and the player still counts as restored.
            if (member.role() == MatchRole.PARTICIPANT && member.team().playable()) {
                MatchActionResult assign = TeamManager.get().assign(server, player, member.team(), true);
                if (!assign.success()) {
                    FenvanexZero.LOGGER.warn("FLOW could not restore team for {}: {}", member.lastKnownName(), assign.message());
                }
            } else if (member.role() == MatchRole.SPECTATOR && member.team() != MatchTeam.SPECTATOR) {
                TeamManager.get().assign(server, player, MatchTeam.SPECTATOR, true);
            }
            restored++;
        }
        // From here on the selection belongs to the new lobby, so clearing it keeps a later
        // results phase from reusing the same candidate.
        RotationSavedData.get(server).clearPending();
        FlowSession next = session.transition(FlowPhase.WAITING_READY, now(),
                "New lobby created; restored " + restored + " online players, " + offline + " offline");
        data.set(next);
        announce(server, next, "§aНовая карта готова. Выберите класс через §fG §aи подтвердите готовность");
        return FlowActionResult.ok(create.message() + " | restored " + restored + " players", next);
    }

    /**
     * Follows the new match while it waits for players. COUNTDOWN and ACTIVE are mirrored, a
     * finished match starts the next cycle, and any other phase except WAITING is an error. In
     * WAITING, the match is started automatically once ReadyManager reports no problem and
     * allowStart is true.
     */
    private FlowActionResult observeWaitingReady(
            MinecraftServer server, FlowSavedData data, FlowSession session, boolean allowStart) {
        MatchSession match = MatchManager.get().session(server).orElse(null);
        if (match == null) {
            return fail(data, session, FlowPhase.WAITING_READY, "The newly created match disappeared");
        }
        if (match.phase() == MatchPhase.COUNTDOWN) {
            FlowSession next = session.transition(FlowPhase.COUNTDOWN, now(), "Ready threshold reached; countdown started");
            data.set(next);
            return FlowActionResult.ok("Flow observed countdown", next);
        }
        if (match.phase() == MatchPhase.ACTIVE) {
            FlowSession next = session.transition(FlowPhase.ACTIVE, now(), "Match became active");
            data.set(next);
            return FlowActionResult.ok("Flow observed active match", next);
        }
        if (match.phase() == MatchPhase.FINISHED || match.phase() == MatchPhase.RESULTS) {
            return beginNextCycle(server, data, match);
        }
        if (match.phase() != MatchPhase.WAITING) {
            return fail(data, session, FlowPhase.WAITING_READY,
                    "Unexpected match phase while waiting for readiness: " + match.phase().commandName());
        }
        // A non-empty problem text means the ready threshold is not met; the session is returned
        // unchanged and the call reports success.
        String readyProblem = ReadyManager.get().startProblem(server, match);
        if (!readyProblem.isEmpty()) {
            return FlowActionResult.ok("Waiting for readiness: " + readyProblem, session);
        }
        if (!allowStart) {
            return FlowActionResult.ok("Ready threshold reached", session);
        }
        MatchActionResult start = MatchManager.get().start(
                server, FenvanexZeroConfig.LOBBY_AUTO_START_COUNTDOWN_SECONDS.get(), false);
        if (!start.success()) {
            return fail(data, session, FlowPhase.WAITING_READY, "Automatic match start failed: " + start.message());
        }
        // The match is read again after start, falling back to the earlier object, because the
        // flow goes straight to ACTIVE if start already left the countdown and to COUNTDOWN
        // otherwise.
        MatchSession started = MatchManager.get().session(server).orElse(match);
        FlowPhase next = started.phase() == MatchPhase.ACTIVE ? FlowPhase.ACTIVE : FlowPhase.COUNTDOWN;
        FlowSession changed = session.transition(next, now(), start.message());
        data.set(changed);
        return FlowActionResult.ok(start.message(), changed);
    }

    /**
     * Mirrors the match during its countdown. A still-running countdown leaves the session
     * unchanged, ACTIVE and PAUSED are copied into the flow, a finished match begins the next
     * cycle, and any other phase is an error.
     */
    private FlowActionResult observeCountdown(MinecraftServer server, FlowSavedData data, FlowSession session) {
        MatchSession match = MatchManager.get().session(server).orElse(null);
        if (match == null) {
            return fail(data, session, FlowPhase.COUNTDOWN, "Match disappeared during countdown");
        }
        if (match.phase() == MatchPhase.COUNTDOWN) {
            return FlowActionResult.ok("Countdown is running", session);
        }
        if (match.phase() == MatchPhase.ACTIVE) {
            FlowSession next = session.transition(FlowPhase.ACTIVE, now(), "Countdown completed; match active");
            data.set(next);
            return FlowActionResult.ok("Match became active", next);
        }
        if (match.phase() == MatchPhase.PAUSED) {
            FlowSession next = session.pause(now(), "Match was paused during countdown");
            data.set(next);
            return FlowActionResult.ok("Flow paused with the match", next);
        }
        if (match.phase() == MatchPhase.FINISHED || match.phase() == MatchPhase.RESULTS) {
            return beginNextCycle(server, data, match);
        }
        return fail(data, session, FlowPhase.COUNTDOWN,
                "Unexpected match phase during countdown: " + match.phase().commandName());
    }

    /**
     * Mirrors a running match. A match back in COUNTDOWN still counts as running, a match pause
     * pauses the flow so resume can restart both, and a finished match begins the next cycle.
     */
    private FlowActionResult observeActive(MinecraftServer server, FlowSavedData data, FlowSession session) {
        MatchSession match = MatchManager.get().session(server).orElse(null);
        if (match == null) {
            return fail(data, session, FlowPhase.ACTIVE, "Active match disappeared");
        }
        if (match.phase() == MatchPhase.ACTIVE || match.phase() == MatchPhase.COUNTDOWN) {
            return FlowActionResult.ok("Match is running", session);
        }
        if (match.phase() == MatchPhase.PAUSED) {
            FlowSession next = session.pause(now(), "Match was paused");
            data.set(next);
            return FlowActionResult.ok("Flow paused with the match", next);
        }
        if (match.phase() == MatchPhase.FINISHED || match.phase() == MatchPhase.RESULTS) {
            return beginNextCycle(server, data, match);
        }
        return fail(data, session, FlowPhase.ACTIVE,
                "Unexpected match phase while active: " + match.phase().commandName());
    }

    /**
     * A new FlowSession with a new cycle id replaces the finished one, and the loop keeps its
     * automatic or manual mode.
     */
    private FlowActionResult beginNextCycle(MinecraftServer server, FlowSavedData data, MatchSession finished) {
        // As in prepare, only a vote tied to the finished match counts. The session is replaced
        // with a fresh cycle id, while the automatic flag stays untouched.
        RotationVoteSession vote = RotationVotingManager.get().session(server);
        RotationPendingSelection pending = RotationSavedData.get(server).pending().orElse(null);
        boolean voteOpen = voteMatches(vote, finished) && vote.status() == RotationVoteStatus.OPEN;
        if (!voteOpen && pending == null) {
            // The current session is marked ERROR with RESULTS as the failed phase, so a retry
            // restarts from results once a vote or candidate exists.
            return fail(data, data.session(), FlowPhase.RESULTS,
                    "Results produced no vote or pending rotation candidate");
        }
        FlowSession next = resultsSession(finished, voteOpen, pending,
                voteOpen ? "New cycle waiting for map voting" : "New cycle presenting results");
        data.set(next);
        announce(server, next, "§6Матч завершён. Подготавливается следующий раунд");
        return FlowActionResult.ok("Next automatic cycle prepared", next);
    }

    /**
     * Pauses the flow together with whatever it is driving: the arena operation while loading, and
     * the match while it counts down or runs. If either of those refuses, the failure is returned
     * before anything is saved, so the flow and its performers never disagree.
     */
    public synchronized FlowActionResult pause(MinecraftServer server) {
        FlowSavedData data = FlowSavedData.get(server);
        FlowSession session = data.session();
        if (session == null) {
            return FlowActionResult.failure("No flow cycle exists", null);
        }
        if (session.phase() == FlowPhase.PAUSED) {
            return FlowActionResult.failure("Flow is already paused", session);
        }
        if (session.phase() == FlowPhase.ERROR) {
            return FlowActionResult.failure("Flow is in ERROR; use retry or stop", session);
        }
        // Only a load that actually started, meaning it has an operation id, is paused; a
        // LOADING_MAP without one just pauses the flow.
        if (session.arenaOperationId() != null && session.phase() == FlowPhase.LOADING_MAP) {
            ArenaActionResult pause = ArenaManager.pauseOperation(session.arenaOperationId());
            if (!pause.success()) {
                return FlowActionResult.failure(pause.message(), session);
            }
        }
        if (session.phase() == FlowPhase.COUNTDOWN || session.phase() == FlowPhase.ACTIVE) {
            MatchSession match = MatchManager.get().session(server).orElse(null);
            if (match != null && (match.phase() == MatchPhase.COUNTDOWN || match.phase() == MatchPhase.ACTIVE)) {
                MatchActionResult paused = MatchManager.get().pause(server);
                if (!paused.success()) {
                    return FlowActionResult.failure(paused.message(), session);
                }
            }
        }
        FlowSession next = session.pause(now(), "Paused by administrator");
        data.set(next);
        announce(server, next, "§eАвтоматический цикл поставлен на паузу");
        return FlowActionResult.ok("Flow paused", next);
    }

    /**
     * Reverses pause using the stored resumePhase. The arena operation or match is resumed first,
     * and only when that succeeds is the session resumed and saved.
     */
    public synchronized FlowActionResult resume(MinecraftServer server) {
        FlowSavedData data = FlowSavedData.get(server);
        FlowSession session = data.session();
        if (session == null || session.phase() != FlowPhase.PAUSED) {
            return FlowActionResult.failure("Flow is not paused", session);
        }
        if (session.arenaOperationId() != null && session.resumePhase() == FlowPhase.LOADING_MAP) {
            ArenaActionResult resume = ArenaManager.resumeOperation(session.arenaOperationId());
            if (!resume.success()) {
                return FlowActionResult.failure(resume.message(), session);
            }
        }
        // The match is resumed only if it is actually PAUSED, so resuming a flow whose match was
        // resumed by other means does not fail.
        if (session.resumePhase() == FlowPhase.COUNTDOWN || session.resumePhase() == FlowPhase.ACTIVE) {
            MatchSession match = MatchManager.get().session(server).orElse(null);
            if (match != null && match.phase() == MatchPhase.PAUSED) {
                MatchActionResult resumed = MatchManager.get().resume(server);
                if (!resumed.success()) {
                    return FlowActionResult.failure(resumed.message(), session);
                }
            }
        }
        FlowSession next = session.resume(now());
        data.set(next);
        announce(server, next, "§aАвтоматический цикл продолжен");
        return FlowActionResult.ok("Flow resumed at " + next.phase().id(), next);
    }

    /**
     * Allows a retry only from ERROR and below the configured limit. For example, with
     * FLOW_MAX_RETRIES at 3 and retryCount at 3 the retry is refused; at 2 it goes ahead and
     * returns the phase the session retries from.
     */
    public synchronized FlowActionResult retry(MinecraftServer server) {
        FlowSavedData data = FlowSavedData.get(server);
        FlowSession session = data.session();
        if (session == null || session.phase() != FlowPhase.ERROR) {
            return FlowActionResult.failure("Flow is not in ERROR", session);
        }
        if (session.retryCount() >= FenvanexZeroConfig.FLOW_MAX_RETRIES.get()) {
            return FlowActionResult.failure("Retry limit reached. Stop the cycle and inspect arena/data", session);
        }
        FlowSession next = session.retry(now());
        data.set(next);
        return FlowActionResult.ok("Flow retry prepared at " + next.phase().id(), next);
    }

    /**
     * Ends the cycle while leaving the arena and match as they are. A running arena operation is
     * cancelled first. A failed cancel blocks the stop only while ArenaManager still lists that
     * operation. Afterwards suppression is set, which also happens when no session exists.
     */
    public synchronized FlowActionResult stop(MinecraftServer server) {
        FlowSavedData data = FlowSavedData.get(server);
        FlowSession session = data.session();
        if (session == null) {
            data.setAutoAttachSuppressed(true);
            return FlowActionResult.ok("Flow is stopped and automatic result attachment is disabled", null);
        }
        if (session.arenaOperationId() != null) {
            ArenaActionResult cancelled = ArenaManager.cancelOperation(
                    server, session.arenaOperationId(), "FLOW stopped by administrator");
            // If the operation is no longer known, the cycle can still be stopped.
            if (!cancelled.success() && ArenaManager.operationById(session.arenaOperationId()).isPresent()) {
                return FlowActionResult.failure(cancelled.message(), session);
            }
        }
        // The announcement below uses the local session captured before this clear, so its roster
        // still receives the stop notice.
        data.clear();
        // Keeps automatic result attachment from restarting the cycle; /lz flow start clears the flag.
        data.setAutoAttachSuppressed(true);
        announce(server, session, "§eАвтоматический цикл остановлен. Текущий матч и арена оставлены без изменений");
        return FlowActionResult.ok("Flow stopped. Existing arena and match state were left visible for inspection", null);
    }

    /**
     * Runs every server tick and has two parts. A loading watch runs in manual and automatic mode
     * alike: it enforces the watchdog, detects a finished or failed arena, and otherwise leaves
     * the session unchanged. The automatic loop then advances one phase once every configured
     * interval.
     */
    public synchronized void tick(MinecraftServer server) {
        FlowSavedData data = FlowSavedData.get(server);
        FlowSession session = data.session();
        if (session == null) {
            return;
        }
        if (session.phase() == FlowPhase.LOADING_MAP && session.arenaOperationId() != null) {
            long now = now();
            // A deadline of zero or less disables the watchdog; otherwise the operation is
            // cancelled and the candidate fails once wall-clock time reaches it.
            if (session.deadlineAt() > 0 && now >= session.deadlineAt()) {
                ArenaManager.cancelOperation(server, session.arenaOperationId(), "FLOW watchdog timeout");
                candidateFailure(server, data, session, FlowPhase.LOADING_MAP,
                        "Arena operation exceeded the FLOW watchdog timeout");
                return;
            }
            ArenaRecord arena = ArenaSavedData.get(server).get(session.arenaId()).orElse(null);
            if (arena == null) {
                fail(data, session, FlowPhase.LOADING_MAP, "Arena disappeared during loading");
                return;
            }
            // A finished load is recorded right away in both modes; in manual mode verification
            // then waits for the next step.
            if (arena.state() == ArenaState.READY && session.mapId().equals(arena.currentMapId())) {
                data.set(session.transition(FlowPhase.VERIFYING_MAP, now,
                        "Arena operation completed; verification is required"));
                session = data.session();
            } else if (arena.state() == ArenaState.ERROR) {
                candidateFailure(server, data, session, FlowPhase.LOADING_MAP,
                        arena.error().isBlank() ? "Arena operation failed" : arena.error());
                return;
            }
        }
        if (!data.automatic()) {
            return;
        }
        session = data.session();
        if (session == null || session.phase() == FlowPhase.PAUSED || session.phase() == FlowPhase.ERROR
                || session.phase() == FlowPhase.IDLE) {
            return;
        }
        // The counter only increases on ticks that reach this point. For example, with an interval
        // of 20 an automatic step runs on counts 20, 40 and 60; a configured zero or negative
        // value is raised to 1, which steps on every such tick.
        automaticTickCounter++;
        int interval = Math.max(1, FenvanexZeroConfig.FLOW_AUTO_STEP_INTERVAL_TICKS.get());
        if (automaticTickCounter % interval != 0) {
            return;
        }
        advanceAutomatic(server, data, data.session());
    }

    /**
     * Automatic counterpart of step, using the same handlers but adding timing rules for results
     * and voting. It also leaves a load with a known operation to the loading watch in tick.
     * Results are discarded except that a move into ERROR is logged.
     */
    private void advanceAutomatic(MinecraftServer server, FlowSavedData data, FlowSession session) {
        if (session == null) {
            return;
        }
        FlowActionResult result = switch (session.phase()) {
            // An open vote moves the flow to VOTING at once; otherwise the results are held for
            // FLOW_RESULTS_HOLD_TICKS measured from the session's phase start before the candidate
            // is locked.
            case RESULTS -> {
                RotationVoteSession vote = RotationVotingManager.get().session(server);
                if (vote != null && vote.status() == RotationVoteStatus.OPEN) {
                    yield moveFromResults(server, data, session);
                }
                yield elapsed(session.phaseStartedAt(), FenvanexZeroConfig.FLOW_RESULTS_HOLD_TICKS.get())
                        ? moveFromResults(server, data, session) : null;
            }
            case VOTING -> {
                RotationVoteSession vote = RotationVotingManager.get().session(server);
                if (vote != null && vote.status() == RotationVoteStatus.OPEN) {
                    yield null;
                }
                // This runs in two passes. The first pass that sees the vote closed re-enters
                // VOTING with a note starting "Vote closed;". Later passes find that prefix, wait
                // FLOW_POST_VOTE_HOLD_TICKS from the phase start and then lock the winner. The
                // prefix checked here must match the note written just below.
                if (!session.note().startsWith("Vote closed;")) {
                    FlowSession next = session.transition(
                            FlowPhase.VOTING, now(), "Vote closed; presenting the winning map");
                    data.set(next);
                    yield null;
                }
                if (!elapsed(session.phaseStartedAt(), FenvanexZeroConfig.FLOW_POST_VOTE_HOLD_TICKS.get())) {
                    yield null;
                }
                yield moveFromVoting(server, data, session);
            }
            case EJECTING -> eject(server, data, session);
            case RELEASING_MATCH -> releaseMatch(server, data, session);
            // With an operation id present the loading watch in tick follows progress, so only a
            // LOADING_MAP without a started operation calls loadOrInspect to begin the load.
            case LOADING_MAP -> session.arenaOperationId() != null ? null
                    : loadOrInspect(server, data, session);
            case VERIFYING_MAP -> verify(server, data, session);
            case MATERIALIZING_MODE -> materializeMode(server, data, session);
            case CREATING_LOBBY -> createLobby(server, data, session);
            case WAITING_READY -> observeWaitingReady(server, data, session, true);
            case COUNTDOWN -> observeCountdown(server, data, session);
            case ACTIVE -> observeActive(server, data, session);
            // PAUSED, ERROR and IDLE are already filtered out by tick, and nothing is done for
            // them.
            default -> null;
        };
        if (result != null && !result.success() && result.session() != null
                && result.session().phase() == FlowPhase.ERROR) {
            FenvanexZero.LOGGER.warn("FLOW-1 automatic advance stopped in ERROR: {}", result.message());
        }
    }

    /**
     * Handles a failure caused by the target map or mode. In automatic mode with
     * FLOW_AUTO_RETRY_FAILED_MAPS enabled and retries left, it cancels any running operation,
     * quarantines the candidate and asks the rotation for another. The session then retries with
     * the new target. In every other case it falls back to fail.
     */
    private FlowActionResult candidateFailure(
            MinecraftServer server, FlowSavedData data, FlowSession session, FlowPhase failedFrom, String message) {
        if (data.automatic() && FenvanexZeroConfig.FLOW_AUTO_RETRY_FAILED_MAPS.get()) {
            if (session.retryCount() >= FenvanexZeroConfig.FLOW_MAX_RETRIES.get()) {
                return fail(data, session, failedFrom, message + " | automatic retry limit reached");
            }
            if (session.arenaOperationId() != null) {
                ArenaManager.cancelOperation(server, session.arenaOperationId(), "FLOW switching to fallback candidate");
            }
            // Quarantine needs both ids, so the blank-target failure from loadOrInspect skips it
            // and only selects a fallback.
            if (!session.mapId().isBlank() && !session.modeId().isBlank()) {
                RotationManager.get().quarantineLoadFailure(
                        server, new RotationCandidate(session.mapId(), session.modeId()), message);
            }
            // The selection is sized by transitionPlayerCount and tied to the match the cycle came
            // from.
            RotationSelectionResult fallback = RotationManager.get().selectNext(
                    server, transitionPlayerCount(server, session), session.sourceMatchId(), false);
            if (fallback.success() && fallback.selection() != null) {
                RotationPendingSelection selected = fallback.selection();
                FlowSession next = session.retryWithTarget(
                        selected.candidate().mapId(), selected.candidate().modeId(), now(),
                        "Previous candidate quarantined; automatic fallback selected");
                data.set(next);
                announce(server, next, "§eКарта не прошла загрузку. Пробуем резервную: §f" + next.mapId());
                FenvanexZero.LOGGER.warn("FLOW-1 replaced failed candidate {} + {} with {} + {}: {}",
                        session.mapId(), session.modeId(), next.mapId(), next.modeId(), message);
                return FlowActionResult.ok("Fallback candidate selected: " + next.mapId() + " + " + next.modeId(), next);
            }
            return fail(data, session, failedFrom, message + " | no fallback candidate: " + fallback.message());
        }
        return fail(data, session, failedFrom, message);
    }

    /**
     * Stores an ERROR session that records the phase it failed from and logs it. With no session
     * nothing is saved and only a failure result is returned.
     */
    private FlowActionResult fail(
            FlowSavedData data, FlowSession session, FlowPhase failedFrom, String message) {
        if (session == null) {
            return FlowActionResult.failure(message, null);
        }
        FlowSession next = session.fail(failedFrom, now(), message);
        data.set(next);
        FenvanexZero.LOGGER.warn("FLOW cycle {} failed at {}: {}", session.cycleId(), failedFrom, message);
        return FlowActionResult.failure(message, next);
    }

    /**
     * Builds a session for a new cycle with a fresh id, starting in VOTING when a vote is open and
     * in RESULTS otherwise. The target comes from the pending selection and stays empty without
     * one; moveFromResults or moveFromVoting fills it later through withTarget.
     */
    private static FlowSession resultsSession(
            MatchSession match, boolean voteOpen, RotationPendingSelection pending, String note) {
        long now = now();
        return new FlowSession(UUID.randomUUID(),
                voteOpen ? FlowPhase.VOTING : FlowPhase.RESULTS, null,
                match.id(), match.arenaId(), pending == null ? "" : pending.candidate().mapId(),
                pending == null ? "" : pending.candidate().modeId(), null,
                roster(match), 0, now, 0, now, note, "");
    }

    /**
     * Used when automatic mode attaches to a match that has not finished, so the target is the map
     * and mode already in play rather than a rotation pick.
     */
    private static FlowSession attachedSession(MatchSession match, FlowPhase phase, String note) {
        long now = now();
        return new FlowSession(UUID.randomUUID(), phase, null, match.id(), match.arenaId(),
                match.mapId(), match.mode().id(), null, roster(match), 0, now, 0, now, note, "");
    }

    /**
     * Snapshot of the match roster taken when the session is built. The flow later uses it to
     * restore the lobby, count players for fallback selection and send announcements, even after
     * the match itself is released.
     */
    private static List<FlowMemberSnapshot> roster(MatchSession match) {
        return match.roster().stream().map(FlowMemberSnapshot::from).toList();
    }

    /**
     * Returns false for a missing vote or a vote without a match id, which lets callers test the
     * status right after it without their own null check.
     */
    private static boolean voteMatches(RotationVoteSession vote, MatchSession match) {
        return vote != null && vote.matchId() != null && vote.matchId().equals(match.id());
    }

    /**
     * Returns an empty string when the request is acceptable and a message otherwise. A null or
     * blank request means the match's own arena, and other requests are normalized first. The
     * arena must exist and must be the match's arena. For example, with match arena "alpha" and a
     * request for an existing "beta", the single-arena message is returned.
     */
    private static String validateArenaRequest(MinecraftServer server, MatchSession match, String requestedArenaId) {
        String arenaId = requestedArenaId == null || requestedArenaId.isBlank()
                ? match.arenaId() : ArenaManager.normalizeArenaId(requestedArenaId);
        ArenaRecord arena = ArenaSavedData.get(server).get(arenaId).orElse(null);
        if (arena == null) {
            return "Unknown arena: " + arenaId;
        }
        if (!match.arenaId().equals(arenaId)) {
            return "Single-arena FLOW can use only the arena assigned to the current match";
        }
        return "";
    }

    /**
     * Counts only roster participants and prefers those currently connected, falling back to all
     * participants when none are online. For example, 5 participants with 3 online gives 3, and 5
     * with none online gives 5; a roster with no participants gives 0.
     */
    private static int transitionPlayerCount(MinecraftServer server, FlowSession session) {
        int connected = 0;
        int participants = 0;
        for (FlowMemberSnapshot member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT) {
                continue;
            }
            participants++;
            if (server.m_6846_().m_11259_(member.playerId()) != null) {
                connected++;
            }
        }
        return connected > 0 ? connected : participants;
    }

    /**
     * Converts ticks to milliseconds at 50 ms per tick and clamps negative inputs to zero. For
     * example, 200 ticks needs 10000 ms since startedAt, and a zero or negative hold is elapsed at
     * once.
     */
    private static boolean elapsed(long startedAt, int ticks) {
        return now() - Math.max(0, startedAt) >= Math.max(0, ticks) * 50L;
    }

    /**
     * Sends the message to the action bar of each roster member who is online, and sends nothing
     * for a missing server, session or message.
     */
    private static void announce(MinecraftServer server, FlowSession session, String message) {
        if (server == null || session == null || message == null || message.isBlank()) {
            return;
        }
        for (FlowMemberSnapshot member : session.roster()) {
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player != null) {
                PlayerNotificationService.actionBar(player, "flow_transition", 40, 60, message);
            }
        }
    }

    /**
     * Wall-clock milliseconds; every phase start, deadline and hold in this class is measured with
     * it.
     */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    /**
     * Shortens an operation id to the first eight characters of its standard text form, which is
     * its first group of hex digits, for use in status messages.
     */
    private static String shortId(UUID id) {
        return id == null ? "—" : id.toString().substring(0, 8);
    }
}
