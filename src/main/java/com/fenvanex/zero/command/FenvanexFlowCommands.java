/*
 * Builds the Brigadier "flow" command tree and hands each subcommand to the FlowManager singleton,
 * passing the source's server. The read-only status path builds a multi-line report from the
 * current FlowSession, the automatic flag and, when linked, the live arena operation. Action
 * subcommands go through respond, which turns a FlowActionResult into chat output and a command
 * result of 1 or 0. Arena arguments get suggestions from ArenaSavedData records. All output goes
 * through send or sendError, which add a shared prefix and wrap the text with LocalizedText.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.arena.ArenaManager;
import com.fenvanex.zero.arena.ArenaRecord;
import com.fenvanex.zero.arena.ArenaSavedData;
import com.fenvanex.zero.flow.FlowActionResult;
import com.fenvanex.zero.flow.FlowManager;
import com.fenvanex.zero.flow.FlowSession;
import com.fenvanex.zero.localization.LocalizedText;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * Stateless holder of static helpers; the only field is the suggestion provider, and the private
 * constructor keeps it from being instantiated.
 */
public final class FenvanexFlowCommands {
    /**
     * Recomputed on every suggestion request from the saved records, so new arenas show up without
     * rebuilding the tree; ids are sorted for a stable order. Suggestions do not restrict input:
     * any word reaches FlowManager, which must handle unknown ids.
     */
    private static final SuggestionProvider<CommandSourceStack> ARENA_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82981_(
            ArenaSavedData.get(context.getSource().m_81377_())
                    .records()
                    .stream()
                    .map(ArenaRecord::id)
                    .sorted(),
            builder
    );

    /**
     * Bare "flow" and "status" both run status and have no requires guard, so any source can read
     * state. Every other subcommand is gated by requires with argument 2. start and prepare
     * without an arena pass an empty string, whose meaning FlowManager decides. "arm" takes no
     * argument and always calls prepare with an empty id.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        return Commands.m_82127_("flow")
                .executes(context -> status(context.getSource()))
                .then(Commands.m_82127_("status")
                        .executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("start")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> start(context.getSource(), ""))
                        .then(Commands.m_82129_("arena", StringArgumentType.word())
                                .suggests(ARENA_SUGGESTIONS)
                                .executes(context -> start(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "arena")
                                ))))
                .then(Commands.m_82127_("prepare")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> prepare(context.getSource(), ""))
                        .then(Commands.m_82129_("arena", StringArgumentType.word())
                                .suggests(ARENA_SUGGESTIONS)
                                .executes(context -> prepare(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "arena")
                                ))))
                .then(Commands.m_82127_("arm")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> prepare(context.getSource(), "")))
                .then(Commands.m_82127_("step")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> respond(
                                context.getSource(),
                                FlowManager.get().step(context.getSource().m_81377_())
                        )))
                .then(Commands.m_82127_("pause")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> respond(
                                context.getSource(),
                                FlowManager.get().pause(context.getSource().m_81377_())
                        )))
                .then(Commands.m_82127_("resume")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> respond(
                                context.getSource(),
                                FlowManager.get().resume(context.getSource().m_81377_())
                        )))
                .then(Commands.m_82127_("retry")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> respond(
                                context.getSource(),
                                FlowManager.get().retry(context.getSource().m_81377_())
                        )))
                .then(Commands.m_82127_("stop")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> respond(
                                context.getSource(),
                                FlowManager.get().stop(context.getSource().m_81377_())
                        )));
    }

    /**
     * Thin bridge from the command to FlowManager.start; the reply and return code come from
     * respond.
     */
    private static int start(CommandSourceStack source, String arenaId) {
        return respond(source, FlowManager.get().start(source.m_81377_(), arenaId));
    }

    /**
     * Shared by "prepare", "prepare <arena>" and "arm".
     */
    private static int prepare(CommandSourceStack source, String arenaId) {
        return respond(source, FlowManager.get().prepare(source.m_81377_(), arenaId));
    }

