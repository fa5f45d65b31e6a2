/*
 * Registers an "economy" command tree whose subcommands read or change the round economy of the
 * server's current match session. Every handler first resolves the session through session(),
 * which reports its own error and yields 0 when there is none. The read commands then pull
 * RoundEconomyState from RoundEconomyManager and print it. The check, set, add and reset commands
 * hand the work to the manager and turn its MatchActionResult into chat output and a 1 or 0 result
 * through result().
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.economy.RoundEconomyManager;
import com.fenvanex.zero.economy.RoundEconomyPlayerState;
import com.fenvanex.zero.economy.RoundEconomyState;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchSession;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * Commands for inspecting and adjusting the round economy state of the current match.
 */
public final class FenvanexEconomyCommands {

    /**
     * The set, add and reset branches sit behind requires(m_6761_(2)), while the bare command,
     * status and check do not. Brigadier rejects an amount outside the declared range before any
     * handler runs: set takes 0 to 1000000, and add takes -1000000 to 1000000, so a negative delta
     * can reach addBalance.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        return Commands.m_82127_("economy")
                .executes(context -> self(context.getSource()))
                .then(Commands.m_82127_("status")
                        .executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("check")
                        .executes(context -> check(context.getSource())))
                .then(Commands.m_82127_("set")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 1000000))
                                        .executes(context -> set(context.getSource(), EntityArgument.m_91474_(context, "player"), IntegerArgumentType.getInteger(context, "amount"))))))
                .then(Commands.m_82127_("add")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(-1000000, 1000000))
                                        .executes(context -> add(context.getSource(), EntityArgument.m_91474_(context, "player"), IntegerArgumentType.getInteger(context, "amount"))))))
                .then(Commands.m_82127_("reset")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> reset(context.getSource())));
    }

    /**
     * Shows the caller's own balance, earnings and the team loss streaks. The session is checked
     * before the player, so a non-player source with no session gets the session error once and
     * does not fall through to status.
     */
    private static int self(CommandSourceStack source) {
        MatchSession session = session(source);
        if (session == null) {
            return 0;
        }
        ServerPlayer player = source.m_230896_();
        // Non-player sources get the overall overview instead.
        if (player == null) {
            return status(source);
        }
        // state() returns an Optional, and an empty one is reported as an uninitialized economy
        // rather than as an empty one.
        RoundEconomyState state = RoundEconomyManager.get().state(source.m_81377_()).orElse(null);
        if (state == null) {
            error(source, "Экономика матча не инициализирована");
            return 0;
        }
        // Accounts are keyed by the player's m_20148_ value, so a player with no entry under that
        // key has no balance yet and gets an error instead of a zero.
        RoundEconomyPlayerState account = state.players().get(player.m_20148_());
        if (account == null) {
            error(source, "Для игрока ещё не создан баланс");
            return 0;
        }
        // The balance is printed against RoundEconomyManager.maxMoney(), so a player holding 800
        // sees "$800 / $" followed by that cap.
        send(source, "§6§lECONOMY-1 §8| §a$" + account.money() + " §8/ §f$" + RoundEconomyManager.maxMoney());
        send(source, "§7Получено: §f$" + account.totalEarned() + " §8| §7Потрачено: §f$" + account.totalSpent()
                + " §8| §7За убийства: §f$" + account.killRewards());
        sendStreaks(source, state);
        return 1;
    }

    private static int status(CommandSourceStack source) {
        MatchSession session = session(source);
        if (session == null) {
            return 0;
        }
        RoundEconomyState state = RoundEconomyManager.get().state(source.m_81377_()).orElse(null);
        if (state == null) {
            error(source, "Экономика матча не инициализирована");
            return 0;
        }
        send(source, "§6§lЭкономика раундового матча");
        sendStreaks(source, state);
        // The rows keep the order of the list the manager returns. An empty list prints a
        // placeholder and still returns 1, because a match without players is not a failure.
        List<RoundEconomyPlayerState> leaderboard = RoundEconomyManager.get().leaderboard(source.m_81377_());
        if (leaderboard.isEmpty()) {
            send(source, "§8Игроков пока нет");
            return 1;
        }
        for (RoundEconomyPlayerState account : leaderboard) {
            send(source, "§8• §f" + account.lastKnownName()
                    + " §8| §a$" + account.money()
                    + " §8| §7получено $" + account.totalEarned()
                    + " §8| §7потрачено $" + account.totalSpent());
        }
        return 1;
    }

    /**
     * check does no validation of its own; the manager's result alone decides the message and the
     * return value.
     */
    private static int check(CommandSourceStack source) {
        MatchSession session = session(source);
        return session == null ? 0 : result(source, RoundEconomyManager.get().check(source.m_81377_(), session));
    }

    private static int set(CommandSourceStack source,
                           ServerPlayer target,
                           int amount) {
        MatchSession session = session(source);
        // Passes both the target's m_20148_ key and the name from m_36316_().getName(), so the
        // manager receives a display name along with the account id.
        return session == null ? 0 : result(source, RoundEconomyManager.get().setBalance(source.m_81377_(), session, target.m_20148_(), target.m_36316_().getName(), amount));
    }

    private static int add(CommandSourceStack source,
                           ServerPlayer target,
                           int deltaAmount) {
        MatchSession session = session(source);
        return session == null ? 0 : result(source, RoundEconomyManager.get().addBalance(source.m_81377_(), session, target.m_20148_(), target.m_36316_().getName(), deltaAmount));
    }

    private static int reset(CommandSourceStack source) {
        MatchSession session = session(source);
        return session == null ? 0 : result(source, RoundEconomyManager.get().reset(source.m_81377_(), session));
    }

    /**
     * Sends the error itself, so callers can return 0 on null without adding a message of their
     * own.
     */
    private static MatchSession session(CommandSourceStack source) {
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) {
            error(source, "Матчевая сессия не создана");
        }
        return session;
    }

    private static void sendStreaks(CommandSourceStack source, RoundEconomyState state) {
        send(source, "§cКрасные §7серия поражений: §f" + state.redLossStreak()
                + " §8| §9Синие §7серия поражений: §f" + state.blueLossStreak());
    }

    /**
     * Success lines carry the coloured FenvanexZERO prefix and return 1. Failures go through
     * error() with the manager's message and return 0.
     */
    private static int result(CommandSourceStack source, MatchActionResult result) {
        if (!result.success()) {
            error(source, result.message());
            return 0;
        }
        send(source, "§6FenvanexZERO §8» §a" + result.message());
        return 1;
    }

    private static void send(CommandSourceStack source, String message) {
        // The message is passed as a lambda, so LocalizedText.component runs only when m_288197_
        // invokes it.
        source.m_288197_(() -> LocalizedText.component(source, message), false);
    }

    private static void error(CommandSourceStack source, String message) {
        // Every failure line gets the plain "FenvanexZERO: " prefix before localization.
        source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + message));
    }

    private FenvanexEconomyCommands() {
    }
}
