/*
 * Runs the two-half Convoy game mode on the server as one shared ModeRuntime. Match lifecycle
 * callbacks (sessionCreated, matchStarting, matchActivated, tick, timeExpired, beforeFinish) read
 * and rewrite four persisted records keyed by the session id: object and train state, capture
 * state, half and overtime flow, and a reliability watchdog. Each tick counts escort and defense
 * players in the control zone to drive a bound Create train or a test core, then projects the
 * object onto the arena's route to lock checkpoints and detect delivery. Overtime, halftime side
 * swaps and final verdicts are decided by rule classes before MatchManager.finish is called. Admin
 * commands edit the route, bind or move the train and force phases, and the methods that touch the
 * records are synchronized on the single instance so they run one at a time.
 */
package com.fenvanex.zero.mode.convoy;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.arena.ArenaRuntime;
import com.fenvanex.zero.arena.ArenaRuntimeRegistry;
import com.fenvanex.zero.hud.HudSyncManager;
import com.fenvanex.zero.integration.IntegrationProbe;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchModeSnapshot;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSavedData;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.match.TeamManager;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyAbilityManager;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyClassManager;
import com.fenvanex.zero.mode.convoy.create.ConvoyTrainBinding;
import com.fenvanex.zero.mode.convoy.create.ConvoyTrainTelemetry;
import com.fenvanex.zero.mode.convoy.create.CreateTrainBridge;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapRuntimeRegistry;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapStore;
import com.fenvanex.zero.mode.convoy.map.ConvoyModeMaterializer;
import com.fenvanex.zero.mode.convoy.map.PreparedConvoyDeployment;
import com.fenvanex.zero.mode.convoy.route.ConvoyCheckpoint;
import com.fenvanex.zero.mode.convoy.route.ConvoyRouteDefinition;
import com.fenvanex.zero.mode.convoy.route.ConvoyRouteMath;
import com.fenvanex.zero.mode.convoy.route.ConvoyRouteProjection;
import com.fenvanex.zero.mode.convoy.route.ConvoyRouteSavedData;
import com.fenvanex.zero.mode.runtime.ModeHudState;
import com.fenvanex.zero.mode.runtime.ModeOutcome;
import com.fenvanex.zero.mode.runtime.ModeRuntime;
import com.fenvanex.zero.spawn.SpawnManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side Convoy runtime: train movement, halves and checkpoint-locked progress.
 */
public final class ConvoyManager implements ModeRuntime {
    /**
     * The only instance, handed out by get(); the private constructor keeps any other from being
     * built, so visualTicker and the synchronized lock are shared by every caller.
     */
    private static final ConvoyManager INSTANCE = new ConvoyManager();
    /**
     * renderIfDue draws the zone ring and route marker once every this many calls, not on every
     * tick.
     */
    private static final int VISUAL_INTERVAL = 8;
    // Identifies this server run; a different stored id means the server was restarted.
    private static final String BOOT_ID = UUID.randomUUID().toString();

    /**
     * Counts renderIfDue calls since the last draw. It lives only in memory, so a server restart
     * starts it at zero, and sessionCreated and clearRuntimeState reset it so a new match waits a
     * full interval before its first draw.
     */
    private int visualTicker;

    private ConvoyManager() {
    }

    public static ConvoyManager get() {
        return INSTANCE;
    }

    @Override
    public String runtimeId() {
        return "convoy";
    }

    @Override
    public Set<String> aliases() {
        return Set.of("convoy", "payload", "escort");
    }

    /**
     * A null session gives false, so every "!supports(session)" guard below also covers the case
     * where no session exists, and the code after it can dereference session freely.
     */
    public boolean supports(MatchSession session) {
        return session != null && ConvoyRules.supports(session.mode());
    }

    /**
     * Checks the static mode settings in a fixed order and returns the first failure: Convoy mode,
     * exactly two teams, not round based, respawns on, and a positive time limit. The success text
     * also reports whether the Create adapter is present, because without it only the test core
     * can be used.
     */
    @Override
    public MatchActionResult validate(MatchModeSnapshot mode) {
        if (!ConvoyRules.supports(mode)) {
            return MatchActionResult.failure("Конфигурация не относится к Convoy");
        }
        if (mode.teamCount() != 2) {
            return MatchActionResult.failure("Convoy должен использовать ровно две команды");
        }
        if (mode.roundBased()) {
            return MatchActionResult.failure("Convoy не должен быть roundBased");
        }
        if (!mode.respawnEnabled()) {
            return MatchActionResult.failure("Convoy требует включённые возрождения");
        }
        if (mode.timeLimitSeconds() <= 0) {
            return MatchActionResult.failure("Convoy требует timeLimitSeconds больше нуля");
        }
        return MatchActionResult.ok("Convoy готов: Blue=Escort, Red=Defense, время "
                + mode.timeLimitSeconds() + " сек.; Create "
                + (CreateTrainBridge.available() ? "адаптер доступен" : "не установлен (доступно тестовое ядро)"));
    }

