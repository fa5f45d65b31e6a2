/*
 * Runs the Team Deathmatch lifecycle for one server through a single shared instance whose public
 * hooks are all synchronized on it. Each hook first checks that the session's mode is Team
 * Deathmatch, then works on the TeamDeathmatchState kept in TeamDeathmatchSavedData, which is tied
 * to the session id. TeamDeathmatchRules turns scores into decisions. A new or starting session
 * gets fresh state, enemy kills add team score, and score or time decisions store an outcome
 * before MatchManager finishes the match. Results, the outcome and the HUD then read that stored
 * resolution, resolving it on demand if no earlier hook did.
 */
package com.fenvanex.zero.mode;

import com.fenvanex.zero.combat.CombatManager;
import com.fenvanex.zero.combat.CombatPlayerStats;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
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
import com.fenvanex.zero.mode.runtime.ModeRuntime;

import java.time.Instant;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

/** Team Deathmatch mode runtime with persisted overtime and outcome state. */
public final class TeamDeathmatchManager implements ModeRuntime {
    /**
     * Hooks must go through this one instance, because their synchronized locks and the state they
     * touch are shared only through it.
     */
    private static final TeamDeathmatchManager INSTANCE = new TeamDeathmatchManager();

    /** Returns the shared manager. */
    public static TeamDeathmatchManager get() {
        return INSTANCE;
    }

    /** Stable runtime identifier. */
    @Override
    public String runtimeId() {
        return "team_deathmatch";
    }

    /** Mode identifiers handled by this runtime. */
    @Override
    public Set<String> aliases() {
        return Set.of("team_deathmatch", "tdm");
    }

    /** Returns whether the runtime owns the supplied session's mode. */
    public boolean supports(MatchSession session) {
        // A null session is never supported, so every hook that starts with this check also guards
        // against null.
        return session != null && TeamDeathmatchRules.supports(session.mode());
    }

    /** Validates team count, score/time limits, overtime and round settings. */
    @Override
    public MatchActionResult validate(MatchModeSnapshot mode) {
        // TeamDeathmatchRules.supports returns false for null, so a null mode fails here before
        // any of its fields are read.
        if (!TeamDeathmatchRules.supports(mode)) {
            return MatchActionResult.failure("Конфигурация не относится к Team Deathmatch");
        }
        if (mode.teamCount() != 2) {
            return MatchActionResult.failure("Team Deathmatch должен использовать ровно две команды");
        }
        // One positive limit is enough: scoreLimit 0 with timeLimitSeconds 600 passes, while both
        // at 0 fails.
        if (mode.scoreLimit() <= 0 && mode.timeLimitSeconds() <= 0) {
            return MatchActionResult.failure("Нужен scoreLimit или timeLimitSeconds больше нуля");
        }
        if (mode.overtimeEnabled() && mode.overtimeSeconds() <= 0) {
            return MatchActionResult.failure("Для включённого овертайма overtimeSeconds должен быть больше нуля");
        }
        if (mode.roundBased()) {
            return MatchActionResult.failure("Team Deathmatch не должен быть roundBased");
        }
        // A non-positive score limit is shown as a no-limit word, and the overtime length appears
        // only when overtime is enabled.
        return MatchActionResult.ok("Team Deathmatch готов: лимит "
                + (mode.scoreLimit() <= 0 ? "нет" : mode.scoreLimit())
                + ", время " + mode.timeLimitSeconds() + " сек., овертайм "
                + (mode.overtimeEnabled() ? mode.overtimeSeconds() + " сек." : "выключен"));
    }

    /** Initializes state for the saved session, or clears it when there is none. */
    public synchronized void initialize(MinecraftServer server) {
        // With no saved session, leftover mode state is dropped rather than kept for a later
        // match.
        MatchSession session = MatchSavedData.get(server).session().orElse(null);
        if (session == null) {
            clear(server);
            return;
        }
        initialize(server, session);
    }

