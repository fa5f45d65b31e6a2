/*
 * Runs the lifecycle of the single match session stored in MatchSavedData for a server: creating
 * it against a READY arena and a registered game mode, editing its roster, starting, pausing,
 * resuming, finishing, showing results and releasing it, and advancing its countdown and time
 * limit on each server tick. Methods that change the session are synchronized on the one instance.
 * Each reads the session from MatchSavedData, builds a changed copy through the session's with...
 * methods, writes it back with data.set, and only then notifies the mode runtime, spawn,
 * equipment, ready, scoreboard, HUD and integrity managers, so those collaborators read the new
 * state. Phases move WAITING to COUNTDOWN or ACTIVE, then FINISHED and RESULTS; PAUSED is entered
 * from COUNTDOWN or ACTIVE, and ERROR is set when recovery finds the arena, map or mode runtime
 * unusable. initialize must run after the saved data is available so that a stored session is
 * recovered before tick starts advancing it.
 */
package com.fenvanex.zero.match;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.arena.ArenaActionResult;
import com.fenvanex.zero.arena.ArenaManager;
import com.fenvanex.zero.arena.ArenaRecord;
import com.fenvanex.zero.arena.ArenaRuntime;
import com.fenvanex.zero.arena.ArenaRuntimeRegistry;
import com.fenvanex.zero.arena.ArenaSavedData;
import com.fenvanex.zero.arena.ArenaState;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.data.definition.GameModeDefinition;
import com.fenvanex.zero.flow.FlowActionResult;
import com.fenvanex.zero.flow.FlowManager;
import com.fenvanex.zero.map.marker.MapMarkerStore;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapRuntimeRegistry;
import com.fenvanex.zero.mode.convoy.map.ConvoyModeMaterializer;
import com.fenvanex.zero.mode.round.RoundManager;
import com.fenvanex.zero.mode.runtime.ModeManager;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.ready.ReadyManager;
import com.fenvanex.zero.results.MatchResultsManager;
import com.fenvanex.zero.rotation.RotationManager;
import com.fenvanex.zero.rotation.vote.RotationVotingManager;
import com.fenvanex.zero.stability.MatchIntegrityManager;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps no session fields of its own; every session operation looks the session up in
 * MatchSavedData for the server passed in, so the one instance works against whichever server's
 * saved data it is given.
 */
public final class MatchManager {
    /**
     * Created eagerly, and the constructor is private, so every caller shares this instance and
     * its monitor.
     */
    private static final MatchManager INSTANCE = new MatchManager();

    /**
     * A separate OFFLINE/LOBBY state machine that only serverStarted and serverStopping move; the
     * persisted MatchSession phase is tracked independently of it.
     */
    private final MatchStateMachine legacyStateMachine = new MatchStateMachine();

    public static MatchManager get() {
        return INSTANCE;
    }

    public MatchStateMachine stateMachine() {
        return legacyStateMachine;
    }

    /**
     * Moves the state machine to LOBBY only when it is still OFFLINE; in any other state the call
     * changes nothing, so repeated start events are harmless.
     */
    public void serverStarted() {
        if (legacyStateMachine.state() == MatchState.OFFLINE) {
            legacyStateMachine.transitionTo(MatchState.LOBBY);
        }
    }

    /**
     * Resets the state machine whatever its state; the persisted session itself is left to
     * shutdown.
     */
    public void serverStopping() {
        legacyStateMachine.resetToOffline();
    }

