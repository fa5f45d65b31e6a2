/*
 * Builds the Brigadier tree for the "match" command and turns each subcommand into a call on the
 * shared MatchManager instance. Mutating actions return a MatchActionResult, which result() turns
 * into a chat line and a 1 or 0 return code. The status and players views read the current session
 * directly and combine it with ready data from ReadyManager and ReadySavedData and mode state from
 * ModeManager. Every line of text goes through LocalizedText before it is sent, and errors get a
 * fixed prefix. Most management nodes carry a requires predicate, while the view, join, spec and
 * leave nodes have none.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.arena.ArenaRecord;
import com.fenvanex.zero.arena.ArenaSavedData;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.runtime.ModeHudState;
import com.fenvanex.zero.mode.runtime.ModeManager;
import com.fenvanex.zero.mode.runtime.ModeOutcome;
import com.fenvanex.zero.ready.ReadyManager;
import com.fenvanex.zero.ready.ReadySavedData;
import com.fenvanex.zero.ready.ReadySnapshot;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class FenvanexMatchCommands {
    /**
     * Arena ids are read from ArenaSavedData each time suggestions are requested, so arenas saved
     * after registration still show up. The lambda only suggests; an id typed by hand is passed
     * through unchecked, and MatchManager.create decides whether it exists.
     */
    private static final SuggestionProvider<CommandSourceStack> ARENA_SUGGESTIONS = (context, builder) ->
            SharedSuggestionProvider.m_82981_(ArenaSavedData.get(context.getSource().m_81377_()).records().stream()
                    .map(ArenaRecord::id), builder);

    /**
     * Mode ids come from the current FenvanexDataRegistry snapshot on every request and are
     * sorted, so the suggestion order is stable and a reload is reflected without re-registering
     * the command.
     */
    private static final SuggestionProvider<CommandSourceStack> MODE_SUGGESTIONS = (context, builder) ->
            SharedSuggestionProvider.m_82981_(FenvanexDataRegistry.snapshot().modes().keySet().stream().sorted(), builder);

    /**
     * Only static members exist, so the constructor is private and no instance is ever made.
     */
    private FenvanexMatchCommands() {
    }

    /**
     * The bare command and "state" both run status. Both create and start take an optional
     * trailing "force" node that flips the boolean. Start has four shapes: with no number it
     * passes -1 as seconds, and an explicit value must lie in 0..300, which Brigadier enforces
     * before start runs. For example, "start 30 force" calls start(source, 30, true). Stop without
     * a reason passes the fixed text "stopped_by_admin"; the greedy reason node takes the rest of
     * the input, spaces included.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        return Commands.m_82127_("match")
                .executes(context -> status(context.getSource()))
                .then(Commands.m_82127_("state")
                        .executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("players")
                        .executes(context -> players(context.getSource())))
                .then(Commands.m_82127_("create")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("arena", StringArgumentType.word())
                                .suggests(ARENA_SUGGESTIONS)
                                .then(Commands.m_82129_("mode", StringArgumentType.word())
                                        .suggests(MODE_SUGGESTIONS)
                                        .executes(context -> createMatch(
                                                context.getSource(), StringArgumentType.getString(context, "arena"),
                                                StringArgumentType.getString(context, "mode"), false))
                                        .then(Commands.m_82127_("force").executes(context -> createMatch(
                                                context.getSource(), StringArgumentType.getString(context, "arena"),
                                                StringArgumentType.getString(context, "mode"), true))))))
                .then(Commands.m_82127_("join")
                        .executes(context -> join(context.getSource(), MatchRole.PARTICIPANT)))
                .then(Commands.m_82127_("spec")
                        .executes(context -> join(context.getSource(), MatchRole.SPECTATOR)))
                .then(Commands.m_82127_("leave")
                        .executes(context -> leave(context.getSource())))
                .then(Commands.m_82127_("add")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> add(context.getSource(),
                                        EntityArgument.m_91474_(context, "player"), MatchRole.PARTICIPANT))
                                .then(Commands.m_82127_("spec").executes(context -> add(context.getSource(),
                                        EntityArgument.m_91474_(context, "player"), MatchRole.SPECTATOR)))))
                .then(Commands.m_82127_("remove")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> remove(context.getSource(),
                                        EntityArgument.m_91474_(context, "player")))))
                .then(Commands.m_82127_("start")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> start(context.getSource(), -1, false))
                        .then(Commands.m_82127_("force")
                                .executes(context -> start(context.getSource(), -1, true)))
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0, 300))
                                .executes(context -> start(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "seconds"), false))
                                .then(Commands.m_82127_("force").executes(context -> start(
                                        context.getSource(), IntegerArgumentType.getInteger(context, "seconds"), true)))))
                .then(Commands.m_82127_("pause")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> result(context.getSource(),
                                MatchManager.get().pause(context.getSource().m_81377_()))))
                .then(Commands.m_82127_("resume")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> result(context.getSource(),
                                MatchManager.get().resume(context.getSource().m_81377_()))))
                .then(Commands.m_82127_("stop")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> result(context.getSource(),
                                MatchManager.get().finish(context.getSource().m_81377_(), "stopped_by_admin")))
                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                .executes(context -> result(context.getSource(), MatchManager.get().finish(
                                        context.getSource().m_81377_(),
                                        StringArgumentType.getString(context, "reason"))))))
                .then(Commands.m_82127_("results")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> result(context.getSource(),
                                MatchManager.get().showResults(context.getSource().m_81377_()))))
                .then(Commands.m_82127_("reset")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> result(context.getSource(),
                                MatchManager.get().reset(context.getSource().m_81377_()))));
    }

    /**
     * A thin pass-through: argument checks and the force override are left to MatchManager.create,
     * and this method only reports the outcome.
     */
    private static int createMatch(CommandSourceStack source, String arena, String mode, boolean force) {
        return result(source, MatchManager.get().create(source.m_81377_(), arena, mode, force));
    }

    /**
     * The source lookup inside the try can throw CommandSyntaxException. It is caught here so a
     * non-player sender gets a player-only error and the command returns 0 rather than Brigadier's
     * generic failure. The same handler serves both join (PARTICIPANT) and spec (SPECTATOR).
     */
    private static int join(CommandSourceStack source, MatchRole role) {
        try {
            return result(source, MatchManager.get().addMember(source.m_81375_(), role));
        } catch (CommandSyntaxException exception) {
            sendError(source, "Команда доступна только игроку");
            return 0;
        }
    }

    /**
     * Removal is keyed by the player's UUID rather than the player object, using the same
     * removeMember overload as the admin remove path. Only the lookup of the sender can throw
     * here, and it gets the same player-only handling as join.
     */
    private static int leave(CommandSourceStack source) {
        try {
            ServerPlayer player = source.m_81375_();
            return result(source, MatchManager.get().removeMember(source.m_81377_(), player.m_20148_()));
        } catch (CommandSyntaxException exception) {
            sendError(source, "Команда доступна только игроку");
            return 0;
        }
    }

    /**
     * Unlike join, this passes the server together with a target chosen by the entity selector, so
     * an admin can enrol someone else. The trailing "spec" node switches the role to SPECTATOR.
     */
    private static int add(CommandSourceStack source, ServerPlayer player, MatchRole role) {
        return result(source, MatchManager.get().addMember(source.m_81377_(), player, role));
    }

    /**
     * Removal goes by the target's UUID through the same overload as leave.
     */
    private static int remove(CommandSourceStack source, ServerPlayer player) {
        return result(source, MatchManager.get().removeMember(source.m_81377_(), player.m_20148_()));
    }

    /**
     * A seconds value of -1 means no number was typed; how that is interpreted is up to
     * MatchManager.start.
     */
    private static int start(CommandSourceStack source, int seconds, boolean force) {
        return result(source, MatchManager.get().start(source.m_81377_(), seconds, force));
    }

    /**
     * With no session, status prints two hint lines and still returns 1, so an empty state counts
     * as a successful query. That differs from players, which treats the same case as an error.
     */
    private static int status(CommandSourceStack source) {
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) {
            send(source, "§6FenvanexZERO §8» §7Матчевая сессия не создана");
            send(source, "§7Создать: §f/lz match create <арена> <режим>");
            return 1;
        }
        send(source, "§6§lМатч §e" + MatchManager.shortId(session.id()));
        // When the session is paused, pausedFrom holds the phase it left, and that phase is
        // appended after an arrow. While not paused it is null and nothing is added.
        send(source, "§fФаза: §b" + session.phase().commandName()
                + (session.pausedFrom() == null ? "" : " §8← §7" + session.pausedFrom().commandName()));
        send(source, "§fАрена: §e" + session.arenaId() + " §8| §fКарта: §e" + session.mapId());
        send(source, "§fРежим: §e" + session.mode().id() + " §8(§7" + session.mode().displayName() + "§8)");
        send(source, "§fУчастники: §e" + session.participantCount() + " §8| §cКрасные: §f"
                + session.teamCount(MatchTeam.RED) + " §8| §9Синие: §f" + session.teamCount(MatchTeam.BLUE)
                + " §8| §fНаблюдатели: §e" + session.spectatorCount());
        send(source, "§fСчёт: §c" + session.redScore() + " §8: §9" + session.blueScore()
                + " §8| §fПереходы: " + (session.teamsLocked() ? "§cзакрыты" : "§aоткрыты"));
        // The countdown tick value is only shown during COUNTDOWN. In every other phase a dash is
        // printed, whatever the countdownTicks field holds.
        String countdown = session.phase() == MatchPhase.COUNTDOWN
                ? MatchManager.formatTicks(session.countdownTicks()) : "—";
        send(source, "§fДо старта: §e" + countdown + " §8| §fВремя матча: §e"
                + MatchManager.formatTicks(session.remainingTicks()));
        // The ready snapshot takes a viewer UUID. When the source has no entity, for example a
        // console sender, a fixed UUID built from two zero longs is passed instead, so the call
        // never receives null.
        ReadySnapshot ready = ReadyManager.get().snapshot(source.m_81377_(), session,
                source.m_81373_() == null ? new UUID(0L, 0L) : source.m_81373_().m_20148_());
        send(source, "§fГотовность: §a" + ready.readyCount() + "§7/§f" + ready.requiredReady()
                + " §8| §fПодключено: §e" + ready.connectedParticipants() + " §8| §fАвтостарт: "
                + (ready.autoStartEnabled() ? "§aвкл" : "§cвыкл"));
        ModeHudState modeHud = ModeManager.get().hudState(source.m_81377_(), session);
        // A missing force_test counter counts as 0, so the notice line appears only when the mode
        // has set that counter to a positive value.
        if (modeHud.counters().getOrDefault("force_test", 0) > 0) {
            send(source, "§6FORCE-тест S&D: §aвключён §8| §7нет авто-победы и тайм-аута без противника");
        }
        // When the overtime counter is absent the number defaults to 1. The remaining time printed
        // here is the same session.remainingTicks value already shown on the timer line above.
        if (modeHud.overtime()) {
            int overtimeNumber = modeHud.counters().getOrDefault("overtime_number", 1);
            send(source, "§6Овертайм: §f" + overtimeNumber + " §8| §fОсталось: §e"
                    + MatchManager.formatTicks(session.remainingTicks()));
        }
        // An empty outcome prints nothing. A draw prints a single draw line, and otherwise the
        // winner is shown in its team chat colour. The MVP line is added only when the name is not
        // blank, in either case.
        ModeOutcome modeOutcome = ModeManager.get().outcome(source.m_81377_(), session).orElse(null);
        if (modeOutcome != null) {
            send(source, modeOutcome.draw() ? "§eРезультат: §lничья"
                    : "§fПобедитель: " + modeOutcome.winner().chatColor() + "§l" + modeOutcome.winner().displayName());
            if (!modeOutcome.mvpName().isBlank()) {
                send(source, "§6MVP: §f" + modeOutcome.mvpName());
            }
        }
        // Blank strings stand for "no value" in both endReason and error, so each line appears
        // only when its text has content.
        if (!session.endReason().isBlank()) {
            send(source, "§fПричина завершения: §7" + session.endReason());
        }
        if (!session.error().isBlank()) {
            send(source, "§eПримечание: §7" + session.error());
        }
        return 1;
    }

    /**
     * Sorting is case-insensitive on lastKnownName, so "alex" and "Bob" list as alex, Bob. Each
     * line shows a filled or hollow marker for connected state, the role and team names, and the
     * ready flag. That flag is read from ReadySavedData for each member, not from the ReadyManager
     * snapshot that status uses.
     */
    private static int players(CommandSourceStack source) {
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) {
            sendError(source, "Матчевая сессия не создана");
            return 0;
        }
        // The count in the header is the full roster size, which takes in both participants and
        // spectators.
        send(source, "§6Участники матча §7(" + session.roster().size() + "):");
        if (session.roster().isEmpty()) {
            send(source, "§8- список пуст");
            return 1;
        }
        session.roster().stream()
                .sorted(Comparator.comparing(MatchMember::lastKnownName, String.CASE_INSENSITIVE_ORDER))
                .forEach(member -> send(source, "§7- " + (member.connected() ? "§a● " : "§8○ ")
                        + member.team().chatColor() + member.lastKnownName()
                        + " §8[§7" + member.role().commandName() + "§8/" + member.team().chatColor()
                        + member.team().commandName() + "§8] "
                        + (ReadySavedData.get(source.m_81377_()).isReady(member.playerId())
                        ? "§aГОТОВ" : "§8не готов")));
        return 1;
    }

    /**
     * This maps a MatchActionResult onto Brigadier's integer result: success gives 1 with a
     * prefixed confirmation line, and failure gives 0 with the message routed through sendError.
     * Every mutating subcommand ends here, so changing the return codes changes them for all of
     * them.
     */
    private static int result(CommandSourceStack source, MatchActionResult result) {
        if (!result.success()) {
            sendError(source, result.message());
            return 0;
        }
        send(source, "§6FenvanexZERO §8» §a" + result.message());
        return 1;
    }

    /**
     * The component is built inside the supplier handed to the source, with the source passed to
     * LocalizedText so it can localize for whoever issued the command.
     */
    private static void send(CommandSourceStack source, String message) {
        source.m_288197_(() -> LocalizedText.component(source, message), false);
    }

    /**
     * Error text gets the "FenvanexZERO: " prefix here, so callers pass only the bare reason;
     * adding the prefix at a call site would print it twice.
     */
    private static void sendError(CommandSourceStack source, String message) {
        source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + message));
    }
}
