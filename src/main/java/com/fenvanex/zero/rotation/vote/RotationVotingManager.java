/*
 * Runs one persisted map vote per match to pick the next rotation entry. openForResults takes
 * RotationManager's vote pool, samples up to three candidates with the pool's decision seed and
 * stores an OPEN session in RotationVoteSavedData. castVote records one ballot per participant,
 * and tick, initialize or castVote close the vote once closesAt has passed. close re-checks the
 * candidates under the session's relaxation, picks and commits a winner through RotationVoteRules
 * and RotationManager, or cancels and falls back to the server's own selection. Each state change
 * is written back to saved data and sent to connected roster members as a snapshot built for each
 * viewer; public methods synchronize on the singleton.
 */
package com.fenvanex.zero.rotation.vote;

import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.data.definition.RotationDefinition;
import com.fenvanex.zero.map.metadata.MapMetadata;
import com.fenvanex.zero.map.metadata.MapMetadataStore;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.rotation.RotationCandidateEvaluation;
import com.fenvanex.zero.rotation.RotationHistoryEntry;
import com.fenvanex.zero.rotation.RotationManager;
import com.fenvanex.zero.rotation.RotationOutcome;
import com.fenvanex.zero.rotation.RotationPendingSelection;
import com.fenvanex.zero.rotation.RotationRelaxation;
import com.fenvanex.zero.rotation.RotationSavedData;
import com.fenvanex.zero.rotation.RotationSelectionResult;
import com.fenvanex.zero.rotation.RotationVotePool;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class RotationVotingManager {

    /**
     * The single shared instance; the private constructor keeps callers from making another.
     */
    private static final RotationVotingManager INSTANCE = new RotationVotingManager();
    /**
     * Hard cap on shown cards, applied over the rotation's own candidateCount.
     */
    private static final int MAX_VISIBLE_CANDIDATES = 3;
    /**
     * How many of the latest completed history entries are scanned to count a candidate's recent
     * appearances.
     */
    private static final int RECENT_FREQUENCY_WINDOW = 20;

    public static RotationVotingManager get() {
        return INSTANCE;
    }

    /**
     * Restores state after a restart: a stored vote is dropped when there is no current match or
     * it belongs to a different match, and an OPEN vote whose deadline passed while the server was
     * down is closed straight away.
     */
    public synchronized void initialize(MinecraftServer server) {
        RotationVoteSavedData data = RotationVoteSavedData.get(server);
        RotationVoteSession session = data.session().orElse(null);
        if (session == null) return;

        MatchSession match = MatchManager.get().session(server).orElse(null);
        if (match == null || session.matchId() == null || !session.matchId().equals(match.id())) {
            data.clear();
            return;
        }

        if (session.status() == RotationVoteStatus.OPEN && now() >= session.closesAt()) {
            close(server, "time_expired");
        }
    }

    /**
     * Does nothing; the session stays in RotationVoteSavedData, and initialize picks it up again.
     */
    public synchronized void shutdown(MinecraftServer server) {
    }

    /**
     * Only resends an open vote to clients; candidates are not rebuilt here, and their validity is
     * checked again only in close.
     */
    public synchronized void onDataReload(MinecraftServer server) {
        RotationVoteSession session = RotationVoteSavedData.get(server).session().orElse(null);
        if (session == null || session.status() != RotationVoteStatus.OPEN) return;

        broadcast(server, session, "Данные карт обновлены");
    }

    /**
     * Closes on wall-clock time, not tick count, once now reaches closesAt; votes that are closed
     * or cancelled are left alone.
     */
    public synchronized void tick(MinecraftServer server) {
        RotationVoteSession session = RotationVoteSavedData.get(server).session().orElse(null);
        if (session != null && session.status() == RotationVoteStatus.OPEN && now() >= session.closesAt()) {
            close(server, "time_expired");
        }
    }

    /**
     * Returns true when a vote for this match already exists, a new vote opened, or a single
     * candidate was committed; false when the rotation is disabled, the pool is unavailable,
     * sampling yields nothing or the commit fails.
     */
    public synchronized boolean openForResults(MinecraftServer server,
                                               MatchSession match,
                                               RotationDefinition rotation,
                                               int playerCount) {
        if (server == null || match == null || rotation == null || !rotation.enabled()) return false;

        RotationVoteSavedData data = RotationVoteSavedData.get(server);
        RotationVoteSession existing = data.session().orElse(null);
        // Repeated calls for the same match only rebroadcast, so the vote is never reopened or
        // resampled.
        if (existing != null && match.id().equals(existing.matchId())) {
            // A vote for this match already exists; resend its current state.
            broadcast(server, existing, existing.status() == RotationVoteStatus.OPEN
                    ? "Голосование продолжается"
                    : existing.closeReason());
            return true;
        }

        // Any vote left from another match is discarded before a new pool is prepared, so failures
        // below leave no session stored.
        data.clear();
        RotationVotePool pool = RotationManager.get().prepareVote(server, playerCount);
        if (!pool.available()) return false;

        List<RotationVoteCandidate> all = pool.candidates().stream()
                .map(candidate -> toVoteCandidate(server, candidate))
                .toList();
        // Clamped to one through three: candidateCount 0 gives 1, 2 gives 2 and 5 gives 3.
        int requested = Math.min(MAX_VISIBLE_CANDIDATES, Math.max(1, rotation.candidateCount()));
        // The pool's decision seed is stored on the session too and later serves as the tie-break
        // seed in close.
        List<RotationVoteCandidate> candidates = RotationVoteRules.sample(all, requested, pool.decisionSeed());
        if (candidates.isEmpty()) return false;

        long openedAt = now();
        // Converts ticks at 50 ms each with a three-second floor: 600 ticks give 30000 ms, while
        // 20 ticks give 1000 ms, which is raised to 3000.
        long durationMillis = Math.max(3_000L, FenvanexZeroConfig.ROTATION_VOTE_DURATION_TICKS.get() * 50L);
        RotationVoteSession vote = new RotationVoteSession(UUID.randomUUID(), match.id(), rotation.id(), candidates,
                Map.of(), openedAt, openedAt + durationMillis, pool.decisionSeed(), pool.relaxation(),
                RotationVoteStatus.OPEN, null, "");

        // With one candidate there is nothing to vote on: it is committed at once and stored as
        // CLOSED with zero votes; if the commit returns null, nothing is stored and the call
        // returns false.
        if (candidates.size() == 1) {
            RotationVoteCandidate only = candidates.get(0);
            RotationPendingSelection pending = RotationManager.get().commitVoteWinner(
                    server, only.candidate(), playerCount, pool.decisionSeed(), pool.relaxation(), match.id());
            if (pending == null) return false;

            RotationVoteSession closed = vote.close(RotationVoteStatus.CLOSED, only.candidate(), "single_candidate");
            data.set(closed);
            announceWinner(server, only, 0, "Единственный доступный кандидат");
            broadcast(server, closed, "Единственный доступный кандидат выбран автоматически");
            return true;
        }

        // The OPEN session must be saved before broadcasting, because snapshots and later castVote
        // calls read it back from saved data.
        data.set(vote);
        PlayerNotificationService.serverActionBar(server, "rotation_vote_open", 80, 80,
                "§eНачалось голосование за следующую карту §8(§f" + candidates.size() + " кандидата§8)");
        broadcast(server, vote, "Выберите следующую карту");
        return true;
    }

    /**
     * Returns true when the ballot was recorded or repeats the player's current choice, and false
     * for a closed or expired vote, an unknown key or a voter who is not eligible.
     */
    public synchronized boolean castVote(ServerPlayer player, String candidateKey) {
        if (player == null || player.m_20194_() == null) return false;
        MinecraftServer server = player.m_20194_();
        RotationVoteSavedData data = RotationVoteSavedData.get(server);
        RotationVoteSession session = data.session().orElse(null);
        if (session == null || session.status() != RotationVoteStatus.OPEN) {
            notifyVote(player, "§cГолосование уже завершено");
            return false;
        }
        // A ballot arriving after the deadline but before tick runs closes the vote and is
        // rejected instead of counted.
        if (now() >= session.closesAt()) {
            close(server, "time_expired");
            return false;
        }

        // Keys are trimmed and lower-cased with Locale.ROOT, so " Dust " and "dust" name the same
        // key.
        String key = candidateKey == null ? "" : candidateKey.trim().toLowerCase(Locale.ROOT);
        if (!session.containsCandidate(key)) {
            notifyVote(player, "§cЭта карта не участвует в текущем голосовании");
            return false;
        }
        // Only members of the vote's own match with the PARTICIPANT role may vote.
        if (!eligible(server, session, player.m_20148_())) {
            notifyVote(player, "§cНаблюдатели и посторонние игроки не голосуют");
            return false;
        }
        // Repeating the same choice succeeds without saving or broadcasting; picking another
        // candidate replaces the earlier ballot, since votes are keyed by player id.
        if (key.equals(session.votes().get(player.m_20148_()))) {
            notifyVote(player, "§7Этот голос уже учтён");
            return true;
        }

        RotationVoteSession changed = session.withVote(player.m_20148_(), key);
        data.set(changed);
        // The lookup only supplies the map name for the voter's confirmation message.
        RotationVoteCandidate selected = changed.candidates().stream()
                .filter(candidate -> candidate.candidate().key().equals(key))
                .findFirst()
                .orElse(null);
        if (selected != null) {
            notifyVote(player, "§aГолос принят: §f" + selected.mapName());
        }
        broadcast(server, changed, "Голос принят");
        return true;
    }

    /**
     * Returns false when there is no OPEN vote; otherwise returns true for a committed winner, or
     * the fallback's success when the vote is cancelled.
     */
    public synchronized boolean close(MinecraftServer server, String reason) {
        RotationVoteSavedData data = RotationVoteSavedData.get(server);
        RotationVoteSession session = data.session().orElse(null);
        if (session == null || session.status() != RotationVoteStatus.OPEN) return false;

        // Candidates are evaluated again at the current player count, since limits and cooldowns
        // may have changed since the vote opened.
        int playerCount = RotationManager.get().currentPlayerCount(server);
        Map<String, RotationCandidateEvaluation> valid = new LinkedHashMap<>();
        for (RotationCandidateEvaluation evaluation : RotationManager.get().evaluate(server, playerCount)) {
            // The session's relaxation sets both flags: the first is true for anything but STRICT,
            // the second only for COOLDOWN_RELAXED.
            if (evaluation.eligible(session.relaxation() != RotationRelaxation.STRICT,
                    session.relaxation() == RotationRelaxation.COOLDOWN_RELAXED)) {
                valid.put(evaluation.candidate().key(), evaluation);
            }
        }

        // Keeps the session's order and drops candidates that are no longer eligible; ballots for
        // them still sit in the tally but cannot win.
        List<RotationVoteCandidate> available = session.candidates().stream()
                .filter(candidate -> valid.containsKey(candidate.candidate().key()))
                .toList();
        Map<String, Integer> tally = tally(session);
        RotationVoteCandidate winner = RotationVoteRules.winner(available, tally, session.tieBreakSeed());
        RotationPendingSelection pending = winner == null ? null
                : RotationManager.get().commitVoteWinner(server, winner.candidate(), playerCount,
                        session.tieBreakSeed(), session.relaxation(), session.matchId());
        // No eligible winner or a failed commit cancels the vote, with a blank reason becoming
        // no_eligible_candidate, and asks RotationManager for a server-side fallback.
        if (winner == null || pending == null) {
            RotationVoteSession cancelled = session.close(RotationVoteStatus.CANCELLED, null,
                    reason == null || reason.isBlank() ? "no_eligible_candidate" : reason);
            data.set(cancelled);
            RotationSelectionResult fallback = RotationManager.get().selectNext(server, playerCount, session.matchId(), false);
            if (fallback.success()) announceFallbackSelection(server, fallback.selection(), playerCount);
            broadcast(server, cancelled, fallback.success()
                    ? "Голосование отменено; применён серверный резервный выбор"
                    : "Голосование отменено: нет доступной карты");
            // The result reports whether the fallback found a map, not whether the vote itself
            // succeeded.
            return fallback.success();
        }

        RotationVoteSession closed = session.close(RotationVoteStatus.CLOSED, winner.candidate(),
                reason == null ? "closed" : reason);
        data.set(closed);
        // Vote count and tie flag are shown only in the announcement; tiedAtTop looks only at the
        // still-available candidates.
        int winnerVotes = tally.getOrDefault(winner.candidate().key(), 0);
        announceWinner(server, winner, winnerVotes, tiedAtTop(available, tally)
                ? "Ничья разрешена весом и seed"
                : "Победитель голосования");
        broadcast(server, closed, "Голосование завершено");
        return true;
    }

    /**
     * Returns true whenever an open vote was cancelled, whatever the fallback outcome; a blank
     * reason becomes cancelled_by_admin.
     */
    public synchronized boolean cancel(MinecraftServer server, String reason, boolean chooseFallback) {
        RotationVoteSavedData data = RotationVoteSavedData.get(server);
        RotationVoteSession session = data.session().orElse(null);
        if (session == null || session.status() != RotationVoteStatus.OPEN) return false;

        RotationVoteSession cancelled = session.close(RotationVoteStatus.CANCELLED, null,
                reason == null || reason.isBlank() ? "cancelled_by_admin" : reason);
        data.set(cancelled);

        if (chooseFallback) {
            int playerCount = RotationManager.get().currentPlayerCount(server);
            RotationSelectionResult fallback = RotationManager.get()
                    .selectNext(server, playerCount, session.matchId(), false);
            if (fallback.success()) announceFallbackSelection(server, fallback.selection(), playerCount);
        }

        broadcast(server, cancelled, "Голосование отменено администратором");
        return true;
    }

    /**
     * Removes the stored session without telling clients.
     */
    public synchronized void clear(MinecraftServer server) {
        RotationVoteSavedData.get(server).clear();
    }

    /**
     * Sends one player the current state with no message, for any status, including closed or
     * cancelled votes.
     */
    public synchronized void sendTo(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return;
        RotationVoteSession session = RotationVoteSavedData.get(player.m_20194_()).session().orElse(null);
        if (session == null) return;
        FenvanexZeroNetwork.sendRotationVote(player, snapshot(player.m_20194_(), session, player.m_20148_(), ""));
    }

    public synchronized RotationVoteSession session(MinecraftServer server) {
        return RotationVoteSavedData.get(server).session().orElse(null);
    }

    /**
     * Sends nothing unless the vote belongs to the current match; each connected roster member
     * gets their own snapshot, since eligibility and own ballot differ per viewer, and members
     * missing from the player list are skipped.
     */
    private void broadcast(MinecraftServer server, RotationVoteSession session, String message) {
        MatchSession match = MatchManager.get().session(server).orElse(null);
        if (match == null || session.matchId() == null || !session.matchId().equals(match.id())) return;
        for (MatchMember member : match.roster()) {
            if (!member.connected()) continue;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player != null) {
                FenvanexZeroNetwork.sendRotationVote(player, snapshot(server, session, player.m_20148_(), message));
            }
        }
    }

    /**
     * The ballot total is votes().size(), so it also counts ballots whose keys are absent from the
     * tally.
     */
    private RotationVoteSnapshot snapshot(MinecraftServer server,
                                          RotationVoteSession session,
                                          UUID viewer,
                                          String message) {
        Map<String, Integer> tally = tally(session);
        List<RotationVoteCard> cards = session.candidates().stream()
                .map(candidate -> new RotationVoteCard(
                        candidate.candidate(),
                        candidate.mapName(),
                        candidate.modeName(),
                        candidate.effectiveWeight(),
                        candidate.minimumPlayers(),
                        candidate.maximumPlayers(),
                        candidate.tags(),
                        candidate.recentAppearances(),
                        candidate.matchesSinceLast(),
                        tally.getOrDefault(candidate.candidate().key(), 0)))
                .toList();
        String winner = session.winner() == null ? "" : session.winner().key();
        return new RotationVoteSnapshot(session.voteId(), session.matchId(), session.rotationId(), session.status(),
                session.openedAt(), session.closesAt(), session.tieBreakSeed(), cards, session.votes().size(),
                eligible(server, session, viewer), session.votes().getOrDefault(viewer, ""), winner, message);
    }

    /**
     * Same match check as broadcast, then the member's role must be PARTICIPANT; unknown players
     * are not eligible.
     */
    private boolean eligible(MinecraftServer server, RotationVoteSession vote, UUID playerId) {
        MatchSession match = MatchManager.get().session(server).orElse(null);
        if (match == null || vote.matchId() == null || !vote.matchId().equals(match.id())) return false;
        MatchMember member = match.member(playerId).orElse(null);
        return member != null && member.role() == MatchRole.PARTICIPANT;
    }

    /**
     * Every candidate starts at zero in session order, and ballots for other keys are ignored:
     * candidates a, b, c with ballots a, a, c give a=2, b=0, c=1.
     */
    private static Map<String, Integer> tally(RotationVoteSession session) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (RotationVoteCandidate candidate : session.candidates()) {
            result.put(candidate.candidate().key(), 0);
        }
        for (String key : session.votes().values()) {
            if (result.containsKey(key)) result.put(key, result.get(key) + 1);
        }
        return result;
    }

    /**
     * True when more than one candidate shares the highest count: a=2, b=2, c=0 is a tie; an empty
     * list gives highest 0 and a count of 0, so false.
     */
    private static boolean tiedAtTop(List<RotationVoteCandidate> candidates, Map<String, Integer> tally) {
        int highest = candidates.stream()
                .mapToInt(value -> tally.getOrDefault(value.candidate().key(), 0))
                .max()
                .orElse(0);
        return candidates.stream()
                .filter(value -> tally.getOrDefault(value.candidate().key(), 0) == highest)
                .count() > 1L;
    }

    /**
     * Adds metadata tags and recent-play figures from completed rotation history to each evaluated
     * pool candidate.
     */
    private RotationVoteCandidate toVoteCandidate(MinecraftServer server,
                                                  RotationCandidateEvaluation evaluation) {
        MapMetadata metadata = MapMetadataStore.read(evaluation.candidate().mapId()).orElse(null);
        List<String> tags = metadata == null || metadata.tags == null ? List.of() : metadata.tags;
        // Only COMPLETED entries count, and the end of the list is treated as the most recent.
        List<RotationHistoryEntry> completed = RotationSavedData.get(server).history().stream()
                .filter(entry -> entry.outcome() == RotationOutcome.COMPLETED)
                .toList();
        // With 35 completed entries the scan starts at index 15, covering the last 20.
        int start = Math.max(0, completed.size() - RECENT_FREQUENCY_WINDOW);
        int recent = 0;
        for (int index = start; index < completed.size(); index++) {
            if (completed.get(index).candidate().key().equals(evaluation.candidate().key())) recent++;
        }
        // sinceLast counts completed entries after the latest match: 0 if the last entry matches,
        // 2 if it is third from the end, and -1 if it never appears.
        int sinceLast = -1;
        int distance = 0;
        for (int index = completed.size() - 1; index >= 0; index--) {
            if (completed.get(index).candidate().key().equals(evaluation.candidate().key())) {
                sinceLast = distance;
                break;
            }
            distance++;
        }
        return new RotationVoteCandidate(
                evaluation.candidate(),
                evaluation.mapName(),
                evaluation.modeName(),
                evaluation.effectiveWeight(),
                evaluation.minimumPlayers(),
                evaluation.maximumPlayers(),
                tags,
                recent,
                sinceLast);
    }

    /**
     * Looks the fallback up again to get display names, falling back to the raw map and mode ids
     * when the evaluation no longer lists it.
     */
    private void announceFallbackSelection(MinecraftServer server,
                                           RotationPendingSelection selection,
                                           int playerCount) {
        RotationCandidateEvaluation evaluation = RotationManager.get().evaluate(server, playerCount).stream()
                .filter(value -> value.candidate().key().equals(selection.candidate().key()))
                .findFirst()
                .orElse(null);
        String mapName = evaluation == null ? selection.candidate().mapId() : evaluation.mapName();
        String modeName = evaluation == null ? selection.candidate().modeId() : evaluation.modeName();
        PlayerNotificationService.serverActionBar(server, "rotation_fallback", 80, 100,
                "§fРезервная следующая карта: §e" + mapName + " §8| §fрежим: §b" + modeName);
    }

    /**
     * The message shows map, mode, vote count and the reason text given by the caller.
     */
    private void announceWinner(MinecraftServer server,
                                RotationVoteCandidate winner,
                                int votes,
                                String reason) {
        PlayerNotificationService.serverActionBar(server, "rotation_vote_winner", 80, 100,
                "§fСледующая карта: §e" + winner.mapName()
                        + " §8| §fрежим: §b" + winner.modeName()
                        + " §8| §fголосов: §a" + votes
                        + " §8(§7" + reason + "§8)");
    }

    /**
     * Short action-bar feedback to one player, all under the rotation_vote key.
     */
    private static void notifyVote(ServerPlayer player, String message) {
        PlayerNotificationService.actionBar(player, "rotation_vote", 60, 50, message);
    }

    /**
     * Epoch milliseconds are stored in openedAt and closesAt, so deadlines still hold across
     * restarts.
     */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    /**
     * Private so that get() remains the only way in.
     */
    private RotationVotingManager() {
    }
}