    /** Ensures state for the session and resolves sessions already in the finished or results phase. */
    @Override
    public synchronized void initialize(MinecraftServer server, MatchSession session) {
        // A session of another mode wipes any Team Deathmatch state, so it cannot leak into a
        // later match.
        if (!supports(session)) {
            clear(server);
            return;
        }
        TeamDeathmatchSavedData data = TeamDeathmatchSavedData.get(server);
        // ensure keeps existing state for the same session id and replaces it with fresh state for
        // a different one.
        data.ensure(session.id(), now());
        // A session reloaded as FINISHED or RESULTS gets an outcome computed from its saved scores
        // if none was stored yet.
        if (session.phase() == MatchPhase.FINISHED || session.phase() == MatchPhase.RESULTS) {
            resolveIfNeeded(server, session, session.endReason());
        }
    }

    /** Initializes a new generation with no stale outcome metadata. */
    @Override
    public synchronized void sessionCreated(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            clear(server);
            return;
        }
        // Unlike ensure, set replaces the state even when the id matches, so outcome or overtime
        // data from the same id is discarded.
        TeamDeathmatchSavedData.get(server).set(TeamDeathmatchState.fresh(session.id(), now()));
    }

    /** Resets the outcome state as the match starts. */
    @Override
    public synchronized void matchStarting(MinecraftServer server, MatchSession session) {
        if (supports(session)) {
            TeamDeathmatchSavedData.get(server).set(TeamDeathmatchState.fresh(session.id(), now()));
        }
    }

    /** Evaluates immediate win at lifecycle activation. */
    @Override
    public synchronized void matchActivated(MinecraftServer server, MatchSession session) {
        // Delegates to the score check, so a session that becomes active with a team already at
        // the limit finishes at once.
        scoreChanged(server, session);
    }

    /** Adds one point to the killer's team for an enemy kill during the active phase. */
    @Override
    public synchronized void elimination(MinecraftServer server, MatchSession session, ModeElimination event) {
        // Kills outside the ACTIVE phase, such as during a countdown or after the finish, score
        // nothing.
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE || event == null) {
            return;
        }
        // Only events flagged as enemy kills award a point; other eliminations leave the score
        // unchanged.
        if (event.enemyKill()) {
            TeamManager.get().addScore(server, event.killerTeam(), 1);
        }
    }

    /** Finishes the match once a team reaches the score limit. */
    @Override
    public synchronized void scoreChanged(MinecraftServer server, MatchSession session) {
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE) {
            return;
        }
        // With scoreLimit 30, red 30 and blue 28 gives a RED win with reason score_limit, and red
        // 29 and blue 28 continues.
        TeamDeathmatchDecision decision = TeamDeathmatchRules.scoreDecision(
                session.redScore(), session.blueScore(), session.mode().scoreLimit());
        if (decision.type() == TeamDeathmatchDecision.Type.FINISH_WINNER
                || decision.type() == TeamDeathmatchDecision.Type.FINISH_DRAW) {
            // The outcome is stored before finish is called. If beforeFinish runs during finish,
            // resolveIfNeeded then finds this resolution and keeps its reason.
            storeOutcome(server, session, decision.winner(),
                    decision.type() == TeamDeathmatchDecision.Type.FINISH_DRAW, decision.reason());
            MatchManager.get().finish(server, decision.reason());
        }
    }

    /** Starts one overtime period on a tied expiry, otherwise finishes the match. */
    @Override
    public synchronized boolean timeExpired(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return false;
        }
        TeamDeathmatchSavedData data = TeamDeathmatchSavedData.get(server);
        TeamDeathmatchState state = data.ensure(session.id(), now());
        // overtimeActive comes from the persisted state, which is what limits the match to one
        // overtime period across restarts.
        TeamDeathmatchDecision decision = TeamDeathmatchRules.timeDecision(session.redScore(), session.blueScore(),
                session.mode().overtimeEnabled(), session.mode().overtimeSeconds(), state.overtimeActive());
        if (decision.type() == TeamDeathmatchDecision.Type.START_OVERTIME) {
            // The mode state is marked as in overtime before the new session timers are saved and
            // announced.
            data.set(state.startOvertime(now()));
            // decision.nextTimerTicks() is the overtime length in ticks, for example 60 seconds
            // gives 1200.
            MatchSession overtime = session.withTimers(0, decision.nextTimerTicks(), now());
            MatchSavedData.get(server).set(overtime);
            MatchManager.get().announce(server, overtime, "§6§lОВЕРТАЙМ §8| §fСчёт равный: "
                    + "§c" + overtime.redScore() + " §8: §9" + overtime.blueScore()
                    + " §8| §e" + MatchManager.formatTicks(decision.nextTimerTicks()));
            // Returning true tells the caller the expiry has been handled, either by starting
            // overtime or by finishing.
            return true;
        }
        if (decision.type() == TeamDeathmatchDecision.Type.FINISH_WINNER
                || decision.type() == TeamDeathmatchDecision.Type.FINISH_DRAW) {
            storeOutcome(server, session, decision.winner(),
                    decision.type() == TeamDeathmatchDecision.Type.FINISH_DRAW, decision.reason());
            MatchManager.get().finish(server, decision.reason());
            return true;
        }
        return false;
    }

    /** Resolves and stores the outcome before the match finishes. */
    @Override
    public synchronized void beforeFinish(MinecraftServer server, MatchSession session, String reason) {
        if (supports(session)) {
            // Resolves only when nothing has been stored yet, so an outcome stored by a score or
            // time decision is kept.
            resolveIfNeeded(server, session, reason);
        }
    }

    /** Broadcasts the result, final score and MVP summary. */
    @Override
    public synchronized void broadcastResults(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return;
        }
        // Resolving here makes sure results can be shown even if no earlier hook stored an
        // outcome.
        TeamDeathmatchState state = resolveIfNeeded(server, session, session.endReason());
        // A draw shows a neutral label; otherwise the winner's chat colour and display name are
        // used.
        String outcome = state.draw()
                ? "§e§lНИЧЬЯ"
                : state.winner().chatColor() + "§lПОБЕДА: " + state.winner().displayName();
        String summary = "§6§lTEAM DEATHMATCH §8| " + outcome + " §8| §c"
                + state.finalRedScore() + " §8: §9" + state.finalBlueScore();
        // The MVP part is added only when a name was recorded. If combat stats for that player are
        // not found, only the name is shown.
        if (!state.mvpName().isBlank()) {
            CombatPlayerStats stats = CombatManager.get().stats(server, state.mvpPlayerId()).orElse(null);
            String details = stats == null ? ""
                    : " §8| §f" + stats.kills() + " убийств, "
                    + stats.assists() + " помощи, " + stats.deaths() + " смертей";
            summary += " §8| §6MVP: §f" + state.mvpName() + details;
        }
        MatchManager.get().announceImportant(server, session, summary);
    }

    /** Validates the mode of the supplied session. */
    @Override
    public synchronized MatchActionResult check(MinecraftServer server, MatchSession session) {
        // A null session yields validate(null), which fails with the not-Team-Deathmatch message.
        return validate(session == null ? null : session.mode());
    }

    /** Validates the mode of the saved session. */
    public synchronized MatchActionResult check(MinecraftServer server) {
        return check(server, MatchSavedData.get(server).session().orElse(null));
    }

    /** Returns persisted result only when the session generation is resolved. */
    @Override
    public synchronized Optional<ModeOutcome> outcome(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return Optional.empty();
        }
        // ensure may create fresh, unresolved state here, in which case no outcome is returned.
        TeamDeathmatchState state = TeamDeathmatchSavedData.get(server).ensure(session.id(), now());
        if (!state.resolved()) {
            return Optional.empty();
        }
        return Optional.of(new ModeOutcome(runtimeId(), state.winner(), state.draw(),
                state.finalRedScore(), state.finalBlueScore(), state.finishReason(),
                state.mvpPlayerId(), state.mvpName()));
    }

    /** Exposes mode-specific overtime HUD context. */
    @Override
    public synchronized ModeHudState hudState(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return ModeHudState.empty(runtimeId());
        }
        TeamDeathmatchState state = TeamDeathmatchSavedData.get(server).ensure(session.id(), now());
        // The phase is resolved once an outcome exists, otherwise overtime or active. The overtime
        // label and flag appear only during an unresolved overtime.
        return new ModeHudState(runtimeId(), state.resolved() ? "resolved"
                : state.overtimeActive() ? "overtime" : "active",
                state.overtimeActive() && !state.resolved() ? "ОВЕРТАЙМ" : "",
                "", state.overtimeActive() && !state.resolved(),
                Map.of("red_score", session.redScore(),
                        "blue_score", session.blueScore(),
                        "overtime_number", state.overtimeNumber()),
                Map.of());
    }

    /** Returns the mode state for the saved session. */
    public synchronized Optional<TeamDeathmatchState> state(MinecraftServer server) {
        MatchSession session = MatchSavedData.get(server).session().orElse(null);
        if (!supports(session)) {
            return Optional.empty();
        }
        // A state is returned only when the saved session is Team Deathmatch, and it is created
        // fresh if it is missing or belongs to another id.
        return Optional.of(TeamDeathmatchSavedData.get(server).ensure(session.id(), now()));
    }

    /** Discards the mode state. */
    @Override
    public synchronized void clear(MinecraftServer server) {
        TeamDeathmatchSavedData.get(server).clear();
    }

    /**
     * Computes the outcome from the session's current scores only the first time. Any later call
     * returns the stored state unchanged, whatever reason it is given.
     */
    private TeamDeathmatchState resolveIfNeeded(MinecraftServer server, MatchSession session, String reason) {
        TeamDeathmatchSavedData data = TeamDeathmatchSavedData.get(server);
        TeamDeathmatchState state = data.ensure(session.id(), now());
        if (state.resolved()) {
            return state;
        }
        // A tie yields NONE, and because NONE is not playable the result is recorded as a draw.
        MatchTeam winner = TeamDeathmatchRules.leader(session.redScore(), session.blueScore());
        boolean draw = !winner.playable();
        Optional<CombatPlayerStats> mvp = selectMvp(server, session);
        TeamDeathmatchState resolved = state.resolve(winner, draw,
                mvp.map(CombatPlayerStats::playerId).orElse(null),
                mvp.map(CombatPlayerStats::lastKnownName).orElse(""),
                session.redScore(), session.blueScore(), reason == null ? "" : reason, now());
        data.set(resolved);
        return resolved;
    }

    /**
     * Unlike resolveIfNeeded, this always overwrites the state with the given decision and a
     * freshly chosen MVP, even if an outcome already exists.
     */
    private void storeOutcome(MinecraftServer server, MatchSession session, MatchTeam winner,
                              boolean draw, String reason) {
        TeamDeathmatchSavedData data = TeamDeathmatchSavedData.get(server);
        TeamDeathmatchState state = data.ensure(session.id(), now());
        Optional<CombatPlayerStats> mvp = selectMvp(server, session);
        data.set(state.resolve(winner, draw,
                mvp.map(CombatPlayerStats::playerId).orElse(null),
                mvp.map(CombatPlayerStats::lastKnownName).orElse(""),
                session.redScore(), session.blueScore(), reason, now()));
    }

    /**
     * Picks the top participant from the combat leaderboard, ignoring players whose session role
     * is not PARTICIPANT. Ties on kills fall through assists, damage, fewer deaths and headshots.
     * The last step reverses a case-insensitive name order, so max picks the alphabetically
     * earlier name, for example "alex" over "Bob". An empty result means no MVP.
     */
    private Optional<CombatPlayerStats> selectMvp(MinecraftServer server, MatchSession session) {
        return CombatManager.get().leaderboard(server).stream()
                .filter(stats -> session.member(stats.playerId())
                        .map(member -> member.role() == MatchRole.PARTICIPANT)
                        .orElse(false))
                .max(Comparator
                        .comparingInt(CombatPlayerStats::kills)
                        .thenComparingInt(CombatPlayerStats::assists)
                        .thenComparingDouble(CombatPlayerStats::damage)
                        .thenComparingInt(stats -> -stats.deaths())
                        .thenComparingInt(CombatPlayerStats::headshots)
                        .thenComparing(CombatPlayerStats::lastKnownName, String.CASE_INSENSITIVE_ORDER.reversed()));
    }

    /**
     * Timestamps stored in the mode state are wall-clock epoch milliseconds.
     */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private TeamDeathmatchManager() {
    }
}
