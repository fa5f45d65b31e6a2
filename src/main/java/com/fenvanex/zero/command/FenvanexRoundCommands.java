/*
 * Builds the "round" command tree and formats RoundManager state for the current match. The bare
 * literal, "status" and "check" need a MatchSession, and status also requires the round state to
 * carry that session's match id. "restart", "next" and "end" sit behind the requires predicate and
 * pass their MatchActionResult to result, which prints a success line and returns 1, or an error
 * and 0. Plain lines go through send and failures through error.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.round.RoundManager;
import com.fenvanex.zero.mode.round.RoundPhase;
import com.fenvanex.zero.mode.round.RoundState;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class FenvanexRoundCommands {
    private FenvanexRoundCommands() {}

    /**
     * The bare "round" literal and "status" run the same method. The gate on "end" sits on the
     * parent literal, so it covers all three winner literals, and "draw" maps to MatchTeam.NONE.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        return Commands.m_82127_("round")
                .executes(context -> status(context.getSource()))
                .then(Commands.m_82127_("status").executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("check").executes(context -> check(context.getSource())))
                .then(Commands.m_82127_("restart").requires(source -> source.m_6761_(2))
                        .executes(context -> result(context.getSource(), RoundManager.get().restartRound(context.getSource().m_81377_()))))
                .then(Commands.m_82127_("next").requires(source -> source.m_6761_(2))
                        .executes(context -> result(context.getSource(), RoundManager.get().skipIntermission(context.getSource().m_81377_()))))
                .then(Commands.m_82127_("end").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("red").executes(context -> end(context.getSource(), MatchTeam.RED)))
                        .then(Commands.m_82127_("blue").executes(context -> end(context.getSource(), MatchTeam.BLUE)))
                        .then(Commands.m_82127_("draw").executes(context -> end(context.getSource(), MatchTeam.NONE))));
    }

    private static int status(CommandSourceStack source) {
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) { error(source, "Матчевая сессия не создана"); return 0; }
        RoundState state = RoundManager.get().state(source.m_81377_()).orElse(null);
        // A round state left from another match counts as inactive. Because the ids must match, a
        // stale state is never printed for a new session.
        if (state == null || !state.matchId().equals(session.id())) { error(source, "ROUND-1 не активирован для текущего матча"); return 0; }
        send(source, "§6§lROUND-1 §e" + state.phase().id());
        // The score line prints red rounds first, then blue, separated by a colon.
        send(source, "§fРаунд: §e" + state.roundNumber() + " §8| §fЗавершено: §e" + state.completedRounds() + " §8| §fСчёт: §c" + state.redRounds() + " §8: §9" + state.blueRounds());
        send(source, "§fАтака: " + state.attackers().chatColor() + state.attackers().displayName() + " §8| §fЗащита: " + state.defenders().chatColor() + state.defenders().displayName());
        // The timer shows roundTicks during the ACTIVE phase and phaseTicks in every other phase,
        // both formatted by MatchManager.formatTicks.
        send(source, "§fЖивы: §e" + state.alive().size() + " §8| §fВыбили: §e" + state.eliminated().size() + " §8| §fТаймер: §e" + com.fenvanex.zero.match.MatchManager.formatTicks(state.phase() == RoundPhase.ACTIVE ? state.roundTicks() : state.phaseTicks()));
        // A blank end reason is skipped, so a round still in progress shows no reason line.
        if (!state.endReason().isBlank()) send(source, "§fПричина: §7" + state.endReason());
        // The interrupted flag only adds a note line and does not change the return value.
        if (state.interrupted()) send(source, "§eТекущий раунд был переигран после перезапуска сервера");
        return 1;
    }

    private static int check(CommandSourceStack source) {
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) { error(source, "Матчевая сессия не создана"); return 0; }
        // Unlike status, check does not read round state here. It passes the session to
        // RoundManager.check and reports whatever result comes back.
        return result(source, RoundManager.get().check(source.m_81377_(), session));
    }

    private static int end(CommandSourceStack source, MatchTeam winner) {
        // The winner comes from the chosen literal, and every forced end records the fixed reason
        // "admin_test".
        return result(source, RoundManager.get().forceEndRound(source.m_81377_(), winner, "admin_test"));
    }

    /**
     * Common exit for check, restart, next and end: a failed action prints its message as an error
     * and returns 0.
     */
    private static int result(CommandSourceStack source, MatchActionResult action) {
        if (!action.success()) { error(source, action.message()); return 0; }
        send(source, "§6FenvanexZERO §8» §a" + action.message());
        return 1;
    }

    /**
     * Each line is wrapped by LocalizedText.component for this source and sent with false as the
     * second argument.
     */
    private static void send(CommandSourceStack source, String text) { source.m_288197_(() -> LocalizedText.component(source, text), false); }
    /**
     * These errors start with the plain prefix "FenvanexZERO: " and no colour codes, unlike the
     * ready command's error line.
     */
    private static void error(CommandSourceStack source, String text) { source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + text)); }
}
