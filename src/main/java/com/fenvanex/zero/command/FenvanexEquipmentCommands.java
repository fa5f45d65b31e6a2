/*
 * Registers an "equipment" command tree for inspecting and exercising the mode equipment policy.
 * status and check look up the session's ModeEquipmentPolicy through ModeEquipmentManager. status
 * adds per-player RoundEquipmentState flags when the source is a player with recorded state, and
 * check refuses ROUND_BUY for modes that are not round based or that allow respawn. taghand and
 * clear need m_6761_(2) and a player source, and they hand the marking and removal of items to
 * RoundEquipmentManager.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.equipment.ModeEquipmentManager;
import com.fenvanex.zero.equipment.ModeEquipmentPolicy;
import com.fenvanex.zero.equipment.RoundEquipmentManager;
import com.fenvanex.zero.equipment.RoundEquipmentState;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchSession;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/** Diagnostic commands for the mode equipment policy. */
public final class FenvanexEquipmentCommands {

    /**
     * The bare command behaves like status. Without a type argument, taghand tags the held item as
     * "test_equipment". A given type is a single word, because StringArgumentType.word() stops at
     * spaces.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        return Commands.m_82127_("equipment")
                .executes(context -> status(context.getSource()))
                .then(Commands.m_82127_("status").executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("check").executes(context -> check(context.getSource())))
                .then(Commands.m_82127_("taghand")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> tagHand(context.getSource(), "test_equipment"))
                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                .executes(context -> tagHand(context.getSource(), StringArgumentType.getString(context, "type")))))
                .then(Commands.m_82127_("clear")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> clear(context.getSource())));
    }

    private static int status(CommandSourceStack source) {
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) { error(source, "Матчевая сессия не создана"); return 0; }
        // The policy is derived from the session each time, so status and check always reflect the
        // session's current mode.
        ModeEquipmentPolicy policy = ModeEquipmentManager.get().policy(session);
        send(source, "§6§lEQUIP-POLICY-1 §f" + policy.id());
        send(source, "§fРежим: §e" + session.mode().id()
                + " §8| §fКлассы: " + (policy.usesClasses() ? "§aда" : "§cнет")
                + " §8| §fРаундовый инвентарь: " + (policy.usesRoundInventory() ? "§aда" : "§7нет")
                + " §8| §fВыбрасывание: " + (policy.allowsManagedDrops() ? "§aразрешено" : "§cзапрещено"));
        // The per-player line appears only when the source is a player and the manager holds state
        // for that id. Otherwise output stops after the mode line, and the command still returns
        // 1.
        ServerPlayer player = source.m_230896_();
        if (player != null) {
            RoundEquipmentState state = RoundEquipmentManager.get().state(source.m_81377_(), player.m_20148_());
            if (state != null) {
                send(source, "§fBackup: " + yes(state.outsideBackupPresent())
                        + " §8| §fRound checkpoint: " + yes(state.roundStartPresent())
                        + " §8| §fApplied: " + yes(state.loadoutApplied())
                        + " §8| §fEliminated: " + yes(state.eliminated()));
            }
        }
        return 1;
    }

    private static int check(CommandSourceStack source) {
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) { error(source, "Матчевая сессия не создана"); return 0; }
        ModeEquipmentPolicy policy = ModeEquipmentManager.get().policy(session);
        // The round-based rule is tested first, so a mode that breaks both rules reports only the
        // roundBased error.
        if (policy == ModeEquipmentPolicy.ROUND_BUY && !session.mode().roundBased()) {
            error(source, "round_buy требует roundBased=true");
            return 0;
        }
        if (policy == ModeEquipmentPolicy.ROUND_BUY && session.mode().respawnEnabled()) {
            error(source, "round_buy пока требует respawnEnabled=false");
            return 0;
        }
        send(source, "§aПолитика экипировки готова: §f" + policy.id());
        return 1;
    }

    /**
     * If m_81375_ throws CommandSyntaxException, the source is reported as not a player and the
     * command returns 0.
     */
    private static int tagHand(CommandSourceStack source, String type) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (CommandSyntaxException ignored) {
            error(source, "Команда доступна только игроку");
            return 0;
        }
        // A false result from tagHeldItem covers every refusal with one message about holding an
        // item in the main hand inside a round_buy match.
        if (!RoundEquipmentManager.get().tagHeldItem(player, type)) {
            error(source, "Возьмите предмет в основную руку внутри матча с round_buy");
            return 0;
        }
        send(source, "§aПредмет помечен как раундовое снаряжение: §f" + type);
        return 1;
    }

    /**
     * No session is looked up here. The removed count is reported even when it is 0, and the
     * command returns 1 either way.
     */
    private static int clear(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (CommandSyntaxException ignored) {
            error(source, "Команда доступна только игроку");
            return 0;
        }
        int removed = RoundEquipmentManager.get().clearRoundItems(player);
        send(source, "§eУдалено раундовых предметов: §f" + removed);
        return 1;
    }

    /**
     * Renders a flag as green "да" or grey "нет" for the status line.
     */
    private static String yes(boolean value) {
        return value ? "§aда" : "§7нет";
    }

    /**
     * Same delivery as in the economy commands: the component is built lazily inside the lambda
     * handed to m_288197_.
     */
    private static void send(CommandSourceStack source, String message) {
        source.m_288197_(() -> LocalizedText.component(source, message), false);
    }

    private static void error(CommandSourceStack source, String message) {
        source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + message));
    }

    private FenvanexEquipmentCommands() {
    }
}
