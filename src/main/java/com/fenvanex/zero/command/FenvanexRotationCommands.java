/*
 * Builds the `rotation` command tree and renders its output as chat lines. Read-only branches
 * query RotationManager, RotationSavedData and RotationVotingManager and format the results.
 * Branches guarded by `m_6761_(2)` pass edits to RotationConfigStore and flow actions to
 * FlowManager, then report the returned result objects through `edit` or `flow`. Every handler
 * follows Brigadier's convention of returning 1 on success and 0 on failure. Output goes through
 * `send` or `sendError`, and each line is wrapped by LocalizedText.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.arena.ArenaRecord;
import com.fenvanex.zero.arena.ArenaSavedData;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.data.definition.RotationDefinition;
import com.fenvanex.zero.data.definition.RotationMapDefinition;
import com.fenvanex.zero.flow.FlowActionResult;
import com.fenvanex.zero.flow.FlowManager;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.rotation.RotationCandidateEvaluation;
import com.fenvanex.zero.rotation.RotationConfigEditResult;
import com.fenvanex.zero.rotation.RotationConfigStore;
import com.fenvanex.zero.rotation.RotationHistoryEntry;
import com.fenvanex.zero.rotation.RotationManager;
import com.fenvanex.zero.rotation.RotationModePolicy;
import com.fenvanex.zero.rotation.RotationPendingSelection;
import com.fenvanex.zero.rotation.RotationSavedData;
import com.fenvanex.zero.rotation.RotationSelectionResult;
import com.fenvanex.zero.rotation.RotationStrategy;
import com.fenvanex.zero.rotation.vote.RotationVoteCandidate;
import com.fenvanex.zero.rotation.vote.RotationVoteSession;
import com.fenvanex.zero.rotation.vote.RotationVotingManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * Static-only holder. The tree from `create` is the entry point, and all state lives in the
 * managers and saved data it calls, so nothing is kept between commands.
 */
public final class FenvanexRotationCommands {
    /**
     * Formats the `completedAt` epoch milliseconds of history entries in the server's default time
     * zone. The pattern has no year, so entries from different years can look the same.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM HH:mm:ss").withZone(ZoneId.systemDefault());
    /**
     * Suggests the ids of every rotation in the registry snapshot, sorted. The list is not
     * filtered by enabled state, so `use` can still reject a suggested id.
     */
    private static final SuggestionProvider<CommandSourceStack> ROTATION_SUGGESTIONS = (context, builder) -> SharedSuggestionProvider.m_82981_(FenvanexDataRegistry.snapshot().rotations().keySet().stream().sorted(), builder);
    /**
     * Runs a full candidate evaluation of the active rotation at the current player count each
     * time suggestions are requested. It keeps only distinct map ids, because one map can appear
     * as several candidates with different modes.
     */
    private static final SuggestionProvider<CommandSourceStack> MAP_SUGGESTIONS = (context, builder) -> SharedSuggestionProvider.m_82981_(
        RotationManager.get().evaluate(context.getSource().m_81377_(), RotationManager.get().currentPlayerCount(context.getSource().m_81377_())).stream().map(value -> value.candidate().mapId()).distinct().sorted(), builder);
    /**
     * Mode ids come from the whole registry, not from the active rotation's allowed list, so
     * `lock` or `allow` may still be refused by RotationConfigStore.
     */
    private static final SuggestionProvider<CommandSourceStack> MODE_SUGGESTIONS = (context, builder) -> SharedSuggestionProvider.m_82981_(FenvanexDataRegistry.snapshot().modes().keySet().stream().sorted(), builder);
    /**
     * The map edit branches suggest ids from the snapshot store rather than from the current pool,
     * so maps not yet in the pool can be enabled.
     */
    private static final SuggestionProvider<CommandSourceStack> SNAPSHOT_SUGGESTIONS = (context, builder) -> SharedSuggestionProvider.m_82981_(MapSnapshotStore.listIds().stream().sorted(), builder);
    /**
     * Arena ids are read from the server's saved arena records when suggestions are requested.
     */
    private static final SuggestionProvider<CommandSourceStack> ARENA_SUGGESTIONS = (context, builder) -> SharedSuggestionProvider.m_82981_(ArenaSavedData.get(context.getSource().m_81377_()).records().stream().map(ArenaRecord::id).sorted(), builder);

