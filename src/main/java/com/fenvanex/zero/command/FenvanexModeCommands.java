/*
 * Builds the "mode" command tree, which reports on the mode of the server's current match by
 * combining the MatchManager session with ModeManager's runtime, HUD state and outcome. The bare
 * command prints a status summary, "check" forwards a ModeManager check result, "result" prints
 * only the outcome, and "runtimes" lists every registered runtime with its aliases. Every handler
 * looks up fresh state on each run and returns 1 for success and 0 for failure, following
 * Brigadier's integer result convention.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.equipment.ModeEquipmentPolicies;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.mode.round.RoundManager;
import com.fenvanex.zero.mode.runtime.ModeHudState;
import com.fenvanex.zero.mode.runtime.ModeManager;
import com.fenvanex.zero.mode.runtime.ModeOutcome;
import com.fenvanex.zero.mode.runtime.ModeRuntime;
import com.fenvanex.zero.mode.runtime.ModeRuntimeRegistry;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class FenvanexModeCommands {
    /**
     * Static command holder; the private constructor prevents instances.
     */
    private FenvanexModeCommands() {
    }

    /**
     * The builder is returned unregistered. The "check" lambda calls ModeManager on every
     * execution, so nothing is cached between runs.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        return Commands.m_82127_("mode")
                .executes(context -> status(context.getSource()))
                .then(Commands.m_82127_("check")
                        .executes(context -> result(context.getSource(), ModeManager.get().check(context.getSource().m_81377_()))))
                .then(Commands.m_82127_("result")
                        .executes(context -> resultView(context.getSource())))
                .then(Commands.m_82127_("runtimes")
                        .executes(context -> runtimes(context.getSource())));
    }

    /**
     * Returns 0 both when there is no session and when no runtime resolves for it, even though the
     * status lines have already been sent in the second case.
     */
    private static int status(CommandSourceStack source) {
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) {
            sendError(source, "Матчевая сессия не создана");
            return 0;
        }
        ModeRuntime runtime = ModeManager.get().runtime(session).orElse(null);
        send(source, "§6§lРежим §e" + session.mode().displayName() + " §8(§7" + session.mode().id() + "§8)");
        send(source, "§fТип данных: §e" + session.mode().type() + " §8| §fRuntime: " + (runtime == null ? "§cне найден" : "§a" + runtime.runtimeId()));
        send(source, "§fКоманд: §e" + session.mode().teamCount() + " §8| §fРеспавн: " + (session.mode().respawnEnabled() ? "§aвключён" : "§cвыключен") + " §8| §fРаунды: " + (session.mode().roundBased() ? "§aда" : "§7нет"));
        send(source, "§fЭкипировка: §e" + ModeEquipmentPolicies.resolve(session.mode()).id());
        // Round-based modes show the configured round length from RoundManager instead of the
        // mode's overall time limit; a value of 0 or below is printed as no limit.
        int effectiveSeconds = session.mode().roundBased() ? RoundManager.get().configuredRoundSeconds(source.m_81377_(), session) : session.mode().timeLimitSeconds();
        // A score limit of 0 or below is shown as "none" rather than as a number.
        send(source, "§fЛимит очков: §e" + (session.mode().scoreLimit() <= 0 ? "нет" : session.mode().scoreLimit()) + " §8| §fВремя: §e" + (effectiveSeconds <= 0 ? "без лимита" : effectiveSeconds + " сек."));
        ModeHudState hud = ModeManager.get().hudState(source.m_81377_(), session);
        // The runtime state line is shown only for a non-blank state other than "idle", and its
        // headline is appended only when non-blank.
        if (!hud.stateId().isBlank() && !"idle".equals(hud.stateId())) {
            send(source, "§fСостояние runtime: §e" + hud.stateId() + (hud.headline().isBlank() ? "" : " §8| §f" + hud.headline()));
        }
        ModeManager.get().outcome(source.m_81377_(), session).ifPresent(outcome -> sendOutcome(source, outcome));
        return runtime == null ? 0 : 1;
    }

    /**
     * An undecided outcome is not treated as an error: it prints a notice and still returns 1.
     */
    private static int resultView(CommandSourceStack source) {
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) {
            sendError(source, "Матчевая сессия не создана");
            return 0;
        }
        ModeOutcome outcome = ModeManager.get().outcome(source.m_81377_(), session).orElse(null);
        if (outcome == null) {
            send(source, "§7Результат режима ещё не определён");
            return 1;
        }
        sendOutcome(source, outcome);
        return 1;
    }

    /**
     * Sorting by runtimeId keeps the listing order stable whatever order ModeManager returns the
     * runtimes in.
     */
    private static int runtimes(CommandSourceStack source) {
        send(source, "§6§lЗарегистрированные runtime режимов");
        ModeManager.get().runtimes().stream()
                .sorted(Comparator.comparing(ModeRuntime::runtimeId))
                .forEach(runtime -> send(source, "§8• §e" + runtime.runtimeId() + " §8| §7aliases: §f" + String.join(", ", ModeRuntimeRegistry.aliasesFor(runtime))));
        return 1;
    }

    /**
     * The winner is read only when the outcome is not a draw. The score is always printed red
     * first, then blue, and the MVP and finish-reason lines are skipped when blank.
     */
    private static void sendOutcome(CommandSourceStack source, ModeOutcome outcome) {
        if (outcome.draw()) {
            send(source, "§eИтог: §lничья");
        } else {
            send(source, "§fПобедитель: " + outcome.winner().chatColor() + "§l" + outcome.winner().displayName());
        }
        send(source, "§fФинальный счёт: §c" + outcome.redScore() + " §8: §9" + outcome.blueScore());
        if (!outcome.mvpName().isBlank()) {
            send(source, "§6MVP: §f" + outcome.mvpName());
        }
        if (!outcome.finishReason().isBlank()) {
            send(source, "§fПричина: §7" + outcome.finishReason());
        }
    }

    /**
     * Converts a MatchActionResult into chat output: an unsuccessful action becomes an error
     * message and returns 0, and a successful one echoes its message with the plugin prefix.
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
     * Normal replies pass through LocalizedText with the source, given as a supplier, and the
     * second argument is false.
     */
    private static void send(CommandSourceStack source, String message) {
        source.m_288197_(() -> LocalizedText.component(source, message), false);
    }

    private static void sendError(CommandSourceStack source, String message) {
        // Every error sent by these commands carries the "FenvanexZERO: " prefix.
        source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + message));
    }
}
