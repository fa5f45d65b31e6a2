/*
 * Builds, stores and sends the data for the end-of-match results screen. capture collects several
 * inputs: the mode outcome, or the session's own scores when the mode reports none; per-player
 * combat stats; this match's class choices; mode objective metrics; and class performance totals.
 * It puts them into one immutable MatchResultsSnapshot, sorts the rows, and keeps the snapshot in
 * MatchResultsSavedData, which holds only one at a time. Both show overloads reuse the stored
 * snapshot when its match id equals the session's, capture otherwise, and then send it through
 * FenvanexZeroNetwork. Every public instance method is synchronized on the single shared instance,
 * so capture and show never interleave.
 */
package com.fenvanex.zero.results;

import com.fenvanex.zero.arena.ArenaRuntime;
import com.fenvanex.zero.arena.ArenaRuntimeRegistry;
import com.fenvanex.zero.combat.CombatPlayerStats;
import com.fenvanex.zero.combat.CombatSavedData;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.runtime.ModeManager;
import com.fenvanex.zero.mode.runtime.ModeOutcome;
import com.fenvanex.zero.mode.runtime.ModePlayerMetrics;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.playerclass.ClassPerformanceSavedData;
import com.fenvanex.zero.playerclass.ClassPerformanceState;
import com.fenvanex.zero.playerclass.PlayerClassDefinition;
import com.fenvanex.zero.playerclass.PlayerClassRegistry;
import com.fenvanex.zero.playerclass.PlayerClassSavedData;
import com.fenvanex.zero.playerclass.PlayerClassState;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MatchResultsManager {
    private static final MatchResultsManager INSTANCE = new MatchResultsManager();

    public static MatchResultsManager get() {
        return INSTANCE;
    }

    private MatchResultsManager() {
    }

    /**
     * Resolves the saved data up front; the snapshot it returns is discarded.
     */
    public synchronized void initialize(MinecraftServer server) {
        MatchResultsSavedData.get(server).snapshot();
    }

    /**
     * Returns the stored snapshot unchanged if it already belongs to this session, so stats that
     * change after the first capture for a match are not picked up. A capture for a different
     * match replaces whatever was stored.
     */
    public synchronized MatchResultsSnapshot capture(MinecraftServer server, MatchSession session) {
        MatchResultsSavedData saved = MatchResultsSavedData.get(server);
        Optional<MatchResultsSnapshot> existing = saved.snapshot()
                .filter(snapshot -> snapshot.matchId().equals(session.id()));
        if (existing.isPresent()) return existing.get();

        // Without a mode outcome, scoreWinner picks the winner, a draw means equal session scores,
        // and there is no MVP. For example, red 3 and blue 3 gives winner NONE and draw true.
        ModeOutcome outcome = ModeManager.get().outcome(server, session).orElse(null);
        MatchTeam winner = outcome == null ? scoreWinner(session) : outcome.winner();
        boolean draw = outcome == null ? session.redScore() == session.blueScore() : outcome.draw();
        UUID mvpId = outcome == null ? null : outcome.mvpPlayerId();
        String mvpName = outcome == null ? "" : outcome.mvpName();
        int redScore = outcome == null ? session.redScore() : outcome.redScore();
        int blueScore = outcome == null ? session.blueScore() : outcome.blueScore();

        // Indexes combat stats by player id so each roster member needs only one map lookup.
        Map<UUID, CombatPlayerStats> combat = new HashMap<>();
        for (CombatPlayerStats stats : CombatSavedData.get(server).players()) {
            combat.put(stats.playerId(), stats);
        }

        Map<UUID, PlayerClassState> classStates = new HashMap<>();
        for (PlayerClassState state : PlayerClassSavedData.get(server).states()) {
            // Only class states from this match count, so a player whose state comes from another
            // match shows class "—".
            if (state.matchId().equals(session.id())) {
                classStates.put(state.playerId(), state);
            }
        }

        List<ResultsPlayerRow> rows = new ArrayList<>();
        for (MatchMember member : session.roster()) {
            // Only PARTICIPANT members get a row; every other role is skipped.
            if (member.role() != MatchRole.PARTICIPANT) continue;
            // A participant with no combat record still gets a row, built from an empty stats
            // entry under their last known name.
            CombatPlayerStats stats = combat.getOrDefault(member.playerId(),
                    CombatPlayerStats.empty(member.playerId(), member.lastKnownName()));
            PlayerClassState classState = classStates.get(member.playerId());
            String classId = classState == null ? "" : classState.classId();
            // Uses the registry display name, else the raw class id, else "—" when no class was
            // chosen.
            String className = PlayerClassRegistry.get(classId)
                    .map(PlayerClassDefinition::displayName)
                    .orElse(classId.isBlank() ? "—" : classId);
            ModePlayerMetrics mode = ModeManager.get().playerMetrics(server, session, member.playerId());
            // A row is marked MVP only when its player id equals the outcome's MVP id; without an
            // outcome, no row is.
            rows.add(new ResultsPlayerRow(member.playerId(), member.lastKnownName(), member.team().commandName(),
                    classId, className, stats.kills(), stats.deaths(), stats.assists(), stats.headshots(),
                    stats.damage(), stats.accuracyPercent(), stats.bestStreak(), stats.longestKillDistance(),
                    mode.captures(), mode.neutralizations(), mode.defenses(), mode.objectiveSeconds(),
                    mode.objectiveKills(), mode.captureInterruptions(),
                    mvpId != null && mvpId.equals(member.playerId())));
        }

        // The runtime id selects the ranking rules; when the mode has no runtime, it falls back to
        // the session mode's type.
        String runtimeId = ModeManager.get().runtime(session).map(runtime -> runtime.runtimeId()).orElse(session.mode().type());
        // Rows group by team first: "red" is 0, "blue" is 1, and any other team string is 2.
        Comparator<ResultsPlayerRow> rowComparator = Comparator.comparingInt(row -> teamOrder(row.team()));
        // Within a team, domination ranks by captures, then neutralizations, objective seconds,
        // capture interruptions and objective kills, each highest first.
        if ("domination".equals(runtimeId)) {
            rowComparator = rowComparator
                    .thenComparing(Comparator.comparingInt(ResultsPlayerRow::captures).reversed())
                    .thenComparing(Comparator.comparingInt(ResultsPlayerRow::neutralizations).reversed())
                    .thenComparing(Comparator.comparingInt(ResultsPlayerRow::objectiveSeconds).reversed())
                    .thenComparing(Comparator.comparingInt(ResultsPlayerRow::captureInterruptions).reversed())
                    .thenComparing(Comparator.comparingInt(ResultsPlayerRow::objectiveKills).reversed());
        } else if ("search_destroy".equals(runtimeId)) {
            // Within a team, search_destroy ranks by defenses first, then captures, objective
            // seconds and objective kills, each highest first.
            rowComparator = rowComparator
                    .thenComparing(Comparator.comparingInt(ResultsPlayerRow::defenses).reversed())
                    .thenComparing(Comparator.comparingInt(ResultsPlayerRow::captures).reversed())
                    .thenComparing(Comparator.comparingInt(ResultsPlayerRow::objectiveSeconds).reversed())
                    .thenComparing(Comparator.comparingInt(ResultsPlayerRow::objectiveKills).reversed());
        }

        // Every mode ends with the same tie-breakers: kills, assists and damage in descending
        // order, then name ignoring case. In domination, a red player with 2 captures and 1 kill
        // sorts above a red player with 0 captures and 10 kills, because captures are compared
        // before kills.
        rows.sort(rowComparator
                .thenComparing(Comparator.comparingInt(ResultsPlayerRow::kills).reversed())
                .thenComparing(Comparator.comparingInt(ResultsPlayerRow::assists).reversed())
                .thenComparing(Comparator.comparingDouble(ResultsPlayerRow::damage).reversed())
                .thenComparing(ResultsPlayerRow::name, String.CASE_INSENSITIVE_ORDER));

        List<ResultsClassRow> classes = new ArrayList<>();
        // Class rows come from every stored class performance entry; they are not filtered by this
        // match id.
        for (ClassPerformanceState state : ClassPerformanceSavedData.get(server).values()) {
            String className = PlayerClassRegistry.get(state.classId())
                    .map(PlayerClassDefinition::displayName)
                    .orElse(state.classId());
            classes.add(new ResultsClassRow(state.classId(), className, state.selections(), state.spawns(),
                    state.kills(), state.deaths(), state.assists(), state.headshots(), state.damage()));
        }
        // Most kills first, ties broken by higher damage, then by class name ignoring case.
        classes.sort(Comparator
                .comparingInt(ResultsClassRow::kills).reversed()
                .thenComparing(Comparator.comparingDouble(ResultsClassRow::damage).reversed())
                .thenComparing(ResultsClassRow::className, String.CASE_INSENSITIVE_ORDER));

        ArenaRuntime runtime = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        // The map name is the arena's display name when that is set and not blank, otherwise the
        // session's map id.
        String mapName = runtime != null && runtime.metadata().displayName != null && !runtime.metadata().displayName.isBlank()
                ? runtime.metadata().displayName
                : session.mapId();
        String modeName = session.mode().displayName() == null || session.mode().displayName().isBlank()
                ? session.mode().id()
                : session.mode().displayName();
        // The display duration is floored at 20 ticks here and again by the snapshot constructor.
        // The finish reason is the outcome's, or the session's end reason when there is no
        // outcome.
        MatchResultsSnapshot snapshot = new MatchResultsSnapshot(session.id(), session.mapId(), mapName,
                session.mode().id(), modeName, runtimeId, winner.commandName(), draw, redScore, blueScore,
                outcome == null ? session.endReason() : outcome.finishReason(),
                mvpId, mvpName,
                Math.max(20, FenvanexZeroConfig.RESULTS_SCREEN_DURATION_TICKS.get()), rows, classes, Instant.now().toEpochMilli());
        // Overwrites the previous snapshot, so later snapshot() and show calls see this match.
        saved.set(snapshot);
        return snapshot;
    }

    /**
     * Sends to every connected roster member of any role whose player lookup is not null. Returns
     * false when nobody received it, for example when all members are disconnected.
     */
    public synchronized boolean show(MinecraftServer server, MatchSession session) {
        MatchResultsSnapshot snapshot = MatchResultsSavedData.get(server).snapshot()
                .filter(value -> value.matchId().equals(session.id()))
                .orElseGet(() -> capture(server, session));
        int sent = 0;
        for (MatchMember member : session.roster()) {
            if (!member.connected()) continue;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) continue;
            FenvanexZeroNetwork.sendResults(player, snapshot);
            sent++;
        }
        return sent > 0;
    }

    /**
     * Single-recipient variant; if the player has no server, it neither captures nor sends.
     */
    public synchronized void show(ServerPlayer player, MatchSession session) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        MatchResultsSnapshot snapshot = MatchResultsSavedData.get(server).snapshot()
                .filter(value -> value.matchId().equals(session.id()))
                .orElseGet(() -> capture(server, session));
        FenvanexZeroNetwork.sendResults(player, snapshot);
    }

    public synchronized Optional<MatchResultsSnapshot> snapshot(MinecraftServer server) {
        return MatchResultsSavedData.get(server).snapshot();
    }

    /**
     * After this, the next show for any match captures a fresh snapshot.
     */
    public synchronized void clear(MinecraftServer server) {
        MatchResultsSavedData.get(server).clear();
    }

    /**
     * Fallback winner taken from the raw session scores, NONE on a tie.
     */
    private static MatchTeam scoreWinner(MatchSession session) {
        if (session.redScore() > session.blueScore()) return MatchTeam.RED;
        if (session.blueScore() > session.redScore()) return MatchTeam.BLUE;
        return MatchTeam.NONE;
    }

    private static int teamOrder(String team) {
        return switch (team) {
            case "red" -> 0;
            case "blue" -> 1;
            default -> 2;
        };
    }
}
