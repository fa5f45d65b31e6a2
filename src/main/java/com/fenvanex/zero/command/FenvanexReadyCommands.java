/*
 * Builds the "ready" command tree and turns each subcommand into a ReadyManager call, reporting
 * the outcome to the command source. toggle and set pass their MatchActionResult to result, which
 * prints a success line and returns 1, or an error and 0. status reads a ReadySnapshot for the
 * caller against the current match session, if there is one, and reset clears readiness for the
 * whole server. The player-only branches catch the CommandSyntaxException from m_81375_ and answer
 * with a fixed error line.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.ready.ReadyManager;
import com.fenvanex.zero.ready.ReadySnapshot;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public final class FenvanexReadyCommands {
    private FenvanexReadyCommands() {}

    /**
     * The bare literal toggles, "on" and "off" set an explicit value, and "status" only reads.
     * Only "reset" carries a requires predicate (m_6761_(2)), so sources that fail it cannot run
     * reset.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        return Commands.m_82127_("ready")
                .executes(context -> toggle(context.getSource()))
                .then(Commands.m_82127_("on").executes(context -> set(context.getSource(), true)))
                .then(Commands.m_82127_("off").executes(context -> set(context.getSource(), false)))
                .then(Commands.m_82127_("status").executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("reset").requires(source -> source.m_6761_(2))
                        .executes(context -> reset(context.getSource())));
    }

    private static int toggle(CommandSourceStack source) {
        try { return result(source, ReadyManager.get().toggle(source.m_81375_())); } catch (CommandSyntaxException exception) { error(source, "Команда доступна только игроку"); return 0; }
    }

    private static int set(CommandSourceStack source, boolean ready) {
        try { return result(source, ReadyManager.get().set(source.m_81375_(), ready)); } catch (CommandSyntaxException exception) { error(source, "Команда доступна только игроку"); return 0; }
    }

    private static int status(CommandSourceStack source) {
        try {
            ServerPlayer player = source.m_81375_();
            // A missing match session becomes null rather than an error, so status still works
            // before a match exists, and ReadyManager.snapshot receives that null.
            MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
            ReadySnapshot snapshot = ReadyManager.get().snapshot(source.m_81377_(), session, player.m_20148_());
            // Example: a ready snapshot with readyCount 3, requiredReady 4, 5 connected and
            // autostart on prints ГОТОВ, then "3/4", "5" and "вкл".
            source.m_288197_(() -> LocalizedText.component(source, "§6Готовность §8| §f" + (snapshot.ready() ? "§aГОТОВ" : "§eНЕ ГОТОВ")
                    + " §8| §7готовы §f" + snapshot.readyCount() + "§7/§f" + snapshot.requiredReady()
                    + " §8| §7подключено §f" + snapshot.connectedParticipants()
                    + " §8| §7автостарт §f" + (snapshot.autoStartEnabled() ? "вкл" : "выкл")), false);
            // The reason line is added only when toggling is locked and the reason is non-blank,
            // so an empty reason adds nothing.
            if (!snapshot.canToggle() && !snapshot.lockReason().isBlank()) source.m_288197_(() -> LocalizedText.component(source, "§8Причина: §7" + snapshot.lockReason()), false);
            return 1;
        } catch (CommandSyntaxException exception) { error(source, "Команда доступна только игроку"); return 0; }
    }

    private static int reset(CommandSourceStack source) {
        ReadyManager.get().resetAll(source.m_81377_());
        // Passes true as the second argument, while every other message in this file passes false.
        source.m_288197_(() -> LocalizedText.component(source, "§6FenvanexZERO §8» §eГотовность всех игроков снята"), true);
        return 1;
    }

    /**
     * Shared by toggle and set, so the command's return value follows the manager's verdict: 1
     * with a green message, or 0 with the same message routed through error.
     */
    private static int result(CommandSourceStack source, MatchActionResult result) {
        if (result.success()) { source.m_288197_(() -> LocalizedText.component(source, "§6FenvanexZERO §8» §a" + result.message()), false); return 1; }
        error(source, result.message()); return 0;
    }

    /**
     * Every failure path in this file ends here, caught exceptions included, and adds a red "§c"
     * after the FenvanexZERO prefix.
     */
    private static void error(CommandSourceStack source, String message) { source.m_81352_(LocalizedText.component(source, "§6FenvanexZERO §8» §c" + message)); }
}