    /**
     * Every branch resolves its arguments and delegates to a handler below. Mutating branches
     * carry the `m_6761_(2)` requirement, while `history`, `candidates`, `check`, `explain`, the
     * vote status and the bare `map` and `mode` listings have none. The bare `start` passes an
     * empty arena id to FlowManager, and `start <arena>` passes the chosen one. `history` defaults
     * to 10 entries and accepts 1 to 50, and `weight` accepts 0 to 1 000 000.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        return Commands.m_82127_("rotation")
            .executes(context -> status(context.getSource()))
            .then(Commands.m_82127_("next").requires(source -> source.m_6761_(2)).executes(context -> next(context.getSource())))
            .then(Commands.m_82127_("skip").requires(source -> source.m_6761_(2)).executes(context -> skip(context.getSource())))
            .then(Commands.m_82127_("history")
                .executes(context -> history(context.getSource(), 10))
                .then(Commands.m_82129_("limit", IntegerArgumentType.integer(1, 50)).executes(context -> history(context.getSource(), IntegerArgumentType.getInteger(context, "limit")))))
            .then(Commands.m_82127_("candidates").executes(context -> candidates(context.getSource(), false)))
            .then(Commands.m_82127_("check").executes(context -> candidates(context.getSource(), true)))
            .then(Commands.m_82127_("vote")
                .executes(context -> voteStatus(context.getSource()))
                .then(Commands.m_82127_("open").requires(source -> source.m_6761_(2)).executes(context -> voteOpen(context.getSource())))
                .then(Commands.m_82127_("close").requires(source -> source.m_6761_(2)).executes(context -> voteClose(context.getSource())))
                .then(Commands.m_82127_("cancel").requires(source -> source.m_6761_(2)).executes(context -> voteCancel(context.getSource()))))
            .then(Commands.m_82127_("use")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("rotation", StringArgumentType.word())
                    .suggests(ROTATION_SUGGESTIONS)
                    .executes(context -> use(context.getSource(), StringArgumentType.getString(context, "rotation")))))
            .then(Commands.m_82127_("map")
                .executes(context -> maps(context.getSource()))
                .then(Commands.m_82127_("enable").requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("map", StringArgumentType.word()).suggests(SNAPSHOT_SUGGESTIONS)
                        .executes(context -> edit(context.getSource(), RotationConfigStore.setMapEnabled(context.getSource().m_81377_(), StringArgumentType.getString(context, "map"), true)))))
                .then(Commands.m_82127_("disable").requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("map", StringArgumentType.word()).suggests(SNAPSHOT_SUGGESTIONS)
                        .executes(context -> edit(context.getSource(), RotationConfigStore.setMapEnabled(context.getSource().m_81377_(), StringArgumentType.getString(context, "map"), false)))))
                .then(Commands.m_82127_("weight").requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("map", StringArgumentType.word()).suggests(SNAPSHOT_SUGGESTIONS)
                        .then(Commands.m_82129_("weight", IntegerArgumentType.integer(0, 1_000_000))
                            .executes(context -> edit(context.getSource(), RotationConfigStore.setMapWeight(context.getSource().m_81377_(), StringArgumentType.getString(context, "map"), IntegerArgumentType.getInteger(context, "weight"))))))))
            .then(Commands.m_82127_("mode")
                .executes(context -> modes(context.getSource()))
                .then(Commands.m_82127_("lock").requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("mode", StringArgumentType.word()).suggests(MODE_SUGGESTIONS)
                        .executes(context -> edit(context.getSource(), RotationConfigStore.lockMode(context.getSource().m_81377_(), StringArgumentType.getString(context, "mode"))))))
                .then(Commands.m_82127_("random").requires(source -> source.m_6761_(2))
                    .executes(context -> edit(context.getSource(), RotationConfigStore.randomModes(context.getSource().m_81377_()))))
                .then(Commands.m_82127_("explicit").requires(source -> source.m_6761_(2))
                    .executes(context -> edit(context.getSource(), RotationConfigStore.explicitModes(context.getSource().m_81377_()))))
                .then(Commands.m_82127_("allow").requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("mode", StringArgumentType.word()).suggests(MODE_SUGGESTIONS)
                        .executes(context -> edit(context.getSource(), RotationConfigStore.setModeAllowed(context.getSource().m_81377_(), StringArgumentType.getString(context, "mode"), true)))))
                .then(Commands.m_82127_("deny").requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("mode", StringArgumentType.word()).suggests(MODE_SUGGESTIONS)
                        .executes(context -> edit(context.getSource(), RotationConfigStore.setModeAllowed(context.getSource().m_81377_(), StringArgumentType.getString(context, "mode"), false))))))
            .then(Commands.m_82127_("start").requires(source -> source.m_6761_(2)).executes(context -> flow(context.getSource(), FlowManager.get().start(context.getSource().m_81377_(), "")))
                .then(Commands.m_82129_("arena", StringArgumentType.word()).suggests(ARENA_SUGGESTIONS)
                    .executes(context -> flow(context.getSource(), FlowManager.get().start(context.getSource().m_81377_(), StringArgumentType.getString(context, "arena"))))))
            .then(Commands.m_82127_("pause").requires(source -> source.m_6761_(2)).executes(context -> flow(context.getSource(), FlowManager.get().pause(context.getSource().m_81377_()))))
            .then(Commands.m_82127_("resume").requires(source -> source.m_6761_(2)).executes(context -> flow(context.getSource(), FlowManager.get().resume(context.getSource().m_81377_()))))
            .then(Commands.m_82127_("retry").requires(source -> source.m_6761_(2)).executes(context -> flow(context.getSource(), FlowManager.get().retry(context.getSource().m_81377_()))))
            .then(Commands.m_82127_("stop").requires(source -> source.m_6761_(2)).executes(context -> flow(context.getSource(), FlowManager.get().stop(context.getSource().m_81377_()))))
            .then(Commands.m_82127_("explain")
                .then(Commands.m_82129_("map", StringArgumentType.word()).suggests(MAP_SUGGESTIONS)
                    .executes(context -> explain(context.getSource(), StringArgumentType.getString(context, "map"), null))
                    .then(Commands.m_82129_("mode", StringArgumentType.word()).suggests(MODE_SUGGESTIONS)
                        .executes(context -> explain(context.getSource(), StringArgumentType.getString(context, "map"), StringArgumentType.getString(context, "mode")))))
            );
    }

    /**
     * Prints a multi-line summary of the active rotation: strategy, player counts, eligibility
     * totals, map pool, mode policy, automatic-cycle state, match counters, the pending selection
     * and, for vote strategies, the vote session.
     */
    private static int status(CommandSourceStack source) {
        RotationManager manager = RotationManager.get();
        RotationDefinition rotation = manager.activeRotation(source.m_81377_()).orElse(null);
        RotationSavedData data = RotationSavedData.get(source.m_81377_());
        // When no rotation is active, the handler exits with 0 before reading any other state. The
        // saved data fetched above is left unused in this case.
        if (rotation == null) {
            sendError(source, "Нет включённой ротации. Включите JSON в config/lozariszero/rotations");
            return 0;
        }

        // One player count is used for the whole evaluation, so every figure printed below comes
        // from the same snapshot.
        int playerCount = manager.currentPlayerCount(source.m_81377_());
        List<RotationCandidateEvaluation> evaluations = manager.evaluate(source.m_81377_(), playerCount);
        // Two counts are shown. Strict counts candidates that pass every check. `eligible(true,
        // true)` also counts candidates that only pass after both relaxations that
        // `availabilityLabel` marks as no-repeat and cooldown.
        long strictEligible = evaluations.stream().filter(RotationCandidateEvaluation::strictEligible).count();
        long selectable = evaluations.stream().filter(value -> value.eligible(true, true)).count();

        send(source, "§6§lРотация §e" + rotation.displayName() + " §8(§7" + rotation.id() + "§8)");
        send(source, "§fСтратегия: §b" + rotation.strategy() + " §8| §fИгроков: §e" + playerCount
            + " §8| §fСтрого доступно: §a" + strictEligible + "§7/§f" + evaluations.size()
            + " §8| §fс fallback: §e" + selectable);
        // These are display clamps only. A `historySize` of -3 prints 0, and a `candidateCount` of
        // 0 prints 1. The stored definition is not changed.
        send(source, "§fОкно без повторов: §e" + Math.max(0, rotation.historySize())
            + " §8| §fКандидатов для голосования: §e" + Math.max(1, rotation.candidateCount()));

        // `effectiveMaps` is called twice: once for the enabled count and once for the total. With
        // 5 maps of which 3 are enabled, the line reads 3/5.
        RotationModePolicy policy = RotationManager.modePolicy(rotation);
        long enabledMaps = RotationManager.effectiveMaps(rotation).stream().filter(RotationMapDefinition::enabled).count();
        send(source, "§fПул карт: §a" + enabledMaps + "§7/§f" + RotationManager.effectiveMaps(rotation).size()
            + " §8| §fПолитика режима: §b" + policy.id()
            + (policy == RotationModePolicy.LOCKED ? " §8→ §e" + rotation.lockedMode() : ""));

        // There are three states. Automatic means running. Otherwise, if auto-attach was
        // suppressed, the cycle was stopped by an admin. Any other case is reported as waiting for
        // results.
        String cycle = FlowManager.get().automatic(source.m_81377_())
            ? "§aработает"
            : FlowManager.get().autoAttachSuppressed(source.m_81377_()) ? "§cостановлен администратором" : "§eожидает результатов";
        send(source, "§fАвтоматический цикл: " + cycle);
        send(source, "§fЗавершённых матчей: §e" + data.completedMatchIndex()
            + " §8| §fИстория: §e" + data.history().size());

        // With no pending selection, the output points to `next`, which fixes a selection without
        // touching the arena.
        RotationPendingSelection pending = data.pending().orElse(null);
        if (pending == null) {
            send(source, "§fСледующая связка: §7не выбрана");
            send(source, "§7Выбрать без установки карты: §f/lz rotation next");
        } else {
            sendPending(source, pending);
        }

        // A strategy string that does not parse is treated as WEIGHTED here. The vote line
        // therefore appears only when the string parses to VOTE.
        if (RotationStrategy.parse(rotation.strategy()).orElse(RotationStrategy.WEIGHTED) == RotationStrategy.VOTE) {
            RotationVoteSession vote = RotationVotingManager.get().session(source.m_81377_());
            if (vote == null) {
                send(source, "§fГолосование: §7не запущено");
            } else {
                send(source, "§fГолосование: §e" + vote.status().id() + " §8| §fголосов: §a" + vote.votes().size()
                    + " §8| §fкандидатов: §e" + vote.candidates().size());
            }
        }
        return 1;
    }