    /**
     * Reconciles the saved Convoy records with a session that already exists, for example after
     * the world loads. It detects a match that was running when the server stopped, realigns the
     * Convoy phase with the flow and match phases, stops the train in the restart case and
     * requests the train's chunks again.
     */
    @Override
    public synchronized void initialize(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            clear(server);
            return;
        }
        ConvoySavedData data = ConvoySavedData.get(server);
        ConvoyCaptureSavedData.get(server).ensure(session.id(), now());
        ConvoyFlowState flow = ConvoyFlowSavedData.get(server).ensure(session.id(), now());
        ConvoyReliabilitySavedData reliabilityData = ConvoyReliabilitySavedData.get(server);
        // Read before ensure is called on the next line, because the restart test below must know
        // whether a watchdog record for this exact match existed before this run touched it.
        boolean hadReliabilityState = reliabilityData.state().filter(value -> value.matchId().equals(session.id())).isPresent();
        ConvoyReliabilityState reliability = reliabilityData.ensure(session.id(), BOOT_ID, now());
        // True only for a match paused out of ACTIVE or COUNTDOWN whose watchdog record is missing
        // or was stamped by another server run. Example: the stored boot id is one value, this run
        // generated a different one, and the session is PAUSED from ACTIVE, so restart recovery is
        // marked and matchResumed will later open a technical pause.
        boolean restartedRunningMatch = session.phase() == MatchPhase.PAUSED
                && (session.pausedFrom() == MatchPhase.ACTIVE || session.pausedFrom() == MatchPhase.COUNTDOWN)
                && (!hadReliabilityState || !BOOT_ID.equals(reliability.bootId()));
        if (restartedRunningMatch) {
            reliability = reliability.markRestartRecovery(BOOT_ID, now());
            reliabilityData.set(reliability);
        } else if (!BOOT_ID.equals(reliability.bootId())) {
            reliabilityData.set(reliability.clearTechnicalPause(BOOT_ID, now()));
        }
        // Teams come from the flow record rather than the stored state, so after the second-half
        // swap the escort and defense sides in the state follow the flow.
        ConvoyState state = ensureDefaultObject(session, data.ensure(session.id(), now()))
                .withTeams(flow.escortTeam(), flow.defenseTeam(), now());
        // Keeps the Convoy phase in step with the flow's overtime flag both ways: ACTIVE becomes
        // OVERTIME while overtime runs, and OVERTIME drops back to ACTIVE once the flag is off.
        if (flow.overtimeActive() && state.phase() == ConvoyPhase.ACTIVE) {
            state = state.withPhase(ConvoyPhase.OVERTIME, now());
        } else if (!flow.overtimeActive() && state.phase() == ConvoyPhase.OVERTIME) {
            state = state.withPhase(ConvoyPhase.ACTIVE, now());
        }
        // A session that is already ACTIVE must not stay in PREPARATION, and a FINISHED or RESULTS
        // session gets a verdict now, a draw with the session's end reason unless one was already
        // recorded.
        if (session.phase() == MatchPhase.ACTIVE && state.phase() == ConvoyPhase.PREPARATION) {
            state = state.withPhase(ConvoyPhase.ACTIVE, now());
        } else if (session.phase() == MatchPhase.FINISHED || session.phase() == MatchPhase.RESULTS) {
            state = resolveIfNeeded(session, state, session.endReason());
        }
        // In the restart case the train is halted so it does not roll on while the match waits for
        // the recovery pause to check it.
        if (restartedRunningMatch) {
            CreateTrainBridge.stop(server, state);
        }
        data.set(state);
        // Chunk tickets are requested again for the train's current position, so the carriages can
        // load before the next tick reads them.
        ConvoyTrainChunkResidency.ensure(server, session.id(), state);
    }

    /**
     * Builds a new Convoy match from scratch: frees every train chunk ticket held for a previous
     * match, runs one materializer step, takes the prepared map deployment if the registry already
     * holds one, and writes fresh capture, flow and watchdog records under the new session id.
     */
    @Override
    public synchronized void sessionCreated(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            clear(server);
            return;
        }
        ConvoyTrainChunkResidency.releaseAll(server);
        ConvoyFlowState flow = ConvoyFlowState.fresh(session.id(), now());
        ConvoyModeMaterializer.step(server, session.arenaId(), session.mapId(), session.mode().id());
        ConvoyState state = applyPreparedDeployment(server, session, ConvoyState.fresh(session.id(), now()));
        // ensureDefaultObject only places an arena-centre test core when the deployment step left
        // no object, so a prepared train binding takes precedence over the fallback.
        state = ensureDefaultObject(session, state).withTeams(flow.escortTeam(), flow.defenseTeam(), now());
        ConvoySavedData.get(server).set(state);
        ConvoyCaptureSavedData.get(server).set(ConvoyCaptureState.fresh(session.id(), now()));
        ConvoyFlowSavedData.get(server).set(flow);
        ConvoyReliabilitySavedData.get(server).set(ConvoyReliabilityState.fresh(session.id(), BOOT_ID, now()));
        ConvoyTrainChunkResidency.ensure(server, session.id(), state);
        // The render counter restarts so the first particle draw of the new match comes after a
        // full VISUAL_INTERVAL.
        visualTicker = 0;
    }

    /**
     * Resets the match for the countdown. The train is stopped, the capture, flow and watchdog
     * records are replaced with fresh ones, and the state is prepared for the first half with the
     * fresh flow's teams in PREPARATION. The flow is created fresh here instead of read back, so
     * half, wave and overtime counters from any earlier attempt are dropped.
     */
    @Override
    public synchronized void matchStarting(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return;
        }
        ConvoySavedData data = ConvoySavedData.get(server);
        ConvoyFlowState flow = ConvoyFlowState.fresh(session.id(), now());
        ConvoyState state = ensureDefaultObject(session, data.ensure(session.id(), now()));
        CreateTrainBridge.stop(server, state);
        ConvoyCaptureSavedData.get(server).set(ConvoyCaptureState.fresh(session.id(), now()));
        ConvoyFlowSavedData.get(server).set(flow);
        ConvoyReliabilitySavedData.get(server).set(ConvoyReliabilityState.fresh(session.id(), BOOT_ID, now()));
        ConvoyState prepared = state.prepareHalf(flow.escortTeam(), flow.defenseTeam(), now())
                .withPhase(ConvoyPhase.PREPARATION, now());
        data.set(prepared);
        ConvoyTrainChunkResidency.ensure(server, session.id(), prepared);
    }

    /**
     * Moves PREPARATION to ACTIVE when the match goes live. The watchdog is reset so missing or
     * stalled ticks counted during the countdown do not carry into play, and the half-start line
     * is announced with the flow's teams.
     */
    @Override
    public synchronized void matchActivated(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return;
        }
        ConvoySavedData data = ConvoySavedData.get(server);
        ConvoyFlowState flow = ConvoyFlowSavedData.get(server).ensure(session.id(), now());
        ConvoyState state = ensureDefaultObject(session, data.ensure(session.id(), now()))
                .withTeams(flow.escortTeam(), flow.defenseTeam(), now());
        if (state.phase() == ConvoyPhase.PREPARATION) {
            state = state.withPhase(ConvoyPhase.ACTIVE, now());
        }
        ConvoyReliabilitySavedData.get(server).set(ConvoyReliabilityState.fresh(session.id(), BOOT_ID, now()));
        data.set(state);
        ConvoyTrainChunkResidency.ensure(server, session.id(), state);
        announceHalfStart(server, session, flow);
    }

    /**
     * Only acts when the session is ACTIVE again. If restart recovery is pending it opens a
     * technical pause, stops the train and returns early without touching the phase, so tick
     * handles the check through tickTechnicalPause instead of normal play.
     */
    @Override
    public synchronized void matchResumed(MinecraftServer server, MatchSession session) {
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE) {
            return;
        }
        ConvoySavedData data = ConvoySavedData.get(server);
        ConvoyState state = data.ensure(session.id(), now());
        ConvoyTrainChunkResidency.ensure(server, session.id(), state);
        ConvoyReliabilitySavedData reliabilityData = ConvoyReliabilitySavedData.get(server);
        ConvoyReliabilityState reliability = reliabilityData.ensure(session.id(), BOOT_ID, now());
        if (reliability.restartRecoveryRequired()) {
            reliabilityData.set(reliability.beginTechnicalPause(
                    "restart_recovery",
                    "Checking the train after a server restart",
                    now()));
            CreateTrainBridge.stop(server, state);
            MatchManager.get().announceImportant(server, session,
                    "§e§lCONVOY RECOVERY §8| §fПроверяем состав после перезапуска сервера");
            return;
        }
        // A match paused during preparation resumes straight into ACTIVE.
        if (state.phase() == ConvoyPhase.PREPARATION) {
            data.set(state.withPhase(ConvoyPhase.ACTIVE, now()));
        }
    }

    /**
     * Runs while the match waits for players: the map's train keeps being built step by step and
     * its chunks stay ticketed, so it is ready when the countdown starts.
     */
    @Override
    public synchronized void waitingTick(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return;
        }
        ConvoyState state = advanceMapTrainMaterialization(server, session);
        ConvoyTrainChunkResidency.ensure(server, session.id(), state);
    }

    /**
     * The per-tick game loop. Branches run in priority order and each may return early: technical
     * pause, halftime, time expiry, then either the checkpoint pause or normal control with route
     * progress and overtime. Every branch saves the state it produced and routes drawing through
     * renderIfDue, except the paths that end in MatchManager.finish.
     */
    @Override
    public synchronized void tick(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return;
        }
        ConvoySavedData data = ConvoySavedData.get(server);
        ConvoyFlowSavedData flowData = ConvoyFlowSavedData.get(server);
        ConvoyReliabilitySavedData reliabilityData = ConvoyReliabilitySavedData.get(server);
        // Materialization runs first so a train binding created on this tick is already in the
        // state used below.
        ConvoyState state = advanceMapTrainMaterialization(server, session);
        ConvoyTrainChunkResidency.ensure(server, session.id(), state);
        ConvoyFlowState flow = flowData.ensure(session.id(), now());
        ConvoyReliabilityState reliability = reliabilityData.ensure(session.id(), BOOT_ID, now());

        // A technical pause overrides everything else, so halftime, waves and progress all freeze
        // until the watchdog either restores the train or ends the match.
        if (reliability.technicalPause()) {
            state = tickTechnicalPause(server, session, state, reliabilityData, reliability);
            data.set(state);
            renderIfDue(server, session, state);
            return;
        }
        if (state.phase() == ConvoyPhase.HALFTIME) {
            state = tickHalftime(server, session, state, flowData, flow);
            data.set(state);
            renderIfDue(server, session, state);
            return;
        }
        // The match timer reaching zero only triggers expiry in regular ACTIVE play; during
        // overtime the reserve counter in tickOvertime decides the end. timeExpired saves its own
        // state, so the state is read again before drawing.
        if (session.phase() == MatchPhase.ACTIVE
                && session.remainingTicks() <= 0
                && state.phase() == ConvoyPhase.ACTIVE
                && !flow.overtimeActive()) {
            timeExpired(server, session);
            ConvoyState afterExpiry = data.ensure(session.id(), now());
            renderIfDue(server, session, afterExpiry);
            return;
        }
        // Respawn wave counters only advance while gameplay is active, so waves do not run through
        // a checkpoint-free halftime or preparation.
        if (state.gameplayActive()) {
            flow = flow.tickWaves(now());
            flowData.set(flow);
        }
        // While a checkpoint pause runs the train is held with STOP and speed 0, and the zone
        // counts from the previous tick are kept. Telemetry is still read so the watchdog keeps
        // watching the train during the pause.
        if (state.checkpointPaused()) {
            CreateTrainBridge.stop(server, state);
            ConvoyState sampled = state.withAutomaticControl(ConvoyControlState.PAUSED,
                    state.escortPlayersInZone(), state.defensePlayersInZone(), 0, ConvoyDriveCommand.STOP, now());
            if (state.hasTrainBinding()) {
                ConvoyTrainTelemetry telemetry = CreateTrainBridge.apply(server, sampled);
                sampled = sampled.withTrainTelemetry(telemetry, now());
                observeTrainReliability(server, session, sampled, telemetry, reliabilityData);
            }
            // The flow is read again after the pause counter advances; if the pause ended back in
            // ACTIVE while overtime is running, the phase returns to OVERTIME.
            state = sampled.tickCheckpointPause(now());
            flow = flowData.ensure(session.id(), now());
            if (state.phase() == ConvoyPhase.ACTIVE && flow.overtimeActive()) {
                state = state.withPhase(ConvoyPhase.OVERTIME, now());
            }
            data.set(state);
        } else {
            // Normal play: presence and capture decide the drive command, the train is driven and
            // measured, and the watchdog may open a technical pause on this same tick, in which
            // case progress is not updated.
            state = updateAutomaticControl(server, session, state);
            if (state.hasTrainBinding()) {
                ConvoyTrainTelemetry telemetry = CreateTrainBridge.apply(server, state);
                state = state.withTrainTelemetry(telemetry, now());
                reliability = observeTrainReliability(server, session, state, telemetry, reliabilityData);
                if (reliability.technicalPause()) {
                    data.set(state);
                    renderIfDue(server, session, state);
                    return;
                }
            } else if (reliability.missingTrainTicks() > 0 || reliability.stalledTrainTicks() > 0) {
                reliabilityData.set(reliability.clearTechnicalPause(BOOT_ID, now()));
            }
            // Progress runs before tickOvertime so a checkpoint bonus that clears overtime inside
            // updateRouteProgress is already in the flow record when tickOvertime reads it.
            state = updateRouteProgress(server, session, state);
            data.set(state);
            if (state.resolved() && session.phase() == MatchPhase.ACTIVE) {
                MatchManager.get().finish(server, state.finishReason());
                return;
            }
            // Overtime can also resolve the match when its reserve runs out in the second half, so
            // the resolved check is repeated.
            state = tickOvertime(server, session, state, data, flowData);
            if (state.resolved() && session.phase() == MatchPhase.ACTIVE) {
                MatchManager.get().finish(server, state.finishReason());
                return;
            }
        }
        renderIfDue(server, session, state);
    }

    /**
     * Returns whether a train recovery pause is active for the running Convoy match.
     */
    public synchronized boolean technicalPauseActive(MinecraftServer server, MatchSession session) {
        // False when there is no server, the session is not Convoy, or the match is not ACTIVE;
        // otherwise reports the watchdog's pause flag, creating the record if it is absent.
        if (server == null || !supports(session) || session.phase() != MatchPhase.ACTIVE) {
            return false;
        }
        return ConvoyReliabilitySavedData.get(server)
                .ensure(session.id(), BOOT_ID, now())
                .technicalPause();
    }

    /**
     * True while a checkpoint pause, halftime or watchdog technical pause is in effect; these are
     * the spans in which the Convoy runtime asks to hold the match timer, so bonus and regular
     * time are not spent during them.
     */
    @Override
    public synchronized boolean holdsMatchTimer(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return false;
        }
        ConvoyState state = ConvoySavedData.get(server).ensure(session.id(), now());
        ConvoyReliabilityState reliability = ConvoyReliabilitySavedData.get(server)
                .ensure(session.id(), BOOT_ID, now());
        return state.checkpointPaused()
                || state.phase() == ConvoyPhase.HALFTIME
                || reliability.technicalPause();
    }


    /**
     * Decides what running out of match time means, in this order: overtime already running leaves
     * the end to tickOvertime; the flow rules may open overtime now; otherwise the train stops and
     * the first half goes to halftime while the second half gets a final verdict and finishes.
     * Every Convoy path returns true; only a non-Convoy session gives false.
     */
    @Override
    public synchronized boolean timeExpired(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return false;
        }
        ConvoySavedData data = ConvoySavedData.get(server);
        ConvoyFlowSavedData flowData = ConvoyFlowSavedData.get(server);
        ConvoyState state = data.ensure(session.id(), now());
        ConvoyFlowState flow = flowData.ensure(session.id(), now());
        if (flow.overtimeActive()) {
            return true;
        }
        // Opening overtime writes both records: the flow gets its reserve counter and the state
        // gets the OVERTIME phase, then every HUD is pushed at once so the overtime bar shows
        // without waiting.
        if (ConvoyFlowRules.shouldStartOvertime(state)) {
            ConvoyFlowState overtime = flow.beginOvertime(now());
            flowData.set(overtime);
            data.set(state.withPhase(ConvoyPhase.OVERTIME, now()));
            MatchManager.get().announceTitle(server, session,
                    "§c§lОВЕРТАЙМ", "§7Не покидайте зону сопровождения", 50);
            MatchManager.get().announceImportant(server, session,
                    "§c§lОВЕРТАЙМ §8| §fЗапас не восстанавливается после выхода из зоны");
            HudSyncManager.get().syncAllNow(server);
            return true;
        }
        CreateTrainBridge.stop(server, state);
        if (flow.half() == 1) {
            // When the lifecycle rules refuse halftime, for example because it already began,
            // nothing changes and the call still reports the expiry as handled.
            if (ConvoyLifecycleRules.canBeginHalftime(flow, state)) {
                beginHalftime(server, session, state, flowData, flow, false);
            }
            return true;
        }
        // Second half: the decision compares the current progress with the first half's result,
        // and the verdict is saved before finish so beforeFinish does not turn it into a draw.
        ConvoyFlowRules.ConvoyFlowDecision decision =
                ConvoyFlowRules.secondHalfTimeoutDecision(flow, state.routeProgressMilli());
        state = applyFinalDecision(state, decision);
        data.set(state);
        MatchManager.get().finish(server, decision.reason());
        return true;
    }

    /**
     * Last Convoy step before the match closes: stops the train, records a draw with the finish
     * reason only if no verdict exists yet, and cancels any map materialization for the arena.
     */
    @Override
    public synchronized void beforeFinish(MinecraftServer server, MatchSession session, String reason) {
        if (!supports(session)) {
            return;
        }
        ConvoySavedData data = ConvoySavedData.get(server);
        ConvoyState state = data.ensure(session.id(), now());
        CreateTrainBridge.stop(server, state);
        data.set(resolveIfNeeded(session, state, reason));
        ConvoyModeMaterializer.cancel(server, session.arenaId(), true);
    }

    @Override
    public synchronized void broadcastResults(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return;
        }
        ConvoyState state = ConvoySavedData.get(server).ensure(session.id(), now());
        // A draw flag or a non-playable winner such as MatchTeam.NONE is both shown as a draw.
        String result = state.draw() || !state.winner().playable()
                ? "§e§lНИЧЬЯ"
                : state.winner().chatColor() + "§l" + state.winner().displayName() + " ПОБЕЖДАЮТ";
        // Each known finish reason adds a short explanation; any other reason, including the debug
        // finish, gets no detail and the separator is left out.
        String detail = switch (state.finishReason()) {
            case "convoy_benchmark_beaten" -> "§7Пройден результат первой половины";
            case "convoy_destination_reached" -> "§7Объект доставлен после недоставки первой команды";
            case "convoy_faster_delivery" -> "§7Объект доставлен быстрее";
            case "convoy_first_half_faster" -> "§7Результат первой половины оказался быстрее";
            case "convoy_first_half_distance" -> "§7Первая команда продвинула объект дальше";
            case "convoy_second_half_timeout" -> "§7Вторая команда не успела доставить объект";
            case "convoy_equal_delivery_time" -> "§7Одинаковое время доставки";
            case "convoy_equal_distance" -> "§7Одинаковая дистанция";
            case "convoy_train_recovery_failed" -> "§7Состав не удалось безопасно восстановить";
            case "convoy_halftime_state_error" -> "§7Переход между половинами оказался несогласованным";
            default -> "";
        };
        MatchManager.get().announceImportant(server, session,
                "§6§lCONVOY §8| " + result + (detail.isBlank() ? "" : " §8• " + detail));
    }

    /**
     * For sessions whose map has a stored Convoy layout and no train bound yet, advances the
     * materializer by one step per call and, once it reports ready, binds the built train and
     * saves it. Otherwise the saved state is returned untouched.
     */
    private ConvoyState advanceMapTrainMaterialization(MinecraftServer server, MatchSession session) {
        ConvoySavedData data = ConvoySavedData.get(server);
        ConvoyState state = data.ensure(session.id(), now());
        if (state.hasTrainBinding() || !ConvoyMapStore.exists(session.mapId())) {
            return state;
        }
        ConvoyModeMaterializer.MaterializationResult result = ConvoyModeMaterializer.step(
                server, session.arenaId(), session.mapId(), session.mode().id());
        if (result.ready()) {
            state = applyPreparedDeployment(server, session, state);
            data.set(state);
        }
        return state;
    }

    /**
     * Readiness check before a start. It runs validate first, then tries to finish map
     * materialization, then requires an object. A bound train needs the adapter, a registered
     * train id and a complete route; a test core needs a loaded dimension, a position inside the
     * running arena and a complete route.
     */
    @Override
    public synchronized MatchActionResult check(MinecraftServer server, MatchSession session) {
        MatchActionResult base = validate(session == null ? null : session.mode());
        if (!base.success()) {
            return base;
        }
        ConvoySavedData convoyData = ConvoySavedData.get(server);
        ConvoyState state = convoyData.ensure(session.id(), now());
        // A map-driven session is not ready until its train is bound; a materializer that is still
        // working reports its message as the reason.
        if (ConvoyMapStore.exists(session.mapId()) && !state.hasTrainBinding()) {
            ConvoyModeMaterializer.MaterializationResult materialization = ConvoyModeMaterializer.step(
                    server, session.arenaId(), session.mapId(), session.mode().id());
            if (materialization.ready()) {
                state = applyPreparedDeployment(server, session, state);
                convoyData.set(state);
            }
            if (!state.hasTrainBinding()) {
                return MatchActionResult.failure("Поезд режима Convoy ещё не готов: " + materialization.message());
            }
        }
        if (!state.hasObject()) {
            ConvoyModeMaterializer.MaterializationResult materialization = ConvoyModeMaterializer.status(
                    session.arenaId(), session.mapId());
            return MatchActionResult.failure("Поезд режима Convoy ещё не готов: " + materialization.message());
        }
        if (state.hasTrainBinding()) {
            if (!CreateTrainBridge.available()) {
                return MatchActionResult.failure("К карте привязан Create-поезд, но Create или его адаптер недоступен");
            }
            ConvoyReliabilityState reliability = ConvoyReliabilitySavedData.get(server)
                    .ensure(session.id(), BOOT_ID, now());
            ConvoyTrainChunkResidency.Status startupResidency =
                    ConvoyTrainChunkResidency.ensure(server, session.id(), state);
            ConvoyTrainTelemetry telemetry = CreateTrainBridge.inspect(server, state);
            boolean registered = state.trainUuid()
                    .map(trainId -> CreateTrainBridge.trainRegistered(server, trainId))
                    .orElse(false);
            // A registered train whose carriages are not loaded yet counts as WARMING and is
            // allowed; only a train unknown to Create's registry fails.
            ConvoyTrainStartupRules.State startupState =
                    ConvoyTrainStartupRules.evaluate(registered, telemetry.loaded());
            boolean carriageWarming = startupState == ConvoyTrainStartupRules.State.WARMING;
            if (startupState == ConvoyTrainStartupRules.State.MISSING) {
                return MatchActionResult.failure("Привязанный поезд отсутствует в реестре Create: "
                        + shortUuid(state.trainId()));
            }
            // During a restart recovery pause, warming carriages are accepted before the route
            // check, so the pending recovery does not block the paused match.
            if (carriageWarming && session.phase() == MatchPhase.PAUSED
                    && (reliability.restartRecoveryRequired() || reliability.technicalPause())) {
                return MatchActionResult.ok("Convoy paused: train restart recovery is pending for "
                        + shortUuid(state.trainId()));
            }
            ConvoyRouteDefinition route = ConvoyRouteSavedData.get(server).get(session.arenaId()).orElse(null);
            if (route == null || !route.complete()) {
                return MatchActionResult.failure("Маршрут Convoy не завершён; откройте карту через "
                    + "/lz edit и используйте /lz mark convoy checkpoint/finish");
            }
            return MatchActionResult.ok("Create-поезд готов: " + displayTrainName(state)
                    + " | UUID " + shortUuid(state.trainId())
                    + " | core=" + (state.coreLocated()
                            ? state.coreLocalPos().m_123344_()
                            : "carriage pivot")
                    + " | r=" + formatRadius(state.controlRadius())
                    + " | route=ready"
                    + (carriageWarming
                            ? " | carriage=waking " + startupResidency.loadedChunks()
                                    + "/" + startupResidency.ticketedChunks()
                            : "")
                    + (reliability.technicalPause() ? " | recovery=pending" : ""));
        }
        // Test-core path: the core's dimension must be loaded, and the core must lie inside the
        // active arena's bounds in that same dimension.
        ServerLevel level = level(server, state.objectDimension());
        if (level == null) {
            return MatchActionResult.failure("Измерение Convoy test core недоступно: " + state.objectDimension());
        }
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        BlockPos pos = objectPos(state);
        if (arena == null || !arena.dimension().equals(level.m_46472_()) || !arena.bounds().contains(pos)) {
            return MatchActionResult.failure("Convoy test core находится вне активной арены");
        }
        ConvoyRouteDefinition route = ConvoyRouteSavedData.get(server).get(session.arenaId()).orElse(null);
        if (route == null || !route.complete()) {
            return MatchActionResult.failure("Маршрут Convoy не завершён; откройте карту через "
                    + "/lz edit и используйте /lz mark convoy checkpoint/finish");
        }
        return MatchActionResult.ok("Тестовое ядро готово: " + pos.m_123344_()
                    + " r=" + formatRadius(state.controlRadius())
                    + " | Create=" + (IntegrationProbe.isLoaded("create")
                            ? "available"
                            : "optional/missing") + " | route=ready");
    }

    /**
     * Empty until the state holds a verdict. The scores come from the session, because Convoy
     * itself decides only winner, draw and reason.
     */
    @Override
    public synchronized Optional<ModeOutcome> outcome(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return Optional.empty();
        }
        ConvoyState state = ConvoySavedData.get(server).ensure(session.id(), now());
        if (!state.resolved()) {
            return Optional.empty();
        }
        return Optional.of(new ModeOutcome(runtimeId(), state.winner(), state.draw(),
                session.redScore(), session.blueScore(), state.finishReason(), null, ""));
    }

    /**
     * Builds the shared HUD snapshot for every viewer. Counters are integers, so fractions are
     * sent in thousandths: a control radius of 6.0 becomes 6000, and a train speed of -0.25
     * becomes 250 because the sign is dropped. Insertion-ordered maps keep keys in a stable order,
     * and object coordinates are sent only when an object exists.
     */
    @Override
    public synchronized ModeHudState hudState(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return ModeHudState.empty(runtimeId());
        }
        ConvoyState state = ConvoySavedData.get(server).ensure(session.id(), now());
        Map<String, Integer> counters = new LinkedHashMap<>();
        counters.put("escort_players", participantCount(session, state.escortTeam()));
        counters.put("defense_players", participantCount(session, state.defenseTeam()));
        counters.put("escort_in_zone", state.escortPlayersInZone());
        counters.put("defense_in_zone", state.defensePlayersInZone());
        counters.put("escort_speed_milli", state.escortSpeedMilli());
        // The capture, flow and watchdog records are each created on demand, so the HUD works even
        // before a tick has written them.
        ConvoyCaptureState capture = ConvoyCaptureSavedData.get(server).ensure(session.id(), now());
        counters.put("capture_progress", capture.progressMilli());
        counters.put("capture_lock_ticks", capture.ownershipLockTicks());
        ConvoyFlowState flow = ConvoyFlowSavedData.get(server).ensure(session.id(), now());
        counters.put("half", flow.half());
        counters.put("first_half_progress", flow.firstHalfProgressMilli());
        counters.put("first_half_remaining_ticks", flow.firstHalfRemainingTicks());
        counters.put("red_wave_ticks", flow.redWaveTicks());
        counters.put("blue_wave_ticks", flow.blueWaveTicks());
        counters.put("halftime_ticks", flow.halftimeTicks());
        counters.put("overtime_ticks", flow.overtimeTicksRemaining());
        counters.put("overtime_max_ticks", ConvoyFlowRules.OVERTIME_RESERVE_TICKS);
        ConvoyReliabilityState reliability = ConvoyReliabilitySavedData.get(server)
                .ensure(session.id(), BOOT_ID, now());
        counters.put("technical_pause", reliability.technicalPause() ? 1 : 0);
        counters.put("watchdog_missing_ticks", reliability.missingTrainTicks());
        counters.put("watchdog_stalled_ticks", reliability.stalledTrainTicks());
        counters.put("watchdog_recovery_attempts", reliability.recoveryAttempts());
        ConvoyRouteDefinition route = ConvoyRouteSavedData.get(server).get(session.arenaId()).orElse(null);
        counters.put("progress", state.routeProgressMilli());
        counters.put("current_segment", state.currentSegment());
        counters.put("locked_checkpoint", state.lockedCheckpointIndex());
        counters.put("locked_progress", state.lockedProgressMilli());
        counters.put("checkpoint_pause_ticks", state.checkpointPauseTicks());
        counters.put("checkpoint_count", route == null ? 0 : route.checkpoints().size());
        counters.put("control_radius_milli", (int) Math.round(state.controlRadius() * 1000.0));
        counters.put("train_speed_milli", (int) Math.round(Math.abs(state.actualSpeed()) * 1000.0));
        if (state.hasObject()) {
            counters.put("object_x", state.objectX());
            counters.put("object_y", state.objectY());
            counters.put("object_z", state.objectZ());
        }
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("escort_team", state.escortTeam().commandName());
        labels.put("defense_team", state.defenseTeam().commandName());
        labels.put("object_kind", state.objectKind());
        labels.put("object_present", Boolean.toString(state.hasObject()));
        labels.put("object_dimension", state.objectDimension());
        labels.put("create_available", Boolean.toString(CreateTrainBridge.available()));
        labels.put("train_bound", Boolean.toString(state.hasTrainBinding()));
        labels.put("drive_command", state.driveCommand().id());
        labels.put("control_state", state.controlState().id());
        labels.put("defense_controlled", Boolean.toString(capture.defenseControlled()));
        labels.put("first_half_delivered", Boolean.toString(flow.firstHalfDelivered()));
        labels.put("returning_to_start", Boolean.toString(flow.returningToStart()));
        // Shows whether the current zone counts would keep the overtime reserve from draining,
        // using the same rule tickOvertime applies.
        labels.put("overtime_held", Boolean.toString(ConvoyFlowRules.objectiveHeld(
                state.escortPlayersInZone(), state.defensePlayersInZone())));
        labels.put("route_ready", Boolean.toString(route != null && route.complete()));
        labels.put("last_checkpoint", state.lastCheckpointId());
        labels.put("next_checkpoint", nextCheckpointId(route, state));
        labels.put("watchdog_issue", reliability.issueCode());
        labels.put("restart_recovery", Boolean.toString(reliability.restartRecoveryRequired()));
        return new ModeHudState(runtimeId(), state.phase().id(), "", "",
                flow.overtimeActive(), counters, labels);
    }

    /**
     * Adds per-viewer keys to a copy of the shared snapshot, so the shared maps are never changed:
     * team, escort or defense role for playable participants, selected and pending class,
     * remaining spawn life and marker, and a spawn stage.
     */
    @Override
    public synchronized ModeHudState hudState(MinecraftServer server, MatchSession session, UUID viewerId) {
        ModeHudState shared = hudState(server, session);
        if (viewerId == null || !supports(session)) {
            return shared;
        }
        Map<String, Integer> counters = new LinkedHashMap<>(shared.counters());
        Map<String, String> labels = new LinkedHashMap<>(shared.labels());
        session.member(viewerId).ifPresent(member -> {
            labels.put("viewer_team", member.team().commandName());
            if (member.role() == MatchRole.PARTICIPANT && member.team().playable()) {
                ConvoyState viewerState = ConvoySavedData.get(server).ensure(session.id(), now());
                // The role is matched against the state's current teams, so after the halftime
                // swap the same team can read "defense" where it read "escort" before.
                labels.put("viewer_role", member.team() == viewerState.escortTeam()
                        ? "escort" : member.team() == viewerState.defenseTeam() ? "defense" : "");
            }
        });
        ConvoyClassManager.get().selected(server, viewerId).ifPresent(definition -> {
            labels.put("viewer_class_id", definition.id());
            labels.put("viewer_class_name", definition.displayName());
        });
        ConvoyClassManager.get().pending(server, viewerId).ifPresent(definition -> {
            labels.put("viewer_pending_class_id", definition.id());
            labels.put("viewer_pending_class_name", definition.displayName());
        });
        SpawnManager.get().state(server, viewerId).ifPresent(spawn -> {
            counters.put("viewer_life_ticks", spawn.ticksRemaining());
            labels.put("viewer_spawn_marker", spawn.markerId());
        });
        ConvoyState state = ConvoySavedData.get(server).ensure(session.id(), now());
        // The spawn stage rises with each locked checkpoint: an index of -1 gives stage 1, index 0
        // gives stage 2, and Math.max keeps any lower value at 1.
        counters.put("viewer_spawn_stage", Math.max(1, state.lockedCheckpointIndex() + 2));
        return new ModeHudState(shared.runtimeId(), shared.stateId(), shared.headline(),
                shared.detail(), shared.overtime(), counters, labels);
    }

    /**
     * Read access for commands and other systems. It returns empty unless the current session is
     * Convoy, and ensure may create the record for that session if none is saved. The following
     * route, capture, flow and reliability accessors follow the same pattern.
     */
    public synchronized Optional<ConvoyState> state(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return Optional.empty();
        }
        return Optional.of(ConvoySavedData.get(server).ensure(session.id(), now()));
    }

    public synchronized Optional<ConvoyRouteDefinition> route(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return Optional.empty();
        }
        return ConvoyRouteSavedData.get(server).get(session.arenaId());
    }

    public synchronized Optional<ConvoyCaptureState> captureState(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return Optional.empty();
        }
        return Optional.of(ConvoyCaptureSavedData.get(server).ensure(session.id(), now()));
    }

    public synchronized Optional<ConvoyFlowState> flowState(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return Optional.empty();
        }
        return Optional.of(ConvoyFlowSavedData.get(server).ensure(session.id(), now()));
    }

    public synchronized Optional<ConvoyReliabilityState> reliabilityState(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return Optional.empty();
        }
        return Optional.of(ConvoyReliabilitySavedData.get(server)
                .ensure(session.id(), BOOT_ID, now()));
    }

    /**
     * Collects problems for an admin report into errors, warnings and info; the report passes only
     * when no errors were added. Calling it also requests train chunk tickets, because the
     * residency status is obtained through ensure.
     */
    public synchronized ConvoyDiagnosticReport diagnose(MinecraftServer server, MatchSession session) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        List<String> info = new ArrayList<>();
        if (!supports(session)) {
            errors.add("Активная сессия не использует Convoy");
            return new ConvoyDiagnosticReport(false, errors, warnings, info);
        }
        ConvoyState state = ConvoySavedData.get(server).ensure(session.id(), now());
        ConvoyFlowState flow = ConvoyFlowSavedData.get(server).ensure(session.id(), now());
        ConvoyReliabilityState reliability = ConvoyReliabilitySavedData.get(server)
                .ensure(session.id(), BOOT_ID, now());
        ConvoyRouteDefinition route = ConvoyRouteSavedData.get(server).get(session.arenaId()).orElse(null);
        ConvoyModeMaterializer.ChunkResidencyStatus residency =
                ConvoyModeMaterializer.chunkResidencyStatus(session.arenaId(), session.mapId());
        ConvoyTrainChunkResidency.Status trainResidency =
                ConvoyTrainChunkResidency.ensure(server, session.id(), state);
        // An active materializer reports its chunk loading and footprint; loaded chunks below the
        // required count only warn, since assembly is still waiting.
        if (residency.active()) {
            info.add("materializer=" + residency.phase()
                    + ", chunks=" + residency.loadedChunks() + "/" + residency.requiredChunks()
                    + ", tickets=" + residency.ticketedChunks());
            info.add("chunk footprint arena=" + residency.arenaChunks()
                    + ", blueprint=" + residency.blueprintChunks()
                    + ", glue=" + residency.glueChunks()
                    + ", station=" + residency.stationChunks()
                    + ", route=" + residency.routeChunks());
            if (residency.loadedChunks() < residency.requiredChunks()) {
                warnings.add("Materializer ожидает чанки: "
                        + residency.loadedChunks() + "/" + residency.requiredChunks());
            }
        } else if (residency.ready()) {
            info.add("materializer=ready, assembly chunk tickets=released");
        }
        if (trainResidency.active()) {
            info.add("train residency=" + trainResidency.loadedChunks()
                    + "/" + trainResidency.ticketedChunks()
                    + ", dimension=" + trainResidency.dimension());
            if (!trainResidency.ready()) {
                warnings.add("Стартовые чанки состава прогреваются: "
                        + trainResidency.loadedChunks() + "/" + trainResidency.ticketedChunks());
            }
        }
        // Each record stores the match id it belongs to; a mismatch means one record was left from
        // another session.
        if (!state.matchId().equals(session.id())) {
            errors.add("ConvoyState принадлежит другой матчевой сессии");
        }
        if (!flow.matchId().equals(session.id())) {
            errors.add("ConvoyFlowState принадлежит другой матчевой сессии");
        }
        if (!reliability.matchId().equals(session.id())) {
            errors.add("Watchdog принадлежит другой матчевой сессии");
        }
        if (!ConvoyLifecycleRules.phaseCompatible(session.phase(), state.phase())) {
            errors.add("Несовместимые фазы: match=" + session.phase().commandName()
                    + ", convoy=" + state.phase().id());
        }
        if (route != null && route.complete()) {
            // Progress is stored in thousandths, so dividing by 10.0 gives a percent: 537 shows as
            // 53.7%.
            info.add("route=ready, checkpoints=" + route.checkpoints().size()
                    + ", progress=" + (state.routeProgressMilli() / 10.0) + "%");
            if (!route.dimension().equals(state.objectDimension())) {
                errors.add("Поезд и маршрут находятся в разных измерениях");
            }
        } else {
            errors.add("Маршрут Convoy не завершён");
        }
        if (!state.hasObject()) {
            errors.add("Объект Convoy отсутствует");
        } else if (state.hasTrainBinding()) {
            if (!CreateTrainBridge.available()) {
                errors.add("Create adapter недоступен");
            } else {
                ConvoyTrainTelemetry telemetry = CreateTrainBridge.inspect(server, state);
                UUID trainId = state.trainUuid().orElse(null);
                boolean registered = trainId != null && CreateTrainBridge.trainRegistered(server, trainId);
                // Unloaded carriages are only a warning if Create's registry still lists the
                // train; an unregistered train is an error.
                if (!telemetry.loaded()) {
                    if (registered) {
                        warnings.add("Вагоны ещё загружаются, но UUID состава присутствует в реестре Create");
                    } else {
                        errors.add("Привязанный состав отсутствует: " + shortUuid(state.trainId()));
                    }
                } else {
                    info.add("train=" + displayTrainName(state)
                            + ", speed=" + formatRadius(telemetry.actualSpeed())
                            + ", carriage=" + shortUuid(telemetry.carriageEntityId()));
                    if (!"ok".equalsIgnoreCase(telemetry.detail())) {
                        warnings.add("Create telemetry: " + telemetry.detail());
                    }
                }
                if (trainId != null && !CreateTrainBridge.trainRegistered(server, trainId)) {
                    warnings.add("UUID состава не найден в глобальном реестре Create");
                }
            }
        } else {
            warnings.add("Используется тестовое ядро вместо Create-поезда");
        }
        // The locked value is the floor progress may not fall below, so a lock ahead of the shown
        // progress means the two fields disagree.
        if (state.lockedProgressMilli() > state.routeProgressMilli()) {
            errors.add("Checkpoint lock находится впереди видимого прогресса");
        }
        if (flow.half() == 2 && state.phase() == ConvoyPhase.HALFTIME) {
            errors.add("Вторая половина не должна оставаться в фазе halftime");
        }
        if (reliability.technicalPause()) {
            warnings.add("Техническая пауза: " + reliability.issueCode()
                    + " | " + reliability.issueDetail());
        }
        if (reliability.restartRecoveryRequired()) {
            warnings.add("Требуется проверка после перезапуска сервера");
        }
        if (reliability.recoveryAttempts() > 0) {
            warnings.add("Автовосстановлений: " + reliability.recoveryAttempts());
        }
        info.add("half=" + flow.half() + "/2, escort="
                + flow.escortTeam().commandName() + ", defense=" + flow.defenseTeam().commandName());
        info.add("watchdog missing=" + reliability.missingTrainTicks()
                + ", stalled=" + reliability.stalledTrainTicks()
                + ", cooldown=" + reliability.recoveryCooldownTicks());
        return new ConvoyDiagnosticReport(errors.isEmpty(), errors, warnings, info);
    }

    /**
     * Manual recovery for the bound train: sends the recovery signal, stores the new telemetry and
     * counts the attempt as manual. The technical pause is lifted only when the train is loaded
     * and either no movement is expected for the current command and speed, or it is actually
     * moving.
     */
    public synchronized MatchActionResult forceRecovery(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Активная сессия не использует Convoy");
        }
        ConvoySavedData data = ConvoySavedData.get(server);
        ConvoyState state = data.ensure(session.id(), now());
        if (!state.hasTrainBinding()) {
            return MatchActionResult.failure("К Convoy не привязан Create-поезд");
        }
        ConvoyTrainTelemetry telemetry = CreateTrainBridge.recoverMotion(server, state);
        state = state.withTrainTelemetry(telemetry, now());
        data.set(state);
        ConvoyReliabilitySavedData reliabilityData = ConvoyReliabilitySavedData.get(server);
        ConvoyReliabilityState reliability = reliabilityData.ensure(session.id(), BOOT_ID, now())
                .recordRecovery("manual_recovery", telemetry.detail(), now());
        if (telemetry.loaded() && (!ConvoyReliabilityRules.movementExpected(
                state.driveCommand(), state.escortSpeedMilli())
                || ConvoyReliabilityRules.trainMoving(telemetry.actualSpeed()))) {
            reliability = reliability.clearTechnicalPause(BOOT_ID, now());
        }
        reliabilityData.set(reliability);
        return telemetry.loaded()
                ? MatchActionResult.ok("Recovery signal sent to " + displayTrainName(state)
                        + " | speed=" + formatRadius(telemetry.actualSpeed()))
                : MatchActionResult.failure("Состав по-прежнему не загружен: " + telemetry.detail());
    }

    /**
     * Non-Convoy sessions and non-playable teams use the fixed wave interval; otherwise the team's
     * current wave countdown is returned with a floor of 1, so a countdown at 0 still waits one
     * tick.
     */
    public synchronized int respawnDelayTicks(MinecraftServer server, MatchSession session, MatchTeam team) {
        if (!supports(session) || team == null || !team.playable()) {
            return ConvoyFlowRules.WAVE_INTERVAL_TICKS;
        }
        ConvoyFlowState flow = ConvoyFlowSavedData.get(server).ensure(session.id(), now());
        return Math.max(1, flow.waveTicks(team));
    }

    /**
     * Marks the route start at the object's current position. For a bound train refreshObject
     * first reads where the train is, which also sends it a STOP. The point must lie in the arena,
     * and an existing route in another dimension is refused. Progress is reset because it was
     * measured against the old start.
     */
    public synchronized MatchActionResult markRouteStart(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Активная сессия не использует Convoy");
        }
        ConvoyState state = refreshObject(server, ConvoySavedData.get(server).ensure(session.id(), now()));
        if (!state.hasObject()) {
            return MatchActionResult.failure("Сначала установите test core или привяжите поезд");
        }
        MatchActionResult inside = validateRoutePoint(session, state.objectDimension(), objectPos(state));
        if (!inside.success()) {
            return inside;
        }
        ConvoyRouteSavedData routes = ConvoyRouteSavedData.get(server);
        ConvoyRouteDefinition route = routes.ensure(session.arenaId(), now());
        if (!route.dimension().isBlank() && !route.dimension().equals(state.objectDimension())) {
            return MatchActionResult.failure("Маршрут уже размечен в другом измерении: " + route.dimension());
        }
        route = route.withStart(state.objectDimension(), objectPos(state), now());
        routes.set(route);
        ConvoySavedData.get(server).set(state.resetRouteProgress(now()));
        return MatchActionResult.ok("Старт маршрута отмечен по Convoy Core: "
                + objectPos(state).m_123344_());
    }

    /**
     * Marks the destination at the object's position. It needs the start first, the same arena and
     * dimension checks, and a minimum separation from the start.
     */
    public synchronized MatchActionResult markRouteDestination(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Активная сессия не использует Convoy");
        }
        ConvoyState state = refreshObject(server, ConvoySavedData.get(server).ensure(session.id(), now()));
        if (!state.hasObject()) {
            return MatchActionResult.failure("Сначала установите test core или привяжите поезд");
        }
        MatchActionResult inside = validateRoutePoint(session, state.objectDimension(), objectPos(state));
        if (!inside.success()) {
            return inside;
        }
        ConvoyRouteSavedData routes = ConvoyRouteSavedData.get(server);
        ConvoyRouteDefinition route = routes.ensure(session.arenaId(), now());
        if (!route.dimension().isBlank() && !route.dimension().equals(state.objectDimension())) {
            return MatchActionResult.failure("Маршрут уже размечен в другом измерении: " + route.dimension());
        }
        if (!route.hasStart()) {
            return MatchActionResult.failure("Сначала отметьте старт: /lz convoy mark start");
        }
        if (objectPos(state).m_123331_(route.start()) < 4.0) {
            return MatchActionResult.failure("Финиш должен находиться минимум в двух блоках от старта");
        }
        route = route.withDestination(state.objectDimension(), objectPos(state), now());
        routes.set(route);
        return MatchActionResult.ok("Финиш маршрута отмечен: " + objectPos(state).m_123344_());
    }

    /**
     * Appends a checkpoint at the object's position with a time bonus. The id is normalized and
     * must be new, the bonus must pass the ConvoyRules range check, and the point must be far
     * enough from the previous point, which is the start when no checkpoint exists yet.
     * Checkpoints are therefore appended in the order the object travels.
     */
    public synchronized MatchActionResult addRouteCheckpoint(MinecraftServer server, String rawId, int bonusSeconds) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Активная сессия не использует Convoy");
        }
        String id = ConvoyCheckpoint.normalizeId(rawId);
        if (id.isBlank()) {
            return MatchActionResult.failure("ID checkpoint не может быть пустым");
        }
        if (!ConvoyRules.validCheckpointBonus(bonusSeconds)) {
            return MatchActionResult.failure("Бонус checkpoint должен быть от 0 до 900 секунд");
        }
        ConvoyState state = refreshObject(server, ConvoySavedData.get(server).ensure(session.id(), now()));
        if (!state.hasObject()) {
            return MatchActionResult.failure("Сначала установите test core или привяжите поезд");
        }
        MatchActionResult inside = validateRoutePoint(session, state.objectDimension(), objectPos(state));
        if (!inside.success()) {
            return inside;
        }
        ConvoyRouteSavedData routes = ConvoyRouteSavedData.get(server);
        ConvoyRouteDefinition route = routes.ensure(session.arenaId(), now());
        if (!route.hasStart()) {
            return MatchActionResult.failure("Сначала отметьте старт: /lz convoy mark start");
        }
        if (route.checkpoint(id).isPresent()) {
            return MatchActionResult.failure("Checkpoint уже существует: " + id);
        }
        if (!route.dimension().isBlank() && !route.dimension().equals(state.objectDimension())) {
            return MatchActionResult.failure("Checkpoint находится в другом измерении");
        }
        BlockPos previous = route.checkpoints().isEmpty()
                ? route.start()
                : route.checkpoints().get(route.checkpoints().size() - 1).pos();
        if (objectPos(state).m_123331_(previous) < 4.0) {
            return MatchActionResult.failure("Checkpoint должен находиться минимум в двух блоках от предыдущей точки");
        }
        route = route.addCheckpoint(state.objectDimension(),
                new ConvoyCheckpoint(id, objectPos(state), bonusSeconds), now());
        routes.set(route);
        return MatchActionResult.ok("Checkpoint " + id + " добавлен: "
                + objectPos(state).m_123344_() + " | бонус " + bonusSeconds + " сек.");
    }

    /**
     * Lookup and removal use the raw id, while the messages show its normalized form.
     */
    public synchronized MatchActionResult removeRouteCheckpoint(MinecraftServer server, String rawId) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Активная сессия не использует Convoy");
        }
        ConvoyRouteSavedData routes = ConvoyRouteSavedData.get(server);
        ConvoyRouteDefinition route = routes.get(session.arenaId()).orElse(null);
        if (route == null || route.checkpoint(rawId).isEmpty()) {
            return MatchActionResult.failure("Checkpoint не найден: " + ConvoyCheckpoint.normalizeId(rawId));
        }
        routes.set(route.removeCheckpoint(rawId, now()));
        return MatchActionResult.ok("Checkpoint удалён: " + ConvoyCheckpoint.normalizeId(rawId));
    }

    /**
     * Fails when there is no route or it has no checkpoints; start and destination stay in place.
     */
    public synchronized MatchActionResult clearRouteCheckpoints(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Активная сессия не использует Convoy");
        }
        ConvoyRouteSavedData routes = ConvoyRouteSavedData.get(server);
        ConvoyRouteDefinition route = routes.get(session.arenaId()).orElse(null);
        if (route == null || route.checkpoints().isEmpty()) {
            return MatchActionResult.failure("Checkpoint отсутствуют");
        }
        routes.set(route.clearCheckpoints(now()));
        return MatchActionResult.ok("Все checkpoints маршрута очищены");
    }

    /**
     * Drops the arena's whole route and resets route progress, so stale progress and locks do not
     * refer to a route that no longer exists.
     */
    public synchronized MatchActionResult clearRoute(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Активная сессия не использует Convoy");
        }
        if (!ConvoyRouteSavedData.get(server).remove(session.arenaId())) {
            return MatchActionResult.failure("Маршрут для арены не настроен");
        }
        ConvoySavedData data = ConvoySavedData.get(server);
        data.set(data.ensure(session.id(), now()).resetRouteProgress(now()));
        return MatchActionResult.ok("Маршрут Convoy очищен для арены " + session.arenaId());
    }

    /**
     * Runs every route check and joins all problems with "; " instead of stopping at the first; on
     * success it also reports the checkpoint count and total length.
     */
    public synchronized MatchActionResult validateRoute(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Активная сессия не использует Convoy");
        }
        ConvoyRouteDefinition route = ConvoyRouteSavedData.get(server).get(session.arenaId()).orElse(null);
        if (route == null) {
            return MatchActionResult.failure("Маршрут не настроен");
        }
        List<String> errors = routeErrors(session, route);
        if (!errors.isEmpty()) {
            return MatchActionResult.failure(String.join("; ", errors));
        }
        double length = ConvoyRouteMath.totalLength(route);
        return MatchActionResult.ok("Маршрут готов: " + route.checkpoints().size()
                + " чекпоинтов | длина " + formatDistance(length) + " блоков | " + route.dimension());
    }

    /**
     * Binds the Create train the player looks at. Without force only a carriage holding the Convoy
     * control module is accepted; if that search fails a second search without the module decides
     * which message explains the failure. The previously bound train is stopped before the binding
     * changes, and the zone ring is drawn once at once.
     */
    public synchronized MatchActionResult bindTrain(ServerPlayer player, double radius, boolean forcePivot) {
        MinecraftServer server = player.m_20194_();
        MatchSession session = server == null ? null
            : MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Активная сессия не использует Convoy");
        }
        if (!CreateTrainBridge.available()) {
            return MatchActionResult.failure("Create не установлен или адаптер несовместим");
        }
        if (!ConvoyRules.validRadius(radius)) {
            return MatchActionResult.failure("Радиус должен быть от 2 до 32 блоков");
        }
        Optional<ConvoyTrainBinding> lookup = CreateTrainBridge.findLookedAtTrain(player, !forcePivot);
        if (lookup.isEmpty() && !forcePivot) {
            Optional<ConvoyTrainBinding> trainWithoutCore = CreateTrainBridge.findLookedAtTrain(player, false);
            if (trainWithoutCore.isPresent()) {
                return MatchActionResult.failure("Поезд найден, но в выбранном вагоне нет управляющего "
                        + "модуля Convoy; установите его до сборки поезда или используйте "
                        + "/lz convoy bind train force");
            }
        }
        if (lookup.isEmpty()) {
            return MatchActionResult.failure(
                    "Не найден вагон Create в направлении взгляда (до 16 блоков); "
                            + "подойдите ближе и наведитесь на любой блок нужного вагона");
        }
        ConvoyTrainBinding binding = lookup.get();
        ConvoySavedData data = ConvoySavedData.get(server);
        ConvoyState previous = data.ensure(session.id(), now());
        CreateTrainBridge.stop(server, previous);
        ConvoyState changed = previous.withTrainBinding(binding, radius, now());
        data.set(changed);
        renderControlObject(server, changed, true);
        return MatchActionResult.ok("Привязан Create-поезд " + displayTrainName(changed)
            + " | UUID " + shortUuid(changed.trainId())
            + " | core=" + (changed.coreLocated()
                ? changed.coreLocalPos().m_123344_() : "pivot/force")
            + " | r=" + formatRadius(radius));
    }

    /**
     * Stops the train and turns the object into a test core at the last known position, keeping
     * the control radius.
     */
    public synchronized MatchActionResult unbindTrain(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Активная сессия не использует Convoy");
        }
        ConvoySavedData data = ConvoySavedData.get(server);
        ConvoyState state = data.ensure(session.id(), now());
        if (!state.hasTrainBinding()) {
            return MatchActionResult.failure("Create-поезд не привязан");
        }
        CreateTrainBridge.stop(server, state);
        ConvoyState fallback = state.withObject(state.objectDimension(), state.objectX(), state.objectY(), state.objectZ(),
                state.controlRadius(), now());
        data.set(fallback);
        return MatchActionResult.ok("Поезд отвязан и остановлен; оставлено тестовое ядро в последней позиции");
    }

    /**
     * Manual driving, only allowed outside active gameplay, where the control zone drives the
     * train instead. During a checkpoint pause only STOP is accepted, and the seconds shown round
     * up: 21 ticks left gives (21 + 19) / 20 = 2 seconds.
     */
    public synchronized MatchActionResult moveTrain(MinecraftServer server, ConvoyDriveCommand command, double speed) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Активная сессия не использует Convoy");
        }
        ConvoySavedData data = ConvoySavedData.get(server);
        ConvoyState state = data.ensure(session.id(), now());
        if (!state.hasTrainBinding()) {
            return MatchActionResult.failure("Сначала привяжите поезд: /lz convoy bind train");
        }
        if (!CreateTrainBridge.available()) {
            return MatchActionResult.failure("Create-адаптер недоступен");
        }
        if (state.gameplayActive()) {
            return MatchActionResult.failure("В активной фазе поезд управляется зоной сопровождения; ручные команды доступны до старта");
        }
        if (state.checkpointPaused() && command != ConvoyDriveCommand.STOP) {
            return MatchActionResult.failure("Поезд заблокирован на checkpoint ещё "
                    + Math.max(1, (state.checkpointPauseTicks() + 19) / 20) + " сек.");
        }
        // Reversing is refused once a checkpoint is locked and progress is within the reverse
        // margin of the lock, so the train cannot be pushed back past a locked checkpoint.
        if (command == ConvoyDriveCommand.REVERSE && state.lockedProgressMilli() > 0
                && state.routeProgressMilli() <= state.lockedProgressMilli() + reverseLockMarginMilli()) {
            return MatchActionResult.failure("Откат за закреплённый checkpoint запрещён");
        }
        // STOP keeps the previous requested speed, so a later move command without a new speed
        // still has one; other commands pass the speed through ConvoyRules.sanitizeTrainSpeed.
        double sanitized = command == ConvoyDriveCommand.STOP
                ? state.requestedSpeed()
                : ConvoyRules.sanitizeTrainSpeed(speed);
        ConvoyState changed = state.withDrive(command, sanitized, now());
        if (command == ConvoyDriveCommand.STOP) {
            CreateTrainBridge.stop(server, changed);
        } else {
            changed = changed.withTrainTelemetry(CreateTrainBridge.apply(server, changed), now());
        }
        data.set(changed);
        return MatchActionResult.ok(command == ConvoyDriveCommand.STOP
                ? "Convoy-поезд остановлен"
                : "Convoy-поезд: " + command.id() + " speed=" + formatSpeed(sanitized));
    }

    /**
     * Places a test core at the player's block position with the given radius. The player must
     * stand inside the arena in its dimension, any previously bound train is stopped, and the
     * dimension is stored as the level key's string form.
     */
    public synchronized MatchActionResult setTestObject(ServerPlayer player, double radius) {
        MinecraftServer server = player.m_20194_();
        MatchSession session = server == null ? null
                : MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Активная сессия не использует Convoy");
        }
        if (!ConvoyRules.validRadius(radius)) {
            return MatchActionResult.failure("Радиус должен быть от 2 до 32 блоков");
        }
        BlockPos pos = player.m_20183_();
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        if (arena == null || !arena.dimension().equals(player.m_9236_().m_46472_())
                || !arena.bounds().contains(pos)) {
            return MatchActionResult.failure("Игрок должен находиться внутри арены Convoy");
        }
        ConvoySavedData data = ConvoySavedData.get(server);
        ConvoyState previous = data.ensure(session.id(), now());
        CreateTrainBridge.stop(server, previous);
        ConvoyState changed = previous.withObject(player.m_9236_().m_46472_().m_135782_().toString(),
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), radius, now());
        data.set(changed);
        renderControlObject(server, changed, true);
        return MatchActionResult.ok("Convoy test core установлен: " + pos.m_123344_()
                + " r=" + formatRadius(radius));
    }

    /**
     * Stops any bound train and removes the object entirely; ensureDefaultObject may place a new
     * arena-centre core on the next lifecycle call that runs it.
     */
    public synchronized MatchActionResult clearTestObject(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Активная сессия не использует Convoy");
        }
        ConvoySavedData data = ConvoySavedData.get(server);
        ConvoyState state = data.ensure(session.id(), now());
        CreateTrainBridge.stop(server, state);
        data.set(state.withoutObject(now()));
        return MatchActionResult.ok("Объект Convoy очищен");
    }

    /**
     * Sets any phase directly, with no check of the transition; only an already resolved match is
     * refused.
     */
    public synchronized MatchActionResult forcePhase(MinecraftServer server, ConvoyPhase phase) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Активная сессия не использует Convoy");
        }
        ConvoySavedData data = ConvoySavedData.get(server);
        ConvoyState state = data.ensure(session.id(), now());
        if (state.resolved()) {
            return MatchActionResult.failure("Convoy уже завершён");
        }
        data.set(state.withPhase(phase, now()));
        return MatchActionResult.ok("Convoy phase: " + phase.id());
    }

    /**
     * The result is saved before finish(), so beforeFinish keeps this winner instead of resolving
     * a draw. A match that finish() would refuse is refused first, so it keeps its result.
     */
    public synchronized MatchActionResult forceFinish(MinecraftServer server, MatchTeam winner, boolean draw) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Активная сессия не использует Convoy");
        }
        if (session.phase() == MatchPhase.FINISHED || session.phase() == MatchPhase.RESULTS) {
            return MatchActionResult.failure("Match has already finished");
        }
        ConvoySavedData data = ConvoySavedData.get(server);
        ConvoyState state = data.ensure(session.id(), now());
        CreateTrainBridge.stop(server, state);
        data.set(state.resolve(winner, draw, "convoy_debug_finish", now()));
        return MatchManager.get().finish(server, "convoy_debug_finish");
    }


    /**
     * True only during an ACTIVE Convoy match with a bound train, and only for entities the bridge
     * reports as part of that train.
     */
    public synchronized boolean protectsBoundTrain(MinecraftServer server, Entity entity) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE) {
            return false;
        }
        ConvoyState state = ConvoySavedData.get(server).ensure(session.id(), now());
        UUID trainId = state.trainUuid().orElse(null);
        return state.hasTrainBinding() && CreateTrainBridge.belongsToTrain(entity, trainId);
    }

    /**
     * While the current session is Convoy this does nothing, so a general clear does not wipe a
     * running match; releaseRuntime clears without that check.
     */
    @Override
    public synchronized void clear(MinecraftServer server) {
        MatchSession current = MatchManager.get().session(server).orElse(null);
        if (supports(current)) {
            return;
        }
        clearRuntimeState(server);
    }

    /** Clears Convoy runtime state regardless of the current session. */
    public synchronized void releaseRuntime(MinecraftServer server) {
        clearRuntimeState(server);
    }

    /**
     * The train is stopped from the saved state before the records are cleared, because afterwards
     * nothing remembers which train was bound. All train chunk tickets are released too.
     */
    private void clearRuntimeState(MinecraftServer server) {
        visualTicker = 0;
        ConvoySavedData data = ConvoySavedData.get(server);
        data.state().ifPresent(state -> CreateTrainBridge.stop(server, state));
        ConvoyTrainChunkResidency.releaseAll(server);
        data.clear();
        ConvoyCaptureSavedData.get(server).clear();
        ConvoyFlowSavedData.get(server).clear();
        ConvoyReliabilitySavedData.get(server).clear();
    }

    /**
     * Feeds one telemetry sample to the watchdog and acts on it. Movement counts as expected only
     * in ACTIVE, OVERTIME or HALFTIME and only when the drive rules expect motion. When the rules
     * say a pause is due the train stops and the match is told; otherwise, while recovery is due
     * and fewer than MAX_RECOVERY_ATTEMPTS were made, a recovery signal is sent. The updated
     * record is always saved and returned.
     */
    private ConvoyReliabilityState observeTrainReliability(
            MinecraftServer server,
            MatchSession session,
            ConvoyState state,
            ConvoyTrainTelemetry telemetry,
            ConvoyReliabilitySavedData reliabilityData) {
        ConvoyReliabilityState reliability = reliabilityData.ensure(session.id(), BOOT_ID, now());
        boolean movementPhase = state.phase() == ConvoyPhase.ACTIVE
                || state.phase() == ConvoyPhase.OVERTIME
                || state.phase() == ConvoyPhase.HALFTIME;
        boolean expected = movementPhase && ConvoyReliabilityRules.movementExpected(
                state.driveCommand(), state.escortSpeedMilli());
        reliability = reliability.observe(telemetry.loaded(), expected,
                telemetry.actualSpeed(), telemetry.detail(), now());

        if (ConvoyReliabilityRules.technicalPauseDue(reliability)) {
            reliability = reliability.beginTechnicalPause(
                    reliability.issueCode(), reliability.issueDetail(), now());
            CreateTrainBridge.stop(server, state);
            MatchManager.get().announceImportant(server, session,
                    "§c§lТЕХНИЧЕСКАЯ ПАУЗА §8| §fСостав Convoy автоматически восстанавливается");
            FenvanexZero.LOGGER.warn("Convoy {} entered technical pause: {} | {}",
                    MatchManager.shortId(session.id()),
                    reliability.issueCode(),
                    reliability.issueDetail());
        } else if (ConvoyReliabilityRules.recoveryDue(reliability)
                && reliability.recoveryAttempts() < ConvoyReliabilityRules.MAX_RECOVERY_ATTEMPTS) {
            ConvoyTrainTelemetry recovery = CreateTrainBridge.recoverMotion(server, state);
            reliability = reliability.recordRecovery(
                    reliability.issueCode(), recovery.detail(), now());
            // Only the first automatic attempt is announced to players; later attempts only go to
            // the log.
            if (reliability.recoveryAttempts() == 1) {
                MatchManager.get().announceImportant(server, session,
                        "§eCONVOY §8| §fWatchdog устраняет остановку состава");
            }
            FenvanexZero.LOGGER.warn("Convoy {} train recovery attempt {}/{}: loaded={} speed={} detail={}",
                    MatchManager.shortId(session.id()),
                    reliability.recoveryAttempts(),
                    ConvoyReliabilityRules.MAX_RECOVERY_ATTEMPTS,
                    recovery.loaded(),
                    recovery.actualSpeed(),
                    recovery.detail());
        }
        reliabilityData.set(reliability);
        return reliability;
    }

    /**
     * One tick of an open technical pause. Without a bound train the pause simply ends. Otherwise
     * a recovery signal is sent immediately for a first restart recovery, or when the cooldown has
     * run out and recovery is due, and the train is only inspected on other ticks. The pause lifts
     * when the route is ready in the train's dimension, the carriages are loaded and motion is
     * healthy; when the failure rule fires first, the match ends as a draw.
     */
    private ConvoyState tickTechnicalPause(
            MinecraftServer server,
            MatchSession session,
            ConvoyState state,
            ConvoyReliabilitySavedData reliabilityData,
            ConvoyReliabilityState reliability) {
        if (!state.hasTrainBinding()) {
            reliabilityData.set(reliability.clearTechnicalPause(BOOT_ID, now()));
            MatchManager.get().announceImportant(server, session,
                    "§aCONVOY §8| §fТехническая пауза снята");
            return state;
        }
        ConvoyRouteDefinition route =
                ConvoyRouteSavedData.get(server).get(session.arenaId()).orElse(null);
        boolean routeReady = route != null && route.complete()
                && route.dimension().equals(state.objectDimension());
        boolean expected = ConvoyReliabilityRules.movementExpected(
                state.driveCommand(), state.escortSpeedMilli());
        ConvoyTrainTelemetry telemetry;
        if ((reliability.restartRecoveryRequired() && reliability.recoveryAttempts() == 0)
                || (reliability.recoveryCooldownTicks() <= 0
                && ConvoyReliabilityRules.recoveryDue(reliability))) {
            telemetry = CreateTrainBridge.recoverMotion(server, state);
            reliability = reliability.recordRecovery(
                    reliability.restartRecoveryRequired() ? "restart_recovery" : reliability.issueCode(),
                    telemetry.detail(), now());
        } else {
            telemetry = CreateTrainBridge.inspect(server, state);
        }
        state = state.withTrainTelemetry(telemetry, now());
        reliability = reliability.observe(telemetry.loaded(), expected,
                telemetry.actualSpeed(), telemetry.detail(), now());
        // Motion is healthy when none is expected, or when the measured speed counts as moving, so
        // a train standing still under STOP does not keep the pause open.
        boolean motionHealthy = !expected || ConvoyReliabilityRules.trainMoving(telemetry.actualSpeed());
        if (routeReady && telemetry.loaded() && motionHealthy) {
            reliabilityData.set(reliability.clearTechnicalPause(BOOT_ID, now()));
            MatchManager.get().announceImportant(server, session,
                    "§a§lCONVOY RESTORED §8| §fСостав снова синхронизирован, матч продолжен");
            HudSyncManager.get().syncAllNow(server);
            return state;
        }
        // A missing route or one in another dimension is recorded as the issue, so the failure
        // rule and the HUD report that rather than the train.
        if (!routeReady) {
            reliability = reliability.withIssue("route_unavailable",
                    "Convoy route is missing or belongs to another dimension", now());
        }
        if (ConvoyReliabilityRules.failureDue(reliability)) {
            CreateTrainBridge.stop(server, state);
            reliabilityData.set(reliability);
            ConvoyState failed = state.resolve(MatchTeam.NONE, true,
                    "convoy_train_recovery_failed", now());
            ConvoySavedData.get(server).set(failed);
            FenvanexZero.LOGGER.error("Convoy {} recovery failed after {} ticks: {} | {}",
                    MatchManager.shortId(session.id()),
                    reliability.technicalPauseTicks(),
                    reliability.issueCode(),
                    reliability.issueDetail());
            MatchManager.get().finish(server, "convoy_train_recovery_failed");
            return failed;
        }
        reliabilityData.set(reliability);
        return state;
    }

    /**
     * Example: with VISUAL_INTERVAL 8 the first seven calls only count, the eighth draws and
     * resets to zero. Every tick branch calls this once, so the rhythm does not depend on which
     * branch ran.
     */
    private void renderIfDue(MinecraftServer server, MatchSession session, ConvoyState state) {
        visualTicker++;
        if (visualTicker < VISUAL_INTERVAL) {
            return;
        }
        visualTicker = 0;
        renderControlObject(server, state, session.phase() == MatchPhase.ACTIVE);
        renderNextRouteMarker(server, session, state);
    }

    /**
     * Runs only while the flow's overtime flag is set. ACTIVE is promoted to OVERTIME, while
     * halftime or other phases are left alone. The reserve counter advances with whether the
     * objective is held by the current zone counts. When it expires the train stops and the first
     * half moves to halftime while the second half gets a verdict; finish itself is called by
     * tick.
     */
    private ConvoyState tickOvertime(MinecraftServer server,
                                     MatchSession session,
                                     ConvoyState state,
                                     ConvoySavedData data,
                                     ConvoyFlowSavedData flowData) {
        ConvoyFlowState flow = flowData.ensure(session.id(), now());
        if (!flow.overtimeActive()) {
            return state;
        }
        if (state.phase() != ConvoyPhase.OVERTIME) {
            if (state.phase() != ConvoyPhase.ACTIVE) {
                return state;
            }
            state = state.withPhase(ConvoyPhase.OVERTIME, now());
            data.set(state);
        }
        boolean held = ConvoyFlowRules.objectiveHeld(
                state.escortPlayersInZone(), state.defensePlayersInZone());
        ConvoyFlowState next = flow.tickOvertime(held, now());
        flowData.set(next);
        if (!next.overtimeExpired()) {
            return state;
        }
        CreateTrainBridge.stop(server, state);
        if (next.half() == 1) {
            return beginHalftime(server, session, state, flowData, next, false);
        }
        ConvoyFlowRules.ConvoyFlowDecision decision =
                ConvoyFlowRules.secondHalfTimeoutDecision(next, state.routeProgressMilli());
        ConvoyState resolved = applyFinalDecision(state, decision);
        data.set(resolved);
        return resolved;
    }

    /**
     * Announces the half number with the escort and defense team names in their chat colours.
     */
    private void announceHalfStart(MinecraftServer server, MatchSession session, ConvoyFlowState flow) {
        String escort = flow.escortTeam().chatColor() + flow.escortTeam().displayName();
        String defense = flow.defenseTeam().chatColor() + flow.defenseTeam().displayName();
        MatchManager.get().announceImportant(server, session,
                "§6§lПОЛОВИНА " + flow.half() + " §8| " + escort
                        + " §fсопровождают §8• " + defense + " §fобороняются");
    }

    /**
     * Ends the first half. The rule guard makes a repeated call a no-op, and the first half's
     * result is recorded: delivery counts as 1000 progress with the remaining time, clamped at 0.
     * A map-driven session discards its train and starts materializing a fresh one at the route
     * start; a test core is moved to the start at once. Capture is reset, spawns enter halftime,
     * and all HUDs are pushed.
     */
    private ConvoyState beginHalftime(MinecraftServer server,
                                      MatchSession session,
                                      ConvoyState state,
                                      ConvoyFlowSavedData flowData,
                                      ConvoyFlowState flow,
                                      boolean delivered) {
        if (!ConvoyLifecycleRules.canBeginHalftime(flow, state)) {
            return state;
        }
        CreateTrainBridge.stop(server, state);
        ConvoyFlowState recorded = flow.recordFirstHalf(
                delivered ? 1000 : state.routeProgressMilli(),
                Math.max(0, session.remainingTicks()), delivered, now());
        ConvoyState halftime = state.beginHalftime(now());
        if (ConvoyMapStore.exists(session.mapId())) {
            ConvoyModeMaterializer.cancel(server, session.arenaId(), true);
            halftime = halftime.withoutObject(now()).beginHalftime(now());
            ConvoyModeMaterializer.step(server, session.arenaId(), session.mapId(), session.mode().id());
        } else {
            ConvoyRouteDefinition route =
                    ConvoyRouteSavedData.get(server).get(session.arenaId()).orElse(null);
            // Only an unbound core can be teleported; a bound train on a map without a stored
            // layout has to drive back, which tickHalftime handles through the returning flag.
            if (!halftime.hasTrainBinding() && route != null && route.hasStart()) {
                halftime = halftime.withWorldObjectPosition(route.dimension(), route.start(), now())
                        .withRouteProgress(0, 0, now());
                recorded = recorded.reachedStart(now());
            }
        }
        ConvoySavedData.get(server).set(halftime);
        flowData.set(recorded);
        ConvoyCaptureSavedData.get(server).set(ConvoyCaptureState.fresh(session.id(), now()));
        SpawnManager.get().beginConvoyHalftime(server, session);
        MatchManager.get().announceTitle(server, session,
                "§6§lСМЕНА СТОРОН",
                delivered ? "§7Первая команда доставила объект"
                        : "§7Результат первой половины: " + recorded.firstHalfProgressMilli() / 10 + "%",
                60);
        HudSyncManager.get().syncAllNow(server);
        return halftime;
    }

    /**
     * Halftime in steps, one per tick. A flow already in the second half ends the match as an
     * error draw. A map-driven session waits for its new train and places it at the start.
     * Otherwise the object returns to the start, then the halftime countdown runs, then the second
     * half begins.
     */
    private ConvoyState tickHalftime(MinecraftServer server,
                                     MatchSession session,
                                     ConvoyState state,
                                     ConvoyFlowSavedData flowData,
                                     ConvoyFlowState flow) {
        if (ConvoyLifecycleRules.alreadyInSecondHalf(flow)) {
            CreateTrainBridge.stop(server, state);
            ConvoyState failed = state.resolve(MatchTeam.NONE, true,
                    "convoy_halftime_state_error", now());
            ConvoySavedData.get(server).set(failed);
            MatchManager.get().finish(server, "convoy_halftime_state_error");
            return failed;
        }
        // For map-driven sessions the rebuilt train replaces the old one; while the materializer
        // is still working the tick just waits, and a failed build ends the match as a draw.
        if (flow.returningToStart() && ConvoyMapStore.exists(session.mapId())) {
            if (!state.hasTrainBinding()) {
                ConvoyModeMaterializer.MaterializationResult result = ConvoyModeMaterializer.step(
                        server, session.arenaId(), session.mapId(), session.mode().id());
                if (!result.ready()) {
                    if (result.failed()) {
                        ConvoyState failed = state.resolve(MatchTeam.NONE, true,
                                "convoy_halftime_train_reset_error", now());
                        ConvoySavedData.get(server).set(failed);
                        MatchManager.get().finish(server, "convoy_halftime_train_reset_error");
                        return failed;
                    }
                    return state;
                }
                state = applyPreparedDeployment(server, session, state);
                ConvoySavedData.get(server).set(state);
            }
            CreateTrainBridge.stop(server, state);
            state = state.withAutomaticControl(ConvoyControlState.PAUSED, 0, 0, 0, ConvoyDriveCommand.STOP, now())
                    .resetRouteProgress(now()).beginHalftime(now());
            flow = flow.reachedStart(now());
            flowData.set(flow);
            MatchManager.get().announceImportant(server, session,
                    "§eНовый состав создан в начале маршрута §8• §fсмена команд через 5 секунд");
            return state;
        }
        // An incomplete route leaves nothing to drive back along, so the train is held stopped
        // until the route is fixed.
        ConvoyRouteDefinition route = ConvoyRouteSavedData.get(server).get(session.arenaId()).orElse(null);
        if (route == null || !route.complete()) {
            CreateTrainBridge.stop(server, state);
            return state;
        }
        if (flow.returningToStart()) {
            // The start counts as reached when progress is at or below
            // START_REACHED_PROGRESS_MILLI, or when the object centre is within 5.0 of the start
            // point.
            boolean alreadyAtStart = state.routeProgressMilli() <= ConvoyFlowRules.START_REACHED_PROGRESS_MILLI
                    || ConvoyRouteMath.distance(objectCenter(state), route.start()) <= 5.0;
            if (alreadyAtStart) {
                CreateTrainBridge.stop(server, state);
                flow = flow.reachedStart(now());
                flowData.set(flow);
                return state.withAutomaticControl(ConvoyControlState.PAUSED, 0, 0, 0,
                        ConvoyDriveCommand.STOP, now())
                        .withRouteProgress(0, 0, now())
                        .beginHalftime(now());
            }
            // A bound train is driven in reverse at 1000 thousandths with zero zone counts,
            // watched by the watchdog, then projected on the route again to test whether it has
            // arrived.
            if (state.hasTrainBinding()) {
                ConvoyState returning = state.withAutomaticControl(ConvoyControlState.REVERSE,
                        0, 0, 1000,
                        ConvoyDriveCommand.REVERSE, now());
                ConvoyTrainTelemetry telemetry = CreateTrainBridge.apply(server, returning);
                returning = returning.withTrainTelemetry(telemetry, now());
                ConvoyReliabilityState reliability = observeTrainReliability(
                        server, session, returning, telemetry, ConvoyReliabilitySavedData.get(server));
                if (reliability.technicalPause()) {
                    return returning;
                }
                ConvoyRouteProjection projection =
                        ConvoyRouteMath.project(route, objectCenter(returning));
                int progress = ConvoyRules.progressMilli(projection.progress());
                returning = returning.withRouteProgress(progress, projection.segmentIndex(), now());
                boolean atStart = progress <= ConvoyFlowRules.START_REACHED_PROGRESS_MILLI
                        || ConvoyRouteMath.distance(objectCenter(returning), route.start()) <= 5.0;
                // Not back yet: the flow is saved unchanged and the train keeps reversing on the
                // next tick.
                if (!atStart) {
                    flowData.set(flow);
                    return returning;
                }
                CreateTrainBridge.stop(server, returning);
                state = returning.withAutomaticControl(ConvoyControlState.PAUSED, 0, 0, 0,
                        ConvoyDriveCommand.STOP, now()).withRouteProgress(0, 0, now()).beginHalftime(now());
            } else {
                state = state.withWorldObjectPosition(route.dimension(), route.start(), now())
                        .withRouteProgress(0, 0, now()).beginHalftime(now());
            }
            flow = flow.reachedStart(now());
            flowData.set(flow);
            MatchManager.get().announceImportant(server, session,
                    "§eСостав возвращён на старт §8• §fсмена команд через 5 секунд");
            return state;
        }
        // The countdown only starts after the object reached the start. When it hits zero, the
        // second half begins on that same tick; a flow already at zero goes straight to it.
        if (flow.halftimeTicks() > 0) {
            ConvoyFlowState next = flow.tickHalftime(now());
            flowData.set(next);
            if (next.halftimeTicks() > 0) {
                return state;
            }
            flow = next;
        }
        return beginSecondHalf(server, session, state, flowData, flow);
    }

    /**
     * Starts the second half. It is guarded twice so a repeated call does nothing. Team sides are
     * swapped through TeamManager, and a failed swap ends the match as a draw. The state is
     * prepared with the swapped teams, capture and watchdog are reset under the swapped session's
     * id, the match timer is restarted, classes are reset and spawns restarted; a spawn failure
     * also ends the match as a draw.
     */
    private ConvoyState beginSecondHalf(MinecraftServer server,
                                        MatchSession session,
                                        ConvoyState state,
                                        ConvoyFlowSavedData flowData,
                                        ConvoyFlowState flow) {
        if (ConvoyLifecycleRules.alreadyInSecondHalf(flow)) {
            return state;
        }
        if (!ConvoyLifecycleRules.canBeginSecondHalf(flow, state)) {
            return state;
        }
        ConvoyFlowState second = flow.beginSecondHalf(now());
        MatchSession swapped = TeamManager.get().swapHalftimeSides(server);
        if (swapped == null) {
            ConvoyState failed = state.resolve(MatchTeam.NONE, true,
                    "convoy_halftime_team_swap_error", now());
            ConvoySavedData.get(server).set(failed);
            MatchManager.get().finish(server, "convoy_halftime_team_swap_error");
            return failed;
        }
        ConvoyState prepared = state.prepareHalf(second.escortTeam(), second.defenseTeam(), now());
        flowData.set(second);
        ConvoyCaptureSavedData.get(server).set(ConvoyCaptureState.fresh(swapped.id(), now()));
        ConvoyReliabilitySavedData.get(server).set(
                ConvoyReliabilityState.fresh(swapped.id(), BOOT_ID, now()));
        // The timer restarts at the full time limit in ticks: 600 seconds gives 12000 ticks, and
        // Math.max keeps at least 1 tick.
        MatchSession resetTimer = swapped.withTimers(0, Math.max(1, swapped.mode().timeLimitSeconds() * 20), now());
        MatchSavedData.get(server).set(resetTimer);
        ConvoySavedData.get(server).set(prepared);
        ConvoyClassManager.get().resetForNewHalf(server, resetTimer);
        MatchActionResult spawn = SpawnManager.get().startConvoyHalf(server, resetTimer);
        if (!spawn.success()) {
            ConvoyState failed = prepared.resolve(MatchTeam.NONE, true,
                    "convoy_second_half_spawn_error", now());
            ConvoySavedData.get(server).set(failed);
            MatchManager.get().finish(server, "convoy_second_half_spawn_error");
            return failed;
        }
        announceHalfStart(server, resetTimer, second);
        MatchManager.get().announceTitle(server, resetTimer,
                "§a§lВТОРАЯ ПОЛОВИНА",
                second.firstHalfDelivered()
                        ? "§7Команды поменялись цветами. Доставьте объект быстрее"
                        : "§7Команды поменялись цветами. Цель: больше "
                        + second.firstHalfProgressMilli() / 10 + "%",
                60);
        HudSyncManager.get().syncAllNow(server);
        return prepared;
    }

    /**
     * A null or unresolved decision leaves the state as it is, so callers can pass any rule result
     * without checking it first.
     */
    private ConvoyState applyFinalDecision(ConvoyState state, ConvoyFlowRules.ConvoyFlowDecision decision) {
        if (decision == null || !decision.resolved()) {
            return state;
        }
        return state.resolve(decision.winner(), decision.draw(), decision.reason(), now());
    }

    /**
     * Uses the deployment the materializer registered for this arena and map, if any. Its route
     * always replaces the saved route. The binding is kept when the same train is already bound,
     * and otherwise the prepared train is bound with a 6.0 radius.
     */
    private ConvoyState applyPreparedDeployment(
            MinecraftServer server, MatchSession session, ConvoyState state) {
        PreparedConvoyDeployment prepared =
                ConvoyMapRuntimeRegistry.get(session.arenaId(), session.mapId()).orElse(null);
        if (prepared == null) {
            return state;
        }
        ConvoyRouteSavedData.get(server).set(prepared.route());
        if (state.hasTrainBinding()
                && state.trainUuid().filter(prepared.binding().trainId()::equals).isPresent()) {
            return state;
        }
        return state.withTrainBinding(prepared.binding(), 6.0, now());
    }

    /**
     * Places a fallback test core near the arena's centre when no object exists. Example: bounds
     * from (0, 60, 0) to (11, 80, 20) give x 0 + 11 / 2 = 5 by integer division, y = min(80, 61) =
     * 61, z 10, so the core sits one block above the floor with radius 6.0. Without an arena
     * runtime the state is unchanged.
     */
    private ConvoyState ensureDefaultObject(MatchSession session, ConvoyState state) {
        if (state.hasObject()) {
            return state;
        }
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        if (arena == null) {
            return state;
        }
        BlockPos min = arena.bounds().min();
        BlockPos max = arena.bounds().max();
        BlockPos center = new BlockPos(
                min.m_123341_() + (max.m_123341_() - min.m_123341_()) / 2,
                Math.min(max.m_123342_(), min.m_123342_() + 1),
                min.m_123343_() + (max.m_123343_() - min.m_123343_()) / 2);
        return state.withObject(arena.dimension().m_135782_().toString(),
                center.m_123341_(), center.m_123342_(), center.m_123343_(), 6.0, now());
    }

    /**
     * Turns who stands in the zone into a drive order. Outside ACTIVE play or without a complete
     * route and an object, the train stops and the state goes IDLE with zero counts. Otherwise the
     * capture logic decides control state, speed and command, the ability manager may change them,
     * and ownership changes are announced.
     */
    private ConvoyState updateAutomaticControl(MinecraftServer server, MatchSession session, ConvoyState state) {
        ConvoyRouteDefinition route = ConvoyRouteSavedData.get(server).get(session.arenaId()).orElse(null);
        boolean active = session.phase() == MatchPhase.ACTIVE && state.gameplayActive()
                && route != null && route.complete() && state.hasObject();
        if (!active) {
            CreateTrainBridge.stop(server, state);
            return state.withAutomaticControl(ConvoyControlState.IDLE, 0, 0, 0,
                    ConvoyDriveCommand.STOP, now());
        }
        ControlPresence presence = controlPresence(server, session, state);
        ConvoyCaptureSavedData captureData = ConvoyCaptureSavedData.get(server);
        ConvoyCaptureState capture = captureData.ensure(session.id(), now());
        // Tells the capture logic that the train is at the lowest progress it may reach. If the
        // margin were 20 thousandths and the lock at 400, any progress up to 420 would count as at
        // the floor.
        boolean atRollbackFloor =
                state.routeProgressMilli() <= state.lockedProgressMilli() + reverseLockMarginMilli();
        ConvoyCaptureDecision decision = ConvoyCaptureLogic.advance(
                capture, presence.escort(), presence.defense(), atRollbackFloor, now());
        captureData.set(decision.capture());
        ConvoyAbilityManager.ControlEffect specialist =
                ConvoyAbilityManager.get().applyControlEffect(
                        server, state, decision.controlState(),
                        decision.speedMilli(), decision.driveCommand());
        ConvoyState changed = state.withAutomaticControl(
                specialist.state(), presence.escort(), presence.defense(),
                specialist.speedMilli(), specialist.command(), now());
        // The bridge is only told to stop here; other commands are sent by tick through
        // CreateTrainBridge.apply after this returns.
        if (specialist.command() == ConvoyDriveCommand.STOP) {
            CreateTrainBridge.stop(server, changed);
        }
        if (decision.ownershipChanged()) {
            if (decision.capture().defenseControlled()) {
                MatchManager.get().announceImportant(server, session,
                        "§c§lСОСТАВ ЗАХВАЧЕН §8| §fDefense получили управление откатом");
            } else {
                MatchManager.get().announceImportant(server, session,
                        "§9§lСОСТАВ ВОЗВРАЩЁН §8| §fEscort восстановили управление");
            }
        }
        return changed;
    }

    /**
     * Counts escort and defense players inside the control zone. Only connected participants of
     * playable teams that pass the player entity checks, are in the object's level and are
     * control-eligible are tested. Every tested player has their zone presence reported to the
     * ability manager, inside or not. Players of neither side are not counted.
     */
    private ControlPresence controlPresence(MinecraftServer server, MatchSession session, ConvoyState state) {
        ServerLevel objectLevel = level(server, state.objectDimension());
        if (objectLevel == null) {
            return ControlPresence.EMPTY;
        }
        Vec3 center = objectCenter(state);
        double radiusSqr = state.controlRadius() * state.controlRadius();
        int escort = 0;
        int defense = 0;
        ArrayList<ServerPlayer> escortPlayers = new ArrayList<>();
        ArrayList<ServerPlayer> defensePlayers = new ArrayList<>();
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT || !member.connected() || !member.team().playable()) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null || !player.m_6084_() || player.m_5833_()
                    || player.m_284548_() != objectLevel
                    || !ConvoyAbilityManager.get().isControlEligible(player)) {
                continue;
            }
            // The test point is the player's position raised by half their height, so the vertical
            // band is measured from the body's middle rather than the feet.
            Vec3 playerCenter = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.5, 0.0);
            boolean inside;
            if (state.hasTrainBinding()) {
                inside = CreateTrainBridge.isWithinControlZone(
                        server, state, playerCenter, state.controlRadius(), ConvoyRules.CONTROL_HALF_HEIGHT);
            } else {
                // Horizontal radius check plus a vertical band and line of sight to the core.
                double dx = playerCenter.f_82479_ - center.f_82479_;
                double dz = playerCenter.f_82481_ - center.f_82481_;
                inside = dx * dx + dz * dz <= radiusSqr
                        && Math.abs(playerCenter.f_82480_ - center.f_82480_) <= ConvoyRules.CONTROL_HALF_HEIGHT
                        && hasControlAccess(objectLevel, player, center);
            }
            ConvoyAbilityManager.get().onControlZonePresence(player, inside);
            if (!inside) {
                continue;
            }
            if (member.team() == state.escortTeam()) {
                escort++;
                escortPlayers.add(player);
            } else if (member.team() == state.defenseTeam()) {
                defense++;
                defensePlayers.add(player);
            }
        }
        // Objective credit is given once every 20 level ticks, passing 20 as the amount, and
        // counts as contested only when both sides are present.
        if (objectLevel.m_46467_() % 20L == 0L) {
            boolean contested = escort > 0 && defense > 0;
            for (ServerPlayer player : escortPlayers) {
                ConvoyClassManager.get().recordObjective(player, true, contested, 20);
            }
            for (ServerPlayer player : defensePlayers) {
                ConvoyClassManager.get().recordObjective(player, false, contested, 20);
            }
        }
        return new ControlPresence(escort, defense);
    }

    /**
     * Casts a block ray from the player towards a point over the core centre. Its height follows
     * the ray start but is clamped between the centre and 2.5 above it: a start at y 70.0 over a
     * centre at 64.5 aims at 67.0, and a start at 60.0 aims at 64.5. A ray that hits nothing
     * passes, and a hit within CONTROL_LINE_OF_SIGHT_TOLERANCE of the target also passes.
     */
    private static boolean hasControlAccess(ServerLevel level, ServerPlayer player, Vec3 center) {
        Vec3 start = player.m_146892_();
        double targetY = Math.max(center.f_82480_, Math.min(center.f_82480_ + 2.5, start.f_82480_));
        Vec3 target = new Vec3(center.f_82479_, targetY, center.f_82481_);
        HitResult hit = level.m_45547_(new ClipContext(
                start, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.MISS
                || hit.m_82450_().m_82554_(target) <= ConvoyRules.CONTROL_LINE_OF_SIGHT_TOLERANCE;
    }

    /**
     * Projects the object onto the route and updates progress, stored as thousandths from 0 to
     * 1000. Progress freezes when the route is incomplete, in another dimension, shorter than
     * ROUTE_MIN_LENGTH, or the object is further than ROUTE_MAX_DEVIATION from it. At most one
     * checkpoint is locked per call, and delivery ends the first half in halftime or resolves the
     * second.
     */
    private ConvoyState updateRouteProgress(MinecraftServer server, MatchSession session, ConvoyState state) {
        ConvoyRouteDefinition route = ConvoyRouteSavedData.get(server).get(session.arenaId()).orElse(null);
        if (route == null || !route.complete() || !state.hasObject()
                || !route.dimension().equals(state.objectDimension())) {
            return state;
        }

        Vec3 position = objectCenter(state);
        ConvoyRouteProjection projection = ConvoyRouteMath.project(route, position);
        if (projection.totalDistance() < ConvoyRules.ROUTE_MIN_LENGTH
                || projection.distanceToRoute() > ConvoyRules.ROUTE_MAX_DEVIATION) {
            return state;
        }

        int rawProgress = ConvoyRules.progressMilli(projection.progress());
        // Shown progress never drops below the locked checkpoint's progress, while the raw value
        // is still used below for reverse clamping and checkpoint tests.
        int visibleProgress = Math.max(rawProgress, state.lockedProgressMilli());
        ConvoyState changed = state.withRouteProgress(visibleProgress, projection.segmentIndex(), now());
        ConvoyFlowState flow = ConvoyFlowSavedData.get(server).ensure(session.id(), now());

        // In the second half the benchmark rule runs first, so beating the first half's result
        // ends the match before any checkpoint or delivery handling.
        if (flow.half() == 2) {
            ConvoyFlowRules.ConvoyFlowDecision benchmark =
                    ConvoyFlowRules.secondHalfProgressDecision(flow, visibleProgress);
            if (benchmark.resolved()) {
                CreateTrainBridge.stop(server, changed);
                return applyFinalDecision(changed, benchmark);
            }
        }

        // A reversing train that reaches the locked floor plus the margin is stopped and its
        // progress pinned to the lock, keeping its requested speed.
        if (changed.driveCommand() == ConvoyDriveCommand.REVERSE
                && rawProgress <= changed.lockedProgressMilli() + reverseLockMarginMilli()) {
            CreateTrainBridge.stop(server, changed);
            changed = changed.withDrive(ConvoyDriveCommand.STOP, changed.requestedSpeed(), now())
                    .withRouteProgress(changed.lockedProgressMilli(), projection.segmentIndex(), now());
        }
        if (!changed.gameplayActive()) {
            return changed;
        }

        // With no checkpoint locked the index is -1, so the next one tested is index 0.
        int nextIndex = changed.lockedCheckpointIndex() + 1;
        if (nextIndex >= 0 && nextIndex < route.checkpoints().size()) {
            ConvoyCheckpoint checkpoint = route.checkpoints().get(nextIndex);
            int checkpointProgress = ConvoyRules.progressMilli(
                    ConvoyRouteMath.checkpointProgress(route, nextIndex));
            boolean close = ConvoyRouteMath.distance(position, checkpoint.pos()) <= ConvoyRules.ROUTE_CAPTURE_RADIUS;
            // A checkpoint is also taken once raw progress is 15 past it, even when the object was
            // never close: a checkpoint at 400 is taken at 415, and one at 990 at 1000 because of
            // the cap.
            boolean passed = rawProgress >= Math.min(1000, checkpointProgress + 15);

            if ((rawProgress >= checkpointProgress && close) || passed) {
                if (checkpoint.bonusSeconds() > 0) {
                    MatchManager.get().addTime(server, checkpoint.bonusSeconds() * 20, "Convoy checkpoint " + checkpoint.id());
                    // A bonus checkpoint reached in overtime ends overtime and returns the phase
                    // to ACTIVE, since the added time is regular time again.
                    if (flow.overtimeActive()) {
                        ConvoyFlowSavedData.get(server).set(flow.clearOvertime(now()));
                        changed = changed.withPhase(ConvoyPhase.ACTIVE, now());
                        MatchManager.get().announceImportant(server, session,
                                "§a§lОВЕРТАЙМ ЗАВЕРШЁН §8| §fCheckpoint вернул основное время");
                    }
                }
                MatchManager.get().announceImportant(server, session,
                    "§6§lCHECKPOINT " + checkpoint.id().toUpperCase(Locale.ROOT)
                                + " §8| §aзакреплён"
                                + (checkpoint.bonusSeconds() > 0 ? " §8• §e+" + checkpoint.bonusSeconds() + " сек." : ""));
                return changed.lockCheckpoint(nextIndex, checkpointProgress, checkpoint.id(), ConvoyRules.CHECKPOINT_PAUSE_TICKS, now());
            }
        }

        // Delivery counts when the object is within 5.0 of the destination or raw progress is at
        // least 999. The segment is set to the last one: start, two checkpoints and destination
        // are 4 points, so segment 2.
        if (ConvoyRouteMath.distance(position, route.destination()) <= 5.0
                || rawProgress >= 999) {
            CreateTrainBridge.stop(server, changed);
            ConvoyState delivered = changed.withRouteProgress(1000,
                    Math.max(0, route.orderedPoints().size() - 2), now());
            if (flow.half() == 1) {
                return beginHalftime(server, session, delivered, ConvoyFlowSavedData.get(server), flow, true);
            }
            ConvoyFlowRules.ConvoyFlowDecision decision =
                    ConvoyFlowRules.secondHalfDestinationDecision(flow, session.remainingTicks());
            return applyFinalDecision(delivered, decision);
        }
        return changed;
    }

    /**
     * For a bound train, applies a STOP copy of the state to read where the train is now, which
     * also halts it, and saves the refreshed state; a test core is returned unchanged.
     */
    private ConvoyState refreshObject(MinecraftServer server, ConvoyState state) {
        if (!state.hasTrainBinding()) {
            return state;
        }
        ConvoyTrainTelemetry telemetry = CreateTrainBridge.apply(server,
                state.withDrive(ConvoyDriveCommand.STOP, state.requestedSpeed(), now()));
        ConvoyState changed = state.withTrainTelemetry(telemetry, now());
        ConvoySavedData.get(server).set(changed);
        return changed;
    }

    /**
     * A route point must lie in the arena's dimension, compared as the key's string form, and
     * inside the arena bounds.
     */
    private MatchActionResult validateRoutePoint(MatchSession session, String dimension, BlockPos pos) {
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        if (arena == null) {
            return MatchActionResult.failure("Arena runtime недоступен");
        }
        if (!arena.dimension().m_135782_().toString().equals(dimension)) {
            return MatchActionResult.failure("Точка маршрута должна находиться в измерении арены");
        }
        if (!arena.bounds().contains(pos)) {
            return MatchActionResult.failure("Точка маршрута находится вне границ арены: " + pos.m_123344_());
        }
        return MatchActionResult.ok("Route point valid");
    }

    /**
     * Collects every problem rather than the first one: missing start or destination, a missing
     * arena runtime, a dimension mismatch, points outside the arena, consecutive points too close
     * together, and a complete route shorter than ROUTE_MIN_LENGTH. Indexes in the messages count
     * positions in orderedPoints.
     */
    private List<String> routeErrors(MatchSession session, ConvoyRouteDefinition route) {
        ArrayList<String> errors = new ArrayList<>();
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        if (!route.hasStart()) {
            errors.add("не отмечен старт");
        }
        if (!route.hasDestination()) {
            errors.add("не отмечен финиш");
        }
        if (arena == null) {
            errors.add("arena runtime недоступен");
        }
        if (arena != null && !route.dimension().equals(arena.dimension().m_135782_().toString())) {
            errors.add("измерение маршрута не совпадает с ареной");
        }
        List<BlockPos> points = route.orderedPoints();
        for (BlockPos point : points) {
            if (arena != null && !arena.bounds().contains(point)) {
                errors.add("точка вне арены: " + point.m_123344_());
            }
        }
        for (int index = 0; index < points.size() - 1; index++) {
            if (points.get(index).m_123331_(points.get(index + 1)) < 4.0) {
                errors.add("точки " + index + " и " + (index + 1) + " расположены слишком близко");
            }
        }
        if (route.complete() && ConvoyRouteMath.totalLength(route) < ConvoyRules.ROUTE_MIN_LENGTH) {
            errors.add("маршрут короче " + formatDistance(ConvoyRules.ROUTE_MIN_LENGTH) + " блоков");
        }
        return errors;
    }

    /**
     * Puts a small particle burst half a block in and one block above the next checkpoint, or
     * above the destination once every checkpoint is locked, with a different particle type for
     * the destination.
     */
    private void renderNextRouteMarker(MinecraftServer server, MatchSession session, ConvoyState state) {
        ConvoyRouteDefinition route = ConvoyRouteSavedData.get(server).get(session.arenaId()).orElse(null);
        if (route == null || !route.complete()) {
            return;
        }
        int next = state.lockedCheckpointIndex() + 1;
        BlockPos marker;
        if (next >= 0 && next < route.checkpoints().size()) {
            marker = route.checkpoints().get(next).pos();
        } else {
            marker = route.destination();
        }
        ServerLevel level = level(server, route.dimension());
        if (level == null) {
            return;
        }
        double x = marker.m_123341_() + 0.5;
        double y = marker.m_123342_() + 1.0;
        double z = marker.m_123343_() + 0.5;
        level.m_8767_(next < route.checkpoints().size() ? ParticleTypes.f_123748_ : ParticleTypes.f_123767_,
                x, y, z, 4, 0.45, 0.7, 0.45, 0.02);
    }

    /**
     * Returns an empty string without a complete route, and "destination" once no checkpoint
     * remains after the locked one.
     */
    private static String nextCheckpointId(ConvoyRouteDefinition route, ConvoyState state) {
        if (route == null || !route.complete()) {
            return "";
        }
        int next = state.lockedCheckpointIndex() + 1;
        return next >= 0 && next < route.checkpoints().size()
                ? route.checkpoints().get(next).id() : "destination";
    }

    /**
     * The centre of the object's block: (10, 64, -3) gives (10.5, 64.5, -2.5).
     */
    private static Vec3 objectCenter(ConvoyState state) {
        return new Vec3(state.objectX() + 0.5, state.objectY() + 0.5, state.objectZ() + 0.5);
    }

    /**
     * Keeps any verdict already recorded and otherwise stores a draw with no winner; a null reason
     * becomes an empty string.
     */
    private ConvoyState resolveIfNeeded(MatchSession session, ConvoyState state, String reason) {
        if (state.resolved()) {
            return state;
        }
        return state.resolve(MatchTeam.NONE, true, reason == null ? "" : reason, now());
    }

    /**
     * Draws 24 particles in a ring at the control radius, at least 2.0, one every 15 degrees one
     * block above the object's block, plus a burst above the centre. The active flag picks the
     * ring particle and whether the burst has 5 or 2 particles.
     */
    private void renderControlObject(MinecraftServer server, ConvoyState state, boolean active) {
        if (!state.hasObject()) {
            return;
        }
        ServerLevel level = level(server, state.objectDimension());
        if (level == null) {
            return;
        }
        double x = state.objectX() + 0.5;
        double y = state.objectY() + 1.0;
        double z = state.objectZ() + 0.5;
        double radius = Math.max(2.0, state.controlRadius());
        int points = 24;
        for (int index = 0; index < points; index++) {
            double angle = Math.PI * 2.0 * index / points;
            double px = x + Math.cos(angle) * radius;
            double pz = z + Math.sin(angle) * radius;
            level.m_8767_(active ? ParticleTypes.f_123745_ : ParticleTypes.f_123810_,
                    px, y, pz, 1, 0.0, 0.0, 0.0, 0.0);
        }
        level.m_8767_(ParticleTypes.f_175830_, x, y + 0.8, z, active ? 5 : 2,
                0.25, 0.35, 0.25, 0.02);
    }

    /**
     * Turns a stored dimension string into a loaded level; an unparsable string gives null, and
     * every caller treats null as the dimension being unavailable.
     */
    private static ServerLevel level(MinecraftServer server, String dimension) {
        ResourceLocation id = ResourceLocation.m_135820_(dimension);
        if (id == null) {
            return null;
        }
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    private static BlockPos objectPos(ConvoyState state) {
        return new BlockPos(state.objectX(), state.objectY(), state.objectZ());
    }

    /**
     * Counts connected participants on the team whether or not they are alive or inside the zone;
     * the zone counts come from controlPresence.
     */
    private static int participantCount(MatchSession session, MatchTeam team) {
        int count = 0;
        for (MatchMember member : session.roster()) {
            if (member.role() == MatchRole.PARTICIPANT && member.connected() && member.team() == team) {
                count++;
            }
        }
        return count;
    }

    /**
     * Falls back to "Train" plus the short id when the train has no name.
     */
    private static String displayTrainName(ConvoyState state) {
        return state.trainName().isBlank() ? "Train " + shortUuid(state.trainId()) : state.trainName();
    }

    /**
     * Keeps at most the first 8 characters, a shorter value is returned whole, and a null or blank
     * value becomes "none".
     */
    private static String shortUuid(String value) {
        if (value == null || value.isBlank()) {
            return "none";
        }
        return value.substring(0, Math.min(8, value.length()));
    }

    /**
     * Zone counts for one tick; EMPTY is used when the object's level cannot be found, so nobody
     * counts as present.
     */
    private record ControlPresence(int escort, int defense) {
        private static final ControlPresence EMPTY = new ControlPresence(0, 0);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark whatever the server's default locale is;
     * formatSpeed and formatDistance below do the same.
     */
    private static String formatRadius(double radius) {
        return String.format(java.util.Locale.ROOT, "%.1f", radius);
    }

    private static String formatSpeed(double speed) {
        return String.format(java.util.Locale.ROOT, "%.3f", speed);
    }

    private static String formatDistance(double distance) {
        return String.format(java.util.Locale.ROOT, "%.1f", distance);
    }

    /**
     * The reverse-lock margin converted into the same thousandths scale as route progress, so it
     * can be added to locked progress directly.
     */
    private static int reverseLockMarginMilli() {
        return ConvoyRules.progressMilli(ConvoyRules.REVERSE_LOCK_MARGIN);
    }

    /**
     * Wall-clock epoch milliseconds, used as the update timestamp on every record; game time is
     * not used here, so the values keep growing across server restarts.
     */
    private static long now() {
        return Instant.now().toEpochMilli();
    }
}