    /**
     * Always returns 1, including when no session exists, so status never counts as a failed
     * command. Session and automatic flag are fetched by two separate calls.
     */
    private static int status(CommandSourceStack source) {
        FlowSession session = FlowManager.get().session(source.m_81377_());
        boolean automatic = FlowManager.get().automatic(source.m_81377_());
        if (session == null) {
            send(source, "§6§lFLOW-1 §8| §7цикл не запущен");
            send(source, "§7Запуск вокруг текущего матча: §f/lz flow start");
            send(source, "§7Ручной стенд после результатов: §f/lz flow prepare");
            return 1;
        }

        // Header label depends only on the automatic flag; the cycle id is cut to eight characters
        // by shortId.
        send(source,
                "§6§l" + (automatic ? "FLOW-1 AUTO" : "FLOW-0 MANUAL") + " §8| §fцикл §e"
                        + shortId(session.cycleId())
        );
        // Phase id is coloured by phaseColor; the arrow and resume phase appear only when
        // resumePhase is non-null.
        send(source,
                "§fФаза: " + phaseColor(session.phase().id()) + session.phase().id()
                        + (session.resumePhase() == null ? "" : " §8→ §7" + session.resumePhase().id())
        );
        // Map and mode ids pass through empty, so null or blank values print as a dash.
        send(source,
                "§fАрена: §e" + session.arenaId()
                        + " §8| §fкарта/цель: §e" + empty(session.mapId())
                        + " §8+ §b" + empty(session.modeId())
        );
        send(source,
                "§fСостав перехода: §e" + session.roster().size()
                        + " §8| §fповторы: §e" + session.retryCount()
        );
        // If the stored operation id is no longer known to ArenaManager, a short "not active" line
        // is printed instead of failing. Locale.ROOT keeps a dot as the decimal separator, e.g.
        // 7.46 prints as "7.5%".
        if (session.arenaOperationId() != null) {
            ArenaManager.operationById(session.arenaOperationId()).ifPresentOrElse(operation -> send(source,
                    "§fОперация: §e" + shortId(operation.operationId())
                            + " §8| §f" + operation.phase()
                            + " §8| §a" + String.format(Locale.ROOT, "%.1f%%", operation.progressPercent())
            ), () -> send(source,
                    "§fОперация: §7" + shortId(session.arenaOperationId()) + " не активна"
            ));
        }
        // note and error are called without null checks, so the session is expected to return
        // non-null strings; blank ones are skipped.
        if (!session.note().isBlank()) {
            send(source, "§7" + session.note());
        }
        if (!session.error().isBlank()) {
            send(source, "§cОшибка: §f" + session.error());
        }
        // Paused and error phases take priority over the automatic flag when choosing the closing
        // hint line.
        if (session.phase().id().equals("paused")) {
            send(source, "§7Продолжение: §f/lz flow resume");
        } else if (session.phase().id().equals("error")) {
            send(source, "§7Восстановление: §f/lz flow retry §7или §f/lz flow stop");
        } else if (automatic) {
            send(source, "§7Автопилот активен. Ручная проверка: §f/lz flow step");
        } else {
            send(source, "§7Следующее ручное действие: §f/lz flow step");
        }
        return 1;
    }

    /**
     * The 0 or 1 return becomes the Brigadier command result. Failures go to the error channel,
     * yet still show the current phase when the result carries a session.
     */
    private static int respond(CommandSourceStack source, FlowActionResult result) {
        if (!result.success()) {
            sendError(source, result.message());
            if (result.session() != null) {
                send(source, "§7Текущая фаза: §f" + result.session().phase().id());
            }
            return 0;
        }
        send(source, "§a" + result.message());
        if (result.session() != null) {
            send(source, "§7Фаза: §f" + result.session().phase().id());
        }
        return 1;
    }

    /**
     * Exact string match on phase ids; any id not listed, including future ones, falls back to
     * "§b". For example "waiting_ready" maps to "§a".
     */
    private static String phaseColor(String phase) {
        return switch (phase) {
            case "active", "waiting_ready" -> "§a";
            case "paused" -> "§e";
            case "error" -> "§c";
            default -> "§b";
        };
    }

    /**
     * Treats null and whitespace-only text alike, e.g. "  " prints as "—".
     */
    private static String empty(String value) {
        return value == null || value.isBlank() ? "—" : value;
    }

    /**
     * Keeps the first eight characters of the canonical UUID string, which is its first hex group;
     * null prints as "—".
     */
    private static String shortId(UUID id) {
        return id == null ? "—" : id.toString().substring(0, 8);
    }

    /**
     * The message is passed as a supplier, so the prefixed component is built inside the call
     * rather than up front.
     */
    private static void send(CommandSourceStack source, String message) {
        source.m_288197_(() -> LocalizedText.component(source, "§6FenvanexZERO §8» §r" + message), false);
    }

    /**
     * Prefix stays gold while the message body is forced to the "§c" code.
     */
    private static void sendError(CommandSourceStack source, String message) {
        source.m_81352_(LocalizedText.component(source, "§6FenvanexZERO §8» §c" + message));
    }

    private FenvanexFlowCommands() {
    }
}