    /**
     * Lists the active rotation's effective map pool with enabled flag, weight and player range.
     * An empty pool still returns 1, because an empty list is a valid state and not an error.
     */
    private static int maps(CommandSourceStack source) {
        RotationDefinition rotation = RotationManager.get().activeRotation(source.m_81377_()).orElse(null);
        if (rotation == null) {
            sendError(source, "Нет активной ротации");
            return 0;
        }
        // The pool is printed in the order `effectiveMaps` returns it. No sorting is done here.
        List<RotationMapDefinition> maps = RotationManager.effectiveMaps(rotation);
        send(source, "§6§lРучной пул карт §8| §f" + rotation.id());
        if (maps.isEmpty()) {
            send(source, "§7Пул пуст. Добавление: §f/lz rotation map enable <карта>");
            return 1;
        }
        maps.forEach(map -> send(source, (map.enabled() ? "§aВКЛ " : "§cВЫКЛ ") + "§f" + map.mapId()
            + " §8| §7вес §e" + map.weight()
            + " §8| §7игроки §e" + map.minPlayers() + "–" + map.maxPlayers()));
        return 1;
    }

    /**
     * Describes how modes are chosen under the rotation's policy. LOCKED shows the locked mode,
     * and RANDOM shows the allowed list. Any other policy falls into the last branch, which
     * reports explicit map and mode pairs.
     */
    private static int modes(CommandSourceStack source) {
        RotationDefinition rotation = RotationManager.get().activeRotation(source.m_81377_()).orElse(null);
        if (rotation == null) {
            sendError(source, "Нет активной ротации");
            return 0;
        }
        RotationModePolicy policy = RotationManager.modePolicy(rotation);
        send(source, "§6§lРежимы ротации §8| §fполитика: §b" + policy.id());
        if (policy == RotationModePolicy.LOCKED) {
            send(source, "§fЗафиксированный режим: §e" + rotation.lockedMode());
        } else if (policy == RotationModePolicy.RANDOM) {
            // A null `allowedModes` and an empty one mean different things. Null is shown as all
            // compatible modes. An empty list is shown as none, with no candidates.
            List<String> allowed = rotation.allowedModes() == null ? List.of() : rotation.allowedModes();
            send(source, "§fРазрешены: §e" + (rotation.allowedModes() == null
                ? "все совместимые"
                : allowed.isEmpty() ? "нет (кандидатов не будет)" : String.join("§7, §e", allowed)));
        } else {
            send(source, "§7Используются явные map + mode связки из entries.");
        }
        return 1;
    }

