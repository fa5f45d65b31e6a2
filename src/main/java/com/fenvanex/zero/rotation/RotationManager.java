/*
 * Chooses the next map and game-mode pairing from the active rotation and keeps one pending choice
 * in per-server saved data between matches. Each decision expands the rotation into candidates and
 * checks each one against map files, mode definitions, player ranges, skips, quarantine, recent
 * history and cooldowns. It then picks from the strictest non-empty pool using the rotation's
 * strategy and a seed built from server state and saved counters. onResults records a finished
 * match, then either hands off to the voting manager or selects and announces a pending choice;
 * prepareVote and commitVoteWinner form the vote path. Per-map file audits are cached in memory,
 * checked against file signatures, and cleared on initialize, shutdown and data reload.
 */
package com.fenvanex.zero.rotation;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.data.FenvanexDataSnapshot;
import com.fenvanex.zero.data.definition.GameModeDefinition;
import com.fenvanex.zero.data.definition.RotationDefinition;
import com.fenvanex.zero.data.definition.RotationEntryDefinition;
import com.fenvanex.zero.data.definition.RotationMapDefinition;
import com.fenvanex.zero.map.marker.MapMarkerStore;
import com.fenvanex.zero.map.marker.MarkerValidationResult;
import com.fenvanex.zero.map.metadata.MapMetadata;
import com.fenvanex.zero.map.metadata.MapMetadataStore;
import com.fenvanex.zero.map.metadata.MapMetadataValidationResult;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.fenvanex.zero.map.snapshot.SnapshotValidationResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapStore;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapValidationResult;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.rotation.vote.RotationVotingManager;
import com.fenvanex.zero.spawn.ConvoySpawnMarkerRules;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class RotationManager {
    private static final RotationManager INSTANCE = new RotationManager();
    /**
     * Added to the current completed-match index to give a quarantine's expiry: at index 10, a
     * load failure quarantines the candidate until completed match 13.
     */
    private static final int AUTOMATIC_QUARANTINE_MATCHES = 3;

    /**
     * Audit results keyed by normalized map id, each stored with the file signature it was built
     * from; auditMap reuses an entry only while that signature still matches.
     */
    private final Map<String, CachedMapAudit> auditCache = new HashMap<>();

    public static RotationManager get() {
        return INSTANCE;
    }

    /**
     * Drops expired quarantines and makes sure an enabled rotation is marked active before any
     * selection runs. A pending choice saved before a restart is kept and only logged, so the next
     * selectNext with reusePending can still return it.
     */
    public synchronized void initialize(MinecraftServer server) {
        auditCache.clear();
        RotationSavedData data = RotationSavedData.get(server);
        data.pruneQuarantine();
        ensureActiveRotation(data, FenvanexDataRegistry.snapshot());
        data.pending().ifPresent(selection -> FenvanexZero.LOGGER.info(
                "Recovered pending rotation candidate {} from seed {}",
                selection.candidate().key(), selection.decisionSeed()));
    }

    /**
     * Only the in-memory audit cache is dropped; saved rotation data is left as it is.
     */
    public synchronized void shutdown(MinecraftServer server) {
        auditCache.clear();
    }

    /**
     * Definitions may have changed, so audits are discarded and the active rotation is rechecked.
     * The pending choice is read before the voting manager handles the reload. It is then
     * re-evaluated at the current player count and cleared if it no longer qualifies at the
     * relaxation level it was chosen with.
     */
    public synchronized void onDataReload(MinecraftServer server) {
        auditCache.clear();
        RotationSavedData data = RotationSavedData.get(server);
        ensureActiveRotation(data, FenvanexDataRegistry.snapshot());
        RotationPendingSelection pending = data.pending().orElse(null);
        RotationVotingManager.get().onDataReload(server);
        if (pending != null && !pendingStillEligible(server, pending, currentPlayerCount(server))) {
            FenvanexZero.LOGGER.warn("Clearing unavailable pending rotation candidate {} after data reload",
                    pending.candidate().key());
            data.clearPending();
        }
    }

    /**
     * Returns the saved active rotation while it is still defined and enabled; otherwise it
     * switches the saved id to the first enabled rotation by id, or to an empty id, as a side
     * effect.
     */
    public synchronized Optional<RotationDefinition> activeRotation(MinecraftServer server) {
        FenvanexDataSnapshot snapshot = FenvanexDataRegistry.snapshot();
        RotationSavedData data = RotationSavedData.get(server);
        return ensureActiveRotation(data, snapshot);
    }

    /**
     * The id is trimmed and lower-cased before lookup. An unknown or disabled rotation returns
     * false and changes nothing. On success any open vote is cancelled first, then the pending
     * choice, the skip list and the vote state are reset, so the next decision starts fresh in the
     * new rotation.
     */
    public synchronized boolean useRotation(MinecraftServer server, String rawRotationId) {
        String rotationId = normalize(rawRotationId);
        RotationDefinition definition = FenvanexDataRegistry.snapshot().rotations().get(rotationId);
        if (definition == null || !definition.enabled()) {
            return false;
        }
        RotationVotingManager.get().cancel(server, "rotation_changed", false);
        RotationSavedData data = RotationSavedData.get(server);
        data.setActiveRotationId(rotationId);
        data.clearPending();
        data.clearRejectedCandidates();
        RotationVotingManager.get().clear(server);
        return true;
    }

    /**
     * Negative player counts are treated as zero; with no enabled rotation the result is an empty
     * list.
     */
    public synchronized List<RotationCandidateEvaluation> evaluate(MinecraftServer server, int playerCount) {
        RotationDefinition rotation = activeRotation(server).orElse(null);
        if (rotation == null) {
            return List.of();
        }
        return evaluate(server, rotation, Math.max(0, playerCount));
    }

    /**
     * With reusePending set and a saved pending choice that still qualifies, that choice is
     * returned unchanged together with fresh evaluations. Otherwise a stale pending choice is
     * dropped, and a new one is chosen, saved and returned, tagged with sourceMatchId. Failures
     * return the evaluations so callers can show why nothing qualified.
     */
    public synchronized RotationSelectionResult selectNext(MinecraftServer server, int playerCount,
                                                           UUID sourceMatchId, boolean reusePending) {
        RotationSavedData data = RotationSavedData.get(server);
        RotationDefinition rotation = activeRotation(server).orElse(null);
        if (rotation == null) {
            return RotationSelectionResult.failure("No enabled rotation is available", List.of());
        }
        RotationPendingSelection pending = data.pending().orElse(null);
        int safePlayerCount = Math.max(0, playerCount);
        if (reusePending && pending != null && pendingStillEligible(server, pending, safePlayerCount)) {
            return RotationSelectionResult.success(pending, evaluate(server, rotation, safePlayerCount));
        }
        if (pending != null) {
            data.clearPending();
        }

        // Evaluate every candidate, then keep only the strictest relaxation level that still has
        // at least one candidate (see choosePool).
        List<RotationCandidateEvaluation> evaluations = evaluate(server, rotation, safePlayerCount);
        SelectionPool pool = choosePool(evaluations);
        if (pool.candidates().isEmpty() && !data.rejectedCandidateKeys().isEmpty()) {
            // Skips only apply to the current decision cycle. When they leave
            // no playable candidate, clear them and evaluate again.
            data.clearRejectedCandidates();
            evaluations = evaluate(server, rotation, safePlayerCount);
            pool = choosePool(evaluations);
        }
        if (pool.candidates().isEmpty()) {
            return RotationSelectionResult.failure(
                    "No compatible map + mode candidates are available", evaluations);
        }

        // Each decision uses up a new sequence number, so two decisions at the same
        // completed-match index still get different seeds.
        long sequence = data.nextDecisionSequence();
        long seed = decisionSeed(server, rotation.id(),
                data.completedMatchIndex(), sequence);
        // An unrecognised or missing strategy name falls back to weighted selection.
        RotationStrategy strategy = RotationStrategy.parse(rotation.strategy())
                .orElse(RotationStrategy.WEIGHTED);
        // Under the RANDOM mode policy this narrows the pool to one mode per map before the
        // strategy runs; other policies pass the pool through unchanged.
        List<RotationCandidateEvaluation> selectionCandidates = selectionCandidates(
                rotation, pool.candidates(), seed);
        RotationCandidateEvaluation selected = selectByStrategy(data, rotation, strategy,
                selectionCandidates, seed);
        if (selected == null) {
            return RotationSelectionResult.failure(
                    "The rotation strategy could not choose a candidate", evaluations);
        }

        // The effective weight, seed, time and relaxation level are stored with the choice so
        // pendingStillEligible can recheck it at the same level and onResults can carry the seed
        // into history.
        RotationPendingSelection selection = new RotationPendingSelection(
                rotation.id(), selected.candidate(), strategy.id(), safePlayerCount,
                selected.effectiveWeight(), seed, now(), pool.relaxation(), sourceMatchId);
        data.setPending(selection);
        return RotationSelectionResult.success(selection, evaluations);
    }

    /**
     * Builds the candidate list for a map vote without choosing a winner. An empty rotation id in
     * the result marks the no-rotation case, and a seed of 0 comes back whenever there is nothing
     * to vote on.
     */
    public synchronized RotationVotePool prepareVote(MinecraftServer server, int playerCount) {
        RotationSavedData data = RotationSavedData.get(server);
        RotationDefinition rotation = activeRotation(server).orElse(null);
        if (rotation == null) {
            return new RotationVotePool("", Math.max(0, playerCount), 0L,
                    RotationRelaxation.STRICT, List.of());
        }
        // Any earlier pending choice is discarded so it cannot be reused while the vote is
        // running.
        data.clearPending();
        int safePlayerCount = Math.max(0, playerCount);
        List<RotationCandidateEvaluation> evaluations = evaluate(server, rotation, safePlayerCount);
        SelectionPool pool = choosePool(evaluations);
        // Same retry as in selectNext: skips that leave nothing playable are cleared and the
        // rotation is evaluated again.
        if (pool.candidates().isEmpty() && !data.rejectedCandidateKeys().isEmpty()) {
            data.clearRejectedCandidates();
            evaluations = evaluate(server, rotation, safePlayerCount);
            pool = choosePool(evaluations);
        }
        if (pool.candidates().isEmpty()) {
            return new RotationVotePool(rotation.id(), safePlayerCount, 0L,
                    pool.relaxation(), List.of());
        }
        long sequence = data.nextDecisionSequence();
        long seed = decisionSeed(server, rotation.id(), data.completedMatchIndex(), sequence);
        return new RotationVotePool(rotation.id(), safePlayerCount, seed, pool.relaxation(),
                selectionCandidates(rotation, pool.candidates(), seed));
    }

    /**
     * The voted candidate is re-evaluated rather than taken from the vote pool, since data or the
     * player count may have changed during voting. Returns null without touching saved data if the
     * candidate is null, no rotation is active, or it no longer qualifies. Otherwise it saves and
     * returns a pending entry tagged with the VOTE strategy and the vote's seed.
     */
    public synchronized RotationPendingSelection commitVoteWinner(
            MinecraftServer server, RotationCandidate candidate, int playerCount,
            long decisionSeed, RotationRelaxation relaxation, UUID sourceMatchId) {
        if (candidate == null) {
            return null;
        }
        RotationDefinition rotation = activeRotation(server).orElse(null);
        if (rotation == null) {
            return null;
        }
        RotationCandidateEvaluation evaluation = evaluate(server, rotation, Math.max(0, playerCount)).stream()
                .filter(value -> value.candidate().key().equals(candidate.key()))
                .filter(value -> value.eligible(relaxation != RotationRelaxation.STRICT,
                        relaxation == RotationRelaxation.COOLDOWN_RELAXED))
                .findFirst()
                .orElse(null);
        if (evaluation == null) {
            return null;
        }
        RotationPendingSelection selection = new RotationPendingSelection(
                rotation.id(), evaluation.candidate(), RotationStrategy.VOTE.id(),
                Math.max(0, playerCount), evaluation.effectiveWeight(), decisionSeed,
                now(), relaxation, sourceMatchId);
        RotationSavedData.get(server).setPending(selection);
        return selection;
    }

    /**
     * With nothing pending this is just a fresh selection. Otherwise the pending pair is logged as
     * ADMIN_SKIPPED, added to the skip list so evaluation blocks it for this decision cycle, and a
     * replacement is chosen. If the skip list leaves nothing playable, selectNext clears it and
     * evaluates again.
     */
    public synchronized RotationSelectionResult skipPending(MinecraftServer server, int playerCount) {
        RotationSavedData data = RotationSavedData.get(server);
        RotationPendingSelection pending = data.pending().orElse(null);
        if (pending == null) {
            return selectNext(server, playerCount, null, false);
        }
        // The skipped entry has no match id and keeps the pending choice's own selection time,
        // player count and seed.
        data.addHistory(new RotationHistoryEntry(
                data.nextHistorySequence(), data.completedMatchIndex(), null,
                pending.candidate(), pending.playerCount(), RotationOutcome.ADMIN_SKIPPED,
                "admin_skipped", pending.selectedAt(), now(), pending.decisionSeed()));
        data.rejectCandidate(pending.candidate());
        data.clearPending();
        return selectNext(server, playerCount, null, false);
    }

    /**
     * Runs when a match reaches results. A session id already present in history is ignored, so
     * repeated calls for one match record it only once and do not trigger a second selection.
     */
    public synchronized void onResults(MinecraftServer server, MatchSession session) {
        if (session == null) {
            return;
        }
        RotationSavedData data = RotationSavedData.get(server);
        if (data.alreadyRecorded(session.id())) {
            return;
        }
        RotationPendingSelection previousPending = data.pending().orElse(null);
        // The pending seed goes into history only when the match actually played the pending map
        // and mode; otherwise 0 is recorded.
        long priorDecisionSeed = previousPending != null
                && previousPending.candidate().mapId().equals(session.mapId())
                && previousPending.candidate().modeId().equals(session.mode().id())
                ? previousPending.decisionSeed()
                : 0L;
        data.beginNewMatchCycle();
        RotationOutcome outcome = RotationOutcome.fromFinishReason(session.endReason());
        // Only a COMPLETED outcome moves the index forward: with the saved index at 7, a completed
        // match is recorded as 8 and any other outcome as 7.
        long completedIndex = outcome == RotationOutcome.COMPLETED
                ? data.completedMatchIndex() + 1L
                : data.completedMatchIndex();
        data.addHistory(new RotationHistoryEntry(
                data.nextHistorySequence(), completedIndex, session.id(),
                new RotationCandidate(session.mapId(), session.mode().id()),
                Math.toIntExact(Math.min(Integer.MAX_VALUE, session.participantCount())),
                outcome, session.endReason(), session.createdAt(), now(), priorDecisionSeed));
        data.pruneQuarantine();

        // Without an enabled rotation the match is still recorded, but nothing is chosen for the
        // next one.
        if (activeRotation(server).isEmpty()) {
            FenvanexZero.LOGGER.info(
                    "Match {} entered results without an enabled rotation; history was recorded without selecting a next map",
                    session.id());
            return;
        }

        int playerCount = currentPlayerCount(server);
        RotationDefinition active = activeRotation(server).orElse(null);
        // A vote rotation first tries to open a vote and returns if that works. If the vote fails,
        // control falls through to normal selection, where selectByStrategy treats VOTE like
        // WEIGHTED.
        if (active != null
                && RotationStrategy.parse(active.strategy()).orElse(RotationStrategy.WEIGHTED)
                == RotationStrategy.VOTE) {
            if (RotationVotingManager.get().openForResults(server, session, active, playerCount)) {
                return;
            }
            FenvanexZero.LOGGER.warn(
                    "Map vote could not open after match {}; using deterministic fallback",
                    session.id());
        }
        // reusePending is false here, so a choice made before this match is always replaced by a
        // new decision.
        RotationSelectionResult result = selectNext(server, playerCount, session.id(), false);
        if (!result.success()) {
            FenvanexZero.LOGGER.warn("Unable to select the next rotation candidate after match {}: {}",
                    session.id(), result.message());
            // The failure message is shown to every player on the server as an action bar.
            PlayerNotificationService.serverActionBar(server, "rotation_selection_error",
                    100, 100, "§cСледующая карта не выбрана: §7" + result.message());
            return;
        }

        RotationPendingSelection selection = result.selection();
        // The announcement gets an extra note whenever repeat limits had to be relaxed to find a
        // candidate.
        String suffix = selection.relaxation() == RotationRelaxation.STRICT
                ? ""
                : " §8(§7ограничения повторов ослаблены§8)";
        PlayerNotificationService.serverActionBar(server, "rotation_selected", 80, 100,
                "§fСледующая карта: §e" + displayName(selection.candidate().mapId())
                        + " §8| §fрежим: §b" + displayMode(selection.candidate().modeId()) + suffix);
    }

    /**
     * The candidate is blocked until AUTOMATIC_QUARANTINE_MATCHES more completed matches have been
     * played. It is also dropped if it is the current pending choice, so the next selection cannot
     * return it through reusePending.
     */
    public synchronized void quarantineLoadFailure(
            MinecraftServer server, RotationCandidate candidate, String reason) {
        RotationSavedData data = RotationSavedData.get(server);
        data.quarantine(new RotationQuarantineEntry(candidate,
                data.completedMatchIndex() + AUTOMATIC_QUARANTINE_MATCHES, reason, now()));
        RotationPendingSelection pending = data.pending().orElse(null);
        if (pending != null && pending.candidate().key().equals(candidate.key())) {
            data.clearPending();
        }
    }

    /**
     * Prefers the number of connected participants in the current session. If none are connected,
     * it uses the session's total participant count, which can still be 0. Without a session, the
     * value comes from m_6846_().m_11309_() on the server. This method is not synchronized and
     * reads no state of this class.
     */
    public int currentPlayerCount(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session != null) {
            long connected = session.connectedParticipantCount();
            if (connected > 0L) {
                return Math.toIntExact(Math.min(Integer.MAX_VALUE, connected));
            }
            return Math.toIntExact(Math.min(Integer.MAX_VALUE, session.participantCount()));
        }
        return server.m_6846_().m_11309_();
    }

    /**
     * Forces the next audit of this map to re-read its files even if the file signature is
     * unchanged. The id is normalized to match the cache keys.
     */
    public synchronized void invalidateMapAudit(String mapId) {
        auditCache.remove(normalize(mapId));
    }

    /**
     * Evaluates each distinct map+mode key once. A later entry with the same key as an earlier one
     * is skipped, so the first entry's weight and ranges win. Expired quarantines are pruned first
     * so they no longer show up as blockers.
     */
    private List<RotationCandidateEvaluation> evaluate(
            MinecraftServer server, RotationDefinition rotation, int playerCount) {
        FenvanexDataSnapshot snapshot = FenvanexDataRegistry.snapshot();
        RotationSavedData saved = RotationSavedData.get(server);
        saved.pruneQuarantine();
        List<RotationCandidateEvaluation> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<RotationEntryDefinition> entries = effectiveEntries(rotation, snapshot);
        for (RotationEntryDefinition entry : entries) {
            if (entry == null) {
                continue;
            }
            RotationCandidate candidate = new RotationCandidate(entry.mapId(), entry.modeId());
            if (!seen.add(candidate.key())) {
                continue;
            }
            result.add(evaluateCandidate(server, saved, snapshot, rotation, entry, candidate, playerCount));
        }
        return List.copyOf(result);
    }

    /**
     * Turns the rotation into concrete map+mode entries according to its mode policy. EXPLICIT
     * uses the listed entries, with per-map settings laid over them. LOCKED pairs each enabled map
     * with the one locked mode. Any other policy, RANDOM included, pairs each enabled map with
     * every allowed mode its metadata supports.
     */
    private static List<RotationEntryDefinition> effectiveEntries(
            RotationDefinition rotation, FenvanexDataSnapshot snapshot) {
        RotationModePolicy policy = modePolicy(rotation);
        List<RotationEntryDefinition> legacyEntries = rotation.entries() == null
                ? List.of()
                : rotation.entries();
        List<RotationMapDefinition> maps = effectiveMaps(rotation);
        Map<String, RotationMapDefinition> configuredMaps = new LinkedHashMap<>();
        maps.stream().filter(Objects::nonNull)
                .forEach(map -> configuredMaps.put(normalize(map.mapId()), map));

        if (policy == RotationModePolicy.EXPLICIT) {
            // With schema version 2 or later and a non-empty maps list, that list acts as a
            // whitelist: entries whose map is absent or disabled are dropped. Older definitions
            // keep every entry and merge map settings only where a matching map is configured.
            boolean manualPool = rotation.schemaVersion() >= 2
                    && rotation.maps() != null && !rotation.maps().isEmpty();
            List<RotationEntryDefinition> result = new ArrayList<>();
            for (RotationEntryDefinition entry : legacyEntries) {
                if (entry == null) {
                    continue;
                }
                RotationMapDefinition map = configuredMaps.get(normalize(entry.mapId()));
                if (manualPool && (map == null || !map.enabled())) {
                    continue;
                }
                result.add(map == null ? entry : merge(entry, map));
            }
            return List.copyOf(result);
        }

        // A null allowedModes list means every enabled mode. An empty list, or one holding only
        // blank ids, allows no modes at all.
        List<String> allowed = rotation.allowedModes() == null ? null : rotation.allowedModes().stream()
                .map(RotationManager::normalize).filter(value -> !value.isBlank()).distinct().toList();
        List<String> allEnabledModes = snapshot.modes().values().stream()
                .filter(GameModeDefinition::enabled)
                .map(GameModeDefinition::id)
                .map(RotationManager::normalize)
                .sorted()
                .toList();
        String lockedMode = normalize(rotation.lockedMode());

        List<RotationEntryDefinition> result = new ArrayList<>();
        for (RotationMapDefinition map : maps) {
            if (map == null || !map.enabled()) {
                continue;
            }

            List<String> modes;
            if (policy == RotationModePolicy.LOCKED) {
                // A blank locked mode gives the map no entries, so a LOCKED rotation without a
                // mode has no candidates.
                modes = lockedMode.isBlank() ? List.of() : List.of(lockedMode);
            } else {
                List<String> configured = allowed == null ? allEnabledModes : allowed;
                MapMetadata metadata = MapMetadataStore.read(map.mapId()).orElse(null);
                List<String> supported = metadata == null || metadata.supportedModes == null
                        ? List.of()
                        : metadata.supportedModes.stream()
                                .map(RotationManager::normalize)
                                .toList();
                // A map with no metadata, or with an empty supported-modes list, keeps every
                // configured mode here. When metadata exists, evaluateCandidate then blocks modes
                // it does not list, which with an empty list means every mode.
                modes = configured.stream()
                        .filter(modeId -> supported.isEmpty() || supported.contains(modeId))
                        .sorted()
                        .toList();
            }
            for (String modeId : modes) {
                // Negative values are clamped to 0, and evaluateCandidate treats 0 as "use the
                // default": at least 1 player and no upper limit.
                result.add(new RotationEntryDefinition(
                        normalize(map.mapId()), modeId,
                        Math.max(0, map.weight()),
                        Math.max(0, map.minPlayers()),
                        Math.max(0, map.maxPlayers())));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Returns the configured maps list as is when it is non-empty. Otherwise it derives one
     * enabled map per distinct normalized map id from the entries, taking weight and ranges from
     * the first entry for that map.
     */
    public static List<RotationMapDefinition> effectiveMaps(RotationDefinition rotation) {
        if (rotation.maps() != null && !rotation.maps().isEmpty()) {
            return rotation.maps();
        }

        Map<String, RotationMapDefinition> derived = new LinkedHashMap<>();
        for (RotationEntryDefinition entry : rotation.entries() == null ? List.<RotationEntryDefinition>of() : rotation.entries()) {
            if (entry == null) {
                continue;
            }
            derived.putIfAbsent(normalize(entry.mapId()),
                    new RotationMapDefinition(normalize(entry.mapId()), true,
                            Math.max(0, entry.weight()),
                            Math.max(0, entry.minPlayers()),
                            Math.max(0, entry.maxPlayers())));
        }
        return List.copyOf(derived.values());
    }

    /**
     * A map-level value replaces the entry's only when it is positive: map weight 0 with entry
     * weight 5 gives 5, while map weight 3 gives 3.
     */
    private static RotationEntryDefinition merge(
            RotationEntryDefinition entry, RotationMapDefinition map) {
        return new RotationEntryDefinition(entry.mapId(), entry.modeId(),
                map.weight() > 0 ? map.weight() : entry.weight(),
                map.minPlayers() > 0 ? map.minPlayers() : entry.minPlayers(),
                map.maxPlayers() > 0 ? map.maxPlayers() : entry.maxPlayers());
    }

    /**
     * A null rotation or an unparseable policy means EXPLICIT.
     */
    public static RotationModePolicy modePolicy(RotationDefinition rotation) {
        return RotationModePolicy.parse(rotation == null ? null : rotation.modePolicy())
                .orElse(RotationModePolicy.EXPLICIT);
    }

    /**
     * Collects every reason the pair cannot be played rather than stopping at the first one, so
     * listings show all problems. The player range narrows step by step: entry, then metadata,
     * then mode, keeping the highest minimum and the lowest maximum. For example, entry 0/0 gives
     * 1..unbounded, metadata 2..16 gives 2..16, and mode 4..12 gives 4..12.
     */
    private RotationCandidateEvaluation evaluateCandidate(
            MinecraftServer server, RotationSavedData saved, FenvanexDataSnapshot snapshot,
            RotationDefinition rotation, RotationEntryDefinition entry,
            RotationCandidate candidate, int playerCount) {
        List<RotationBlocker> blockers = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        GameModeDefinition mode = snapshot.modes().get(candidate.modeId());
        MapAudit audit = auditMap(candidate.mapId());
        blockers.addAll(audit.blockers());
        warnings.addAll(audit.warnings());

        if (!rotation.enabled()) {
            blockers.add(hard("Rotation is disabled"));
        }
        if (saved.rejectedCandidateKeys().contains(candidate.key())) {
            blockers.add(hard("Candidate was skipped in the current decision cycle"));
        }

        saved.quarantine(candidate).ifPresent(item -> blockers.add(new RotationBlocker(
                RotationBlockType.QUARANTINE,
                "Temporarily quarantined until completed match " + item.untilCompletedIndex()
                        + ": " + item.reason())));

        MapMetadata metadata = audit.metadata();
        String mapName = metadata == null ? candidate.mapId() : metadata.displayName;
        String modeName = mode == null ? candidate.modeId() : mode.displayName();
        // A non-zero rotation entry weight overrides the map metadata; zero
        // falls back to the metadata weight.
        int effectiveWeight = metadata == null ? Math.max(0, entry.weight())
                : entry.weight() > 0 ? entry.weight() : Math.max(0, metadata.weight);
        // An entry maximum below its minimum is raised to the minimum, so entry 6/4 becomes 6..6
        // before metadata and the mode narrow it further.
        int minPlayers = entry.minPlayers() > 0 ? entry.minPlayers() : 1;
        int maxPlayers = entry.maxPlayers() > 0 ? Math.max(minPlayers, entry.maxPlayers()) : Integer.MAX_VALUE;

        if (metadata != null) {
            if (!metadata.enabled) {
                blockers.add(hard("Map is disabled in metadata.json"));
            }
            minPlayers = Math.max(minPlayers, metadata.minPlayers);
            maxPlayers = Math.min(maxPlayers, metadata.maxPlayers);
            List<String> supportedModes = metadata.supportedModes == null
                    ? List.of()
                    : metadata.supportedModes;
            // An empty supportedModes list in metadata blocks every mode on that map.
            if (supportedModes.stream().map(RotationManager::normalize)
                    .noneMatch(candidate.modeId()::equals)) {
                blockers.add(hard("Map metadata does not support mode " + candidate.modeId()));
            }
        }

        if (mode == null) {
            blockers.add(hard("Unknown game mode: " + candidate.modeId()));
        } else {
            if (!mode.enabled()) {
                blockers.add(hard("Game mode is disabled"));
            }
            minPlayers = Math.max(minPlayers, mode.minPlayers());
            maxPlayers = Math.min(maxPlayers, mode.maxPlayers());
            // Convoy-type mode ids also need the separate Convoy map layer to exist on disk.
            if (isConvoyMode(candidate.modeId()) && !ConvoyMapStore.exists(candidate.mapId())) {
                blockers.add(hard("Convoy map layer is missing; resave the map through the Convoy editor"));
            }
            validateRequiredMarkers(candidate, mode, audit.markers(), blockers);
        }

        // A range that cannot hold any player count is reported on its own, without the
        // current-count message.
        if (maxPlayers < minPlayers) {
            blockers.add(hard("Map, mode and rotation player ranges do not overlap"));
        } else if (playerCount < minPlayers || playerCount > maxPlayers) {
            blockers.add(hard("Requires " + minPlayers + "–" + maxPlayers
                    + " players; current count is " + playerCount));
        }

        // A history size of 0 or less turns the no-repeat check off. This check only adds
        // NO_REPEAT blockers, which the relaxed pools can ignore.
        int historyWindow = Math.max(0, rotation.historySize());
        if (historyWindow > 0 && usedInRecentCompletedMatches(
                saved.history(), candidate.mapId(), historyWindow)) {
            blockers.add(new RotationBlocker(RotationBlockType.NO_REPEAT,
                    "Map appeared in the last " + historyWindow + " completed match(es)"));
        }

        // Counts completed matches since the map last completed. With cooldown 3, saved index 10
        // and a last completion at 9, one match has passed, so 2 more are required. From saved
        // index 12 on, the map is free again.
        int cooldown = metadata == null ? 0 : Math.max(0, metadata.cooldownMatches);
        long lastCompletedIndex = lastCompletedIndex(saved.history(), candidate.mapId());
        if (cooldown > 0 && lastCompletedIndex >= 0L) {
            long matchesSince = saved.completedMatchIndex() - lastCompletedIndex;
            if (matchesSince < cooldown) {
                blockers.add(new RotationBlocker(RotationBlockType.COOLDOWN,
                        "Cooldown: " + (cooldown - matchesSince)
                                + " more completed match(es) required"));
            }
        }
        // A zero weight is only a warning, and the candidate stays eligible. selectWeighted never
        // lands on it unless every weight is zero, in which case a uniform random pick is used.
        if (effectiveWeight == 0) {
            warnings.add("Effective selection weight is 0; weighted selection will ignore this candidate");
        }

        return new RotationCandidateEvaluation(candidate, mapName, modeName,
                effectiveWeight, minPlayers, maxPlayers, blockers, warnings);
    }

    /**
     * Validates the map's snapshot, metadata, markers and Convoy layer, reusing the cached audit
     * while the combined file signature is unchanged. The result depends only on the map, not on
     * the mode, so one audit serves every candidate that uses this map.
     */
    private MapAudit auditMap(String rawMapId) {
        String mapId = normalize(rawMapId);
        long signature = fileSignature(mapId);
        CachedMapAudit cached = auditCache.get(mapId);
        if (cached != null && cached.signature() == signature) {
            return cached.audit();
        }

        List<RotationBlocker> blockers = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        MapMetadata metadata = null;
        List<com.fenvanex.zero.map.marker.MapMarker> markers = List.of();

        // Issues from every validation become hard blockers on each candidate of this map,
        // including Convoy-layer issues for non-Convoy modes.
        SnapshotValidationResult snapshotValidation = MapSnapshotStore.validate(mapId);
        if (!snapshotValidation.valid()) {
            snapshotValidation.issues().forEach(issue -> blockers.add(hard("Snapshot: " + issue)));
        }

        MapMetadataValidationResult metadataValidation = MapMetadataStore.validate(mapId);
        if (!metadataValidation.valid()) {
            metadataValidation.errors().forEach(issue -> blockers.add(hard("Metadata: " + issue)));
        }
        metadataValidation.warnings().forEach(issue -> warnings.add("Metadata: " + issue));
        metadata = MapMetadataStore.read(mapId).orElse(null);

        // MapMarkerStore.invalidate runs before every marker validation on a rebuild.
        MapMarkerStore.invalidate(mapId);
        MarkerValidationResult markerValidation = MapMarkerStore.validate(mapId);
        // When marker validation fails, the marker list stays empty, so the required-marker checks
        // also report each required marker as missing.
        if (!markerValidation.valid()) {
            markerValidation.issues().forEach(issue -> blockers.add(hard("Markers: " + issue)));
        } else {
            markers = MapMarkerStore.list(mapId);
        }

        ConvoyMapValidationResult convoyValidation = ConvoyMapStore.validate(mapId);
        if (!convoyValidation.valid()) {
            convoyValidation.issues().forEach(issue -> blockers.add(hard("Convoy: " + issue)));
        }

        MapAudit audit = new MapAudit(metadata, markers, List.copyOf(blockers), List.copyOf(warnings));
        auditCache.put(mapId, new CachedMapAudit(signature, audit));
        return audit;
    }

    /**
     * Convoy-type modes need stage 0 escort and defense spawn markers as judged by
     * ConvoySpawnMarkerRules. Other modes need, for each spawn group, an enabled PLAYER_SPAWN
     * marker whose variant equals the group and that applies to this mode. Every mode is then
     * checked for its required objective markers.
     */
    private static void validateRequiredMarkers(RotationCandidate candidate, GameModeDefinition mode,
                                                List<com.fenvanex.zero.map.marker.MapMarker> markers,
                                                List<RotationBlocker> blockers) {
        if (isConvoyMode(mode)) {
            validateConvoySpawnRole(candidate, markers, blockers, "escort");
            validateConvoySpawnRole(candidate, markers, blockers, "defense");
        } else {
            List<String> spawnGroups = mode.spawnGroups() == null
                    ? List.of()
                    : mode.spawnGroups();
            for (String rawGroup : spawnGroups) {
                String group = normalize(rawGroup);
                boolean present = markers.stream().anyMatch(marker -> marker.enabled
                        && marker.markerType().orElse(null) == com.fenvanex.zero.map.marker.MapMarkerType.PLAYER_SPAWN
                        && markerEnabledForMode(marker, candidate.modeId())
                        && normalize(marker.variant()).equals(group));
                if (!present) {
                    blockers.add(hard("Missing spawn marker group: " + group));
                }
            }
        }

        List<String> objectives = mode.requiredObjectives() == null
                ? List.of()
                : mode.requiredObjectives();
        for (String rawObjective : objectives) {
            String objective = normalize(rawObjective);
            boolean present = markers.stream().anyMatch(marker -> marker.enabled
                    && marker.markerType().orElse(null) == com.fenvanex.zero.map.marker.MapMarkerType.OBJECTIVE
                    && markerEnabledForMode(marker, candidate.modeId())
                    && objectiveMarkerMatches(marker, objective));
            if (!present) {
                blockers.add(hard("Missing objective marker: " + objective));
            }
        }
    }

    /**
     * Checks the candidate's mode id only, after normalizing it. The GameModeDefinition overload
     * below also accepts a matching mode type.
     */
    private static boolean isConvoyMode(String rawModeId) {
        String mode = normalize(rawModeId);
        return mode.equals("convoy")
                || mode.equals("payload")
                || mode.equals("escort");
    }

    private static void validateConvoySpawnRole(
            RotationCandidate candidate,
            List<com.fenvanex.zero.map.marker.MapMarker> markers,
            List<RotationBlocker> blockers,
            String role
    ) {
        boolean present = markers.stream()
                .anyMatch(marker -> ConvoySpawnMarkerRules.matches(
                        marker,
                        role,
                        0,
                        candidate.modeId()));
        if (!present) {
            blockers.add(hard("Missing Convoy " + role + " stage 0 spawn marker"));
        }
    }

    private static boolean isConvoyMode(GameModeDefinition mode) {
        if (mode == null) {
            return false;
        }

        String id = normalize(mode.id());
        String type = normalize(mode.type());

        return id.equals("convoy")
                || id.equals("payload")
                || id.equals("escort")
                || type.equals("convoy")
                || type.equals("payload")
                || type.equals("escort");
    }

    /**
     * An objective matches on the marker's variant or on its objectiveId property; a blank
     * objectiveId never matches.
     */
    private static boolean objectiveMarkerMatches(
            com.fenvanex.zero.map.marker.MapMarker marker,
            String objective
    ) {
        if (normalize(marker.variant()).equals(objective)) {
            return true;
        }

        String objectiveId = normalize(marker.safeProperties()
                .get("objectiveId"));
        return !objectiveId.isBlank() && objectiveId.equals(objective);
    }

    /**
     * A marker that lists no modes applies to every mode.
     */
    private static boolean markerEnabledForMode(com.fenvanex.zero.map.marker.MapMarker marker, String modeId) {
        List<String> modes = marker.safeModes();
        return modes.isEmpty() || modes.stream().map(RotationManager::normalize).anyMatch(modeId::equals);
    }

    /**
     * The seeded branches pick the same candidate when given the same candidate list and seed.
     * WEIGHTED and VOTE fall back to a uniform seeded pick when every weight is zero. SEQUENTIAL
     * and SHUFFLE_BAG also read and update cursor or bag state in saved data.
     */
    private RotationCandidateEvaluation selectByStrategy(
            RotationSavedData data, RotationDefinition rotation, RotationStrategy strategy,
            List<RotationCandidateEvaluation> candidates, long seed) {
        if (candidates.isEmpty()) {
            return null;
        }
        return switch (strategy) {
            case WEIGHTED -> {
                RotationCandidateEvaluation weighted = selectWeighted(candidates, seed);
                yield weighted == null ? candidates.get(new Random(seed).nextInt(candidates.size())) : weighted;
            }
            case SEQUENTIAL -> selectSequential(data, rotation, candidates);
            case RANDOM -> candidates.get(new Random(seed).nextInt(candidates.size()));
            case SHUFFLE_BAG -> selectShuffleBag(data, rotation, candidates, seed);
            case VOTE -> {
                RotationCandidateEvaluation weighted = selectWeighted(candidates, seed);
                yield weighted == null ? candidates.get(new Random(seed).nextInt(candidates.size())) : weighted;
            }
        };
    }

    /**
     * Walks the rotation's declared order from the saved cursor, returns the first key that is in
     * the eligible pool, and stores the position after it. Keys are map+mode pairs under EXPLICIT
     * and map ids otherwise. Example: order [a,b,c], cursor 1, only a and c eligible: b is
     * checked, then c is picked, and the cursor becomes 0.
     */
    private static RotationCandidateEvaluation selectSequential(
            RotationSavedData data, RotationDefinition rotation,
            List<RotationCandidateEvaluation> candidates) {
        RotationModePolicy modePolicy = modePolicy(rotation);
        Map<String, RotationCandidateEvaluation> eligibleByKey = new LinkedHashMap<>();
        // Under a non-explicit policy, several modes of one map share a key, and the later
        // candidate in list order replaces the earlier one.
        candidates.forEach(value -> eligibleByKey.put(
                modePolicy == RotationModePolicy.EXPLICIT
                        ? value.candidate().key()
                        : value.candidate().mapId(),
                value));
        List<String> orderedKeys = new ArrayList<>();
        if (modePolicy == RotationModePolicy.EXPLICIT) {
            for (RotationEntryDefinition entry : rotation.entries() == null
                    ? List.<RotationEntryDefinition>of() : rotation.entries()) {
                if (entry == null) {
                    continue;
                }
                String key = new RotationCandidate(entry.mapId(), entry.modeId()).key();
                if (!orderedKeys.contains(key)) {
                    orderedKeys.add(key);
                }
            }
        } else {
            for (RotationMapDefinition map : effectiveMaps(rotation)) {
                if (map == null || !map.enabled()) {
                    continue;
                }
                if (!orderedKeys.contains(normalize(map.mapId()))) {
                    orderedKeys.add(normalize(map.mapId()));
                }
            }
        }
        // When no declared order exists, or nothing in it is eligible, the first candidate is
        // returned and the cursor is left as it was.
        if (orderedKeys.isEmpty()) {
            return candidates.get(0);
        }
        int start = Math.floorMod(data.sequentialCursor(rotation.id()), orderedKeys.size());
        for (int offset = 0; offset < orderedKeys.size(); offset++) {
            int index = (start + offset) % orderedKeys.size();
            RotationCandidateEvaluation selected = eligibleByKey.get(orderedKeys.get(index));
            if (selected != null) {
                data.setSequentialCursor(rotation.id(), (index + 1) % orderedKeys.size());
                return selected;
            }
        }
        return candidates.get(0);
    }

    /**
     * Takes a seeded roll in [0, total) and walks the cumulative weights. With weights 2, 0, 3
     * (total 5), rolls 0–1 pick the first and 2–4 the third, so a zero-weight candidate is never
     * picked. Returns null when the total is 0 so the caller can fall back to a uniform pick.
     */
    private static RotationCandidateEvaluation selectWeighted(
            List<RotationCandidateEvaluation> candidates, long seed) {
        long total = candidates.stream().mapToLong(RotationCandidateEvaluation::effectiveWeight).sum();
        if (total <= 0L) {
            return null;
        }
        long roll = Math.floorMod(new Random(seed).nextLong(), total);
        long cursor = 0L;
        for (RotationCandidateEvaluation candidate : candidates) {
            cursor += candidate.effectiveWeight();
            if (roll < cursor) {
                return candidate;
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    /**
     * Takes the next pick from the front of a saved bag for this rotation. Bag entries not in the
     * current pool are passed over for this pick. When none are left, or the saved bag belongs to
     * another rotation, a new bag is built from the whole pool, shuffled with the seed and saved.
     * The chosen entry is then removed from the saved bag.
     */
    private static RotationCandidateEvaluation selectShuffleBag(
            RotationSavedData data, RotationDefinition rotation,
            List<RotationCandidateEvaluation> candidates, long seed) {
        String rotationId = rotation.id();
        if (modePolicy(rotation) == RotationModePolicy.EXPLICIT) {
            Map<String, RotationCandidateEvaluation> byKey = new LinkedHashMap<>();
            candidates.forEach(evaluation -> byKey.put(evaluation.candidate().key(), evaluation));
            List<RotationCandidate> bag = new ArrayList<>();
            if (rotationId.equals(data.shuffleBagRotationId())) {
                for (RotationCandidate candidate : data.shuffleBag()) {
                    if (byKey.containsKey(candidate.key())) {
                        bag.add(candidate);
                    }
                }
            }
            if (bag.isEmpty()) {
                bag.addAll(candidates.stream().map(RotationCandidateEvaluation::candidate).toList());
                Collections.shuffle(bag, new Random(seed));
                data.replaceShuffleBag(rotationId, bag);
            }
            RotationCandidate selected = bag.get(0);
            data.removeFromShuffleBag(selected);
            return byKey.get(selected.key());
        }

        // Under non-explicit policies the bag is matched by map id and returns the map's current
        // candidate, so the mode chosen can differ from the one stored when the bag was filled.
        Map<String, RotationCandidateEvaluation> byMap = new LinkedHashMap<>();
        candidates.forEach(evaluation -> byMap.put(evaluation.candidate().mapId(), evaluation));
        List<RotationCandidate> bag = new ArrayList<>();
        if (rotationId.equals(data.shuffleBagRotationId())) {
            for (RotationCandidate candidate : data.shuffleBag()) {
                RotationCandidateEvaluation current = byMap.get(candidate.mapId());
                if (current != null) {
                    bag.add(current.candidate());
                }
            }
        }
        if (bag.isEmpty()) {
            bag.addAll(candidates.stream().map(RotationCandidateEvaluation::candidate).toList());
            Collections.shuffle(bag, new Random(seed));
            data.replaceShuffleBag(rotationId, bag);
        }
        RotationCandidate selectedCandidate = bag.get(0);
        data.removeMapFromShuffleBag(selectedCandidate.mapId());
        return byMap.get(selectedCandidate.mapId());
    }

    /**
     * Under the RANDOM mode policy each map is cut down to one candidate. Candidates are grouped
     * by map in key order, and each map picks one mode using its own seed derived from the
     * decision seed and the map id. Maps therefore choose independently, and the same decision
     * seed repeats the same choices. Other policies get an unchanged copy of the list.
     */
    static List<RotationCandidateEvaluation> selectionCandidates(
            RotationDefinition rotation, List<RotationCandidateEvaluation> candidates, long seed) {
        if (modePolicy(rotation) != RotationModePolicy.RANDOM) {
            return List.copyOf(candidates);
        }
        Map<String, List<RotationCandidateEvaluation>> byMap = new LinkedHashMap<>();
        candidates.stream()
                .sorted(Comparator.comparing(value -> value.candidate().key()))
                .forEach(value -> byMap.computeIfAbsent(
                        value.candidate().mapId(), ignored -> new ArrayList<>()).add(value));
        List<RotationCandidateEvaluation> result = new ArrayList<>();
        byMap.forEach((mapId, values) -> {
            long mapSeed = seed ^ Long.rotateLeft(mapId.hashCode() * 0x9E3779B97F4A7C15L, 21);
            result.add(values.get(new Random(mapSeed).nextInt(values.size())));
        });
        return List.copyOf(result);
    }

    /**
     * Tries three levels in order and stops at the first non-empty one: strict, then
     * NO_REPEAT_RELAXED, then COOLDOWN_RELAXED. Each level passes more relaxation flags to
     * eligible. The last level is returned even if it is empty, so an empty pool is reported as
     * COOLDOWN_RELAXED.
     */
    private static SelectionPool choosePool(List<RotationCandidateEvaluation> evaluations) {
        List<RotationCandidateEvaluation> strict = evaluations.stream()
                .filter(RotationCandidateEvaluation::strictEligible)
                .toList();
        if (!strict.isEmpty()) {
            return new SelectionPool(strict, RotationRelaxation.STRICT);
        }

        List<RotationCandidateEvaluation> noRepeatRelaxed = evaluations.stream()
                .filter(value -> value.eligible(true, false))
                .toList();
        if (!noRepeatRelaxed.isEmpty()) {
            return new SelectionPool(noRepeatRelaxed, RotationRelaxation.NO_REPEAT_RELAXED);
        }

        List<RotationCandidateEvaluation> cooldownRelaxed = evaluations.stream()
                .filter(value -> value.eligible(true, true))
                .toList();
        return new SelectionPool(cooldownRelaxed, RotationRelaxation.COOLDOWN_RELAXED);
    }

    /**
     * Returns false if the active rotation has changed since the choice was made, or if that
     * rotation is gone or disabled. Otherwise it re-evaluates the whole rotation and checks the
     * pending pair at the relaxation level it was chosen with.
     */
    private boolean pendingStillEligible(
            MinecraftServer server, RotationPendingSelection pending, int playerCount) {
        RotationSavedData data = RotationSavedData.get(server);
        if (!pending.rotationId().equals(data.activeRotationId())) {
            return false;
        }
        RotationDefinition rotation = FenvanexDataRegistry.snapshot().rotations()
                .get(pending.rotationId());
        if (rotation == null || !rotation.enabled()) {
            return false;
        }
        return evaluate(server, rotation, Math.max(0, playerCount)).stream()
                .filter(value -> value.candidate().key().equals(pending.candidate().key()))
                .anyMatch(value -> value.eligible(
                        pending.relaxation() != RotationRelaxation.STRICT,
                        pending.relaxation() == RotationRelaxation.COOLDOWN_RELAXED));
    }

    /**
     * Falls back to the enabled rotation whose id sorts first in case-sensitive string order and
     * saves that choice. When no rotation is enabled, an empty id is saved.
     */
    private static Optional<RotationDefinition> ensureActiveRotation(
            RotationSavedData data, FenvanexDataSnapshot snapshot) {
        RotationDefinition current = snapshot.rotations().get(data.activeRotationId());
        if (current != null && current.enabled()) {
            return Optional.of(current);
        }
        RotationDefinition selected = snapshot.rotations().values().stream()
                .filter(RotationDefinition::enabled)
                .sorted(Comparator.comparing(RotationDefinition::id))
                .findFirst()
                .orElse(null);
        data.setActiveRotationId(selected == null ? "" : selected.id());
        return Optional.ofNullable(selected);
    }

    /**
     * Scans history newest-first and counts only COMPLETED entries toward the window; entries with
     * any other outcome neither count nor block. With window 2 and history [X completed, Y other,
     * Z completed], Z and X are checked.
     */
    private static boolean usedInRecentCompletedMatches(
            List<RotationHistoryEntry> history, String mapId, int window) {
        int seen = 0;
        for (int index = history.size() - 1; index >= 0 && seen < window; index--) {
            RotationHistoryEntry entry = history.get(index);
            if (entry.outcome() != RotationOutcome.COMPLETED) {
                continue;
            }
            seen++;
            if (entry.candidate().mapId().equals(mapId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when the map has never completed a match, which turns the cooldown check off.
     */
    private static long lastCompletedIndex(List<RotationHistoryEntry> history, String mapId) {
        for (int index = history.size() - 1; index >= 0; index--) {
            RotationHistoryEntry entry = history.get(index);
            if (entry.outcome() == RotationOutcome.COMPLETED
                    && entry.candidate().mapId().equals(mapId)) {
                return entry.completedIndex();
            }
        }
        return -1L;
    }

    /**
     * Mixes a value read from the server with the rotation id's hash, the completed-match index
     * and the decision sequence. A final xor-shift, multiply and xor-shift step spreads nearby
     * inputs apart. The same inputs always give the same seed.
     */
    private static long decisionSeed(
            MinecraftServer server, String rotationId, long completedIndex, long sequence) {
        long seed = server.m_129783_().m_7328_();
        seed ^= 0x9E3779B97F4A7C15L * rotationId.hashCode();
        seed ^= Long.rotateLeft(completedIndex * 0xC2B2AE3D27D4EB4FL, 17);
        seed ^= Long.rotateLeft(sequence * 1609587929392839161L, 31);
        seed ^= seed >>> 33;
        seed *= 0xFF51AFD7ED558CCDL;
        seed ^= seed >>> 33;
        return seed;
    }

    private static RotationBlocker hard(String message) {
        return new RotationBlocker(RotationBlockType.HARD, message);
    }

    /**
     * Null becomes an empty string. Locale.ROOT keeps lower-casing the same whatever the server's
     * default locale.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static long now() {
        return Instant.now().toEpochMilli();
    }

    /**
     * Combines six per-map files into one value. A missing file contributes 0 and an unreadable
     * one -1. A change that keeps the modification time and size of every file the same leaves the
     * signature unchanged, and invalidateMapAudit is the way to force a rebuild then.
     */
    private long fileSignature(String mapId) {
        Path directory = MapSnapshotStore.directory(mapId);
        long signature = 1L;
        signature = signature * 31L + signature(directory.resolve(MapSnapshotStore.MANIFEST_FILE));
        signature = signature * 31L + signature(directory.resolve(MapSnapshotStore.SNAPSHOT_FILE));
        signature = signature * 31L + signature(directory.resolve(MapMetadataStore.FILE_NAME));
        signature = signature * 31L + signature(directory.resolve(MapMarkerStore.FILE_NAME));
        signature = signature * 31L + signature(ConvoyMapStore.definitionFile(mapId));
        signature = signature * 31L + signature(ConvoyMapStore.trainFile(mapId));
        return signature;
    }

    private static long signature(Path path) {
        try {
            if (!Files.isRegularFile(path)) {
                return 0L;
            }
            // Folds the modification time and the file size together, with the size rotated so it
            // does not line up with the time's low bits.
            return Files.getLastModifiedTime(path).toMillis()
                    ^ Long.rotateLeft(Files.size(path), 19);
        } catch (IOException exception) {
            return -1L;
        }
    }

    /**
     * A missing or blank display name falls back to the map id.
     */
    private static String displayName(String mapId) {
        return MapMetadataStore.read(mapId)
                .map(metadata -> metadata.displayName == null || metadata.displayName.isBlank()
                        ? mapId
                        : metadata.displayName)
                .orElse(mapId);
    }

    /**
     * Same fallback as displayName: an unknown mode or a blank display name shows the mode id
     * instead.
     */
    private static String displayMode(String modeId) {
        GameModeDefinition mode = FenvanexDataRegistry.snapshot().modes().get(modeId);
        return mode == null || mode.displayName() == null || mode.displayName().isBlank()
                ? modeId
                : mode.displayName();
    }

    private RotationManager() {}

    /**
     * Candidates chosen by choosePool together with the relaxation level that was needed to find
     * them.
     */
    private record SelectionPool(List<RotationCandidateEvaluation> candidates,
                                 RotationRelaxation relaxation) {}

    /**
     * Result of one map audit. The metadata is null when it cannot be read, and the markers list
     * is empty when marker validation failed.
     */
    private record MapAudit(MapMetadata metadata,
                            List<com.fenvanex.zero.map.marker.MapMarker> markers,
                            List<RotationBlocker> blockers,
                            List<String> warnings) {}

    /**
     * Cache entry; auditMap reuses it only while fileSignature still returns the same signature.
     */
    private record CachedMapAudit(long signature, MapAudit audit) {}
}
