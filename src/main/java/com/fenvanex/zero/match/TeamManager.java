/*
 * Changes team membership and team scores of the single stored match session through one shared
 * instance. Each mutating method reads the session from MatchSavedData, checks it, builds a new
 * session with its with-methods and stores it with data.set. It then tells the scoreboard, spawn,
 * ready or mode services about the result. All mutating methods are synchronized on the instance,
 * so their read-check-write sequences cannot interleave. Rejections come back as MatchActionResult
 * messages rather than exceptions.
 */
package com.fenvanex.zero.match;

import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyClassManager;
import com.fenvanex.zero.mode.runtime.ModeManager;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.playerclass.ClassManager;
import com.fenvanex.zero.ready.ReadyManager;
import com.fenvanex.zero.spawn.SpawnManager;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class TeamManager {
    /**
     * Created eagerly and reached only through get(), since the constructor is private.
     */
    private static final TeamManager INSTANCE = new TeamManager();

    public static TeamManager get() {
        return INSTANCE;
    }

    /**
     * Checks run in a fixed order and the first failure is returned: session exists, team is
     * non-null, team mode, lock, phase, participant limit, then balance and class rules.
     * adminOverride skips most of these, but not the null-team check or the participant limit.
     */
    public synchronized MatchActionResult assign(MinecraftServer server, ServerPlayer player,
            MatchTeam requested, boolean adminOverride) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return MatchActionResult.failure("Матчевая сессия не создана");
        }
        if (requested == null) {
            return MatchActionResult.failure("Неизвестная команда");
        }
        // In modes with fewer than two teams, a playable team can only be set by an admin.
        if (!adminOverride && requested.playable() && session.mode().teamCount() < 2) {
            return MatchActionResult.failure("Текущий режим не использует красную и синюю команды");
        }

        MatchMember existing = session.member(player.m_20148_()).orElse(null);
        // The lock only blocks moving to a different team. A player not yet in the roster, or one
        // re-requesting their current team, passes.
        if (!adminOverride && session.teamsLocked() && existing != null
                && existing.team() != requested) {
            return MatchActionResult.failure("Команды заблокированы");
        }
        // Outside editable phases only SPECTATOR requests get past here; the next check then stops
        // current participants from leaving for spectator.
        if (!adminOverride && requested != MatchTeam.SPECTATOR && !session.phase().editableRoster()) {
            return MatchActionResult.failure(
                    "Менять игровую команду можно только в ожидании или на паузе");
        }
        if (!adminOverride && requested == MatchTeam.SPECTATOR && existing != null
                && existing.role() == MatchRole.PARTICIPANT && !session.phase().editableRoster()) {
            return MatchActionResult.failure(
                    "Нельзя перейти в наблюдатели во время активного матча");
        }

        boolean becomingParticipant = requested != MatchTeam.SPECTATOR;
        // The participant limit is only checked for players not yet counted as participants.
        if ((existing == null || existing.role() != MatchRole.PARTICIPANT)
                && becomingParticipant && session.participantCount()
                >= MatchManager.get().effectiveMaxPlayers(server, session)) {
            return MatchActionResult.failure("Достигнут лимит участников");
        }

        MatchTeam target = requested;
        if (requested == MatchTeam.NONE && session.mode().teamCount() < 2) {
            target = MatchTeam.NONE;
        }
        // The balance and class checks apply only to playable targets; each returns an empty
        // string when the move is allowed.
        if (!adminOverride && target.playable()) {
            String problem = manualSwitchProblem(session, player.m_20148_(), target);
            if (!problem.isEmpty()) {
                return MatchActionResult.failure(problem);
            }
            problem = ClassManager.get().validateTeamAssignment(server, session,
                    player.m_20148_(), target);
            if (!problem.isEmpty()) {
                return MatchActionResult.failure(problem);
            }
            problem = ConvoyClassManager.get().validateTeamAssignment(server, session,
                    player.m_20148_(), target);
            if (!problem.isEmpty()) {
                return MatchActionResult.failure(problem);
            }
        }

        long now = now();
        MatchMember updated;
        // A new member's role follows the target: SPECTATOR gives the SPECTATOR role, and any
        // other team, NONE included, gives PARTICIPANT.
        if (existing == null) {
            updated = new MatchMember(
                    player.m_20148_(),
                    player.m_36316_().getName(),
                    target == MatchTeam.SPECTATOR ? MatchRole.SPECTATOR : MatchRole.PARTICIPANT,
                    target,
                    now,
                    true
            );
        } else {
            // An existing member keeps their entry, but the stored name and the connected flag are
            // refreshed from the live player.
            updated = existing
                    .withConnection(player.m_36316_().getName(), true)
                    .withTeam(target);
        }
        MatchSession changed = session.withMember(updated, now);
        // The session is stored before any listener runs. ReadyManager receives only the server
        // and player id, not the new session.
        data.set(changed);
        TeamScoreboardService.syncMember(server, changed, updated, player);
        SpawnManager.get().assignmentChanged(server, changed, updated, player);
        ReadyManager.get().assignmentChanged(server, player.m_20148_());
        PlayerNotificationService.actionBar(player, "team_changed", 60, 60,
                "§7Команда: " + target.chatColor() + target.displayName());
        return MatchActionResult.ok(player.m_36316_().getName()
                + " → " + target.commandName());
    }

    /**
     * Single-team modes go to NONE; otherwise TeamRules picks the smaller team. In both cases
     * every check in assign still applies.
     */
    public synchronized MatchActionResult autoAssign(MinecraftServer server, ServerPlayer player,
            boolean adminOverride) {
        MatchSession session = MatchSavedData.get(server).session().orElse(null);
        if (session == null) {
            return MatchActionResult.failure("Матчевая сессия не создана");
        }
        if (session.mode().teamCount() < 2) {
            return assign(server, player, MatchTeam.NONE, adminOverride);
        }
        return assign(server, player, TeamRules.smallerTeam(session, player.m_20148_()), adminOverride);
    }

    /**
     * An editable phase is required even with adminOverride; the override only bypasses the team
     * lock. Per-player balance limits are not checked here, only class roster limits.
     */
    public synchronized MatchActionResult balance(MinecraftServer server, boolean adminOverride) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return MatchActionResult.failure("Матчевая сессия не создана");
        }
        if (session.mode().teamCount() < 2) {
            return MatchActionResult.failure("Текущий режим не использует две команды");
        }
        if (!session.phase().editableRoster()) {
            return MatchActionResult.failure("Балансировать команды можно только в ожидании или на паузе");
        }
        if (!adminOverride && session.teamsLocked()) {
            return MatchActionResult.failure("Команды заблокированы");
        }

        TeamBalancePlan plan = TeamRules.balancedAssignments(session);
        // The plan is applied to a copy of the member map. Plan entries for ids that are not
        // members are ignored.
        Map<UUID, MatchMember> changedMembers = new LinkedHashMap<>(session.members());
        for (Map.Entry<UUID, MatchTeam> entry : plan.assignments().entrySet()) {
            MatchMember member = changedMembers.get(entry.getKey());
            if (member != null) {
                changedMembers.put(entry.getKey(), member.withTeam(entry.getValue()));
            }
        }
        // Both validators see the proposed map before anything is stored, so a rejection leaves
        // the session unchanged.
        String problem = ClassManager.get().validateRosterLimits(server, session, changedMembers);
        if (!problem.isEmpty()) {
            return MatchActionResult.failure(problem);
        }
        problem = ConvoyClassManager.get().validateRosterLimits(
                server, session, changedMembers);
        if (!problem.isEmpty()) {
            return MatchActionResult.failure(problem);
        }
        MatchSession changed = session.withMembers(changedMembers, now());
        data.set(changed);
        TeamScoreboardService.syncAll(server, changed);
        return MatchActionResult.ok("Команды сбалансированы: красные "
                + plan.redCount() + ", синие " + plan.blueCount());
    }

    /**
     * Locking is allowed in any phase, but unlocking is refused while ACTIVE. Asking for the state
     * the session already has is reported as a failure.
     */
    public synchronized MatchActionResult setLocked(MinecraftServer server, boolean locked) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return MatchActionResult.failure("Матчевая сессия не создана");
        }
        if (!locked && session.phase() == MatchPhase.ACTIVE) {
            return MatchActionResult.failure("Нельзя разблокировать команды во время активного матча");
        }
        if (session.teamsLocked() == locked) {
            return MatchActionResult.failure(locked
                    ? "Команды уже заблокированы" : "Команды уже открыты");
        }
        data.set(session.withTeamsLocked(locked, now()));
        return MatchActionResult.ok(locked
                ? "Команды заблокированы" : "Команды разблокированы");
    }

    /**
     * Only RED and BLUE score; the other side receives zero points in addScores.
     */
    public synchronized MatchActionResult addScore(MinecraftServer server, MatchTeam team, int points) {
        if (team == MatchTeam.RED) {
            return addScores(server, points, 0);
        }
        if (team == MatchTeam.BLUE) {
            return addScores(server, 0, points);
        }
        return MatchActionResult.failure("Очки доступны только красной и синей команде");
    }

    /**
     * Points may be negative and each total is clamped at zero. For example, red 3 with -5 becomes
     * 0, not -2.
     */
    public synchronized MatchActionResult addScores(MinecraftServer server,
            int redPoints, int bluePoints) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return MatchActionResult.failure("Матчевая сессия не создана");
        }
        // Scores are frozen once the match reaches FINISHED, RESULTS or ERROR.
        if (session.phase() == MatchPhase.FINISHED || session.phase() == MatchPhase.RESULTS
                || session.phase() == MatchPhase.ERROR) {
            return MatchActionResult.failure("Нельзя менять счёт после завершения матча");
        }
        int red = Math.max(0, session.redScore() + redPoints);
        int blue = Math.max(0, session.blueScore() + bluePoints);
        MatchSession changed = session.withScores(red, blue, now());
        data.set(changed);
        // ModeManager receives the stored session after every score change, with the clamped
        // values.
        ModeManager.get().scoreChanged(server, changed);
        return MatchActionResult.ok("Счёт: красные "
                + red + " : " + blue + " синие");
    }

    /**
     * A negative value is stored as 0, and the other team's score is kept as it was.
     */
    public synchronized MatchActionResult setScore(MinecraftServer server, MatchTeam team, int value) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return MatchActionResult.failure("Матчевая сессия не создана");
        }
        if (!team.playable()) {
            return MatchActionResult.failure("Очки доступны только красной и синей команде");
        }
        if (session.phase() == MatchPhase.FINISHED || session.phase() == MatchPhase.RESULTS
                || session.phase() == MatchPhase.ERROR) {
            return MatchActionResult.failure("Нельзя менять счёт после завершения матча");
        }
        int red = session.redScore();
        int blue = session.blueScore();
        if (team == MatchTeam.RED) {
            red = Math.max(0, value);
        } else {
            blue = Math.max(0, value);
        }
        MatchSession changed = session.withScores(red, blue, now());
        data.set(changed);
        ModeManager.get().scoreChanged(server, changed);
        return MatchActionResult.ok("Счёт: красные "
                + red + " : " + blue + " синие");
    }

    /**
     * Unlike the other score methods, this has no phase check, so it also clears scores after the
     * match has ended.
     */
    public synchronized MatchActionResult resetScore(MinecraftServer server) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return MatchActionResult.failure("Матчевая сессия не создана");
        }
        MatchSession changed = session.withScores(0, 0, now());
        data.set(changed);
        ModeManager.get().scoreChanged(server, changed);
        return MatchActionResult.ok("Командный счёт сброшен");
    }

    /**
     * This method is not synchronized and only republishes the stored session to the scoreboard.
     * It does nothing when there is no session.
     */
    public void synchronize(MinecraftServer server) {
        MatchSavedData.get(server).session().ifPresent(
                session -> TeamScoreboardService.syncAll(server, session));
    }

    /**
     * Returns null when there is no session, otherwise the stored swapped session. Only
     * participants on RED or BLUE change side; other roles and teams are kept. Scores are
     * exchanged too, so each total follows its players.
     */
    public synchronized MatchSession swapHalftimeSides(MinecraftServer server) {
        MatchSavedData data = MatchSavedData.get(server);
        MatchSession session = data.session().orElse(null);
        if (session == null) {
            return null;
        }
        // The loop reads the original map and writes into this copy, so the map being iterated is
        // never modified.
        LinkedHashMap<UUID, MatchMember> changedMembers = new LinkedHashMap<>(session.members());
        for (Map.Entry<UUID, MatchMember> entry : session.members().entrySet()) {
            MatchMember member = entry.getValue();
            if (member.role() != MatchRole.PARTICIPANT) {
                continue;
            }
            MatchTeam swapped = member.team() == MatchTeam.RED ? MatchTeam.BLUE
                    : member.team() == MatchTeam.BLUE ? MatchTeam.RED : member.team();
            changedMembers.put(entry.getKey(), member.withTeam(swapped));
        }
        MatchSession changed = session.withMembers(changedMembers, now())
                .withScores(session.blueScore(), session.redScore(), now());
        data.set(changed);
        TeamScoreboardService.syncAll(server, changed);
        // The roster is read from the changed session, so each message names the player's new
        // team.
        for (MatchMember member : changed.roster()) {
            if (member.role() != MatchRole.PARTICIPANT) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            // getPlayer returns null for players who are not online, and those players get no
            // message.
            if (player != null) {
                PlayerNotificationService.actionBar(player, "convoy_side_swap", 40, 100,
                        "§eСмена сторон §8• §7теперь вы в команде "
                                + member.team().chatColor() + member.team().displayName());
            }
        }
        return changed;
    }

    /**
     * Counts RED and BLUE participants other than this player, adds the player to the target, and
     * compares the gap with the configured maximum. With a maximum of 1 and the others at red 3,
     * blue 2, a move to RED gives 4 against 2 and is refused, while BLUE gives 3 against 3 and is
     * allowed.
     */
    private String manualSwitchProblem(MatchSession session, UUID playerId, MatchTeam target) {
        int maximumDifference = FenvanexZeroConfig.TEAM_MAX_SIZE_DIFFERENCE.get();
        int red = 0;
        int blue = 0;
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT || member.playerId().equals(playerId)) {
                continue;
            }
            if (member.team() == MatchTeam.RED) {
                red++;
            } else if (member.team() == MatchTeam.BLUE) {
                blue++;
            }
        }
        // Only playable targets reach here, so any target other than RED is counted as BLUE.
        if (target == MatchTeam.RED) {
            red++;
        } else {
            blue++;
        }
        if (Math.abs(red - blue) > maximumDifference) {
            return "Переход нарушит баланс команд. Используйте /lz team auto";
        }
        return "";
    }

    /**
     * Wall-clock epoch milliseconds serve as the timestamp for every session change.
     */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private TeamManager() {
    }
}