    /**
     * Turns a RotationConfigStore edit result into feedback. The store method has already run by
     * the time this is called, because it is evaluated as the argument in the command lambda.
     */
    private static int edit(CommandSourceStack source, RotationConfigEditResult result) {
        if (!result.success()) {
            sendError(source, result.message());
            return 0;
        }
        send(source, "§a" + result.message());
        return 1;
    }

    /**
     * Uses the same success and message handling as `edit`, for FlowManager actions. Any failure
     * message comes from FlowManager unchanged.
     */
    private static int flow(CommandSourceStack source, FlowActionResult result) {
        if (!result.success()) {
            sendError(source, result.message());
            return 0;
        }
        send(source, "§a" + result.message());
        return 1;
    }

    /**
     * Picks and stores the next map and mode pair without changing the arena. On failure it prints
     * the reason and points to `check` for diagnostics.
     */
    private static int next(CommandSourceStack source) {
        // Any vote session is cancelled first, with the third argument false. `voteCancel` passes
        // true and then expects a fallback pending selection.
        RotationVotingManager.get().cancel(source.m_81377_(), "manual_next", false);
        RotationManager manager = RotationManager.get();
        int playerCount = manager.currentPlayerCount(source.m_81377_());
        // The null argument and the trailing true are passed to `selectNext` as they stand. The
        // result's selection is shown only when `success()` is true.
        RotationSelectionResult result = manager.selectNext(source.m_81377_(), playerCount, null, true);
        if (!result.success()) {
            sendError(source, result.message());
            send(source, "§7Диагностика: §f/lz rotation check");
            return 0;
        }
        send(source, "§aСледующая связка зафиксирована. Арена пока не изменяется.");
        sendPending(source, result.selection());
        return 1;
    }

