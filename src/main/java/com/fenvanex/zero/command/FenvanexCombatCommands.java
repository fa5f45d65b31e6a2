/*
 * Builds the Brigadier tree for the combat command plus a standalone stats root, and turns each
 * branch into chat lines drawn from MatchManager, CombatManager and TaczCombatBridge for the
 * source's server. Every handler returns 1 when it has something to show and 0 when data is
 * missing or the bridge is inactive, so callers can tell the two apart by the command result. All
 * text goes through LocalizedText before it is sent, and two small formatters render doubles with
 * a fixed dot separator.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.combat.CombatManager;
import com.fenvanex.zero.combat.CombatPlayerStats;
import com.fenvanex.zero.integration.TaczCombatBridge;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchSession;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * Read-mostly combat commands. The only mutating command is the explicit
 * operator-only reset of the current session's combat statistics.
 */
public final class FenvanexCombatCommands {
    private FenvanexCombatCommands() {
    }

    /**
     * The bare literal and the top branch both run leaderboard, so the command alone prints the
     * table. The player argument of stats and the whole reset branch sit behind the same requires
     * predicate, while top, bridge and self stats have none. Reset also needs the confirm literal,
     * because the reset node itself has no executes and cannot run on its own.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        return Commands.m_82127_("combat")
                .then(Commands.m_82127_("top")
                        .executes(command -> leaderboard(command.getSource())))
                .executes(command -> leaderboard(command.getSource()))
                .then(Commands.m_82127_("stats")
                        .executes(command -> selfStats(command.getSource()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .requires(source -> source.m_6761_(2))
                                .executes(command -> playerStats(command.getSource(), EntityArgument.m_91474_(command, "player")))))
                .then(Commands.m_82127_("bridge")
                        .executes(command -> bridge(command.getSource())))
                .then(Commands.m_82127_("reset")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("confirm")
                                .executes(command -> reset(command.getSource()))));
    }

    /**
     * Duplicates the stats branch of create as its own root literal, with the same requires
     * predicate on the player argument, so a change to one branch has to be made in both places.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> createStatsAlias() {
        return Commands.m_82127_("stats")
                .executes(command -> selfStats(command.getSource()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .requires(source -> source.m_6761_(2))
                        .executes(command -> playerStats(command.getSource(), EntityArgument.m_91474_(command, "player"))));
    }

    private static int leaderboard(CommandSourceStack source) {
        // The session is used only for its id in the header, and when there is none the command
        // ends before CombatManager is asked for anything.
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) {
            sendError(source, "Матчевая сессия не создана");
            return 0;
        }
        List<CombatPlayerStats> stats = CombatManager.get().leaderboard(source.m_81377_());
        send(source, "§6Боевая статистика §8| §fматч " + MatchManager.shortId(session.id()));
        if (stats.isEmpty()) {
            send(source, "§8- данных пока нет");
            return 1;
        }
        // place starts at 1 and is post-incremented inside the concatenation, so the first row
        // prints 1, the next 2, and so on.
        int place = 1;
        // At most 12 rows are printed, in the order CombatManager returned; for example, 20
        // tracked players still yield only rows 1 to 12.
        for (CombatPlayerStats player : stats.stream().limit(12).toList()) {
            send(source, "§7" + place++ + ". §f" + player.lastKnownName()
                    + " §8| §a" + player.kills() + "K §c" + player.deaths()
                    + "D §b" + player.assists() + "A §8| §6" + player.headshots()
                    + " HS §8| §e" + oneDecimal(player.damage()) + " dmg");
        }
        return 1;
    }

    private static int selfStats(CommandSourceStack source) {
        try {
            // playerStats throws no checked exception, so the CommandSyntaxException caught below
            // can only come from m_81375_; in that case the source is asked to name a player
            // instead.
            return playerStats(source, source.m_81375_());
        } catch (CommandSyntaxException exception) {
            sendError(source, "Укажите игрока при выполнении из консоли");
            return 0;
        }
    }

    private static int playerStats(CommandSourceStack source, ServerPlayer target) {
        // Stats are looked up by the target's m_20148_ value rather than by name, and the name
        // printed below is the lastKnownName stored with the stats.
        CombatPlayerStats stats = CombatManager.get().stats(source.m_81377_(), target.m_20148_()).orElse(null);
        if (stats == null) {
            sendError(source, "Для игрока нет статистики текущего матча");
            return 0;
        }
        send(source, "§6Статистика §f" + stats.lastKnownName());
        send(source, "§7Убийства / смерти / помощь: §a" + stats.kills() + " §8/ §c"
                + stats.deaths() + " §8/ §b" + stats.assists());
        send(source, "§7Выстрелы / попадания / точность: §f" + stats.shots()
                + " §8/ §f" + stats.hits() + " §8/ §e" + oneDecimal(stats.accuracyPercent()) + "%");
        send(source, "§7Урон / headshot: §f" + oneDecimal(stats.damage())
                + " §8/ §6" + stats.headshots());
        send(source, "§7Серия / лучшая серия: §f" + stats.currentStreak()
                + " §8/ §f" + stats.bestStreak());
        send(source, "§7Союзники / самоубийства: §c" + stats.teamKills()
                + " §8/ §7" + stats.suicides());
        send(source, "§7K/D: §f" + twoDecimals(stats.killDeathRatio())
                + " §8| §7дальний фраг: §f" + oneDecimal(stats.longestKillDistance()) + " м");
        send(source, "§7Последнее оружие: §f" + stats.lastGunId());
        return 1;
    }

    private static int bridge(CommandSourceStack source) {
        send(source, "§6TaCZ bridge: " + (TaczCombatBridge.available() ? "§aактивен" : "§cнеактивен"));
        send(source, "§7" + TaczCombatBridge.status());
        // Both status lines are sent either way, and only the return value reflects availability,
        // so an inactive bridge counts as a failed command.
        return TaczCombatBridge.available() ? 1 : 0;
    }

    private static int reset(CommandSourceStack source) {
        // Clears this server's combat data with no further prompt; the confirm literal and the
        // requires predicate in create are the only guards.
        CombatManager.get().clear(source.m_81377_());
        send(source, "§aБоевая статистика текущей сессии очищена");
        return 1;
    }

    private static String oneDecimal(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale is; for
        // example, 12.36 becomes "12.4".
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static String twoDecimals(double value) {
        // Same as oneDecimal but with two places, used for the K/D ratio; for example, 1.666
        // becomes "1.67".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static void send(CommandSourceStack source, String message) {
        // LocalizedText.component is wrapped in a supplier, so the component is built only when
        // m_288197_ asks for it.
        source.m_288197_(() -> LocalizedText.component(source, message), false);
    }

    private static void sendError(CommandSourceStack source, String message) {
        // Errors carry the "FenvanexZERO: " prefix and success lines do not.
        source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + message));
    }
}
