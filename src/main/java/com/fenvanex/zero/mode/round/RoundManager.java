/*
 * Runs the round cycle of round-based matches. It keeps one RoundState per match in RoundSavedData
 * and swaps in a new state on every change. Match hooks (session creation, start, activation,
 * pause, resume, roster and connection changes, eliminations) and the per-tick tick call move that
 * state through restoring, preparing, active, post-round and halftime phases. ModeManager is asked
 * before a round may end on time or by elimination. Between rounds, startPreparation can launch a
 * map restore task under a fixed owner UUID, and tickRestoring polls it; any preparation failure
 * pauses the match and stores an ERROR state. The class also builds HUD data, mirrors won rounds
 * into TeamManager scores, and keeps eliminated players watching living teammates.
 */
package com.fenvanex.zero.mode.round;

import com.fenvanex.zero.arena.ArenaRecord;
import com.fenvanex.zero.arena.ArenaRuntime;
import com.fenvanex.zero.arena.ArenaRuntimeRegistry;
import com.fenvanex.zero.arena.ArenaSavedData;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.economy.RoundEconomyManager;
import com.fenvanex.zero.equipment.ModeEquipmentManager;
import com.fenvanex.zero.integration.LrTacticalBridge;
import com.fenvanex.zero.map.deployment.MapDeploymentRecord;
import com.fenvanex.zero.map.deployment.MapDeploymentSavedData;
import com.fenvanex.zero.map.metadata.MapMetadataStore;
import com.fenvanex.zero.map.placement.MapPlacementMode;
import com.fenvanex.zero.map.restore.RoundMapDamageTracker;
import com.fenvanex.zero.map.task.MapTaskManager;
import com.fenvanex.zero.map.task.MapTaskStatus;
import com.fenvanex.zero.map.task.MapTaskType;
import com.fenvanex.zero.map.task.MapTaskView;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.match.TeamManager;
import com.fenvanex.zero.mode.runtime.ModeHudState;
import com.fenvanex.zero.mode.runtime.ModeManager;
import com.fenvanex.zero.mode.searchdestroy.SearchDestroyForceTestRules;
import com.fenvanex.zero.mode.searchdestroy.SearchDestroyTimingRules;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.spawn.SpawnLifeState;
import com.fenvanex.zero.spawn.SpawnManager;
import com.fenvanex.zero.spawn.SpawnValidation;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;

public final class RoundManager {
    /**
     * Eager singleton with no fields of its own: all round data lives in RoundSavedData, and the
     * synchronized methods lock on this instance so match hooks and ticks never interleave.
     */
    private static final RoundManager INSTANCE = new RoundManager();

    public static RoundManager get() {
        return INSTANCE;
    }