    /**
     * Replaces the current pending selection with a new one through `skipPending`, after
     * cancelling any vote under the reason `manual_skip`.
     */
    private static int skip(CommandSourceStack source) {
        RotationVotingManager.get().cancel(source.m_81377_(), "manual_skip", false);
        RotationManager manager = RotationManager.get();
        // This is read before `skipPending` runs, so the message reflects whether a pending
        // selection existed before the call and not after it.
        boolean hadPending = RotationSavedData.get(source.m_81377_()).pending().isPresent();
        int playerCount = manager.currentPlayerCount(source.m_81377_());
        RotationSelectionResult result = manager.skipPending(source.m_81377_(), playerCount);
        if (!result.success()) {
            sendError(source, result.message());
            return 0;
        }
        // The wording tells the admin whether a previous candidate was skipped, or whether a
        // selection was made with no skip recorded.
        send(source, hadPending
            ? "§eПредыдущий кандидат пропущен; выбран следующий."
            : "§aPending-кандидата не было; следующая связка выбрана без записи пропуска.");
        sendPending(source, result.selection());
        return 1;
    }

    /**
     * Prints up to `limit` history entries, starting from the end of the stored list. Each line
     * shows sequence, pair, outcome, player count, a shortened match id and the completion time.
     */
    private static int history(CommandSourceStack source, int limit) {
        List<RotationHistoryEntry> history = RotationSavedData.get(source.m_81377_()).history();
        // The header shows the smaller of limit and size. With a limit of 10 and 4 entries, it
        // reads 4. The branch for an empty list follows.
        send(source, "§6§lИстория ротации §7(последние " + Math.min(limit, history.size()) + ")");
        if (history.isEmpty()) {
            send(source, "§7История пока пуста");
            return 1;
        }
        int shown = 0;
        // The index moves down from the last element while `shown` counts up. Either bound ends
        // the loop: with 30 entries and a limit of 5, the loop prints indexes 29 to 25.
        for (int index = history.size() - 1; index >= 0 && shown < limit; index--, shown++) {
            RotationHistoryEntry entry = history.get(index);
            // When the match id is null, a dash is shown. Otherwise only the first 8 characters of
            // its string form are printed.
            String match = entry.matchId() == null ? "—" : entry.matchId().toString().substring(0, 8);
            send(source, "§8#" + entry.sequence() + " §f" + entry.candidate().mapId()
                + " §8+ §b" + entry.candidate().modeId()
                + " §8| §e" + entry.outcome().id()
                + " §8| §7игроков " + entry.playerCount()
                + " §8| §7матч " + match
                + " §8| §7" + TIME.format(Instant.ofEpochMilli(entry.completedAt())));
        }
        return 1;
    }

