/*
 * Builds the Brigadier trees for the team and score commands and sends each executed branch to a
 * small handler that either calls TeamManager or reads the MatchSession that MatchManager holds
 * for the source's server. Every branch that changes state gets back a MatchActionResult, and
 * result turns it into one chat line plus the command's return value: 1 on success, 0 on failure.
 * Sender-only branches act on the caller and pass false as the override flag. The set, balance,
 * lock, unlock, reset, add and score-set branches sit behind a requires predicate and pass true
 * wherever a flag exists. All output goes through send or sendError, which wrap the text with
 * LocalizedText.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.match.TeamManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class FenvanexTeamCommands {
    /**
     * The bare "team" and "team list" both print the roster. Under "set", the player selector
     * comes before the team literal, so the form is "team set <player> red". Its "auto" branch
     * calls the ServerPlayer overload, which forces the override flag on.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> createTeam() {
        return Commands.m_82127_("team")
                .executes(context -> list(context.getSource()))
                .then(Commands.m_82127_("list").executes(context -> list(context.getSource())))
                .then(Commands.m_82127_("red").executes(context -> self(context.getSource(), MatchTeam.RED)))
                .then(Commands.m_82127_("blue").executes(context -> self(context.getSource(), MatchTeam.BLUE)))
                .then(Commands.m_82127_("auto").executes(context -> auto(context.getSource(), false)))
                .then(Commands.m_82127_("spec").executes(context -> self(context.getSource(), MatchTeam.SPECTATOR)))
                .then(Commands.m_82127_("none").executes(context -> self(context.getSource(), MatchTeam.NONE)))
                .then(Commands.m_82127_("balance").requires(source -> source.m_6761_(2))
                        .executes(context -> result(context.getSource(), TeamManager.get()
                                .balance(context.getSource().m_81377_(), true))))
                .then(Commands.m_82127_("lock").requires(source -> source.m_6761_(2))
                        .executes(context -> result(context.getSource(), TeamManager.get()
                                .setLocked(context.getSource().m_81377_(), true))))
                .then(Commands.m_82127_("unlock").requires(source -> source.m_6761_(2))
                        .executes(context -> result(context.getSource(), TeamManager.get()
                                .setLocked(context.getSource().m_81377_(), false))))
                .then(Commands.m_82127_("set").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82127_("red")
                                        .executes(context -> set(context.getSource(),
                                                EntityArgument.m_91474_(context, "player"), MatchTeam.RED)))
                                .then(Commands.m_82127_("blue")
                                        .executes(context -> set(context.getSource(),
                                                EntityArgument.m_91474_(context, "player"), MatchTeam.BLUE)))
                                .then(Commands.m_82127_("auto")
                                        .executes(context -> auto(context.getSource(),
                                                EntityArgument.m_91474_(context, "player"))))
                                .then(Commands.m_82127_("spec")
                                        .executes(context -> set(context.getSource(),
                                                EntityArgument.m_91474_(context, "player"), MatchTeam.SPECTATOR)))
                                .then(Commands.m_82127_("none")
                                        .executes(context -> set(context.getSource(),
                                                EntityArgument.m_91474_(context, "player"), MatchTeam.NONE)))));
    }

    /**
     * A bare "score" only reads the session. The add and set branches share teamScoreAction and
     * differ only in its add flag.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> createScore() {
        return Commands.m_82127_("score")
                .executes(context -> score(context.getSource()))
                .then(Commands.m_82127_("reset").requires(source -> source.m_6761_(2))
                        .executes(context -> result(context.getSource(), TeamManager.get()
                                .resetScore(context.getSource().m_81377_()))))
                .then(Commands.m_82127_("add").requires(source -> source.m_6761_(2))
                        .then(teamScoreAction("red", MatchTeam.RED, true))
                        .then(teamScoreAction("blue", MatchTeam.BLUE, true)))
                .then(Commands.m_82127_("set").requires(source -> source.m_6761_(2))
                        .then(teamScoreAction("red", MatchTeam.RED, false))
                        .then(teamScoreAction("blue", MatchTeam.BLUE, false)));
    }

    /**
     * The integer bounds are enforced by the argument parser before changeScore runs. For add the
     * range is -100000 to 100000, so a negative amount is accepted. For set the range is 0 to
     * 100000, so "score set red -5" is rejected at parse time and never reaches TeamManager.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> teamScoreAction(
            String literal, MatchTeam team, boolean add) {
        return Commands.m_82127_(literal)
                .then(Commands.m_82129_("points", IntegerArgumentType.integer(add ? -100000 : 0, 100000))
                        .executes(context -> changeScore(context.getSource(), team,
                                IntegerArgumentType.getInteger(context, "points"), add)));
    }

    /**
     * Assigns the sender with the override flag off. A non-player source makes the player lookup
     * throw CommandSyntaxException, which is turned into an error message and a 0 result instead
     * of a thrown command failure.
     */
    private static int self(CommandSourceStack source, MatchTeam team) {
        try {
            var player = source.m_81375_();
            return result(source, TeamManager.get().assign(source.m_81377_(), player, team, false));
        } catch (CommandSyntaxException exception) {
            sendError(source, "Команда доступна только игроку");
            return 0;
        }
    }

    /**
     * In the tree built here, only the sender's "team auto" reaches this overload, and it always
     * passes false. The catch handles a non-player sender in the same way as self.
     */
    private static int auto(CommandSourceStack source, boolean adminOverride) {
        try {
            var player = source.m_81375_();
            return result(source, TeamManager.get().autoAssign(
                    source.m_81377_(), player, adminOverride));
        } catch (CommandSyntaxException exception) {
            sendError(source, "Команда доступна только игроку");
            return 0;
        }
    }

    /**
     * Used by "team set <player> auto". The target comes from the selector argument, so there is
     * no sender lookup to fail and no catch; the override is always true.
     */
    private static int auto(CommandSourceStack source, ServerPlayer player) {
        return result(source, TeamManager.get().autoAssign(
                source.m_81377_(), player, true));
    }

    /**
     * Same call as self, but the target comes from the selector and the override flag is true.
     */
    private static int set(CommandSourceStack source, ServerPlayer player,
                           MatchTeam team) {
        return result(source, TeamManager.get().assign(
                source.m_81377_(), player, team, true));
    }

    /**
     * Both paths return a MatchActionResult, so success or failure reporting stays in result.
     */
    private static int changeScore(CommandSourceStack source, MatchTeam team,
                                   int points, boolean add) {
        MatchActionResult action = add
                ? TeamManager.get().addScore(source.m_81377_(), team, points)
                : TeamManager.get().setScore(source.m_81377_(), team, points);
        return result(source, action);
    }

    /**
     * Fails with 0 when no session exists for this server. A score limit of 0 or below is printed
     * as the text нет instead of a number: a limit of 0 shows нет, a limit of 50 shows 50.
     */
    private static int score(CommandSourceStack source) {
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) {
            sendError(source, "Матчевая сессия не создана");
            return 0;
        }
        send(source, "§cКрасные §f" + session.redScore()
                + " §8: §f" + session.blueScore() + " §9Синие");
        send(source, "§7Лимит режима: §f"
                + (session.mode().scoreLimit() <= 0 ? "нет" : session.mode().scoreLimit()));
        return 1;
    }

    /**
     * Prints the lock state, then one line with both scores and each side's member count, then the
     * groups in the order red, blue, none, spectator.
     */
    private static int list(CommandSourceStack source) {
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) {
            sendError(source, "Матчевая сессия не создана");
            return 0;
        }
        send(source, "§6Команды матча §8| "
                + (session.teamsLocked() ? "§cзакрыты" : "§aоткрыты"));
        send(source, "§cКрасные §7(" + session.teamCount(MatchTeam.RED) + ") §f"
                + session.redScore() + " §8: §f" + session.blueScore()
                + " §9Синие §7(" + session.teamCount(MatchTeam.BLUE) + ")");
        printGroup(source, session, MatchTeam.RED);
        printGroup(source, session, MatchTeam.BLUE);
        printGroup(source, session, MatchTeam.NONE);
        printGroup(source, session, MatchTeam.SPECTATOR);
        return 1;
    }

    /**
     * Filters the whole roster by team and sorts case-insensitively by lastKnownName, so "alex"
     * comes before "Bob". An empty NONE group is skipped entirely. Any other empty group still
     * prints its header with (0) and one placeholder line. A filled dot marks connected members
     * and a hollow one marks the rest.
     */
    private static void printGroup(CommandSourceStack source, MatchSession session,
                                   MatchTeam team) {
        List<MatchMember> members = session.roster().stream()
                .filter(candidate -> candidate.team() == team)
                .sorted(Comparator.comparing(MatchMember::lastKnownName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        if (members.isEmpty() && team == MatchTeam.NONE) {
            return;
        }
        send(source, team.chatColor() + team.displayName()
                + " §7(" + members.size() + "):");
        if (members.isEmpty()) {
            send(source, "§8- пусто");
            return;
        }
        for (MatchMember member : members) {
            send(source, "§7- " + (member.connected() ? "§a● " : "§8○ ")
                    + team.chatColor() + member.lastKnownName());
        }
    }

    /**
     * The int returned here becomes the Brigadier command result. A failure message goes to the
     * error channel without the green prefix.
     */
    private static int result(CommandSourceStack source, MatchActionResult action) {
        if (!action.success()) {
            sendError(source, action.message());
            return 0;
        }
        send(source, "§6FenvanexZERO §8» §a" + action.message());
        return 1;
    }

    /**
     * The chat component is built inside a supplier, and LocalizedText receives the source so the
     * text can be localized for it.
     */
    private static void send(CommandSourceStack source, String message) {
        source.m_288197_(() -> LocalizedText.component(source, message), false);
    }

    /**
     * Prefixes every error with the mod name, so messages from TeamManager need no prefix of their
     * own.
     */
    private static void sendError(CommandSourceStack source, String message) {
        source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + message));
    }

    /**
     * Holds only static builders and handlers, so it is never instantiated.
     */
    private FenvanexTeamCommands() {
    }
}
