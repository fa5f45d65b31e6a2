/*
 * Keeps track of which match participants are ready and can start the match automatically once
 * enough of them are. Ready flags are stored in ReadySavedData under the current session's id. The
 * lifecycle hooks (initialize, session created or removed, member joined or removed, team, class
 * or connection changes) keep that set in line with the roster, and most of them clear a player's
 * readiness. Players change their state through toggle or set, which check it against snapshot and
 * toggleProblem. tick polls startProblem and calls MatchManager.start. Every public method is
 * synchronized on the single instance, so tick and player requests run one at a time.
 */
package com.fenvanex.zero.ready;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.equipment.ModeEquipmentPolicies;
import com.fenvanex.zero.flow.FlowSavedData;
import com.fenvanex.zero.hud.HudSyncManager;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.mode.convoy.ConvoyRules;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyClassManager;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.playerclass.ClassManager;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ReadyManager {
    private static final ReadyManager INSTANCE = new ReadyManager();

    /**
     * Counts tick calls since the last initialize or shutdown. The auto-start check runs only when
     * this count is a multiple of the configured interval.
     */
    private int ticks;
    /**
     * Together with failureCooldown, this limits how often auto-start failures are logged: a
     * repeated message is logged at most once per 100 tick calls, and a new message is logged at
     * once.
     */
    private String lastFailure = "";
    private int failureCooldown;

    public static ReadyManager get() {
        return INSTANCE;
    }

    /**
     * Resets the counters. With no session, all stored readiness is dropped. With a session,
     * ensureMatch empties the stored set if it belongs to another match id, and prune then removes
     * players who are no longer connected participants.
     */
    public synchronized void initialize(MinecraftServer server) {
        ticks = 0;
        failureCooldown = 0;
        lastFailure = "";
        var session = MatchManager.get().session(server).orElse(null);
        if (session == null) {
            ReadySavedData.get(server).clear();
        } else {
            ReadySavedData.get(server).ensureMatch(session.id());
            prune(server, session);
        }
    }

    public synchronized void shutdown(MinecraftServer server) {
        ticks = 0;
        failureCooldown = 0;
        lastFailure = "";
    }

    public synchronized void sessionCreated(MinecraftServer server, MatchSession session) {
        ReadySavedData.get(server).ensureMatch(session.id());
    }

    public synchronized void sessionRemoved(MinecraftServer server) {
        ReadySavedData.get(server).clear();
    }

    /**
     * A joining player always starts as not ready, even if an older entry is still stored for
     * them.
     */
    public synchronized void memberJoined(MinecraftServer server, MatchSession session, UUID playerId) {
        var data = ReadySavedData.get(server);
        data.ensureMatch(session.id());
        data.setReady(playerId, false);
    }

    public synchronized void memberRemoved(MinecraftServer server, UUID playerId) {
        ReadySavedData.get(server).remove(playerId);
    }

    public synchronized void assignmentChanged(MinecraftServer server, UUID playerId) {
        setUnready(server, playerId, "Команда изменена, готовность снята");
    }

    public synchronized void classChanged(MinecraftServer server, UUID playerId) {
        setUnready(server, playerId, "Класс изменён, готовность снята");
    }

    /**
     * Disconnecting clears readiness without any notice, and reconnecting does not restore it.
     */
    public synchronized void connectionChanged(MinecraftServer server, UUID playerId, boolean connected) {
        if (!connected) ReadySavedData.get(server).setReady(playerId, false);
    }

    /**
     * Reads the current flag through snapshot and asks set for the opposite, so all checks happen
     * in set. With no session, snapshot returns a not-ready view and set then fails.
     */
    public synchronized MatchActionResult toggle(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return MatchActionResult.failure("Сервер недоступен");
        MatchSession session = MatchManager.get().session(server).orElse(null);
        ReadySnapshot snapshot = snapshot(server, session, player.m_20148_());
        return set(player, !snapshot.ready());
    }

    /**
     * Checks run in this order: server, session, whether the player may change readiness, then
     * whether the request differs from the current state. Only after all of them pass is the flag
     * written, the player notified and their HUD synced.
     */
    public synchronized MatchActionResult set(ServerPlayer player, boolean ready) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return MatchActionResult.failure("Сервер недоступен");
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session == null) return MatchActionResult.failure("Матчевая сессия не создана");
        ReadySnapshot current = snapshot(server, session, player.m_20148_());
        if (!current.canToggle()) return MatchActionResult.failure(current.lockReason().isBlank() ? "Готовность сейчас недоступна" : current.lockReason());
        // Asking for the state the player already has counts as a failure, not a silent success.
        if (current.ready() == ready) return MatchActionResult.failure(ready ? "Вы уже готовы" : "Готовность уже снята");
        var data = ReadySavedData.get(server);
        data.ensureMatch(session.id());
        data.setReady(player.m_20148_(), ready);
        // The snapshot is rebuilt after the write, so the action-bar count includes this player,
        // for example (3/4) rather than (2/4).
        ReadySnapshot updated = snapshot(server, session, player.m_20148_());
        PlayerNotificationService.actionBar(player, "ready_state", 60, 60,
            ready ? "§aВы готовы §8(§f" + updated.readyCount() + "§7/§f" + updated.requiredReady() + "§8)" : "§eГотовность снята");
        HudSyncManager.get().syncNow(player);
        return MatchActionResult.ok(ready ? "Готовность подтверждена" : "Готовность снята");
    }

    /**
     * Only roster members who are PARTICIPANT and connected are counted. Ready flags kept by
     * spectators or offline players add nothing. With no session, every count is 0 and changing
     * readiness is locked.
     */
    public synchronized ReadySnapshot snapshot(MinecraftServer server, MatchSession session, UUID playerId) {
        if (session == null) {
            return new ReadySnapshot(false, false, 0, 0, 0,
                FenvanexZeroConfig.LOBBY_AUTO_START.get(), "Матчевая сессия не создана");
        }
        var data = ReadySavedData.get(server);
        // This may empty the stored set if it was saved for a different match id than this
        // session's.
        data.ensureMatch(session.id());
        int connected = 0;
        int readyCount = 0;
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT || !member.connected()) continue;
            connected++;
            if (data.isReady(member.playerId())) readyCount++;
        }
        // Example: an effective minimum of 2, a configured ready minimum of 4, 6 connected and a
        // percent of 0.5 give ceil(3.0) = 3, so 4 are required.
        int minimum = Math.max(MatchManager.get().effectiveMinPlayers(server, session),
            FenvanexZeroConfig.LOBBY_MIN_READY_PLAYERS.get());
        int required = ReadyRules.requiredReadyCount(connected, minimum,
            FenvanexZeroConfig.LOBBY_REQUIRED_READY_PERCENT.get());
        MatchMember member = session.member(playerId).orElse(null);
        String problem = toggleProblem(server, session, member, playerId);
        // The ready flag comes from storage even when changing it is locked. canToggle is true
        // only when toggleProblem found nothing.
        return new ReadySnapshot(data.isReady(playerId), problem.isEmpty(), readyCount, connected, required,
            FenvanexZeroConfig.LOBBY_AUTO_START.get(), problem);
    }

    /**
     * Returns an empty string when the match may start. Otherwise it returns the first failing
     * check: too few connected participants for the same minimum snapshot uses, then too few ready
     * players.
     */
    public synchronized String startProblem(MinecraftServer server, MatchSession session) {
        ReadySnapshot snapshot = aggregate(server, session);
        if (snapshot.connectedParticipants() < Math.max(MatchManager.get().effectiveMinPlayers(server, session),
            FenvanexZeroConfig.LOBBY_MIN_READY_PLAYERS.get())) {
            return "Недостаточно подключённых игроков для готовности: "
                + snapshot.connectedParticipants() + "/" + snapshot.requiredReady();
        }
        if (!snapshot.thresholdReached()) {
            return "Готовы не все необходимые игроки: " + snapshot.readyCount() + "/" + snapshot.requiredReady();
        }
        return "";
    }

    /**
     * Order matters: the cooldown counts down on every call, even when auto-start is off. The
     * start attempt needs auto-start enabled, an interval boundary, a false FlowSavedData
     * automatic flag, a WAITING session and an empty startProblem.
     */
    public synchronized void tick(MinecraftServer server) {
        ticks++;
        if (failureCooldown > 0) failureCooldown--;
        int interval = FenvanexZeroConfig.LOBBY_AUTO_START_CHECK_INTERVAL_TICKS.get();
        if (!FenvanexZeroConfig.LOBBY_AUTO_START.get() || ticks % interval != 0) return;
        if (FlowSavedData.get(server).automatic()) return;
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session == null || session.phase() != MatchPhase.WAITING) return;
        String readyProblem = startProblem(server, session);
        if (!readyProblem.isEmpty()) return;
        MatchActionResult result = MatchManager.get().start(server,
            FenvanexZeroConfig.LOBBY_AUTO_START_COUNTDOWN_SECONDS.get(), false);
        // Example: failure "X" is logged and the cooldown becomes 100. If "X" comes back within
        // 100 calls it is not logged, but a different message is logged right away. Successful
        // starts are never logged here.
        if (!result.success() && (failureCooldown == 0 || !result.message().equals(lastFailure))) {
            lastFailure = result.message();
            failureCooldown = 100;
            FenvanexZero.LOGGER.warn("Automatic match start is waiting: {}", result.message());
        }
    }

    /**
     * Clears readiness for each roster member, then syncs the HUD of every player in the server's
     * player list so they see the reset.
     */
    public synchronized void resetAll(MinecraftServer server) {
        var session = MatchManager.get().session(server).orElse(null);
        if (session == null) {
            ReadySavedData.get(server).clear();
            return;
        }
        ReadySavedData.get(server).ensureMatch(session.id());
        for (var member : session.roster()) ReadySavedData.get(server).setReady(member.playerId(), false);
        for (ServerPlayer player : server.m_6846_().m_11314_()) HudSyncManager.get().syncNow(player);
    }

    // The counts do not depend on the player, so any roster member serves for the lookup.
    private ReadySnapshot aggregate(MinecraftServer server, MatchSession session) {
        UUID any = session.roster().stream().findFirst().map(MatchMember::playerId)
            .orElse(new UUID(0L, 0L));
        ReadySnapshot base = snapshot(server, session, any);
        // ready and canToggle are set to false and lockReason is emptied, because in the base
        // snapshot they describe whichever member was looked up, not the lobby.
        return new ReadySnapshot(false, false, base.readyCount(), base.connectedParticipants(),
            base.requiredReady(), base.autoStartEnabled(), "");
    }

    /**
     * Returns the first problem found, so this order decides which message the player sees. The
     * team check applies only to modes with at least two teams, the Convoy role check only to
     * modes ConvoyRules supports, and the class check only when the mode's equipment policy uses
     * classes. An empty string means the player may change readiness.
     */
    private String toggleProblem(MinecraftServer server, MatchSession session, MatchMember member, UUID playerId) {
        if (session.phase() != MatchPhase.WAITING) return "Готовность можно менять только во время ожидания";
        if (member == null || member.role() != MatchRole.PARTICIPANT) return "Сначала войдите в матч как участник";
        if (!member.connected()) return "Игрок не подключён";
        if (session.mode().teamCount() >= 2 && !member.team().playable()) return "Сначала выберите красную или синюю команду";
        if (ConvoyRules.supports(session.mode())
            && ConvoyClassManager.get().selected(server, playerId).isEmpty()) return "Сначала выберите роль Convoy через G";
        if (ModeEquipmentPolicies.resolve(session.mode()).usesClasses()
            && ClassManager.get().selected(server, playerId).isEmpty()) return "Сначала выберите класс через G";
        return "";
    }

    /**
     * Does nothing when the player is not ready, so no notice is sent. The action bar and HUD
     * update happen only if the player is found online.
     */
    private void setUnready(MinecraftServer server, UUID playerId, String message) {
        var data = ReadySavedData.get(server);
        if (!data.isReady(playerId)) return;
        data.setReady(playerId, false);
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player != null) {
            PlayerNotificationService.actionBar(player, "ready_reset", 60, 60, "§e" + message);
            HudSyncManager.get().syncNow(player);
        }
    }

    private void prune(MinecraftServer server, MatchSession session) {
        var data = ReadySavedData.get(server);
        data.ensureMatch(session.id());
        // readyPlayers returns a copy, so removing entries inside this loop does not disturb the
        // iteration.
        for (UUID playerId : data.readyPlayers()) {
            MatchMember member = session.member(playerId).orElse(null);
            if (member == null || member.role() != MatchRole.PARTICIPANT || !member.connected()) data.remove(playerId);
        }
    }

    /**
     * A private constructor keeps INSTANCE as the only instance.
     */
    private ReadyManager() {
    }
}