    /**
     * Backs both `candidates` and `check`. Each evaluated candidate is printed with a label from
     * `availabilityLabel`, its weight and its player range. `fullCheck` decides whether strictly
     * eligible candidates also list their reasons.
     */
    private static int candidates(CommandSourceStack source, boolean fullCheck) {
        RotationManager manager = RotationManager.get();
        int playerCount = manager.currentPlayerCount(source.m_81377_());
        List<RotationCandidateEvaluation> evaluations = manager.evaluate(source.m_81377_(), playerCount);
        if (evaluations.isEmpty()) {
            sendError(source, "В активной ротации нет кандидатов");
            return 0;
        }
        long strictEligible = evaluations.stream().filter(RotationCandidateEvaluation::strictEligible).count();
        long selectable = evaluations.stream().filter(value -> value.eligible(true, true)).count();
        send(source, "§6§lКандидаты ротации §8| §fигроков: §e" + playerCount + " §8| §aстрого: " + strictEligible + "§7/§f" + evaluations.size() + " §8| §eс fallback: " + selectable);
        for (RotationCandidateEvaluation evaluation : evaluations) {
            String state = availabilityLabel(evaluation);
            send(source, state + " §f" + evaluation.mapName()
                + " §8+ §b" + evaluation.modeName()
                + " §8| §fвес §e" + evaluation.effectiveWeight()
                + " §8| §fигроки §e" + evaluation.minimumPlayers() + "–" + evaluation.maximumPlayers());
            // In `candidates` mode, strictly eligible entries skip the reason lines, so only
            // candidates needing relaxation or blocked ones are explained. `check` explains every
            // entry.
            if (!fullCheck && evaluation.strictEligible()) {
                continue;
            }
            // Reasons are capped at 6 and warnings at 3 per candidate. `explain` prints them all,
            // so use it to see the full lists.
            evaluation.activeReasons(false, false).stream()
                .limit(6)
                .forEach(reason -> send(source, "  §8- §7" + reason));
            evaluation.warnings().stream()
                .limit(3)
                .forEach(warning -> send(source, "  §8- §e" + warning));
        }
        // Success means at least one candidate is selectable with both relaxations. An admin can
        // see the list and still get a failure result when nothing can be picked.
        return selectable > 0 ? 1 : 0;
    }

    /**
     * Explains why one map, or one map and mode pair, is or is not eligible. `modeId` is null when
     * the mode argument was omitted, which matches all modes of that map.
     */
    private static int explain(CommandSourceStack source, String mapId, String modeId) {
        int playerCount = RotationManager.get().currentPlayerCount(source.m_81377_());
        // Both ids are compared case-insensitively. The matches are sorted by mode id so a map
        // with several modes prints in a stable order.
        List<RotationCandidateEvaluation> matches = RotationManager.get().evaluate(source.m_81377_(), playerCount).stream()
            .filter(value -> value.candidate().mapId().equalsIgnoreCase(mapId))
            .filter(value -> modeId == null || value.candidate().modeId().equalsIgnoreCase(modeId))
            .sorted(Comparator.comparing(value -> value.candidate().modeId())).toList();
        // An empty result covers both cases: a map absent from the rotation, and a map present
        // without the given mode.
        if (matches.isEmpty()) {
            sendError(source, "Карта или связка отсутствует в активной ротации");
            return 0;
        }
        for (RotationCandidateEvaluation evaluation : matches) {
            send(source, "§6" + evaluation.mapName() + " §8+ §b" + evaluation.modeName());
            send(source, "§fВес: §e" + evaluation.effectiveWeight() + " §8| §fИгроки: §e" + evaluation.minimumPlayers() + "–" + evaluation.maximumPlayers());
            // These tiers follow the same order as `availabilityLabel`. The first to pass decides
            // the colour and wording. A candidate that needs both relaxations therefore shows as
            // requiring cooldown relaxation.
            if (evaluation.strictEligible()) {
                send(source, "§aКандидат доступен при текущих условиях");
            } else if (evaluation.eligible(true, false)) {
                send(source, "§eРезервный кандидат: может быть выбран после ослабления окна без повторов");
                evaluation.activeReasons(false, false).forEach(reason -> send(source, "§e- " + reason));
            } else if (evaluation.eligible(true, true)) {
                send(source, "§6Резервный кандидат: требует ослабления cooldown");
                evaluation.activeReasons(false, false).forEach(reason -> send(source, "§6- " + reason));
            } else {
                evaluation.activeReasons(false, false).forEach(reason -> send(source, "§c- " + reason));
            }
            evaluation.warnings().forEach(warning -> send(source, "§e- " + warning));
        }
        // Like `candidates`, this returns 1 only when at least one matching candidate is
        // selectable after both relaxations.
        return matches.stream().anyMatch(value -> value.eligible(true, true)) ? 1 : 0;
    }