    /**
     * A stored round caught mid-flight (active, restoring, preparing, post-round or halftime) goes
     * straight back into preparation. It keeps the same round number, at least 1, is marked
     * interrupted and gets a roster of currently connected participants on playable teams. This
     * path runs no equipment, entity cleanup or map restore. Any other stored phase stays as it
     * is. A non-round session wipes the saved round data instead.
     */
    public synchronized void initialize(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            RoundSavedData.get(server).clear();
            return;
        }
        RoundSavedData data = RoundSavedData.get(server);
        RoundState state = data.ensure(session.id(), now());
        if (state.phase() == RoundPhase.ACTIVE || state.phase() == RoundPhase.RESTORING
                || state.phase() == RoundPhase.PREPARING
                || state.phase() == RoundPhase.POST_ROUND
                || state.phase() == RoundPhase.HALFTIME) {
            Set<UUID> roster = connectedParticipants(session);
            data.set(state.beginPreparation(Math.max(1, state.roundNumber()),
                    preparationTicks(session), roster, true, now()));
        }
    }

    /**
     * Clears damage tracking, writes a fresh state and switches force-test off, so a new session
     * never inherits the previous session's flag.
     */
    public synchronized void sessionCreated(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return;
        }
        RoundMapDamageTracker.clear();
        RoundSavedData data = RoundSavedData.get(server);
        data.set(RoundState.fresh(session.id(), now()));
        data.setForceTest(session.id(), false);
    }

    /**
     * Ignored for non-round sessions, so the stored flag can only be set while a round-based
     * session exists.
     */
    public synchronized void setForceTest(MinecraftServer server, MatchSession session,
            boolean enabled) {
        if (!supports(session)) {
            return;
        }
        RoundSavedData.get(server).setForceTest(session.id(), enabled);
    }

    /**
     * Non-round sessions always report false, whatever flag is stored for their id.
     */
    public synchronized boolean forceTest(MinecraftServer server, MatchSession session) {
        return supports(session) && RoundSavedData.get(server).forceTest(session.id());
    }

    /**
     * Same reset as sessionCreated, except the force-test flag is kept, so a flag turned on before
     * the start still applies to the match.
     */
    public synchronized void matchStarting(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return;
        }
        RoundMapDamageTracker.clear();
        RoundSavedData.get(server).set(RoundState.fresh(session.id(), now()));
    }

    public synchronized void matchActivated(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return;
        }
        // The first round is never interrupted, and it may begin with a map restore if the config
        // asks for one each round.
        startPreparation(server, session, 1, false);
    }

    public synchronized void matchPaused(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return;
        }
        RoundSavedData data = RoundSavedData.get(server);
        // The paused state replaces the stored one; tick does nothing meanwhile, because it only
        // runs while the match phase is ACTIVE.
        data.set(data.ensure(session.id(), now()).pause(now()));
    }

    public synchronized void matchResumed(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return;
        }
        RoundSavedData data = RoundSavedData.get(server);
        RoundState state = data.ensure(session.id(), now());
        // An interrupted state makes resume prepare the same round again from scratch, including
        // equipment and restore, instead of continuing the stored countdowns.
        if (state.interrupted()) {
            startPreparation(server, session, Math.max(1, state.roundNumber()), true);
            return;
        }
        data.set(state.resume(now()));
    }

    public synchronized void memberRemoved(MinecraftServer server, MatchSession session,
            MatchMember member) {
        // Spectators and other non-participant roles never appear in the alive or eliminated sets,
        // so their removal changes nothing.
        if (!supports(session) || member == null || member.role() != MatchRole.PARTICIPANT) {
            return;
        }
        RoundSavedData data = RoundSavedData.get(server);
        RoundState state = data.ensure(session.id(), now());
        // While the round is still being set up, the player is dropped from both sets so they are
        // not counted when the round goes live.
        if (state.phase() == RoundPhase.RESTORING
                || state.phase() == RoundPhase.PREPARING) {
            LinkedHashSet<UUID> alive = new LinkedHashSet<>(state.alive());
            alive.remove(member.playerId());
            LinkedHashSet<UUID> eliminated = new LinkedHashSet<>(state.eliminated());
            eliminated.remove(member.playerId());
            data.set(state.withRoster(alive, eliminated, now()));
            return;
        }
        // During a live round a removed alive player counts as eliminated, and elimination is
        // checked at once, which can end the round for the other team. Post-round, halftime and
        // other phases ignore the removal.
        if (state.phase() == RoundPhase.ACTIVE
                && state.alive().contains(member.playerId())) {
            data.set(state.eliminate(member.playerId(), now()));
            evaluateElimination(server, session);
        }
    }

    public synchronized void connectionChanged(MinecraftServer server, MatchSession session,
            MatchMember member, boolean connected) {
        if (!supports(session) || member == null
                || member.role() != MatchRole.PARTICIPANT) {
            return;
        }
        RoundSavedData data = RoundSavedData.get(server);
        RoundState state = data.ensure(session.id(), now());
        // Until the round is live, the roster follows connections. A connect onto a playable team
        // adds the player to alive and clears any elimination; a disconnect, or a non-playable
        // team, removes them from both sets.
        if (state.phase() == RoundPhase.RESTORING
                || state.phase() == RoundPhase.PREPARING) {
            LinkedHashSet<UUID> alive = new LinkedHashSet<>(state.alive());
            LinkedHashSet<UUID> eliminated = new LinkedHashSet<>(state.eliminated());
            if (connected && member.team().playable()) {
                alive.add(member.playerId());
                eliminated.remove(member.playerId());
            } else {
                alive.remove(member.playerId());
                eliminated.remove(member.playerId());
            }
            data.set(state.withRoster(alive, eliminated, now()));
            return;
        }
        // Only a disconnect matters mid-round: it eliminates an alive player. A reconnect during
        // ACTIVE changes nothing, so that player sits out until the next preparation.
        if (!connected && state.phase() == RoundPhase.ACTIVE
                && state.alive().contains(member.playerId())) {
            data.set(state.eliminate(member.playerId(), now()));
            evaluateElimination(server, session);
        }
    }

    public synchronized void elimination(MinecraftServer server, MatchSession session,
            UUID victimId) {
        if (!supports(session) || victimId == null) {
            return;
        }
        RoundSavedData data = RoundSavedData.get(server);
        RoundState state = data.ensure(session.id(), now());
        // Deaths outside the live phase, for example during preparation or post-round, never touch
        // the roster or the score.
        if (state.phase() != RoundPhase.ACTIVE) {
            return;
        }
        data.set(state.eliminate(victimId, now()));
        evaluateElimination(server, session);
    }

    /**
     * Exits unless the match itself is ACTIVE, so pausing the match freezes every round countdown.
     */
    public synchronized void tick(MinecraftServer server, MatchSession session) {
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE) {
            return;
        }
        RoundSavedData data = RoundSavedData.get(server);
        RoundState state = data.ensure(session.id(), now());
        switch (state.phase()) {
            case RESTORING -> tickRestoring(server, session, data, state);
            case PREPARING -> tickPreparing(server, session, data, state);
            case ACTIVE -> tickActive(server, session, data, state);
            case POST_ROUND -> tickPostRound(server, session, data, state);
            case HALFTIME -> tickHalftime(server, session, data, state);
            default -> {
            }
        }
        // Re-reads the state because the phase handler above may have replaced it, for example
        // ACTIVE turning into POST_ROUND after finishRound, and tethering depends on the new
        // phase.
        tetherEliminatedSpectators(server, session, data.ensure(session.id(), now()));
    }

    /**
     * Allowed only from ACTIVE or PREPARING. A null winner becomes a draw (NONE) and a blank
     * reason becomes "admin". It goes through finishRound, so scoring, the post-round timer and
     * titles work as for a normal round end.
     */
    public synchronized MatchActionResult forceEndRound(MinecraftServer server,
            MatchTeam winner, String reason) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Текущий матч не является раундовым");
        }
        RoundState state = RoundSavedData.get(server).ensure(session.id(), now());
        if (state.phase() != RoundPhase.ACTIVE && state.phase() != RoundPhase.PREPARING) {
            return MatchActionResult.failure("Раунд нельзя завершить из фазы "
                    + state.phase().id());
        }
        finishRound(server, session, winner == null ? MatchTeam.NONE : winner,
                reason == null || reason.isBlank() ? "admin" : reason);
        return MatchActionResult.ok("Раунд завершён");
    }

    /**
     * Refused during RESTORING, because a restore task is already running under the same owner id
     * and a second start would fail on hasActiveTask. Otherwise the current round, at least 1, is
     * prepared again as interrupted, and the scores in the state stay as they are.
     */
    public synchronized MatchActionResult restartRound(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Текущий матч не является раундовым");
        }
        RoundState state = RoundSavedData.get(server).ensure(session.id(), now());
        if (state.phase() == RoundPhase.RESTORING) {
            return MatchActionResult.failure("Карта уже восстанавливается для этого раунда");
        }
        startPreparation(server, session, Math.max(1, state.roundNumber()), true);
        return MatchActionResult.ok("Текущий раунд перезапущен без изменения счёта");
    }

    public synchronized MatchActionResult skipIntermission(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Текущий матч не является раундовым");
        }
        RoundSavedData data = RoundSavedData.get(server);
        RoundState state = data.ensure(session.id(), now());
        // In PREPARING only phaseTicks is zeroed and the round timer is passed through unchanged;
        // tickPreparing then finds no countdown left and activates on the next tick.
        if (state.phase() == RoundPhase.PREPARING) {
            data.set(state.withTimers(0, state.roundTicks(), now()));
            return MatchActionResult.ok("Подготовка завершится на следующем тике");
        }
        if (state.phase() != RoundPhase.POST_ROUND
                && state.phase() != RoundPhase.HALFTIME) {
            return MatchActionResult.failure("Сейчас нет межраундовой паузы");
        }
        // For POST_ROUND and HALFTIME both timers are zeroed, so the next tick moves on to
        // match-end checks, a side swap or the next preparation.
        data.set(state.withTimers(0, 0, now()));
        return MatchActionResult.ok("Пауза завершится на следующем тике");
    }

    /**
     * Checks the mode settings the round cycle depends on, one at a time, and returns the first
     * failure: no respawn, exactly two teams, a positive score limit and round time, and valid
     * spawn markers.
     */
    public synchronized MatchActionResult check(MinecraftServer server,
            MatchSession session) {
        if (!supports(session)) {
            return MatchActionResult.failure("Режим не использует ROUND-1");
        }
        if (session.mode().respawnEnabled()) {
            return MatchActionResult.failure("Раундовый режим должен иметь respawnEnabled=false");
        }
        if (session.mode().teamCount() != 2) {
            return MatchActionResult.failure("ROUND-1 пока поддерживает ровно две команды");
        }
        if (session.mode().scoreLimit() <= 0) {
            return MatchActionResult.failure("scoreLimit должен задавать число победных раундов");
        }
        if (session.mode().timeLimitSeconds() <= 0) {
            return MatchActionResult.failure("timeLimitSeconds должен задавать длительность одного раунда");
        }
        SpawnValidation spawns = SpawnManager.get().validateForStart(server, session);
        if (!spawns.valid()) {
            return MatchActionResult.failure("Маркеры раунда не готовы: "
                    + String.join("; ", spawns.errors()));
        }
        // Spawn warnings do not block the start; they are appended to the success message.
        String warning = spawns.warnings().isEmpty()
                ? ""
                : " Предупреждения: " + String.join("; ", spawns.warnings());
        // Seconds come from the resolved round length, for example 2400 ticks / 20 = 120 seconds.
        return MatchActionResult.ok("ROUND-1 готов: до " + session.mode().scoreLimit()
                + " побед, раунд " + (roundDurationTicks(session) / 20) + " сек."
                + warning);
    }

    /**
     * Used when the match ends from outside the round flow, and records a final winner in the
     * round state.
     */
    public synchronized void resolveBeforeMatchFinish(MinecraftServer server,
            MatchSession session, String reason) {
        if (!supports(session)) {
            return;
        }
        RoundSavedData data = RoundSavedData.get(server);
        RoundState state = data.ensure(session.id(), now());
        // A finished state is left alone so the result written by tickPostRound is not
        // overwritten.
        if (state.phase() == RoundPhase.MATCH_FINISHED) {
            return;
        }
        MatchTeam winner = RoundRules.matchWinner(state.redRounds(), state.blueRounds(),
                session.mode().scoreLimit());
        // With no winner by the score limit, the side with more won rounds is chosen, for example
        // 5:3 gives RED. An equal score keeps the non-playable result from matchWinner.
        if (!winner.playable()) {
            if (state.redRounds() > state.blueRounds()) {
                winner = MatchTeam.RED;
            } else if (state.blueRounds() > state.redRounds()) {
                winner = MatchTeam.BLUE;
            }
        }
        String safeReason = reason == null || reason.isBlank()
                ? "external_finish"
                : reason;
        data.set(state.matchFinished(winner, safeReason, now()));
        syncMatchScore(server, data.ensure(session.id(), now()));
    }

    /**
     * Returns whatever state is stored, without checking which match it belongs to.
     */
    public synchronized Optional<RoundState> state(MinecraftServer server) {
        return RoundSavedData.get(server).state();
    }

    /**
     * Non-round sessions report 0 seconds.
     */
    public synchronized int configuredRoundSeconds(MinecraftServer server,
            MatchSession session) {
        return supports(session) ? roundDurationTicks(session) / 20 : 0;
    }

    /**
     * Builds counters and labels for the HUD from the stored state, plus live restore task
     * progress while the map is being restored.
     */
    public synchronized ModeHudState hudState(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return ModeHudState.empty("rounds");
        }
        RoundState state = RoundSavedData.get(server).ensure(session.id(), now());
        LinkedHashMap<String, Integer> counters = new LinkedHashMap<>();
        counters.put("round_number", state.roundNumber());
        counters.put("completed_rounds", state.completedRounds());
        counters.put("red_rounds", state.redRounds());
        counters.put("blue_rounds", state.blueRounds());
        counters.put("phase_ticks", state.phaseTicks());
        counters.put("round_ticks", state.roundTicks());
        // Alive counts include only connected members of each team, so a disconnected alive player
        // already drops out of the HUD.
        counters.put("red_alive", aliveCount(session, state, MatchTeam.RED));
        counters.put("blue_alive", aliveCount(session, state, MatchTeam.BLUE));
        counters.put("force_test", forceTest(server, session) ? 1 : 0);
        if (state.phase() == RoundPhase.RESTORING) {
            MapTaskManager.view(roundRestoreOwner(session)).ifPresent(task -> {
                counters.put("restore_progress",
                        (int) Math.round(task.progressPercent() * 10.0D));
                counters.put("restore_done", safeCounter(task.processed()));
                counters.put("restore_total", safeCounter(task.total()));
            });
        }
        boolean overtime = searchDestroy(session)
                && RoundRules.searchDestroyOvertime(state.redRounds(), state.blueRounds(),
                        session.mode().scoreLimit());
        if (overtime) {
            // The regulation length is taken as twice the halftime round count, for example
            // halftime after 12 rounds gives 24 regulation rounds.
            counters.put("overtime_number", RoundRules.overtimeNumber(
                    state.completedRounds(), halftimeAfterRounds(session) * 2));
        }
        LinkedHashMap<String, String> labels = new LinkedHashMap<>();
        labels.put("attackers", state.attackers().commandName());
        labels.put("defenders", state.defenders().commandName());
        labels.put("round_winner", state.roundWinner().commandName());
        labels.put("round_reason", state.endReason());
        labels.put("interrupted", Boolean.toString(state.interrupted()));
        if (state.phase() == RoundPhase.RESTORING) {
            MapTaskManager.view(roundRestoreOwner(session)).ifPresent(task -> {
                labels.put("restore_stage", restoreStage(task.stage()));
                // A RESTORE task is the sparse path; any other task type, the generate task from
                // startRoundRestore, is reported as full.
                labels.put("restore_mode", task.type() == MapTaskType.RESTORE
                        ? "sparse" : "full");
            });
        }
        String headline = switch (state.phase()) {
            case RESTORING -> "ВОССТАНОВЛЕНИЕ КАРТЫ";
            case PREPARING -> "ПОДГОТОВКА";
            case ACTIVE -> "РАУНД " + state.roundNumber();
            case POST_ROUND -> state.roundWinner().playable()
                    ? "ПОБЕДА: " + state.roundWinner().displayName().toUpperCase()
                    : "НИЧЬЯ";
            case HALFTIME -> "СМЕНА СТОРОН";
            case PAUSED -> "ПАУЗА";
            case MATCH_FINISHED -> "МАТЧ ЗАВЕРШЁН";
            default -> "РАУНДЫ";
        };
        // The detail line is chosen by priority: restore progress first, then the force-test
        // notice, then overtime, then the current attacking and defending sides.
        String detail = state.phase() == RoundPhase.RESTORING
                ? restoreDetail(session)
                : forceTest(server, session)
                ? "FORCE-ТЕСТ • противники не требуются"
                : overtime
                ? "ОВЕРТАЙМ • для победы нужно преимущество в 2 раунда"
                : state.attackers().displayName() + " атакуют • "
                + state.defenders().displayName() + " защищают";
        return new ModeHudState("search_destroy", state.phase().id(), headline, detail,
                overtime, counters, labels);
    }

    /**
     * Wipes both the saved round state and the in-memory damage tracker.
     */
    public synchronized void clear(MinecraftServer server) {
        RoundSavedData.get(server).clear();
        RoundMapDamageTracker.clear();
    }

    public boolean supports(MatchSession session) {
        return session != null && session.mode() != null
                && session.mode().roundBased();
    }

    /**
     * Non-round modes always allow combat. Round modes allow it only when the stored state belongs
     * to this session and is ACTIVE, so a missing or stale state blocks combat.
     */
    public boolean combatActive(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return true;
        }
        return RoundSavedData.get(server).state()
                .filter(state -> state.matchId().equals(session.id()))
                .map(state -> state.phase() == RoundPhase.ACTIVE)
                .orElse(false);
    }

    /**
     * Polls the restore task by owner id every tick. Statuses other than COMPLETED, FAILED and
     * CANCELLED simply wait.
     */
    private void tickRestoring(MinecraftServer server, MatchSession session,
            RoundSavedData data, RoundState state) {
        MapTaskView task = MapTaskManager.view(roundRestoreOwner(session)).orElse(null);
        // No task under the owner id while in RESTORING means the round cannot continue, so
        // preparation fails and the match pauses.
        if (task == null) {
            failPreparation(server, session, data, state,
                    "Задача восстановления карты потеряна");
            return;
        }
        if (task.status() == MapTaskStatus.COMPLETED) {
            // The tracked damage has been restored, so tracking is cleared before the round number
            // and interrupted flag stored at restore start carry into preparation.
            RoundMapDamageTracker.clear();
            completePreparation(server, session, state.roundNumber(),
                    state.interrupted());
            return;
        }
        if (task.status() == MapTaskStatus.FAILED
                || task.status() == MapTaskStatus.CANCELLED) {
            // A blank task error is replaced by a message naming the status in lower case, for
            // example "failed" or "cancelled".
            String reason = task.error() == null || task.error().isBlank()
                    ? "Восстановление карты завершилось со статусом "
                    + task.status().name().toLowerCase()
                    : task.error();
            failPreparation(server, session, data, state, reason);
        }
    }

    /**
     * Counts phaseTicks down. The tick that reaches zero also activates the round: with phaseTicks
     * 1 the value drops to 0 and the round goes live in the same tick. A value already at 0
     * activates at once.
     */
    private void tickPreparing(MinecraftServer server, MatchSession session,
            RoundSavedData data, RoundState state) {
        if (state.phaseTicks() > 0) {
            int after = state.phaseTicks() - 1;
            data.set(state.withTimers(after, 0, now()));
            if (after > 0) {
                return;
            }
        }
        // Re-read after the decrement so beginActive builds on the latest stored state.
        RoundState active = data.ensure(session.id(), now())
                .beginActive(roundDurationTicks(session), now());
        data.set(active);
        // The mode is told only after the ACTIVE state is stored, so it reads the live round, and
        // the role notices go out last.
        ModeManager.get().roundActivated(server, session, active);
        MatchManager.get().announceTitle(server, session,
                "§a§lРАУНД " + active.roundNumber(),
                "§7Счёт §c" + active.redRounds() + " §8: §9"
                        + active.blueRounds(), 30);
        notifyRoles(server, session, active);
    }

    private void tickActive(MinecraftServer server, MatchSession session,
            RoundSavedData data, RoundState state) {
        // Eliminations are checked before the timer, so a wiped team loses before time can run out
        // in the same tick.
        evaluateElimination(server, session);
        state = data.ensure(session.id(), now());
        if (state.phase() != RoundPhase.ACTIVE) {
            return;
        }
        // Force-test suppression returns before the decrement, so the round timer also stands
        // still while suppression holds.
        if (suppressAutomaticRoundEnd(server, session)) {
            return;
        }
        // A timer already at zero, such as when the mode kept the round going past expiry, asks
        // the mode again on every tick. As soon as it declines, the defenders win on time.
        if (state.roundTicks() <= 0) {
            if (ModeManager.get().roundTimeExpired(server, session, state)) {
                return;
            }
            finishRound(server, session, state.defenders(), "time_limit");
            return;
        }
        int after = state.roundTicks() - 1;
        data.set(state.withTimers(0, after, now()));
        // Example: roundTicks 1 drops to 0 here and the defenders win in this tick, unless the
        // mode's expiry hook returns true.
        if (after == 0
                && !ModeManager.get().roundTimeExpired(server, session,
                        data.ensure(session.id(), now()))) {
            finishRound(server, session, state.defenders(), "time_limit");
        }
    }

    /**
     * After the post-round countdown, one outcome is picked in this order: match win, regular
     * halftime, overtime side swap, otherwise the next round. The earlier checks must win, so a
     * decisive round never triggers a swap.
     */
    private void tickPostRound(MinecraftServer server, MatchSession session,
            RoundSavedData data, RoundState state) {
        if (state.phaseTicks() > 0) {
            int after = state.phaseTicks() - 1;
            data.set(state.withTimers(after, 0, now()));
            if (after > 0) {
                return;
            }
        }
        state = data.ensure(session.id(), now());
        // Search-and-destroy modes use their own winner rule in RoundRules; other modes use the
        // plain score-limit rule.
        MatchTeam matchWinner = searchDestroy(session)
                ? RoundRules.searchDestroyWinner(state.redRounds(), state.blueRounds(),
                        session.mode().scoreLimit())
                : RoundRules.matchWinner(state.redRounds(), state.blueRounds(),
                        session.mode().scoreLimit());
        if (matchWinner.playable()) {
            RoundState finished = state.matchFinished(matchWinner, "round_limit", now());
            data.set(finished);
            syncMatchScore(server, finished);
            // The finished state and scores are stored before MatchManager.finish, so any hooks it
            // triggers see the final result.
            MatchManager.get().finish(server, "round_limit");
            return;
        }
        if (RoundRules.halftimeDue(state.completedRounds(),
                halftimeAfterRounds(session), state.halftimeCompleted())) {
            // The halftime state is stored before sides swap. The swap can return null, and then
            // neither the economy nor the equipment reset runs.
            RoundState halftime = state.beginHalftime(halftimeTicks(), now());
            data.set(halftime);
            MatchSession swappedSession =
                    TeamManager.get().swapHalftimeSides(server);
            if (swappedSession != null) {
                RoundEconomyManager.get().halftimeSidesSwapped(server,
                        swappedSession);
                // The economy is always told about the swap, but equipment is reset only when the
                // config enables it.
                if (FenvanexZeroConfig.ECONOMY_RESET_AT_HALFTIME.get()) {
                    ModeEquipmentManager.get().resetForHalftime(server,
                            swappedSession);
                }
            }
            syncMatchScore(server, halftime);
            MatchManager.get().announceTitle(server, session,
                    "§6§lСМЕНА СТОРОН",
                    "§fСоставы поменяли цвет §8• §cКрасные атакуют",
                    60);
            return;
        }
        if (searchDestroy(session)
                && RoundRules.searchDestroyOvertime(state.redRounds(), state.blueRounds(),
                        session.mode().scoreLimit())) {
            // True only when both sides sit at scoreLimit - 1, for example 12:12 with a limit of
            // 13. Only then are economy and equipment reset; later overtime swaps just notify the
            // economy.
            boolean enteringOvertime = state.redRounds()
                    == session.mode().scoreLimit() - 1
                    && state.blueRounds() == session.mode().scoreLimit() - 1;
            // Overtime reuses the halftime phase and timer, so tickHalftime later starts the next
            // round as after a normal side swap.
            RoundState overtime = state.beginHalftime(halftimeTicks(), now());
            data.set(overtime);
            MatchSession swappedSession = TeamManager.get().swapHalftimeSides(server);
            if (swappedSession != null) {
                RoundEconomyManager.get().overtimeSidesSwapped(server, swappedSession);
                if (enteringOvertime) {
                    RoundEconomyManager.get().reset(server, swappedSession);
                    ModeEquipmentManager.get().resetForHalftime(server,
                            swappedSession);
                }
            }
            syncMatchScore(server, overtime);
            int number = RoundRules.overtimeNumber(overtime.completedRounds(),
                    halftimeAfterRounds(session) * 2);
            MatchManager.get().announceTitle(server, session,
                    "§6§lОВЕРТАЙМ " + number,
                    "§fСмена сторон §8• §7победа с преимуществом в 2 раунда",
                    60);
            return;
        }
        // No match win and no swap due, so the next round number is prepared as a normal,
        // non-interrupted round.
        startPreparation(server, session, state.roundNumber() + 1, false);
    }

    /**
     * Same countdown pattern as preparation: the tick that reaches zero starts preparing the next
     * round number.
     */
    private void tickHalftime(MinecraftServer server, MatchSession session,
            RoundSavedData data, RoundState state) {
        if (state.phaseTicks() > 0) {
            int after = state.phaseTicks() - 1;
            data.set(state.withTimers(after, 0, now()));
            if (after > 0) {
                return;
            }
        }
        startPreparation(server, session, state.roundNumber() + 1, false);
    }

    /**
     * Reads the state fresh, because callers may have just stored an elimination.
     */
    private void evaluateElimination(MinecraftServer server, MatchSession session) {
        RoundSavedData data = RoundSavedData.get(server);
        RoundState state = data.ensure(session.id(), now());
        if (state.phase() != RoundPhase.ACTIVE) {
            return;
        }
        if (suppressAutomaticRoundEnd(server, session)) {
            return;
        }
        int redAlive = aliveCount(session, state, MatchTeam.RED);
        int blueAlive = aliveCount(session, state, MatchTeam.BLUE);
        // RoundRules picks the winner from the two alive counts, and the mode may still refuse the
        // finish, leaving the round running.
        MatchTeam winner = RoundRules.eliminationWinner(redAlive, blueAlive);
        if (winner.playable()) {
            if (ModeManager.get().roundEliminationMayFinish(server, session, state,
                    winner)) {
                finishRound(server, session, winner, "team_eliminated");
            }
        } else if (redAlive <= 0 && blueAlive <= 0
                && ModeManager.get().roundEliminationMayFinish(server, session, state,
                        MatchTeam.NONE)) {
            finishRound(server, session, MatchTeam.NONE, "mutual_elimination");
        }
    }

    private void finishRound(MinecraftServer server, MatchSession session,
            MatchTeam winner, String reason) {
        RoundSavedData data = RoundSavedData.get(server);
        RoundState state = data.ensure(session.id(), now());
        // Repeated calls, such as several eliminations in one tick, become no-ops after the first,
        // so each round is scored once.
        if (state.phase() == RoundPhase.POST_ROUND
                || state.phase() == RoundPhase.MATCH_FINISHED) {
            return;
        }
        RoundState finished = state.finishRound(winner, reason, postRoundTicks(), now());
        data.set(finished);
        // The mode hears about the finished round before TeamManager scores are synced and before
        // any title is sent.
        ModeManager.get().roundFinished(server, session, finished);
        syncMatchScore(server, finished);
        // Bomb outcomes are announced by the mode itself
        if (reason != null && reason.startsWith("bomb_")) {
            return;
        }
        if (winner.playable()) {
            MatchManager.get().announceTitle(server, session,
                    winner.chatColor() + "§lПОБЕДА В РАУНДЕ",
                    winner.chatColor() + winner.displayName()
                            + " §8| §c" + finished.redRounds()
                            + " §8: §9" + finished.blueRounds(), 50);
        } else {
            MatchManager.get().announceTitle(server, session,
                    "§e§lНИЧЬЯ",
                    "§c" + finished.redRounds()
                            + " §8: §9" + finished.blueRounds(), 50);
        }
    }

    /**
     * The roster is captured first, from connected participants on playable teams, and stored only
     * if a restore starts. The completePreparation path builds its own roster.
     */
    private void startPreparation(MinecraftServer server, MatchSession session,
            int roundNumber, boolean interrupted) {
        Set<UUID> roster = connectedParticipants(session);
        RoundSavedData data = RoundSavedData.get(server);
        RoundState base = data.ensure(session.id(), now());
        // Equipment comes first; if it fails, preparation stops before any entity cleanup or map
        // change.
        MatchActionResult equipment = ModeEquipmentManager.get().prepareRound(server,
                session, base, interrupted);
        if (!equipment.success()) {
            failPreparation(server, session, data,
                    base, "Не удалось подготовить экипировку: " + equipment.message());
            return;
        }
        cleanupRoundEntities(server, session);
        if (FenvanexZeroConfig.ROUND_RESTORE_MAP_EACH_ROUND.get()) {
            RoundMapDamageTracker.RestorePlan plan = RoundMapDamageTracker.plan(server,
                    session, interrupted);
            // With nothing to restore, the round skips RESTORING and goes straight to the
            // preparation countdown.
            if (plan.kind() == RoundMapDamageTracker.RestoreKind.NONE) {
                completePreparation(server, session, roundNumber, interrupted);
                return;
            }
            MatchActionResult restore = plan.kind() == RoundMapDamageTracker.RestoreKind.SPARSE
                    ? startSparseRoundRestore(server, session, plan)
                    : startRoundRestore(server, session);
            if (restore.success()) {
                // The RESTORING state is stored only after the task started, so tickRestoring has
                // a task to poll from the next tick on.
                data.set(base.beginRestoring(roundNumber, roster, interrupted, now()));
                SpawnManager.get().beginRoundRestoreSpectating(server, session);
                MatchManager.get().announce(server, session,
                        (plan.kind() == RoundMapDamageTracker.RestoreKind.SPARSE
                                ? "§eТочечное восстановление карты перед раундом §f"
                                : "§6Полное безопасное восстановление карты перед раундом §f")
                                + roundNumber + "§e...");
            } else {
                failPreparation(server, session, data, base,
                        "Не удалось восстановить карту: " + restore.message());
            }
            // Once a restore is attempted, success or failure, completePreparation must not run
            // here; it runs from tickRestoring when the task completes.
            return;
        }
        completePreparation(server, session, roundNumber, interrupted);
    }

    /**
     * Starts the preparation countdown for a round, then runs spawn and mode preparation; either
     * failure turns the round into an ERROR and pauses the match.
     */
    private void completePreparation(MinecraftServer server, MatchSession session,
            int roundNumber, boolean interrupted) {
        RoundSavedData data = RoundSavedData.get(server);
        RoundState base = data.ensure(session.id(), now());
        RoundState preparing = base.beginPreparation(roundNumber,
                preparationTicks(session), connectedParticipants(session),
                interrupted, now());
        // The preparing state is stored before the spawn and mode steps, so each failure below
        // hands it to failPreparation as its base.
        data.set(preparing);
        // Damage tracking restarts only here, after any restore of the previous damage has
        // finished.
        RoundMapDamageTracker.begin(session);
        MatchActionResult spawn = SpawnManager.get().prepareRound(server, session);
        if (!spawn.success()) {
            failPreparation(server, session, data, preparing,
                    "Не удалось подготовить появление: " + spawn.message());
            return;
        }
        MatchActionResult modePreparation = ModeManager.get().roundPreparing(server,
                session, preparing);
        if (!modePreparation.success()) {
            failPreparation(server, session, data, preparing,
                    "Режим не подготовил раунд: " + modePreparation.message());
            return;
        }
        MatchManager.get().announce(server, session, "§eРаунд "
                + roundNumber + " начнётся через §f"
                + Math.max(0, preparationTicks(session) / 20) + " §eсек.");
        if (interrupted) {
            MatchManager.get().announce(server, session,
                    "§eПрерванный перезапуском раунд переигрывается без изменения счёта");
        }
    }

    /**
     * Full restore. It checks in order that the arena exists, has a deployment id, that the
     * deployment exists and belongs to the session's map, and that no task is running for this
     * owner. It then starts a generate task at the deployment anchor with EXACT placement.
     */
    private MatchActionResult startRoundRestore(MinecraftServer server,
            MatchSession session) {
        ArenaRecord arena = ArenaSavedData.get(server)
                .get(session.arenaId()).orElse(null);
        if (arena == null) {
            return MatchActionResult.failure("арена не найдена");
        }
        if (arena.deploymentId() == null || arena.deploymentId().isBlank()) {
            return MatchActionResult.failure("у арены нет исходного deployment");
        }
        MapDeploymentRecord deployment = MapDeploymentSavedData.get(server)
                .get(arena.deploymentId()).orElse(null);
        if (deployment == null) {
            return MatchActionResult.failure("исходный deployment арены не найден");
        }
        if (!deployment.mapId().equals(session.mapId())) {
            return MatchActionResult.failure("deployment принадлежит карте "
                    + deployment.mapId() + ", а матч использует " + session.mapId());
        }
        UUID owner = roundRestoreOwner(session);
        if (MapTaskManager.hasActiveTask(owner)) {
            return MatchActionResult.failure(
                    "предыдущее восстановление этой арены ещё выполняется");
        }
        MapTaskManager.StartResult started = MapTaskManager.startGenerate(server, owner,
                deployment.mapId(), deployment.id(), deployment.dimension(),
                deployment.anchor(), MapPlacementMode.EXACT);
        return started.success()
                ? MatchActionResult.ok("Восстановление карты запущено")
                : MatchActionResult.failure(started.message());
    }

    /**
     * Sparse restore. It runs the same chain of checks as startRoundRestore, then restores only
     * the plan's positions inside the deployment bounds, using the plan's snapshot future as the
     * source.
     */
    private MatchActionResult startSparseRoundRestore(MinecraftServer server,
            MatchSession session, RoundMapDamageTracker.RestorePlan plan) {
        ArenaRecord arena = ArenaSavedData.get(server)
                .get(session.arenaId()).orElse(null);
        if (arena == null) {
            return MatchActionResult.failure("арена не найдена");
        }
        if (arena.deploymentId() == null || arena.deploymentId().isBlank()) {
            return MatchActionResult.failure("у арены нет исходного deployment");
        }
        MapDeploymentRecord deployment = MapDeploymentSavedData.get(server)
                .get(arena.deploymentId()).orElse(null);
        if (deployment == null) {
            return MatchActionResult.failure("исходный deployment арены не найден");
        }
        if (!deployment.mapId().equals(session.mapId())) {
            return MatchActionResult.failure("deployment принадлежит карте "
                    + deployment.mapId() + ", а матч использует " + session.mapId());
        }
        UUID owner = roundRestoreOwner(session);
        if (MapTaskManager.hasActiveTask(owner)) {
            return MatchActionResult.failure(
                    "предыдущее восстановление этой арены ещё выполняется");
        }
        MapTaskManager.StartResult started = MapTaskManager.startSparseRestore(server, owner,
                deployment.mapId(), deployment.dimension(), deployment.bounds(),
                plan.positions(), plan.snapshotFuture());
        return started.success()
                ? MatchActionResult.ok("Точечное восстановление карты запущено")
                : MatchActionResult.failure(started.message());
    }

    /**
     * Pauses the match, then stores an ERROR state that keeps the round number (at least 1), the
     * completed and won round counts and the sides. Both timers become 0, the winner is NONE, the
     * reason becomes the end reason, and both player sets are empty.
     */
    private void failPreparation(MinecraftServer server, MatchSession session,
            RoundSavedData data, RoundState base, String reason) {
        String safeReason = reason == null || reason.isBlank()
                ? "неизвестная ошибка"
                : reason;
        MatchManager.get().pause(server);
        data.set(new RoundState(session.id(), RoundPhase.ERROR, null,
                Math.max(1, base.roundNumber()), base.completedRounds(),
                base.redRounds(), base.blueRounds(), base.attackers(),
                base.defenders(), 0, 0, MatchTeam.NONE, safeReason,
                base.halftimeCompleted(), true, Set.of(), Set.of(), now()));
        MatchManager.get().announceImportant(server, session,
                "§c" + safeReason);
    }

    // Stable task owner id per match, so the restore task can be found again
    private UUID roundRestoreOwner(MatchSession session) {
        // The same session id always hashes to the same UUID, so both restore starters,
        // tickRestoring and the HUD methods find the same task.
        return UUID.nameUUIDFromBytes(("lozariszero:round_restore:"
                + session.id()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * With no task found, a preparation message is shown; otherwise the type label and the
     * percentage, floored so 42.9 shows as 42%.
     */
    private String restoreDetail(MatchSession session) {
        MapTaskView task = MapTaskManager.view(roundRestoreOwner(session)).orElse(null);
        if (task == null) {
            return "Подготовка исходного снимка";
        }
        String mode = task.type() == MapTaskType.RESTORE
                ? "Повреждённые участки" : "Полное восстановление";
        return mode + " • " + (int) Math.floor(task.progressPercent()) + "%";
    }

    /**
     * Maps raw task stage text to a display stage by substring, in the order checked, so text
     * containing both "verifying" and "block" lands in the reading stage. Unknown text is returned
     * as it is.
     */
    private String restoreStage(String raw) {
        if (raw == null || raw.isBlank()) {
            return "Подготовка исходного состояния";
        }
        String normalized = raw.toLowerCase(java.util.Locale.ROOT);
        if (normalized.contains("reading") || normalized.contains("verifying")) {
            return "Чтение исходного снимка";
        }
        if (normalized.contains("generating") || normalized.contains("block")) {
            return "Восстановление блоков";
        }
        if (normalized.contains("lighting") || normalized.contains("neighbor")) {
            return "Обновление освещения";
        }
        if (normalized.contains("completed")) {
            return "Карта восстановлена";
        }
        return raw;
    }

    /**
     * Clamps a long into int range for HUD counters: -5 becomes 0, and 3000000000 becomes
     * Integer.MAX_VALUE.
     */
    private int safeCounter(long value) {
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, value));
    }

    /**
     * TeamManager scores always mirror the won-round counts of the given state, not kills.
     */
    private void syncMatchScore(MinecraftServer server, RoundState state) {
        TeamManager.get().setScore(server, MatchTeam.RED, state.redRounds());
        TeamManager.get().setScore(server, MatchTeam.BLUE, state.blueRounds());
    }

    /**
     * Moves an eliminated player's view to the previous or next living teammate. It only acts when
     * the player is eliminated in the stored state, passes the m_5833_ check, and the round is
     * ACTIVE or POST_ROUND.
     */
    public synchronized void cycleSpectatorTarget(MinecraftServer server,
            ServerPlayer spectator, int direction) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        RoundState state = RoundSavedData.get(server).state().orElse(null);
        if (session == null || state == null || spectator == null
                || !spectator.m_5833_()
                || !state.eliminated().contains(spectator.m_20148_())
                || state.phase() != RoundPhase.ACTIVE
                        && state.phase() != RoundPhase.POST_ROUND) {
            return;
        }
        MatchMember member = session.member(spectator.m_20148_()).orElse(null);
        if (member == null || !member.team().playable()) {
            return;
        }
        // Candidates follow session roster order, so stepping through them is stable between
        // calls.
        List<ServerPlayer> teammates = new ArrayList<>();
        for (MatchMember candidate : session.roster()) {
            ServerPlayer player = server.m_6846_().m_11259_(candidate.playerId());
            if (player != null && isAliveTeammate(session, state, member.team(), player)) {
                teammates.add(player);
            }
        }
        if (teammates.isEmpty()) {
            // With no living teammate left, the spectator itself is passed to m_9213_.
            spectator.m_9213_(spectator);
            return;
        }
        int current = teammates.indexOf(spectator.m_8954_());
        int step = direction < 0 ? -1 : 1;
        // If the current target is not in the list, a negative step starts at the last teammate
        // and any other step at the first. Otherwise the index wraps, for example size 3, index 0
        // and step -1 give floorMod(-1, 3) = 2.
        int next = current < 0
                ? (step < 0 ? teammates.size() - 1 : 0)
                : Math.floorMod(current + step, teammates.size());
        ServerPlayer target = teammates.get(next);
        spectator.m_9213_(target);
        PlayerNotificationService.actionBar(spectator, "team_spectator_target",
                60, 35, "§7Наблюдение: §f"
                        + target.m_36316_().getName()
                        + " §8• §7[ / ] — сменить союзника");
    }

    // Keeps eliminated players' cameras locked on a living teammate
    private void tetherEliminatedSpectators(MinecraftServer server,
            MatchSession session, RoundState state) {
        // Tethering applies only while a round is live or just ended; during preparation and
        // restore, views are left to SpawnManager.
        if (state.phase() != RoundPhase.ACTIVE
                && state.phase() != RoundPhase.POST_ROUND) {
            return;
        }
        for (UUID playerId : state.eliminated()) {
            MatchMember member = session.member(playerId).orElse(null);
            ServerPlayer spectator = server.m_6846_().m_11259_(playerId);
            if (member == null || spectator == null || !spectator.m_5833_()) {
                continue;
            }
            Entity camera = spectator.m_8954_();
            // A target that is still a valid living teammate is kept, so a choice made with
            // cycleSpectatorTarget sticks. Otherwise the first living teammate from the alive set
            // is taken.
            ServerPlayer target = camera instanceof ServerPlayer current
                    && isAliveTeammate(session, state, member.team(), current)
                    ? current : firstAliveTeammate(server, session, state,
                    member.team());
            if (target == null) {
                if (camera != spectator) {
                    spectator.m_9213_(spectator);
                }
                continue;
            }
            // The action-bar notice is sent only when the target changes, not on every tick.
            if (camera != target) {
                spectator.m_9213_(target);
                PlayerNotificationService.actionBar(spectator,
                        "team_spectator_locked", 60, 45,
                        "§7Наблюдение: §f" + target.m_36316_().getName()
                                + " §8• §7[ / ] — сменить союзника");
            }
        }
    }

    /**
     * Walks the alive set in stored order and returns the first connected member of the team who
     * is online and not in SPECTATING spawn state. A player with no spawn record still counts as
     * eligible.
     */
    private ServerPlayer firstAliveTeammate(MinecraftServer server, MatchSession session,
            RoundState state, MatchTeam team) {
        for (UUID playerId : state.alive()) {
            MatchMember candidate = session.member(playerId).orElse(null);
            if (candidate == null || candidate.team() != team
                    || !candidate.connected()) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null
                    && SpawnManager.get().state(server, playerId)
                            .map(spawn -> spawn.state() != SpawnLifeState.SPECTATING)
                            .orElse(true)) {
                return player;
            }
        }
        return null;
    }

    /**
     * A valid target must be on the same team, connected, in the alive set, and must not pass the
     * m_5833_ check.
     */
    private boolean isAliveTeammate(MatchSession session, RoundState state,
            MatchTeam team, ServerPlayer player) {
        MatchMember candidate = session.member(player.m_20148_()).orElse(null);
        return candidate != null && candidate.team() == team
                && candidate.connected()
                && state.alive().contains(player.m_20148_())
                && !player.m_5833_();
    }

    /**
     * Removes loose round entities inside the arena's box. Without a registered runtime or a
     * loaded level for its dimension, nothing happens.
     */
    private void cleanupRoundEntities(MinecraftServer server, MatchSession session) {
        ArenaRuntime runtime = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        if (runtime == null) {
            return;
        }
        ServerLevel level = server.m_129880_(runtime.dimension());
        if (level == null) {
            return;
        }
        // 1.0 is added to each max coordinate so a block at the max corner lies inside the box,
        // which is then passed through m_82400_(1.0D).
        AABB bounds = new AABB(runtime.bounds().min().m_123341_(),
                runtime.bounds().min().m_123342_(), runtime.bounds().min().m_123343_(),
                runtime.bounds().max().m_123341_() + 1.0D,
                runtime.bounds().max().m_123342_() + 1.0D,
                runtime.bounds().max().m_123343_() + 1.0D).m_82400_(1.0D);
        // Matches of the four entity classes are each passed to m_146870_, then LrTacticalBridge
        // gets the same level and box for its own entities.
        level.m_45976_(ItemEntity.class, bounds).forEach(Entity::m_146870_);
        level.m_45976_(Projectile.class, bounds).forEach(Entity::m_146870_);
        level.m_45976_(PrimedTnt.class, bounds).forEach(Entity::m_146870_);
        level.m_45976_(AreaEffectCloud.class, bounds).forEach(Entity::m_146870_);
        LrTacticalBridge.cleanupArenaEntities(level, bounds);
    }

    private void notifyRoles(MinecraftServer server, MatchSession session,
            RoundState state) {
        for (MatchMember member : session.roster()) {
            if (!member.connected() || member.role() != MatchRole.PARTICIPANT) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) {
                continue;
            }
            // Any team other than the attackers, including a non-playable one, gets the defense
            // label.
            String role = member.team() == state.attackers()
                    ? "§cАТАКА" : "§9ЗАЩИТА";
            PlayerNotificationService.actionBar(player, "round_role", 60, 60,
                    role + " §8| §fРаунд " + state.roundNumber());
        }
    }

    /**
     * Insertion order follows the roster. Only connected participants on playable teams enter, so
     * spectators and unassigned players are never in a round.
     */
    private Set<UUID> connectedParticipants(MatchSession session) {
        LinkedHashSet<UUID> values = new LinkedHashSet<>();
        for (MatchMember member : session.roster()) {
            if (member.role() == MatchRole.PARTICIPANT && member.connected()
                    && member.team().playable()) {
                values.add(member.playerId());
            }
        }
        return values;
    }

    /**
     * Counts only connected team members who are still in the alive set, so a disconnected alive
     * player adds nothing.
     */
    private int aliveCount(MatchSession session, RoundState state, MatchTeam team) {
        int count = 0;
        for (UUID playerId : state.alive()) {
            MatchMember member = session.member(playerId).orElse(null);
            if (member != null && member.team() == team && member.connected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts connected participants whether alive or not. SearchDestroyForceTestRules uses these
     * counts to decide if automatic round ends are held back.
     */
    private int connectedTeamCount(MatchSession session, MatchTeam team) {
        int count = 0;
        for (MatchMember member : session.roster()) {
            if (member.role() == MatchRole.PARTICIPANT && member.connected()
                    && member.team() == team) {
                count++;
            }
        }
        return count;
    }

    private boolean suppressAutomaticRoundEnd(MinecraftServer server, MatchSession session) {
        return SearchDestroyForceTestRules.suppressAutomaticRoundEnd(
                forceTest(server, session),
                connectedTeamCount(session, MatchTeam.RED),
                connectedTeamCount(session, MatchTeam.BLUE));
    }

    /**
     * Search-and-destroy modes, matched by trimmed lower-case type or id, use the bomb preparation
     * length; all others use the round preparation length. Negative config values become 0.
     */
    private int preparationTicks(MatchSession session) {
        if (session != null && session.mode() != null) {
            String type = session.mode().type() == null
                    ? ""
                    : session.mode().type().trim().toLowerCase(java.util.Locale.ROOT);
            String id = session.mode().id() == null
                    ? ""
                    : session.mode().id().trim().toLowerCase(java.util.Locale.ROOT);
            if (type.equals("search_destroy")
                    || type.equals("search_and_destroy")
                    || type.equals("snd")
                    || type.equals("bomb")
                    || id.equals("search_destroy")) {
                return Math.max(0,
                        FenvanexZeroConfig.BOMB_PREPARATION_TICKS.get());
            }
        }
        return Math.max(0, FenvanexZeroConfig.ROUND_PREPARATION_TICKS.get());
    }

    /**
     * Negative config values become 0, so post-round can last no ticks at all.
     */
    private int postRoundTicks() {
        return Math.max(0, FenvanexZeroConfig.ROUND_POST_TICKS.get());
    }

    /**
     * Negative config values become 0, so halftime can be skipped in one tick.
     */
    private int halftimeTicks() {
        return Math.max(0, FenvanexZeroConfig.ROUND_HALFTIME_TICKS.get());
    }

    /**
     * A positive config value wins. Otherwise halftime comes one round before the score limit, but
     * never before round 1: limit 13 gives 12, and limit 1 gives 1.
     */
    private int halftimeAfterRounds(MatchSession session) {
        int configured = Math.max(0,
                FenvanexZeroConfig.ROUND_HALFTIME_AFTER_ROUNDS.get());
        return configured > 0 ? configured
                : Math.max(1, session.mode().scoreLimit() - 1);
    }

    /**
     * Search-and-destroy length comes from SearchDestroyTimingRules, combining the config seconds
     * with the map metadata value (0 when the map has none). Other modes use timeLimitSeconds *
     * 20, at least 1 tick, for example 90 s gives 1800 ticks.
     */
    private int roundDurationTicks(MatchSession session) {
        if (searchDestroy(session)) {
            int mapSeconds = MapMetadataStore.read(session.mapId())
                    .map(metadata -> metadata.searchDestroyRoundSeconds)
                    .orElse(0);
            int seconds = SearchDestroyTimingRules.resolveSeconds(
                    FenvanexZeroConfig.BOMB_ROUND_DURATION_SECONDS.get(), mapSeconds);
            return seconds * 20;
        }
        return Math.max(1, session.mode().timeLimitSeconds() * 20);
    }

    /**
     * Same type and id matching as preparationTicks; a null session or mode is never
     * search-and-destroy.
     */
    private boolean searchDestroy(MatchSession session) {
        if (session == null || session.mode() == null) {
            return false;
        }
        String type = session.mode().type() == null
                ? ""
                : session.mode().type().trim()
                        .toLowerCase(java.util.Locale.ROOT);
        String id = session.mode().id() == null
                ? ""
                : session.mode().id().trim()
                        .toLowerCase(java.util.Locale.ROOT);
        return type.equals("search_destroy")
                || type.equals("search_and_destroy")
                || type.equals("snd")
                || type.equals("bomb")
                || id.equals("search_destroy");
    }

    /**
     * Wall-clock milliseconds stamped on every stored state change.
     */
    private long now() {
        return Instant.now().toEpochMilli();
    }

    /**
     * Private so get() is the only way to reach the shared instance.
     */
    private RoundManager() {
    }
}
