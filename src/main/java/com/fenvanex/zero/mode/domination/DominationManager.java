/*
 * Runs the Domination game mode as a single shared ModeRuntime that responds to the match
 * lifecycle callbacks. Per-session DominationState lives in DominationSavedData, and every change
 * is written back with set. Zone ownership comes from ObjectiveManager. While the match is active,
 * tick counts calls, credits players standing in zones and, once per score interval, turns zone
 * ownership into team points through DominationRules and TeamManager. Objective events and
 * eliminations add per-player stats. scoreChanged and timeExpired decide between finishing, a draw
 * or overtime, and resolution fixes the winner, scores and MVP, which outcome, broadcastResults
 * and the HUD then read.
 */
package com.fenvanex.zero.mode.domination;

import com.fenvanex.zero.arena.ArenaRuntimeRegistry;
import com.fenvanex.zero.combat.CombatManager;
import com.fenvanex.zero.combat.CombatPlayerStats;
import com.fenvanex.zero.config.FenvanexZeroConfig;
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
import com.fenvanex.zero.mode.runtime.ModeElimination;
import com.fenvanex.zero.mode.runtime.ModeHudState;
import com.fenvanex.zero.mode.runtime.ModeOutcome;
import com.fenvanex.zero.mode.runtime.ModePlayerMetrics;
import com.fenvanex.zero.mode.runtime.ModeRuntime;
import com.fenvanex.zero.objective.ObjectiveCaptureResult;
import com.fenvanex.zero.objective.ObjectiveCheckResult;
import com.fenvanex.zero.objective.ObjectiveManager;
import com.fenvanex.zero.objective.ObjectiveSnapshot;
import com.fenvanex.zero.objective.ObjectiveZoneEvent;
import com.fenvanex.zero.objective.ObjectiveZoneView;
import com.fenvanex.zero.playerclass.PlayerClassRegistry;

import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Only one instance exists, reached through get(). Every public callback is synchronized on it, so
 * calls into this runtime run one at a time.
 */
public final class DominationManager implements ModeRuntime {
    private static final DominationManager INSTANCE = new DominationManager();

    public static DominationManager get() {
        return INSTANCE;
    }

    @Override
    public String runtimeId() {
        return "domination";
    }

    @Override
    public Set<String> aliases() {
        // supports() matches these against the trimmed, lowercased mode type or id, so "Conquest"
        // in a mode id also selects this runtime.
        return Set.of("domination", "conquest", "control_points");
    }

    @Override
    public MatchActionResult validate(MatchModeSnapshot mode) {
        // The checks run in order and the first failure is returned, so only one problem is
        // reported at a time.
        if (mode == null) return MatchActionResult.failure("Настройки Domination отсутствуют");
        if (mode.teamCount() != 2) return MatchActionResult.failure("Domination требует две команды");
        if (!mode.respawnEnabled()) return MatchActionResult.failure("Domination требует включённый респавн");
        // Only one limit needs to be positive. A mode with scoreLimit 0 and a 600-second time
        // limit passes.
        if (mode.scoreLimit() <= 0 && mode.timeLimitSeconds() <= 0) {
            return MatchActionResult.failure("Domination требует лимит очков или времени");
        }
        // The class check applies only once the class registry is ready. check() repeats it
        // without that condition.
        if (PlayerClassRegistry.activeReady() && PlayerClassRegistry.enabledForMode(mode.id()).isEmpty()) {
            return MatchActionResult.failure("Для Domination нет включённых классов; добавьте domination в allowedModes");
        }
        return MatchActionResult.ok("Domination runtime готов");
    }

    @Override
    public synchronized void initialize(MinecraftServer server, MatchSession session) {
        if (!supports(session)) return;
        // Unlike sessionCreated, this calls ensure and does not overwrite the stored state, so
        // stats already stored under this session id are kept.
        DominationSavedData.get(server).ensure(session.id(), now());
        ObjectiveManager.get().refresh(server);
    }