    /**
     * Shows the current or last vote session. A missing session still returns 1, because having no
     * vote is not an error.
     */
    private static int voteStatus(CommandSourceStack source) {
        RotationVoteSession vote = RotationVotingManager.get().session(source.m_81377_());
        if (vote == null) {
            send(source, "§7Активного или последнего голосования нет");
            return 1;
        }
        // Remaining time in whole seconds, rounded up
        long remaining = vote.status().id().equals("open")
            ? Math.max(0L, (vote.closesAt() - System.currentTimeMillis() + 999L) / 1000L)
            : 0L;
        // Remaining time is only computed while the status id is `open`. For example, 1500 ms left
        // gives (1500+999)/1000 = 2 seconds, and 2000 ms past the close gives -1001/1000 = -1,
        // which the max clamps to 0.
        send(source, "§6§lГолосование §8| §fстатус: §e" + vote.status().id()
            + " §8| §fосталось: §e" + remaining + " сек. §8| §fголосов: §a" + vote.votes().size());
        // A LinkedHashMap keeps the candidates' order. Pre-seeding every candidate key with 0
        // means votes for keys outside the candidate list are ignored.
        Map<String, Integer> tally = new LinkedHashMap<>();
        vote.candidates().forEach(candidate -> tally.put(candidate.candidate().key(), 0));
        // Vote values are candidate keys, so the tally counts voters per key. With candidates a, b
        // and c and votes a, a and b, the result is a=2, b=1, c=0.
        vote.votes().values().forEach(key -> {
            if (tally.containsKey(key)) {
                tally.put(key, tally.get(key) + 1);
            }
        });
        // The loop iterates the candidates, not the tally. If two candidates share a key, both
        // lines show the same combined count.
        for (RotationVoteCandidate candidate : vote.candidates()) {
            send(source, "§f" + candidate.mapName() + " §8+ §b" + candidate.modeName()
                + " §8| §a" + tally.getOrDefault(candidate.candidate().key(), 0)
                + " голосов §8| §7вес " + candidate.effectiveWeight());
        }
        // A winner line appears only when the session has one set, for example after a close.
        if (vote.winner() != null) {
            send(source, "§fПобедитель: §e" + vote.winner().mapId() + " §8+ §b" + vote.winner().modeId());
        }
        return 1;
    }

    /**
     * Opens a vote for the next pair, but only after a finished match. The match phase check runs
     * before the rotation check, so when both are missing only the match error is shown.
     */
    private static int voteOpen(CommandSourceStack source) {
        MatchSession match = MatchManager.get().session(source.m_81377_()).orElse(null);
        RotationDefinition rotation = RotationManager.get().activeRotation(source.m_81377_()).orElse(null);
        // Only the RESULTS and FINISHED phases are accepted. A missing match session fails the
        // same way.
        if (match == null || (match.phase() != MatchPhase.RESULTS && match.phase() != MatchPhase.FINISHED)) {
            sendError(source, "Голосование можно открыть только после завершённого матча");
            return 0;
        }
        if (rotation == null) {
            sendError(source, "Нет активной ротации");
            return 0;
        }
        // The current player count is passed in when the vote opens. A false result is reported
        // with a pointer to `check`.
        boolean opened = RotationVotingManager.get().openForResults(
            source.m_81377_(),
            match,
            rotation,
            RotationManager.get().currentPlayerCount(source.m_81377_()));
        if (!opened) {
            sendError(source, "Не удалось открыть голосование; проверьте /lz rotation check");
            return 0;
        }
        // On success, the handler reuses `voteStatus` to show the new session and returns its
        // result, which is always 1 at that point.
        return voteStatus(source);
    }

