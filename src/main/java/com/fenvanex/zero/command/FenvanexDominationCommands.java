/*
 * Registers the domination command, whose subcommands print the score and phase, per-zone
 * ownership, per-player objective contribution and the result of a DominationManager check, all
 * for the source's server. The bare literal and status share one handler. status and stats need a
 * DominationState and treat its absence as "not Domination", zones needs only an
 * ObjectiveSnapshot, and check needs a MatchSession. Error lines are sent through m_81352_ with
 * the prefix written inline, while success lines go through the local send helper.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.mode.domination.DominationManager;
import com.fenvanex.zero.mode.domination.DominationPlayerStats;
import com.fenvanex.zero.mode.domination.DominationState;
import com.fenvanex.zero.objective.ObjectiveManager;
import com.fenvanex.zero.objective.ObjectiveSnapshot;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/** Domination-specific diagnostics and compact match-state output. */
public final class FenvanexDominationCommands {
    private FenvanexDominationCommands() {
    }

    /**
     * None of the subcommands carries a requires predicate, check included.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        return Commands.m_82127_("domination")
                .executes(command -> status(command.getSource()))
                .then(Commands.m_82127_("status")
                        .executes(command -> status(command.getSource())))
                .then(Commands.m_82127_("zones")
                        .executes(command -> zones(command.getSource())))
                .then(Commands.m_82127_("stats")
                        .executes(command -> stats(command.getSource())))
                .then(Commands.m_82127_("check")
                        .executes(command -> check(command.getSource())));
    }

    private static int status(CommandSourceStack source) {
        MatchSession match = MatchManager.get().session(source.m_81377_()).orElse(null);
        DominationState state = DominationManager.get().state(source.m_81377_()).orElse(null);
        // Both a match and a DominationState are required, and either one missing gives the same
        // not-Domination error.
        if (match == null || state == null) {
            source.m_81352_(LocalizedText.component(source, "FenvanexZERO: активный режим не Domination"));
            return 0;
        }
        send(source, "§6§lDomination §8| §c" + match.redScore() + " §8: §9" + match.blueScore()
                + " §8| §fлимит §e" + (match.mode().scoreLimit() <= 0 ? "—" : match.mode().scoreLimit()));
        // resolved takes priority over overtime, and the match phase's command name is shown only
        // when neither holds.
        send(source, "§fСостояние: §e" + (state.resolved() ? "завершён" : state.overtimeActive() ? "овертайм" : match.phase().commandName()));
        // The full-control line is sent only when the controlling team is playable, so a
        // non-playable value prints nothing.
        if (state.fullControlTeam().playable()) {
            send(source, "§fПолный контроль: " + state.fullControlTeam().chatColor() + state.fullControlTeam().displayName());
        }
        return 1;
    }

    private static int zones(CommandSourceStack source) {
        ObjectiveSnapshot snapshot = ObjectiveManager.get().snapshot(source.m_81377_());
        // An empty zone list returns 0 through the plain send path rather than as an error line.
        if (snapshot.zones().isEmpty()) {
            send(source, "§7Точки Domination не найдены");
            return 0;
        }
        send(source, "§6§lТочки Domination");
        // Zones print in snapshot order; the last column is the number of red players inside, then
        // the number of blue players.
        snapshot.zones().forEach(zone -> send(source, "§8• §e" + zone.definition().displayName()
                + " §8| §fвладелец: " + zone.owner().chatColor() + zone.owner().displayName()
                + " §8| §fсостояние: §7" + zone.state().phase().id()
                + " §8| §c" + zone.state().redInside() + " §8/ §9" + zone.state().blueInside()));
        return 1;
    }

    private static int stats(CommandSourceStack source) {
        DominationState state = DominationManager.get().state(source.m_81377_()).orElse(null);
        if (state == null) {
            source.m_81352_(LocalizedText.component(source, "FenvanexZERO: активный режим не Domination"));
            return 0;
        }
        send(source, "§6§lВклад в цели");
        state.players().values().stream()
                .sorted(Comparator.comparingInt((DominationPlayerStats value) -> value.metrics().contributionScore()).reversed()
                        .thenComparing(DominationPlayerStats::lastKnownName, String.CASE_INSENSITIVE_ORDER))
                .forEach(stats -> send(source, "§8• §f" + stats.lastKnownName()
                        + " §8| §eзахв. " + stats.captures()
                        + " §8| §6нейтр. " + stats.neutralizations()
                        + " §8| §aзащ. " + stats.defenses()
                        + " §8| §bна точке " + stats.metrics().objectiveSeconds() + " с"
                        + " §8| §dубийств на цели " + stats.objectiveKills()
                        + " §8| §bпрервано " + stats.captureInterruptions()));
        return 1;
    }

    private static int check(CommandSourceStack source) {
        MatchSession match = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (match == null) {
            source.m_81352_(LocalizedText.component(source, "FenvanexZERO: матчевая сессия не создана"));
            return 0;
        }
        // The check is delegated entirely to DominationManager, and its message is reused verbatim
        // in both the failure and the success output.
        MatchActionResult result = DominationManager.get().check(source.m_81377_(), match);
        if (!result.success()) {
            source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + result.message()));
            return 0;
        }
        send(source, "§6FenvanexZERO §8» §a" + result.message());
        return 1;
    }

    /**
     * Success lines go out without the "FenvanexZERO: " prefix, which the error paths add inline.
     */
    private static void send(CommandSourceStack source, String value) {
        // The component is built lazily inside a supplier, in the same way as the success lines in
        // the other command classes.
        source.m_288197_(() -> LocalizedText.component(source, value), false);
    }
}
