/*
 * Inspects and forces player spawns in the current match through SpawnManager. status lists each
 * roster member with their spawn state, check runs validateForStart and prints its errors and
 * warnings, markers prints a one-line marker summary, and "now" forces a spawn for the caller or a
 * named player. The read-only branches stop with an error when no MatchSession exists. "now" does
 * not look at the session here and relies on forceSpawn's result.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.spawn.PlayerSpawnState;
import com.fenvanex.zero.spawn.SpawnManager;
import com.fenvanex.zero.spawn.SpawnValidation;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class FenvanexSpawnCommands {
    private FenvanexSpawnCommands() {}

    /**
     * Only the "now" branch is gated. Without an argument it targets the executing player; with
     * the "player" argument it uses the single player that EntityArgument resolves.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        return Commands.m_82127_("spawn")
                .executes(context -> status(context.getSource()))
                .then(Commands.m_82127_("check").executes(context -> check(context.getSource())))
                .then(Commands.m_82127_("markers").executes(context -> markers(context.getSource())))
                .then(Commands.m_82127_("now").requires(source -> source.m_6761_(2))
                        .executes(context -> spawnSelf(context.getSource()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> force(context.getSource(), EntityArgument.m_91474_(context, "player")))));
    }

    private static int status(CommandSourceStack source) {
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) { sendError(source, "Матчевая сессия не создана"); return 0; }
        send(source, "§6Состояние появления игроков:");
        // Sorting by last known name ignoring case makes the order independent of roster order,
        // e.g. "bob" before "Carl".
        List<MatchMember> members = session.roster().stream().sorted(Comparator.comparing(MatchMember::lastKnownName, String.CASE_INSENSITIVE_ORDER)).toList();
        // An empty roster still counts as success and returns 1, with a placeholder line.
        if (members.isEmpty()) { send(source, "§8- участников нет"); return 1; }
        for (MatchMember member : members) {
            PlayerSpawnState state = SpawnManager.get().state(source.m_81377_(), member.playerId()).orElse(null);
            // A member with no recorded spawn state shows "не подготовлен" instead of a state id.
            String life = state == null ? "не подготовлен" : state.state().id();
            // The countdown appears only when ticksRemaining is positive and is converted at 20
            // ticks per second to one decimal, so 50 ticks prints "2.5 сек.". Locale.ROOT keeps
            // the decimal separator a dot.
            String timer = state == null || state.ticksRemaining() <= 0 ? "" : " §8| §f" + String.format(Locale.ROOT, "%.1f сек.", state.ticksRemaining() / 20.0D);
            // The marker id is appended only when it is non-blank.
            String marker = state == null || state.markerId().isBlank() ? "" : " §8| §7" + state.markerId();
            send(source, "§7- " + member.team().chatColor() + member.lastKnownName() + " §8: §f" + life + timer + marker);
        }
        return 1;
    }

    private static int check(CommandSourceStack source) {
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) { sendError(source, "Матчевая сессия не создана"); return 0; }
        SpawnValidation validation = SpawnManager.get().validateForStart(source.m_81377_(), session);
        // On failure a header line comes first, then each validation error on its own error line.
        if (!validation.valid()) {
            sendError(source, "Проверка точек появления не пройдена");
            for (String error : validation.errors()) sendError(source, "- " + error);
        } else send(source, "§aТочки появления готовы");
        // Warnings print whether or not validation passed, so a passing check can still show them.
        for (String warning : validation.warnings()) send(source, "§eПредупреждение: §f" + warning);
        // The return value depends only on validity: warnings alone still return 1.
        return validation.valid() ? 1 : 0;
    }

    private static int markers(CommandSourceStack source) {
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) { sendError(source, "Матчевая сессия не создана"); return 0; }
        // The summary entries are joined on one line with a grey separator. An empty summary
        // leaves only the heading.
        send(source, "§6Маркеры появления §8| §f" + String.join(" §8| §f", SpawnManager.get().markerSummary(source.m_81377_(), session)));
        return 1;
    }

    private static int spawnSelf(CommandSourceStack source) {
        // When the source has no player, m_81375_ throws, and the caller is told to name a player
        // instead.
        try { return force(source, source.m_81375_()); } catch (CommandSyntaxException exception) { sendError(source, "Укажите игрока при выполнении из консоли"); return 0; }
    }

    /**
     * Shared by both "now" forms: the manager's message is shown in green with return 1 on
     * success, or as an error with return 0.
     */
    private static int force(CommandSourceStack source, ServerPlayer player) {
        MatchActionResult result = SpawnManager.get().forceSpawn(source.m_81377_(), player);
        if (!result.success()) { sendError(source, result.message()); return 0; }
        send(source, "§a" + result.message()); return 1;
    }

    private static void send(CommandSourceStack source, String message) { source.m_288197_(() -> LocalizedText.component(source, message), false); }
    /**
     * Uses the same plain "FenvanexZERO: " error prefix as the round commands, with no colour
     * codes.
     */
    private static void sendError(CommandSourceStack source, String message) { source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + message)); }
}