    /**
     * Closes an open vote under the reason `closed_by_admin`. A false return from `close` is
     * reported as no open vote.
     */
    private static int voteClose(CommandSourceStack source) {
        if (!RotationVotingManager.get().close(source.m_81377_(), "closed_by_admin")) {
            sendError(source, "Нет открытого голосования");
            return 0;
        }
        return voteStatus(source);
    }

    /**
     * Cancels a vote with the third argument true. It then reads the pending selection and treats
     * its absence as a failed fallback, even though the cancel itself succeeded.
     */
    private static int voteCancel(CommandSourceStack source) {
        if (!RotationVotingManager.get().cancel(source.m_81377_(), "cancelled_by_admin", true)) {
            sendError(source, "Голосование отсутствует");
            return 0;
        }
        // The pending selection is read from saved data after the cancel, so the selection shown
        // is the one that exists after cancellation.
        RotationPendingSelection pending = RotationSavedData.get(source.m_81377_()).pending().orElse(null);
        if (pending == null) {
            sendError(source, "Голосование отменено, но резервного кандидата выбрать не удалось");
            send(source, "§7Диагностика: §f/lz rotation check");
            return 0;
        }
        send(source, "§eГолосование отменено; сервер выбрал резервного кандидата");
        sendPending(source, pending);
        return 1;
    }

    /**
     * Maps an evaluation to a coloured label, most permissive first. It gives ready when strictly
     * eligible, a no-repeat reserve when eligible with the first relaxation only, a cooldown
     * reserve when both are needed, and unavailable otherwise.
     */
    private static String availabilityLabel(RotationCandidateEvaluation evaluation) {
        if (evaluation.strictEligible()) {
            return "§aГОТОВА";
        }
        if (evaluation.eligible(true, false)) {
            return "§eРЕЗЕРВ§8[no-repeat]";
        }
        if (evaluation.eligible(true, true)) {
            return "§6РЕЗЕРВ§8[cooldown]";
        }
        return "§cНЕДОСТУПНА";
    }

    /**
     * Switches the active rotation. A false return covers both an unknown id and a disabled
     * rotation. On success it reprints the full status for the new rotation.
     */
    private static int use(CommandSourceStack source, String rotationId) {
        if (!RotationManager.get().useRotation(source.m_81377_(), rotationId)) {
            sendError(source, "Ротация не найдена или выключена: " + rotationId);
            return 0;
        }
        send(source, "§aАктивная ротация изменена на §f" + rotationId + "§a. Предыдущий pending-кандидат очищен.");
        // The success message says the previous pending candidate was cleared. That clearing
        // happens inside `useRotation`, not here.
        return status(source);
    }

    /**
     * Prints the pending pair plus its decision seed, strategy and relaxation id. The seed is
     * shown so the selection can be looked up later.
     */
    private static void sendPending(CommandSourceStack source, RotationPendingSelection pending) {
        send(source, "§fСледующая связка: §e" + pending.candidate().mapId() + " §8+ §b" + pending.candidate().modeId());
        send(source, "§fSeed: §7" + pending.decisionSeed() + " §8| §fСтратегия: §b" + pending.strategy() + " §8| §fРежим допуска: §e" + pending.relaxation().id());
    }

    /**
     * Every normal line is passed through LocalizedText with the command source. The text is built
     * lazily through a supplier, and the false flag is passed to `m_288197_` as it stands.
     */
    private static void send(CommandSourceStack source, String message) {
        source.m_288197_(() -> LocalizedText.component(source, message), false);
    }

    /**
     * Errors go through `m_81352_` rather than `m_288197_`, so they take a different output path
     * from ordinary lines.
     */
    private static void sendError(CommandSourceStack source, String message) {
        // Error messages get the "FenvanexZERO: " prefix. Ordinary messages do not.
        source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + message));
    }

    /**
     * A private constructor stops instantiation, since every member is static.
     */
    private FenvanexRotationCommands() {
    }
}