    /**
     * Recovers a persisted session at load. With no session it only asks MatchIntegrityManager to
     * prepare for a new one; otherwise it refreshes connections, pauses a running match, checks
     * the arena and mode runtime, and marks the session ERROR if either is unusable.
     */
    public synchronized void initialize(MinecraftServer server) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            MatchIntegrityManager.get().prepareForNewSession(server);
            return;
        }

        // Connection flags are refreshed first so the roster reflects who is online now; members
        // who were online before the restart but are not back yet are stored as disconnected.
        MatchSession recovered = refreshConnections(server, session);
        // The second withPhase argument keeps the phase being left, which resume later reads
        // through pausedFrom to decide between COUNTDOWN and ACTIVE; timers are carried over
        // unchanged.
        if (recovered.phase() == MatchPhase.COUNTDOWN || recovered.phase() == MatchPhase.ACTIVE) {
            // A match that was running is paused so it has to be resumed or stopped explicitly.
            recovered = recovered.withPhase(
                MatchPhase.PAUSED,
                recovered.phase(),
                recovered.countdownTicks(),
                recovered.remainingTicks(),
                recovered.endReason(),
                "Server restarted while the match was running. Resume or stop it.",
                now()
            );
        }

        // The session becomes ERROR when the arena record is gone, has no map, now holds a
        // different map than the session, or is in neither READY nor ACTIVE; pausedFrom is
        // cleared, and resume accepts only PAUSED, so an ERROR session can only be released or
        // reset.
        ArenaRecord arena = ArenaSavedData.get(server).get(recovered.arenaId()).orElse(null);
        if (arena == null
            || !arena.hasMap()
            || !recovered.mapId().equals(arena.currentMapId())
            || (arena.state() != ArenaState.READY && arena.state() != ArenaState.ACTIVE)) {
            recovered = recovered.withPhase(
                MatchPhase.ERROR,
                null,
                recovered.countdownTicks(),
                recovered.remainingTicks(),
                recovered.endReason(),
                "Match arena or map is no longer available.",
                now()
            );
        }

        // Saved before the scoreboard sync and mode initialization so both see the recovered phase
        // and connection flags.
        data.set(recovered);
        TeamScoreboardService.syncAll(server, recovered);
        // A mode runtime failure also turns the session into ERROR, using the runtime's message,
        // but an existing ERROR keeps its arena message instead of being overwritten.
        var modeRuntime = ModeManager.get().initialize(server, recovered);
        if (!modeRuntime.success() && recovered.phase() != MatchPhase.ERROR) {
            recovered = recovered.withPhase(
                MatchPhase.ERROR,
                null,
                recovered.countdownTicks(),
                recovered.remainingTicks(),
                recovered.endReason(),
                modeRuntime.message(),
                now()
            );
            data.set(recovered);
        }
    }

    /**
     * Pauses a COUNTDOWN or ACTIVE session with its timers kept so that the next initialize finds
     * it PAUSED rather than running; other phases are stored as they are, and no collaborator is
     * notified.
     */
    public synchronized void shutdown(MinecraftServer server) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return;
        }
        if (session.phase() == MatchPhase.COUNTDOWN || session.phase() == MatchPhase.ACTIVE) {
            data.set(session.withPhase(
                MatchPhase.PAUSED,
                session.phase(),
                session.countdownTicks(),
                session.remainingTicks(),
                session.endReason(),
                "Server stopped while the match was running.",
                now()
            ));
        }
    }

    /**
     * Read-only view of the stored session; empty when none has been created or it was released.
     */
    public Optional<MatchSession> session(MinecraftServer server) {
        return MatchSavedData.get(server).session();
    }

    /**
     * The raw id goes through the same normalization that create applies before storing arenaId,
     * so a raw command argument compares against the stored form; false when no session exists.
     */
    public boolean usesArena(MinecraftServer server, String rawArenaId) {
        String arenaId = ArenaManager.normalizeArenaId(rawArenaId);
        return MatchSavedData.get(server).session().map(session -> session.arenaId().equals(arenaId)).orElse(false);
    }

    /**
     * Creates a WAITING session. Every check before the convoy step returns a failure without
     * touching the saved session: one session at a time, arena exists and is READY, arena runtime
     * valid, mode registered and supported by the mode runtime, and the map lists the mode unless
     * forced.
     */
    public synchronized MatchActionResult create(MinecraftServer server, String rawArenaId, String rawModeId, boolean forceCompatibility) {
        MatchSavedData data = MatchSavedData.get(server);
        if (data.session().isPresent()) {
            return MatchActionResult.failure("A match session already exists. Use /lz match reset first");
        }

        String arenaId = ArenaManager.normalizeArenaId(rawArenaId);
        ArenaRecord arena = ArenaSavedData.get(server).get(arenaId).orElse(null);
        if (arena == null) {
            return MatchActionResult.failure("Unknown arena: " + arenaId);
        }
        if (arena.state() != ArenaState.READY) {
            return MatchActionResult.failure("Arena must be READY before creating a match; current state: " + arena.state().commandName());
        }

        // The map's marker entry is invalidated before preparing the arena runtime, which then
        // builds the runtime this method validates.
        MapMarkerStore.invalidate(arena.currentMapId());
        var arenaRuntimeValidation = ArenaRuntimeRegistry.prepare(server, arena, false);
        if (!arenaRuntimeValidation.valid()) {
            return MatchActionResult.failure("Arena runtime is invalid: " + String.join("; ", arenaRuntimeValidation.errors()));
        }
        ArenaRuntime runtime = arenaRuntimeValidation.runtime();

        // Trimmed and lower-cased, so " TDM " looks up "tdm"; null becomes an empty id and falls
        // through to the unknown-mode failure unless such an id is registered.
        String modeId = normalizeModeId(rawModeId);
        GameModeDefinition definition = FenvanexDataRegistry.snapshot().modes().get(modeId);
        if (definition == null) {
            return MatchActionResult.failure(
                "Unknown game mode: " + modeId + ". Check /lz data list modes and /lz data issues"
            );
        }

        MatchActionResult runtimeValidation = ModeManager.get().validate(MatchModeSnapshot.from(definition));
        if (!runtimeValidation.success()) {
            return MatchActionResult.failure(runtimeValidation.message());
        }

        // A null or empty supportedModes list accepts any mode. Example: a map listing only "ctf"
        // rejects mode "tdm" unless forceCompatibility is true, in which case the check is skipped
        // entirely.
        if (!forceCompatibility
            && runtime.metadata().supportedModes != null
            && !runtime.metadata().supportedModes.isEmpty()
            && !runtime.metadata().supportedModes.contains(modeId)) {
            return MatchActionResult.failure(
                "Map " + runtime.mapId() + " does not list mode " + modeId
                    + ". Add it with /lz config " + runtime.mapId() + " mode add " + modeId
                    + " or use /lz match create " + arenaId + " " + modeId + " force"
            );
        }

        // A non-convoy mode cancels any convoy materialization still pending for this arena; the
        // three convoy ids leave it running.
        if (!isConvoyMode(modeId)) {
            ConvoyModeMaterializer.cancel(server, arenaId, true);
        }
        // endSessionHandoff runs in finally only when beginSessionHandoff returned true, so an
        // exception inside the block still closes a handoff that was opened, and a handoff that
        // was not opened is never closed here.
        boolean convoyHandoff = ConvoyMapRuntimeRegistry.beginSessionHandoff(arenaId, runtime.mapId());
        try {
            MatchIntegrityManager.get().prepareForNewSession(server);

            long timestamp = now();
            // Built with no pausedFrom, zero countdown and remaining ticks of timeLimitSeconds
            // times 20; for example 600 seconds gives 12000 ticks, and a negative limit gives 0. A
            // disabled mode still yields a session, carrying an error text and a warning in the
            // reply.
            MatchSession session = new MatchSession(
                UUID.randomUUID(),
                arenaId,
                runtime.mapId(),
                MatchModeSnapshot.from(definition),
                MatchPhase.WAITING,
                null,
                0,
                Math.max(0, definition.timeLimitSeconds()) * 20,
                Map.of(),
                "",
                definition.enabled() ? "" : "Mode definition is disabled; session was created for testing.",
                timestamp,
                timestamp
            );
            // Stored before the collaborators run so each reads the new session; ready state,
            // results and rotation votes from any earlier match are then cleared before combat and
            // mode hooks start.
            data.set(session);
            ReadyManager.get().sessionCreated(server, session);
            MatchResultsManager.get().clear(server);
            RotationVotingManager.get().clear(server);
            com.fenvanex.zero.combat.CombatManager.get().beginMatch(server, session);
            com.fenvanex.zero.mode.runtime.ModeManager.get().sessionCreated(server, session);
            com.fenvanex.zero.hud.HudSyncManager.get().syncAllNow(server);
            return MatchActionResult.ok(
                "Match created: " + shortId(session.id()) + " | arena " + arenaId + " | mode " + modeId
                    + (definition.enabled() ? "" : " | warning: mode is disabled")
            );
        } finally {
            if (convoyHandoff) {
                ConvoyMapRuntimeRegistry.endSessionHandoff();
            }
        }
    }

    /**
     * Resolves the server from the player and delegates; a player with no server gets a failure
     * and nothing changes.
     */
    public synchronized MatchActionResult addMember(ServerPlayer player, MatchRole role) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return MatchActionResult.failure("Server is not available");
        }
        return addMember(server, player, role);
    }

    /**
     * Adds a player or changes an existing member's role. Checks, in order: a session exists,
     * participants join only in phases whose editableRoster() is true, a running participant
     * cannot become a spectator, the participant limit, and team locking.
     */
    public synchronized MatchActionResult addMember(MinecraftServer server, ServerPlayer player, MatchRole role) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return MatchActionResult.failure("No match session exists");
        }

        // Null when the player is new to the roster; the later checks and the team choice both
        // depend on this.
        MatchMember existing = session.member(player.m_20148_()).orElse(null);
        // Applies to both new players and existing members asking for PARTICIPANT, so a spectator
        // cannot be promoted while editableRoster() is false.
        if (role == MatchRole.PARTICIPANT && !session.phase().editableRoster()) {
            return MatchActionResult.failure("Participants can only join while the match is waiting or paused");
        }
        if (role == MatchRole.SPECTATOR
            && existing != null
            && existing.role() == MatchRole.PARTICIPANT
            && !session.phase().editableRoster()) {
            return MatchActionResult.failure("A participant cannot switch to spectator while the match is running");
        }
        // Only players not yet counted as participants are checked against the limit, so an
        // existing spectator becoming a participant is checked too.
        if ((existing == null || existing.role() != MatchRole.PARTICIPANT)
            && role == MatchRole.PARTICIPANT
            && session.participantCount() >= effectiveMaxPlayers(server, session)) {
            // Example: with effectiveMaxPlayers of 8 and 8 participants, a participant rejoining
            // as participant passes this check, while a spectator asking to participate fails.
            return MatchActionResult.failure("The participant limit has been reached");
        }
        // Blocks every participant request when teams are locked, including an existing
        // participant re-adding itself.
        if (role == MatchRole.PARTICIPANT && session.teamsLocked()) {
            return MatchActionResult.failure("Teams are locked");
        }

        long timestamp = now();
        // Team choice: spectators go to SPECTATOR; an existing member on a playable team keeps it;
        // otherwise with two or more mode teams and auto-assign enabled TeamRules.smallerTeam
        // picks one; in every other case the team is NONE.
        MatchTeam team;
        if (role == MatchRole.SPECTATOR) {
            team = MatchTeam.SPECTATOR;
        } else if (existing != null && existing.team().playable()) {
            team = existing.team();
        } else if (session.mode().teamCount() >= 2
            && Boolean.TRUE.equals(FenvanexZeroConfig.TEAM_AUTO_ASSIGN_ON_JOIN.get())) {
            team = TeamRules.smallerTeam(session, player.m_20148_());
        } else {
            team = MatchTeam.NONE;
        }
        if (role == MatchRole.PARTICIPANT) {
            // Hunger state is captured before the roster is written so that the failure path and
            // the spectator path below can release it again.
            MatchHungerEvents.captureForMatch(player);
        }
        // An existing member keeps its stored record and only gets the current name, connected set
        // to true and the chosen team.
        MatchMember member = existing == null
            ? new MatchMember(player.m_20148_(), player.m_36316_().getName(), role, team, timestamp, true)
            : existing.withConnection(player.m_36316_().getName(), true).withTeam(team);
        // Saved before scoreboard, spawn and equipment run because those collaborators take the
        // changed session and member.
        MatchSession changed = session.withMember(member, timestamp);
        data.set(changed);
        TeamScoreboardService.syncMember(server, changed, member, player);
        com.fenvanex.zero.spawn.SpawnManager.get().assignmentChanged(server, changed, member, player);
        MatchActionResult classResult = com.fenvanex.zero.equipment.ModeEquipmentManager.get()
            .memberJoined(server, changed, member, player);
        // When equipment rejects the member, the member is removed again, the scoreboard entry
        // cleared and hunger released, and the equipment result is returned as the failure.
        if (!classResult.success()) {
            data.set(changed.withoutMember(player.m_20148_(), now()));
            TeamScoreboardService.clearPlayer(server, player);
            MatchHungerEvents.releaseFromMatch(player);
            return classResult;
        }
        // Spectators only needed the capture for the rollback path, so it is released once
        // equipment accepted them.
        if (role == MatchRole.SPECTATOR) {
            MatchHungerEvents.releaseFromMatch(player);
        }
        // Ready and mode runtimes are told only after every check and the equipment step have
        // succeeded.
        ReadyManager.get().memberJoined(server, changed, player.m_20148_());
        com.fenvanex.zero.mode.runtime.ModeManager.get().memberJoined(server, changed, member);
        return MatchActionResult.ok(player.m_36316_().getName() + " joined as " + role.commandName()
            + (team == MatchTeam.NONE ? "" : " | team " + team.commandName()));
    }

    /**
     * Removes a roster member and unwinds the per-player collaborators first (scoreboard,
     * equipment, spawn, ready), then saves the shortened roster before hunger, mode and integrity
     * hooks run.
     */
    public synchronized MatchActionResult removeMember(MinecraftServer server, UUID playerId) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return MatchActionResult.failure("No match session exists");
        }
        MatchMember member = session.member(playerId).orElse(null);
        if (member == null) {
            return MatchActionResult.failure("Player is not in the match roster");
        }
        // An online player's scoreboard entry is cleared through the player object; for an offline
        // member only the last known name is available to clear.
        ServerPlayer online = server.m_6846_().m_11259_(playerId);
        if (online != null) {
            TeamScoreboardService.clearPlayer(server, online);
        } else {
            TeamScoreboardService.clearName(server, member.lastKnownName());
        }
        com.fenvanex.zero.equipment.ModeEquipmentManager.get().releasePlayer(server, playerId);
        com.fenvanex.zero.spawn.SpawnManager.get().releasePlayer(server, playerId, true);
        ReadyManager.get().memberRemoved(server, playerId);
        MatchSession changed = session.withoutMember(playerId, now());
        data.set(changed);
        if (online != null) {
            MatchHungerEvents.releaseFromMatch(online);
        }
        com.fenvanex.zero.mode.runtime.ModeManager.get().memberRemoved(server, changed, member);
        if (online != null) {
            MatchIntegrityManager.get().memberReleased(online);
        }
        return MatchActionResult.ok(member.lastKnownName() + " left the match roster");
    }

    /**
     * Starts a WAITING session. The force flag bypasses the player limits, the ready requirement
     * and team-size problems, but not the mode check, spawn validation or arena activation. The
     * force-test team move and auto balance write the roster before the later checks; failures in
     * equipment or spawn preparation after activation go through rollbackFailedStart.
     */
    public synchronized MatchActionResult start(MinecraftServer server, int requestedCountdownSeconds, boolean forcePlayerLimits) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return MatchActionResult.failure("No match session exists");
        }
        if (session.phase() != MatchPhase.WAITING) {
            return MatchActionResult.failure("Match must be in waiting phase; current phase: " + session.phase().commandName());
        }

        ArenaRecord arena = ArenaSavedData.get(server).get(session.arenaId()).orElse(null);
        // The arena must still be READY and hold the session's map; an ACTIVE arena is rejected
        // here, unlike in resume.
        if (arena == null || arena.state() != ArenaState.READY || !session.mapId().equals(arena.currentMapId())) {
            return MatchActionResult.failure("Match arena is not READY with the expected map");
        }
        MapMarkerStore.invalidate(session.mapId());
        var refreshedRuntime = ArenaRuntimeRegistry.prepare(server, arena, false);
        if (!refreshedRuntime.valid()) {
            return MatchActionResult.failure("Arena runtime is invalid: " + String.join("; ", refreshedRuntime.errors()));
        }

        // Only connected participants count. Example: minimum 4, maximum 10 and three connected
        // participants fail unless forcePlayerLimits is true.
        long participants = session.connectedParticipantCount();
        int minimum = effectiveMinPlayers(server, session);
        int maximum = effectiveMaxPlayers(server, session);
        if (!forcePlayerLimits && (participants < minimum || participants > maximum)) {
            return MatchActionResult.failure(
                "Connected participant count " + participants + " is outside " + minimum + ".." + maximum
                    + ". Use /lz match start force for testing"
            );
        }

        if (!forcePlayerLimits && Boolean.TRUE.equals(FenvanexZeroConfig.LOBBY_REQUIRE_READY_FOR_START.get())) {
            String readyProblem = ReadyManager.get().startProblem(server, session);
            if (!readyProblem.isEmpty()) {
                return MatchActionResult.failure(readyProblem + ". Use /lz match start force for testing");
            }
        }

        // The force test is decided from the force flag, whether the mode runtime id is
        // "search_destroy", the connected participant count and the connected RED and BLUE counts;
        // the rules themselves live in SearchDestroyForceTestRules.
        boolean forceSearchDestroyTest = com.fenvanex.zero.mode.searchdestroy.SearchDestroyForceTestRules.shouldEnable(
            forcePlayerLimits,
            com.fenvanex.zero.mode.runtime.ModeManager.get()
                .runtime(session)
                .map(runtime -> runtime.runtimeId().equals("search_destroy"))
                .orElse(false),
            (int) participants,
            connectedTeamCount(session, MatchTeam.RED),
            connectedTeamCount(session, MatchTeam.BLUE)
        );
        if (forceSearchDestroyTest) {
            // In the force test every connected participant is put on RED, and the changed session
            // is used for the remaining checks.
            session = moveConnectedParticipantsToAttack(server, data, session);
        }
        // Auto balance is skipped in the force test so the all-RED roster survives; after
        // balancing, the session is re-read because balance saves its own changes.
        if (!forceSearchDestroyTest
            && session.mode().teamCount() >= 2
            && Boolean.TRUE.equals(FenvanexZeroConfig.TEAM_AUTO_BALANCE_ON_START.get())) {
            MatchActionResult balance = TeamManager.get().balance(server, true);
            if (!balance.success()) {
                return balance;
            }
            session = data.session().orElse(session);
        }
        // Computed even under force so the same TeamRules check runs, but with force set its
        // problem is ignored.
        String teamProblem = TeamRules.startProblem(
            session,
            FenvanexZeroConfig.TEAM_MAX_SIZE_DIFFERENCE.get()
        );
        if (!forcePlayerLimits && !teamProblem.isEmpty()) {
            return MatchActionResult.failure(teamProblem + ". Use /lz match start force for testing");
        }

        MatchActionResult modePreparation = ModeManager.get().check(server, session);
        if (!modePreparation.success()) {
            // The mode runtime's message is appended to fixed player-facing text.
            return MatchActionResult.failure("\u0420\u0435\u0436\u0438\u043c \u043d\u0435 \u0433\u043e\u0442\u043e\u0432: " + modePreparation.message());
        }
        var spawnValidation = com.fenvanex.zero.spawn.SpawnManager.get().validateForStart(server, session);
        if (!spawnValidation.valid()) {
            return MatchActionResult.failure("Spawn validation failed: " + String.join("; ", spawnValidation.errors()));
        }

        // The arena is activated only after every check that does not change state has passed; the
        // two preparation failures after it use rollbackFailedStart to undo the activation work.
        ArenaActionResult activation = ArenaManager.activate(server, session.arenaId());
        if (!activation.success()) {
            return MatchActionResult.failure(activation.message());
        }
        MatchActionResult classPreparation = com.fenvanex.zero.equipment.ModeEquipmentManager.get()
            .prepareForStart(server, session);
        if (!classPreparation.success()) {
            MatchIntegrityManager.get().rollbackFailedStart(server, session);
            return classPreparation;
        }
        MatchActionResult spawnPreparation = com.fenvanex.zero.spawn.SpawnManager.get().prepareForStart(server, session);
        if (!spawnPreparation.success()) {
            MatchIntegrityManager.get().rollbackFailedStart(server, session);
            return spawnPreparation;
        }
        // With lock-on-countdown enabled, teams are locked and saved before the phase change, so
        // joins during the countdown hit the teamsLocked check.
        if (Boolean.TRUE.equals(FenvanexZeroConfig.TEAM_LOCK_ON_COUNTDOWN.get()) && !session.teamsLocked()) {
            session = session.withTeamsLocked(true, now());
            data.set(session);
        }

        // A negative request uses the configured default and zero starts immediately. Example: 10
        // seconds gives 200 ticks and a COUNTDOWN phase; 0 gives ACTIVE with no countdown.
        int countdownSeconds = requestedCountdownSeconds < 0
            ? FenvanexZeroConfig.MATCH_DEFAULT_COUNTDOWN_SECONDS.get()
            : requestedCountdownSeconds;
        int countdownTicks = Math.max(0, countdownSeconds) * 20;
        // Round-based modes get no match timer; others get the mode limit in ticks, for example
        // 300 seconds as 6000, or 0 when the limit is not positive, which tick treats as no limit.
        int matchTicks = session.mode().roundBased()
            ? 0
            : Math.max(0, session.mode().timeLimitSeconds()) * 20;
        MatchPhase phase = countdownTicks == 0 ? MatchPhase.ACTIVE : MatchPhase.COUNTDOWN;
        MatchSession started = session.withPhase(phase, null, countdownTicks, matchTicks, "", "", now());
        data.set(started);
        // matchStarting runs for both phases; spawn activation, the start title and matchActivated
        // run here only when the match begins at once, and otherwise tick performs them when the
        // countdown reaches zero.
        com.fenvanex.zero.mode.runtime.ModeManager.get().matchStarting(server, started);
        RoundManager.get().setForceTest(server, started, forceSearchDestroyTest);
        TeamScoreboardService.syncAll(server, started);
        if (phase == MatchPhase.ACTIVE) {
            com.fenvanex.zero.spawn.SpawnManager.get().onMatchActive(server, started);
        }
        broadcast(server, started, phase == MatchPhase.ACTIVE
            ? "\u00a7a\u041c\u0430\u0442\u0447 \u043d\u0430\u0447\u0430\u043b\u0441\u044f"
            : "\u00a7e\u041c\u0430\u0442\u0447 \u043d\u0430\u0447\u043d\u0451\u0442\u0441\u044f \u0447\u0435\u0440\u0435\u0437 \u00a7f" + countdownSeconds + " \u00a7e\u0441\u0435\u043a.");
        if (phase == MatchPhase.ACTIVE) {
            announceTitle(
                server,
                started,
                "\u00a7a\u00a7l\u041c\u0410\u0422\u0427 \u041d\u0410\u0427\u0410\u041b\u0421\u042f",
                "\u00a77\u0423\u0434\u0430\u0447\u0438",
                35
            );
            ModeManager.get().matchActivated(server, started);
        }
        com.fenvanex.zero.hud.HudSyncManager.get().syncAllNow(server);
        if (forceSearchDestroyTest) {
            return MatchActionResult.ok("Search & Destroy FORCE test started: opponents and round timer are disabled");
        }
        return MatchActionResult.ok(phase == MatchPhase.ACTIVE ? "Match started" : "Countdown started: " + countdownSeconds + " seconds");
    }

    /**
     * Moves connected participants to RED; spectators and disconnected participants keep their
     * teams. Saves and syncs the scoreboard itself so later checks and players see the change.
     */
    private MatchSession moveConnectedParticipantsToAttack(
        MinecraftServer server,
        MatchSavedData data,
        MatchSession session
    ) {
        MatchSession changed = session;
        for (MatchMember member : session.roster()) {
            if (member.role() == MatchRole.PARTICIPANT && member.connected()) {
                changed = changed.withMember(member.withTeam(MatchTeam.RED), now());
            }
        }
        data.set(changed);
        TeamScoreboardService.syncAll(server, changed);
        return changed;
    }

    /**
     * Counts connected participants on one team; spectators and disconnected members are excluded.
     */
    private int connectedTeamCount(MatchSession session, MatchTeam team) {
        int count = 0;
        for (MatchMember member : session.roster()) {
            if (member.role() == MatchRole.PARTICIPANT && member.connected() && member.team() == team) {
                count++;
            }
        }
        return count;
    }

    /**
     * Extends the match timer of an ACTIVE or PAUSED session whose mode has a positive time limit.
     * The sum is taken in long and capped, so 2147483000 remaining plus 1000 ticks stores
     * 2147483647 instead of wrapping negative; the reply shows the added time through formatTicks
     * and the optional reason.
     */
    public synchronized MatchActionResult addTime(MinecraftServer server, int ticks, String reason) {
        if (ticks <= 0) {
            return MatchActionResult.failure("\u0414\u043e\u0431\u0430\u0432\u043b\u044f\u0435\u043c\u043e\u0435 \u0432\u0440\u0435\u043c\u044f \u0434\u043e\u043b\u0436\u043d\u043e \u0431\u044b\u0442\u044c \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0443\u043b\u044f");
        }
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return MatchActionResult.failure("\u041c\u0430\u0442\u0447\u0435\u0432\u0430\u044f \u0441\u0435\u0441\u0441\u0438\u044f \u043d\u0435 \u0441\u043e\u0437\u0434\u0430\u043d\u0430");
        }
        if (session.phase() != MatchPhase.ACTIVE && session.phase() != MatchPhase.PAUSED) {
            return MatchActionResult.failure("\u0412\u0440\u0435\u043c\u044f \u043c\u043e\u0436\u043d\u043e \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0442\u043e\u043b\u044c\u043a\u043e \u0430\u043a\u0442\u0438\u0432\u043d\u043e\u043c\u0443 \u0438\u043b\u0438 \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043d\u043e\u043c\u0443 \u043c\u0430\u0442\u0447\u0443");
        }
        if (session.mode().timeLimitSeconds() <= 0) {
            return MatchActionResult.failure("Match has no time limit");
        }
        long total = (long) session.remainingTicks() + ticks;
        int changedTicks = (int) Math.min(Integer.MAX_VALUE, total);
        MatchSession changed = session.withTimers(session.countdownTicks(), changedTicks, now());
        data.set(changed);
        com.fenvanex.zero.hud.HudSyncManager.get().syncAllNow(server);
        return MatchActionResult.ok(
            "\u0414\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043e "
                + formatTicks(ticks)
                + (reason == null || reason.isBlank() ? "" : " (" + reason + ")")
        );
    }

    /**
     * Pauses from COUNTDOWN or ACTIVE, storing the phase left as pausedFrom with both timers kept,
     * so tick stops counting until resume; the error text is cleared.
     */
    public synchronized MatchActionResult pause(MinecraftServer server) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return MatchActionResult.failure("No match session exists");
        }
        if (session.phase() != MatchPhase.COUNTDOWN && session.phase() != MatchPhase.ACTIVE) {
            return MatchActionResult.failure("Only a countdown or active match can be paused");
        }
        MatchSession paused = session.withPhase(
            MatchPhase.PAUSED,
            session.phase(),
            session.countdownTicks(),
            session.remainingTicks(),
            session.endReason(),
            "",
            now()
        );
        data.set(paused);
        ModeManager.get().matchPaused(server, paused);
        com.fenvanex.zero.hud.HudSyncManager.get().syncAllNow(server);
        announceTitle(
            server,
            paused,
            "\u00a7e\u00a7l\u041f\u0410\u0423\u0417\u0410",
            "\u00a77\u041c\u0430\u0442\u0447 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d",
            40
        );
        return MatchActionResult.ok("Match paused");
    }

    /**
     * Resumes a PAUSED session. Team balance and the team-size check run again with no force
     * bypass, teams may be locked, and the arena is activated if READY or accepted if already
     * ACTIVE; any other arena state, or a missing arena, refuses to resume.
     */
    public synchronized MatchActionResult resume(MinecraftServer server) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return MatchActionResult.failure("No match session exists");
        }
        if (session.phase() != MatchPhase.PAUSED) {
            return MatchActionResult.failure("Match is not paused");
        }
        if (session.mode().teamCount() >= 2
            && Boolean.TRUE.equals(FenvanexZeroConfig.TEAM_AUTO_BALANCE_ON_START.get())) {
            MatchActionResult balance = TeamManager.get().balance(server, true);
            if (!balance.success()) {
                return balance;
            }
            // Re-read because balance saves the rebalanced roster itself.
            session = data.session().orElse(session);
        }
        String teamProblem = TeamRules.startProblem(
            session,
            FenvanexZeroConfig.TEAM_MAX_SIZE_DIFFERENCE.get()
        );
        if (!teamProblem.isEmpty()) {
            return MatchActionResult.failure(
                teamProblem
                    + ". \u0418\u0441\u043f\u0440\u0430\u0432\u044c\u0442\u0435 \u043a\u043e\u043c\u0430\u043d\u0434\u044b \u043f\u0435\u0440\u0435\u0434 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0435\u043d\u0438\u0435\u043c"
            );
        }
        if (Boolean.TRUE.equals(FenvanexZeroConfig.TEAM_LOCK_ON_COUNTDOWN.get())
            && !session.teamsLocked()) {
            session = session.withTeamsLocked(true, now());
            data.set(session);
        }
        ArenaRecord arena = ArenaSavedData.get(server).get(session.arenaId()).orElse(null);
        if (arena == null) {
            return MatchActionResult.failure("Match arena no longer exists");
        }
        if (arena.state() == ArenaState.READY) {
            ArenaActionResult activation = ArenaManager.activate(server, session.arenaId());
            if (!activation.success()) {
                return MatchActionResult.failure(activation.message());
            }
        } else if (arena.state() != ArenaState.ACTIVE) {
            return MatchActionResult.failure("Arena cannot resume from state " + arena.state().commandName());
        }

        // Only a pause taken during the countdown returns to COUNTDOWN; ACTIVE or a null
        // pausedFrom resumes as ACTIVE with the stored remaining ticks.
        MatchPhase resumePhase = session.pausedFrom() == MatchPhase.COUNTDOWN
            ? MatchPhase.COUNTDOWN
            : MatchPhase.ACTIVE;
        MatchSession resumed = session.withPhase(
            resumePhase,
            null,
            session.countdownTicks(),
            session.remainingTicks(),
            session.endReason(),
            "",
            now()
        );
        data.set(resumed);
        // Resuming as ACTIVE notifies the mode through matchResumed only; spawn activation and
        // matchActivated are not repeated here.
        ModeManager.get().matchResumed(server, resumed);
        com.fenvanex.zero.hud.HudSyncManager.get().syncAllNow(server);
        announceTitle(
            server,
            resumed,
            "\u00a7a\u00a7l\u041c\u0410\u0422\u0427 \u041f\u0420\u041e\u0414\u041e\u041b\u0416\u0415\u041d",
            "",
            30
        );
        return MatchActionResult.ok("Match resumed: " + resumePhase.commandName());
    }

    /**
     * Finishes the session from any phase except FINISHED and RESULTS, including WAITING, PAUSED
     * and ERROR; a null or blank reason becomes "stopped_by_admin".
     */
    public synchronized MatchActionResult finish(MinecraftServer server, String reason) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return MatchActionResult.failure("No match session exists");
        }
        if (session.phase() == MatchPhase.FINISHED || session.phase() == MatchPhase.RESULTS) {
            return MatchActionResult.failure("Match has already finished");
        }

        String safeReason = reason == null || reason.isBlank() ? "stopped_by_admin" : reason;
        // beforeFinish may save changes to the session, so it is re-read before results are
        // captured.
        ModeManager.get().beforeFinish(server, session, safeReason);
        session = data.session().orElse(session);
        MatchResultsManager.get().capture(server, session);
        com.fenvanex.zero.spawn.SpawnManager.get().finishMatch(server, session);
        com.fenvanex.zero.equipment.ModeEquipmentManager.get().finishMatch(server, session);
        ArenaRecord arena = ArenaSavedData.get(server).get(session.arenaId()).orElse(null);
        // Only an ACTIVE arena is deactivated; a READY or missing arena is left alone.
        if (arena != null && arena.state() == ArenaState.ACTIVE) {
            ArenaManager.deactivate(server, session.arenaId());
        }
        // Both timers drop to zero and the reason becomes the end reason shown in the announcement
        // and results.
        MatchSession finished = session.withPhase(
            MatchPhase.FINISHED,
            null,
            0,
            0,
            safeReason,
            "",
            now()
        );
        data.set(finished);
        MatchMovementLockManager.clear();
        announceImportant(server, finished, "\u00a7c\u041c\u0430\u0442\u0447 \u0437\u0430\u0432\u0435\u0440\u0448\u0451\u043d \u00a78(\u00a77" + safeReason + "\u00a78)");
        // With a mode runtime the results phase follows at once; without one the session stays
        // FINISHED until showResults is called.
        if (ModeManager.get().runtime(finished).isPresent()) {
            showResults(server);
        }
        // Re-read because showResults may already have moved the session to RESULTS.
        MatchIntegrityManager.get().matchFinished(server, data.session().orElse(finished));
        return MatchActionResult.ok("Match finished: " + safeReason);
    }

    /**
     * Moves FINISHED to RESULTS once and then broadcasts results, shows them, informs rotation and
     * attaches the flow. Called again in RESULTS it skips the phase change and repeats the
     * broadcast and attachment.
     */
    public synchronized MatchActionResult showResults(MinecraftServer server) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return MatchActionResult.failure("No match session exists");
        }
        if (session.phase() != MatchPhase.FINISHED && session.phase() != MatchPhase.RESULTS) {
            return MatchActionResult.failure("Results are available only after the match finishes");
        }

        if (session.phase() != MatchPhase.RESULTS) {
            session = session.withPhase(
                MatchPhase.RESULTS,
                null,
                0,
                session.remainingTicks(),
                session.endReason(),
                session.error(),
                now()
            );
            data.set(session);
        }

        // A mode runtime broadcasts its own results; otherwise a generic line with red and blue
        // scores and the participant and spectator counts is sent.
        if (ModeManager.get().runtime(session).isPresent()) {
            ModeManager.get().broadcastResults(server, session);
        } else {
            broadcast(
                server,
                session,
                "\u00a76\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u044b \u043c\u0430\u0442\u0447\u0430 "
                    + "\u00a78| \u00a7c\u041a\u0440\u0430\u0441\u043d\u044b\u0435 \u00a7f" + session.redScore()
                    + " \u00a78: \u00a7f" + session.blueScore()
                    + " \u00a79\u0421\u0438\u043d\u0438\u0435 "
                    + "\u00a78| \u00a7f\u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0438: \u00a7e"
                    + session.participantCount()
                    + " \u00a78| \u00a7f\u043d\u0430\u0431\u043b\u044e\u0434\u0430\u0442\u0435\u043b\u0438: \u00a7e"
                    + session.spectatorCount()
            );
        }
        MatchResultsManager.get().show(server, session);
        RotationManager.get().onResults(server, session);
        FlowActionResult flow = FlowManager.get().attachAfterResults(server, session);
        // A failed flow attach is logged only when automatic rotation is enabled and the message
        // does not contain the administrator-stop text, matched as a substring of the message.
        if (!flow.success()
            && Boolean.TRUE.equals(FenvanexZeroConfig.ROTATION_AUTO_CYCLE.get())
            && !flow.message().contains("stopped by an administrator")) {
            FenvanexZero.LOGGER.warn("Automatic rotation could not attach after match {}: {}", session.id(), flow.message());
        }
        return MatchActionResult.ok("Results phase activated");
    }

    /**
     * Releases the runtime of a FINISHED, RESULTS or ERROR session for the flow; with no session
     * it reports success, so repeated calls are harmless.
     */
    public synchronized MatchActionResult releaseForFlow(MinecraftServer server) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return MatchActionResult.ok("Match session is already released");
        }
        if (session.phase() != MatchPhase.FINISHED
            && session.phase() != MatchPhase.RESULTS
            && session.phase() != MatchPhase.ERROR) {
            return MatchActionResult.failure(
                "FLOW can release only a finished/results/error match; current phase: "
                    + session.phase().commandName()
            );
        }
        MatchIntegrityManager.get().releaseSession(
            server,
            session,
            MatchIntegrityManager.ReleaseKind.FLOW
        );
        return MatchActionResult.ok("Finished match runtime released; results and rotation state preserved");
    }

    /**
     * Removes the session from any phase through a full reset; unlike releaseForFlow, a missing
     * session is a failure.
     */
    public synchronized MatchActionResult reset(MinecraftServer server) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return MatchActionResult.failure("No match session exists");
        }
        MatchIntegrityManager.get().releaseSession(
            server,
            session,
            MatchIntegrityManager.ReleaseKind.FULL_RESET
        );
        return MatchActionResult.ok("Match session removed");
    }

    /**
     * Tracks joins and leaves of roster members; players not in the roster are ignored. The stored
     * name is refreshed on every change.
     */
    public synchronized void playerConnectionChanged(ServerPlayer player, boolean connected) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return;
        }
        MatchMember member = session.member(player.m_20148_()).orElse(null);
        if (member == null) {
            return;
        }

        MatchMember updated = member.withConnection(player.m_36316_().getName(), connected);
        MatchSession changed = session.withMember(updated, now());
        data.set(changed);
        ReadyManager.get().connectionChanged(server, player.m_20148_(), connected);
        com.fenvanex.zero.mode.runtime.ModeManager.get().connectionChanged(server, changed, updated, connected);
        // On reconnect the scoreboard entry is synced again, the player is told which match and
        // role they hold, and a finished match also resends results and the rotation vote.
        if (connected) {
            TeamScoreboardService.syncMember(server, changed, updated, player);
            PlayerNotificationService.actionBar(
                player,
                "match_reconnect",
                60, 60,
                "\u00a7e\u0412\u044b \u0441\u043e\u0441\u0442\u043e\u0438\u0442\u0435 \u0432 \u043c\u0430\u0442\u0447\u0435 "
                    + "\u00a7f"
                    + shortId(session.id())
                    + " \u00a78"
                    + "(\u00a77"
                    + member.role().commandName()
                    + "\u00a78)"
            );
            if (changed.phase() == MatchPhase.RESULTS || changed.phase() == MatchPhase.FINISHED) {
                MatchResultsManager.get().show(player, changed);
                RotationVotingManager.get().sendTo(player);
            }
        }
    }

    /**
     * Runs once per server tick. WAITING only forwards to the mode runtime; COUNTDOWN and ACTIVE
     * advance timers; PAUSED, FINISHED, RESULTS and ERROR return without change, which freezes the
     * timers during a pause.
     */
    public synchronized void tick(MinecraftServer server) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return;
        }

        if (session.phase() == MatchPhase.WAITING) {
            ModeManager.get().waitingTick(server, session);
            return;
        }
        if (session.phase() == MatchPhase.COUNTDOWN) {
            int before = session.countdownTicks();
            // Example: a 10-second countdown starts at 200; each tick subtracts one, and the tick
            // that would reach 0 switches to ACTIVE instead of saving a zero countdown.
            int after = Math.max(0, before - 1);
            if (after == 0) {
                MatchSession active = session.withPhase(
                    MatchPhase.ACTIVE,
                    null,
                    0,
                    session.remainingTicks(),
                    "",
                    "",
                    now()
                );
                data.set(active);
                com.fenvanex.zero.spawn.SpawnManager.get().onMatchActive(server, active);
                announceTitle(
                    server,
                    active,
                    "\u00a7a\u00a7l\u041c\u0410\u0422\u0427 \u041d\u0410\u0427\u0410\u041b\u0421\u042f",
                    "\u00a77\u0423\u0434\u0430\u0447\u0438",
                    35
                );
                ModeManager.get().matchActivated(server, active);
                com.fenvanex.zero.hud.HudSyncManager.get().syncAllNow(server);
                return;
            }
            // Announces on whole seconds only: at before 200 it shows 10, and it also fires for
            // 30, 15 and 5 down to 1.
            if (before % 20 == 0) {
                int seconds = before / 20;
                if (seconds <= 5 || seconds == 10 || seconds == 15 || seconds == 30) {
                    broadcast(server, session, "\u00a7e\u0421\u0442\u0430\u0440\u0442 \u0447\u0435\u0440\u0435\u0437 \u00a7f" + seconds);
                }
            }
            session = session.withTimers(after, session.remainingTicks(), now());
        } else if (session.phase() == MatchPhase.ACTIVE) {
            // The mode tick may finish the match or change its phase, so the session is re-read
            // and counting stops unless it is still ACTIVE.
            ModeManager.get().tick(server, session);
            session = data.session().orElse(null);
            if (session == null || session.phase() != MatchPhase.ACTIVE) {
                return;
            }

            // Round-based modes, modes that hold the timer themselves, and sessions with no
            // remaining ticks are not counted down here.
            if (session.mode().roundBased()) {
                return;
            }
            if (ModeManager.get().holdsMatchTimer(server, session)) {
                return;
            }
            if (session.remainingTicks() <= 0) {
                return;
            }
            int after = session.remainingTicks() - 1;
            session = session.withTimers(0, after, now());
            // At zero the expired session is saved first; the mode then decides, and a false
            // return from timeExpired finishes with "time_limit". Example: remaining 1 becomes 0
            // and the match ends on this tick.
            if (after == 0) {
                data.set(session);
                if (!ModeManager.get().timeExpired(server, session)) {
                    finish(server, "time_limit");
                }
                return;
            }
        } else {
            return;
        }
        // Stores the decremented countdown or match timer for every path that did not return
        // earlier.
        data.set(session);
    }

    /**
     * The larger of the map and mode minimums, with negatives treated as 0. Example: map 4 and
     * mode 2 give 4; an unregistered arena runtime leaves only the mode's minimum.
     */
    public int effectiveMinPlayers(MinecraftServer server, MatchSession session) {
        ArenaRuntime runtime = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        int mapMinimum = runtime == null ? 0 : Math.max(0, runtime.metadata().minPlayers);
        return Math.max(mapMinimum, Math.max(0, session.mode().minPlayers()));
    }

    /**
     * Non-positive maximums mean unlimited and the smaller limit wins. Example: mode 0 and map 12
     * give 12; both unset give Integer.MAX_VALUE, so the participant limit never triggers.
     */
    public int effectiveMaxPlayers(MinecraftServer server, MatchSession session) {
        ArenaRuntime runtime = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        int modeMaximum = session.mode().maxPlayers() <= 0
            ? Integer.MAX_VALUE
            : session.mode().maxPlayers();
        int mapMaximum = runtime == null || runtime.metadata().maxPlayers <= 0
            ? Integer.MAX_VALUE
            : runtime.metadata().maxPlayers;
        return Math.min(modeMaximum, mapMaximum);
    }

    /**
     * Builds a session whose members match the current online state and names; members already
     * matching are skipped. It does not save, leaving that to the caller.
     */
    private MatchSession refreshConnections(MinecraftServer server, MatchSession session) {
        MatchSession updated = session;
        for (MatchMember member : session.roster()) {
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            boolean connected = player != null;
            String name = connected ? player.m_36316_().getName() : member.lastKnownName();
            if (member.connected() == connected && member.lastKnownName().equals(name)) {
                continue;
            }
            updated = updated.withMember(member.withConnection(name, connected), now());
        }
        return updated;
    }

    /**
     * Sends a match action-bar message under the announcement key; announceImportant and broadcast
     * differ only in key and timing numbers, and finish uses the important key.
     */
    public void announce(MinecraftServer server, MatchSession session, String message) {
        PlayerNotificationService.matchActionBar(
            server,
            session,
            "match_announcement",
            40,
            60,
            message
        );
    }

    public void announceImportant(MinecraftServer server, MatchSession session, String message) {
        PlayerNotificationService.matchActionBar(
            server,
            session,
            "match_important",
            80,
            80,
            message
        );
    }

    /**
     * The stay time is raised to at least 20 ticks, so 35 stays 35 and 10 becomes 20; fade in and
     * out are fixed.
     */
    public void announceTitle(MinecraftServer server, MatchSession session, String title, String subtitle, int stayTicks) {
        PlayerNotificationService.matchTitle(
            server,
            session,
            title,
            subtitle,
            5,
            Math.max(20, stayTicks),
            10
        );
    }

    private void broadcast(MinecraftServer server, MatchSession session, String message) {
        PlayerNotificationService.matchActionBar(
            server,
            session,
            "match_status",
            40,
            60,
            message
        );
    }

    /**
     * The first eight characters of the standard UUID text, such as "123e4567" from
     * "123e4567-e89b-...", used in replies and the reconnect notice.
     */
    public static String shortId(UUID id) {
        return id.toString().substring(0, 8);
    }

    /**
     * Rounds up to whole seconds at 20 ticks per second: 1 tick shows "00:01", 1201 ticks gives 61
     * seconds and "01:01". Minutes are not capped, so 72000 ticks shows "60:00"; zero or negative
     * shows the infinity sign.
     */
    public static String formatTicks(int ticks) {
        if (ticks <= 0) {
            return "\u221e";
        }
        int totalSeconds = (ticks + 19) / 20;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }

    /**
     * Exact matches only; create passes an id already trimmed and lower-cased.
     */
    private static boolean isConvoyMode(String modeId) {
        return "convoy".equals(modeId)
            || "payload".equals(modeId)
            || "escort".equals(modeId);
    }

    private static String normalizeModeId(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Wall-clock milliseconds used as the timestamp for every session change.
     */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private static String stripFormatting(String value) {
        return value.replaceAll("§.", "");
    }

    private MatchManager() {
    }
}