    @Override
    public synchronized void sessionCreated(MinecraftServer server, MatchSession session) {
        if (!supports(session)) return;
        // A new session always starts from fresh state and replaces whatever was stored before.
        DominationSavedData.get(server).set(DominationState.fresh(session.id(), now()));
        ObjectiveManager.get().refresh(server);
    }

    @Override
    public synchronized void memberJoined(MinecraftServer server, MatchSession session, MatchMember member) {
        if (!supports(session) || member.role() != MatchRole.PARTICIPANT) return;
        DominationSavedData data = DominationSavedData.get(server);
        DominationState state = data.ensure(session.id(), now());
        // A rejoining participant keeps their earlier stats, and only the stored name is
        // refreshed. Spectators and other roles get no entry here.
        DominationPlayerStats stats = state.players()
                .getOrDefault(member.playerId(), DominationPlayerStats.empty(member.playerId(), member.lastKnownName()));
        data.set(state.withPlayer(stats.withName(member.lastKnownName()), now()));
    }

    @Override
    public synchronized void matchStarting(MinecraftServer server, MatchSession session) {
        if (!supports(session)) return;
        // Stats are rebuilt from the roster at match start, so anything gathered before this
        // point, including overtime and resolution flags, is discarded. ObjectiveManager is reset
        // here rather than refreshed.
        DominationState state = DominationState.fresh(session.id(), now());
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT) continue;
            state = state.withPlayer(DominationPlayerStats.empty(member.playerId(), member.lastKnownName()), now());
        }
        DominationSavedData.get(server).set(state);
        ObjectiveManager.get().reset(server);
    }

    @Override
    public synchronized void matchActivated(MinecraftServer server, MatchSession session) {
        if (!supports(session)) return;
        ObjectiveManager.get().refresh(server);
        MatchManager.get().announce(server, session,
                "§6§lDOMINATION §8| §fУдерживайте точки и набирайте очки");
    }

    @Override
    public synchronized void tick(MinecraftServer server, MatchSession session) {
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE) return;
        DominationSavedData data = DominationSavedData.get(server);
        DominationState state = data.ensure(session.id(), now());
        // The ticker advances once per call while the match is ACTIVE. Calls in other phases
        // return early and do not advance it.
        DominationState changed = state.withTicker(state.scoreTicker() + 1, now());
        for (MatchMember member : session.roster()) {
            // Only connected participants on a playable team who stand inside some zone earn one
            // objective tick per call.
            if (member.role() != MatchRole.PARTICIPANT || !member.connected() || !member.team().playable()) continue;
            if (!ObjectiveManager.get().playerInsideAnyZone(server, member.playerId())) continue;
            DominationPlayerStats stats = changed.players().getOrDefault(member.playerId(), DominationPlayerStats.empty(member.playerId(), member.lastKnownName()));
            changed = changed.withPlayer(stats.withName(member.lastKnownName()).addObjectiveTicks(1), now());
        }
        // The interval is floored at 10 calls. A configured 5 becomes 10, while 40 means the
        // ticker climbs to 40 and scoring then happens once every 40 calls.
        int scoreInterval = Math.max(10, FenvanexZeroConfig.DOMINATION_SCORE_INTERVAL_TICKS.get());
        if (changed.scoreTicker() < scoreInterval) {
            data.set(changed);
            return;
        }
        // The ticker is reset and saved before scoring, so the count toward the next interval
        // starts again from zero.
        changed = changed.withTicker(0, now());
        data.set(changed);

        ObjectiveSnapshot objectives = ObjectiveManager.get().snapshot(server);
        // Neutral zones count for neither team. Both counts and the total zone count feed
        // DominationRules.
        int redOwned = 0;
        int blueOwned = 0;
        for (ObjectiveZoneView zone : objectives.zones()) {
            if (zone.owner() == MatchTeam.RED) redOwned++;
            if (zone.owner() == MatchTeam.BLUE) blueOwned++;
        }
        MatchTeam fullControl = DominationRules.fullControl(redOwned, blueOwned, objectives.zones().size());
        MatchTeam previousControl = changed.fullControlTeam();
        // Feedback is sent only when the full-control team changes. The previous team is passed
        // along so the message can reflect the change.
        if (fullControl != previousControl) {
            changed = changed.withFullControl(fullControl, now());
            data.set(changed);
            DominationFeedback.fullControlChanged(server, session, previousControl, fullControl,
                    FenvanexZeroConfig.DOMINATION_FULL_CONTROL_BONUS_POINTS.get());
        }

        DominationRules.ScoreAward award = DominationRules.award(redOwned, blueOwned,
                FenvanexZeroConfig.DOMINATION_POINTS_PER_ZONE.get(),
                FenvanexZeroConfig.DOMINATION_FULL_CONTROL_BONUS_POINTS.get(),
                objectives.zones().size());
        // TeamManager is called only when at least one team earns points this interval.
        if (award.redPoints() > 0 || award.bluePoints() > 0) {
            TeamManager.get().addScores(server, award.redPoints(), award.bluePoints());
        }
    }

    @Override
    public synchronized void objectiveEvent(MinecraftServer server, MatchSession session, ObjectiveZoneEvent event) {
        // Events from another match id are ignored, even though the session is a Domination one.
        if (!supports(session) || event == null || !session.id().equals(event.matchId())) return;
        // Feedback goes out for every event type before the filter below, so messages are not
        // limited to the three stat-changing events.
        DominationFeedback.objectiveEvent(server, session, event);
        // Only captures, neutralizations and defenses change player stats. Other event types end
        // here.
        if (event.type() != ObjectiveCaptureResult.Event.CAPTURED
                && event.type() != ObjectiveCaptureResult.Event.NEUTRALIZED
                && event.type() != ObjectiveCaptureResult.Event.DEFENDED) return;
        DominationSavedData data = DominationSavedData.get(server);
        DominationState state = data.ensure(session.id(), now());
        DominationState changed = state;
        for (UUID actor : event.actors()) {
            MatchMember member = session.member(actor).orElse(null);
            // Actors who are not in the session, or whose team differs from the event's team, get
            // no credit. This keeps a capture from being credited to an enemy standing in the
            // zone.
            if (member == null || member.team() != event.team()) continue;
            DominationPlayerStats stats = changed.players().getOrDefault(actor,
                    DominationPlayerStats.empty(actor, member.lastKnownName()));
            stats = switch (event.type()) {
                case CAPTURED -> stats.addCapture();
                case NEUTRALIZED -> stats.addNeutralization();
                case DEFENDED -> stats.addDefense();
                default -> stats;
            };
            changed = changed.withPlayer(stats.withName(member.lastKnownName()), now());
        }
        // The state is saved even when no actor qualified, and in that case it is unchanged.
        data.set(changed);
    }

    @Override
    public synchronized void elimination(MinecraftServer server, MatchSession session, ModeElimination elimination) {
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE) return;
        // Only enemy kills with a known killer count. Self-inflicted or environment deaths return
        // here.
        if (elimination == null || !elimination.enemyKill() || elimination.killerId() == null) return;
        // The zone is looked up from the victim, so a kill counts only when the victim is inside a
        // zone. The killer's position does not matter.
        ObjectiveZoneView zone = ObjectiveManager.get().zoneForPlayer(server, elimination.victimId()).orElse(null);
        if (zone == null) return;
        MatchMember killer = session.member(elimination.killerId()).orElse(null);
        MatchMember victim = session.member(elimination.victimId()).orElse(null);
        if (killer == null || victim == null) return;
        DominationSavedData data = DominationSavedData.get(server);
        DominationState state = data.ensure(session.id(), now());
        DominationPlayerStats stats = state.players().getOrDefault(killer.playerId(),
                DominationPlayerStats.empty(killer.playerId(), killer.lastKnownName()));
        stats = stats.withName(killer.lastKnownName()).addObjectiveKill();
        // An interruption needs capture progress above zero, a victim from the attacking team, and
        // a killer on a different, playable team. For example, if BLUE attacks a zone at 0.4
        // progress and a RED player kills a BLUE attacker inside it, the kill counts as an
        // interruption.
        boolean interrupted = zone.progress() > 0.0
                && zone.attacker() == victim.team()
                && killer.team().playable()
                && killer.team() != victim.team();
        if (interrupted) {
            stats = stats.addCaptureInterruption();
            // The killer's ServerPlayer is fetched by id and passed to the interruption feedback.
            ServerPlayer killerPlayer = server.m_6846_().m_11259_(killer.playerId());
            DominationFeedback.captureInterrupted(server, session, killer.team(), killerPlayer,
                    zone.definition().displayName());
        }
        // The write is based on the state read at the top of this method, and only the killer's
        // entry changes.
        data.set(state.withPlayer(stats, now()));
    }

    @Override
    public synchronized void scoreChanged(MinecraftServer server, MatchSession session) {
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE) return;
        DominationState state = DominationSavedData.get(server).ensure(session.id(), now());
        MatchTeam winner = DominationRules.leader(session.redScore(), session.blueScore());
        // During overtime, any non-tied score ends the match at once, before the limit is checked.
        // After a 100:100 tie, RED reaching 105 wins with reason overtime_lead.
        if (state.overtimeActive() && winner.playable()) {
            storeOutcome(server, session, winner, false, "overtime_lead");
            MatchManager.get().finish(server, "overtime_lead");
            return;
        }
        // Outside the overtime case, nothing happens until DominationRules reports that a score
        // limit is reached.
        if (!DominationRules.limitReached(session.redScore(), session.blueScore(), session.mode().scoreLimit())) return;
        // A tie at the limit leads to overtime only if overtime is enabled, has positive seconds
        // and is not already running. Otherwise the tie ends as a draw.
        if (!winner.playable() && session.mode().overtimeEnabled()
                && session.mode().overtimeSeconds() > 0 && !state.overtimeActive()) {
            startOvertime(server, session, state, "score_limit_tie");
            return;
        }
        boolean draw = !winner.playable();
        storeOutcome(server, session, winner, draw, "score_limit");
        MatchManager.get().finish(server, "score_limit");
    }

    @Override
    public synchronized boolean timeExpired(MinecraftServer server, MatchSession session) {
        if (!supports(session)) return false;
        DominationSavedData data = DominationSavedData.get(server);
        DominationState state = data.ensure(session.id(), now());
        MatchTeam winner = DominationRules.leader(session.redScore(), session.blueScore());
        // The same tie rule as for the score limit applies here. A tie at expiry during overtime
        // is resolved as a draw.
        if (!winner.playable() && session.mode().overtimeEnabled() && !state.overtimeActive()
                && session.mode().overtimeSeconds() > 0) {
            startOvertime(server, session, state, "time_limit_tie");
            // For a supported session both branches return true, so expiry is always handled by
            // this runtime. Only other modes get false.
            return true;
        }
        boolean draw = !winner.playable();
        storeOutcome(server, session, winner, draw, "time_limit");
        MatchManager.get().finish(server, "time_limit");
        return true;
    }

    @Override
    public synchronized void beforeFinish(MinecraftServer server, MatchSession session, String reason) {
        // This makes sure a resolved state exists before the match closes. If storeOutcome already
        // resolved it, the earlier winner and reason are kept.
        if (supports(session)) resolveIfNeeded(server, session, reason);
    }

    @Override
    public synchronized void broadcastResults(MinecraftServer server, MatchSession session) {
        if (!supports(session)) return;
        // Resolving here too lets the broadcast work even when the match ended by a path that
        // never stored an outcome. In that case the session's end reason is recorded.
        DominationState state = resolveIfNeeded(server, session, session.endReason());
        String outcome = state.draw() ? "§e§lНИЧЬЯ"
                : state.winner().chatColor() + "§lПОБЕДА: " + state.winner().displayName();
        String summary = "§6§lDOMINATION §8| " + outcome
                + " §8| §c" + state.finalRedScore() + " §8: §9" + state.finalBlueScore();
        // The MVP suffix is added only when a name was recorded, and resolution stores "" when
        // there is no MVP.
        if (!state.mvpName().isBlank()) {
            summary += " §8| §6MVP цели: §f" + state.mvpName();
        }
        MatchManager.get().announceImportant(server, session, summary);
    }

    @Override
    public synchronized MatchActionResult check(MinecraftServer server, MatchSession session) {
        if (!supports(session)) return MatchActionResult.failure("Активный режим не Domination");
        // validate runs first, then the class count is required to be non-zero whether or not the
        // registry is ready.
        MatchActionResult base = validate(session.mode());
        if (!base.success()) return base;
        int classCount = PlayerClassRegistry.enabledForMode(session.mode().id()).size();
        if (classCount == 0) {
            return MatchActionResult.failure("Для Domination нет включённых классов; добавьте domination в allowedModes");
        }
        ObjectiveCheckResult check = ObjectiveManager.get().check(server, session.mode().id());
        // All objective configuration errors for the mode id are shown together, joined with "; ".
        if (!check.valid()) return MatchActionResult.failure(String.join("; ", check.errors()));
        if (check.zoneCount() < 1) return MatchActionResult.failure("Для Domination не создано ни одной точки");
        return MatchActionResult.ok("Domination готов: точек " + check.zoneCount() + ", классов " + classCount);
    }

    @Override
    public synchronized Optional<ModeOutcome> outcome(MinecraftServer server, MatchSession session) {
        if (!supports(session)) return Optional.empty();
        DominationState state = DominationSavedData.get(server).ensure(session.id(), now());
        // Empty until the state is resolved, so callers cannot read a winner while the match is
        // still running.
        if (!state.resolved()) return Optional.empty();
        return Optional.of(new ModeOutcome(runtimeId(), state.winner(), state.draw(),
                state.finalRedScore(), state.finalBlueScore(), state.finishReason(),
                state.mvpPlayerId(), state.mvpName()));
    }

    @Override
    public synchronized ModeHudState hudState(MinecraftServer server, MatchSession session) {
        // Without a viewer, the HUD carries no local.zone entries for a specific player.
        return hudState(server, session, null);
    }

    @Override
    public synchronized ModeHudState hudState(MinecraftServer server, MatchSession session, UUID viewerId) {
        // Unsupported sessions get an empty HUD under this runtime's id, not null.
        if (!supports(session)) return ModeHudState.empty(runtimeId());
        DominationState state = DominationSavedData.get(server).ensure(session.id(), now());
        ObjectiveSnapshot snapshot = ObjectiveManager.get().snapshot(server);
        // LinkedHashMap keeps insertion order: global values come first, then each zone in
        // snapshot order, then the viewer's local zone.
        LinkedHashMap<String, Integer> counters = new LinkedHashMap<>();
        LinkedHashMap<String, String> labels = new LinkedHashMap<>();
        counters.put("red_score", session.redScore());
        counters.put("blue_score", session.blueScore());
        counters.put("zone_count", snapshot.zones().size());
        counters.put("full_control_bonus", FenvanexZeroConfig.DOMINATION_FULL_CONTROL_BONUS_POINTS.get());
        labels.put("full_control", state.fullControlTeam().commandName());
        ArenaRuntimeRegistry.get(session.arenaId())
                .ifPresent(arena -> labels.put("objective.dimension", arena.dimension().m_135782_().toString()));
        for (ObjectiveZoneView zone : snapshot.zones()) {
            // Each zone's keys share the prefix "zone." plus its sanitized objective id, for
            // example "zone.point_a.owner".
            putZoneHud(zone, "zone." + safeKey(zone.definition().objectiveId()), counters, labels);
        }
        // The viewer's current zone is written a second time under the fixed prefix "local.zone",
        // so a client can show it without knowing its id.
        ObjectiveManager.get().zoneForPlayer(server, viewerId)
                .ifPresent(zone -> putZoneHud(zone, "local.zone", counters, labels));
        // The phase label gives resolved priority over overtime, and overtime priority over
        // active.
        return new ModeHudState(runtimeId(),
                state.resolved() ? "resolved" : (state.overtimeActive() ? "overtime" : "active"),
                state.overtimeActive() ? "ОВЕРТАЙМ" : "ТОЧКИ",
                "Удерживайте зоны",
                state.overtimeActive(),
                counters, labels);
    }

    private static void putZoneHud(ObjectiveZoneView zone,
                                   String prefix,
                                   LinkedHashMap<String, Integer> counters,
                                   LinkedHashMap<String, String> labels) {
        labels.put(prefix + ".id", zone.definition().objectiveId());
        labels.put(prefix + ".name", zone.definition().displayName());
        labels.put(prefix + ".short", zone.definition().shortLabel());
        labels.put(prefix + ".owner", zone.owner().commandName());
        labels.put(prefix + ".attacker", zone.attacker().commandName());
        labels.put(prefix + ".phase", zone.state().phase().id());
        labels.put(prefix + ".shape", zone.definition().shape().id());
        // Progress is sent in thousandths as an int. For example, 0.4567 becomes round(456.7) =
        // 457.
        counters.put(prefix + ".progress", (int) Math.round(zone.progress() * 1000.0));
        counters.put(prefix + ".red", zone.state().redInside());
        counters.put(prefix + ".blue", zone.state().blueInside());
        // Coordinates and sizes are sent as integer hundredths through scaledHundredths, because
        // the counters map holds only ints.
        counters.put(prefix + ".x100", scaledHundredths(zone.definition().center().f_82479_));
        counters.put(prefix + ".y100", scaledHundredths(zone.definition().center().f_82480_));
        counters.put(prefix + ".z100", scaledHundredths(zone.definition().center().f_82481_));
        counters.put(prefix + ".radius100", scaledHundredths(zone.definition().radius()));
        counters.put(prefix + ".height100", scaledHundredths(zone.definition().height()));
    }

    private static int scaledHundredths(double value) {
        // Math.rint rounds to the nearest whole number, with halves going to the even neighbour.
        // For example, 10.256 becomes 1026 and -3.5 becomes -350.
        double scaled = Math.rint(value * 100.0);
        // Values outside the int range are clamped to its ends. NaN fails both comparisons and
        // casts to 0.
        if (scaled > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (scaled < Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return (int) scaled;
    }

    @Override
    public synchronized ModePlayerMetrics playerMetrics(MinecraftServer server, MatchSession session, UUID playerId) {
        // An unknown player gets the metrics of empty stats with a blank name, not an empty
        // result.
        if (!supports(session) || playerId == null) return ModePlayerMetrics.empty();
        return DominationSavedData.get(server).ensure(session.id(), now()).players()
                .getOrDefault(playerId, DominationPlayerStats.empty(playerId, "")).metrics();
    }

    public synchronized Optional<DominationState> state(MinecraftServer server) {
        // The session is read from MatchSavedData. The result is empty when there is no session or
        // when it is not Domination.
        MatchSession session = MatchSavedData.get(server).session().orElse(null);
        if (!supports(session)) return Optional.empty();
        return Optional.of(DominationSavedData.get(server).ensure(session.id(), now()));
    }

    @Override
    public synchronized void clear(MinecraftServer server) {
        // This clears all Domination saved data, whatever session it belongs to.
        DominationSavedData.get(server).clear();
    }

    private DominationState resolveIfNeeded(MinecraftServer server, MatchSession session, String reason) {
        DominationSavedData data = DominationSavedData.get(server);
        DominationState state = data.ensure(session.id(), now());
        // Resolution happens only once. Later calls return the stored state unchanged, so the
        // winner, scores and reason cannot be overwritten here.
        if (state.resolved()) return state;
        // The winner comes from the current scores, and a tie gives a non-playable leader, which
        // is stored as a draw. A null reason is stored as "".
        MatchTeam winner = DominationRules.leader(session.redScore(), session.blueScore());
        boolean draw = !winner.playable();
        Optional<DominationPlayerStats> mvp = selectMvp(server, session, state);
        DominationState resolved = state.resolve(winner, draw,
                mvp.map(DominationPlayerStats::playerId).orElse(null),
                mvp.map(DominationPlayerStats::lastKnownName).orElse(""),
                session.redScore(), session.blueScore(), reason == null ? "" : reason, now());
        data.set(resolved);
        return resolved;
    }

    private void startOvertime(MinecraftServer server, MatchSession session, DominationState state, String reason) {
        long timestamp = now();
        DominationSavedData.get(server).set(state.startOvertime(timestamp));
        // Overtime seconds are multiplied by 20 for the session timers, so 60 seconds becomes
        // 1200.
        MatchSession overtime = session.withTimers(0, session.mode().overtimeSeconds() * 20, timestamp);
        // The overtime session is saved before the announcement, and the announcement is sent with
        // that updated session.
        MatchSavedData.get(server).set(overtime);
        MatchManager.get().announce(server, overtime,
                "§6§lОВЕРТАЙМ DOMINATION §8| §fСледующая команда, вышедшая вперёд, победит §8(§7" + reason + "§8)");
    }

    /**
     * This resolves without checking whether the state is already resolved. Callers run it before
     * MatchManager.finish, so later resolveIfNeeded calls find the state resolved and keep this
     * winner and reason.
     */
    private void storeOutcome(MinecraftServer server, MatchSession session, MatchTeam winner, boolean draw, String reason) {
        DominationSavedData data = DominationSavedData.get(server);
        DominationState state = data.ensure(session.id(), now());
        Optional<DominationPlayerStats> mvp = selectMvp(server, session, state);
        data.set(state.resolve(winner, draw,
                mvp.map(DominationPlayerStats::playerId).orElse(null),
                mvp.map(DominationPlayerStats::lastKnownName).orElse(""),
                session.redScore(), session.blueScore(), reason, now()));
    }

    private Optional<DominationPlayerStats> selectMvp(MinecraftServer server, MatchSession session, DominationState state) {
        // Only stats of current participants can win MVP. The result is empty if none remain.
        return state.players().values().stream()
                .filter(stats -> session.member(stats.playerId()).map(member -> member.role() == MatchRole.PARTICIPANT).orElse(false))
                .max(Comparator
                        .comparingInt((DominationPlayerStats stats) -> stats.metrics().contributionScore())
                        .thenComparingInt(stats -> CombatManager.get().stats(server, stats.playerId())
                                .map(CombatPlayerStats::kills).orElse(0))
                        .thenComparingInt(stats -> CombatManager.get().stats(server, stats.playerId())
                                .map(CombatPlayerStats::assists).orElse(0))
                        .thenComparing(DominationPlayerStats::lastKnownName, String.CASE_INSENSITIVE_ORDER.reversed()));
    }

    private boolean supports(MatchSession session) {
        if (session == null || session.mode() == null) return false;
        // A null type or id becomes "", which is not an alias and so never matches.
        String type = session.mode().type() == null ? "" : session.mode().type().trim().toLowerCase(Locale.ROOT);
        String id = session.mode().id() == null ? "" : session.mode().id().trim().toLowerCase(Locale.ROOT);
        return aliases().contains(type) || aliases().contains(id);
    }

    private static String safeKey(String value) {
        // A null id gives "zone". Any other id is trimmed and lowercased, and each character
        // outside a-z, 0-9, underscore, dot and hyphen becomes an underscore, so " Point A "
        // becomes "point_a".
        return value == null ? "zone" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    private static long now() {
        // Every state update is stamped with this epoch-millisecond time.
        return Instant.now().toEpochMilli();
    }

    private DominationManager() {}
}
