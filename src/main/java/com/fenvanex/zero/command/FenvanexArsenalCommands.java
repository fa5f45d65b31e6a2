/*
 * Builds the arsenal command tree and the handlers it dispatches to, each of which reads or
 * changes shop entries held by ArsenalManager and writes colour-coded lines back to the caller.
 * create() binds each literal and argument to a private handler, and every handler returns 1 on
 * success and 0 on failure, following the Brigadier command result convention. The status, check,
 * report, list and info handlers only query ArsenalManager, BuyManager and the registries. The
 * enable, disable, price, limit and reset handlers catch an IOException from ArsenalManager and
 * report its message rather than letting it escape. All output passes through send or error, which
 * build the text with LocalizedText.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.arsenal.ArsenalManager;
import com.fenvanex.zero.arsenal.ArsenalReport;
import com.fenvanex.zero.buy.BuyManager;
import com.fenvanex.zero.buy.BuyRules;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.data.definition.ShopItemDefinition;
import com.fenvanex.zero.integration.IntegrationProbe;
import com.fenvanex.zero.integration.LrTacticalBridge;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.mode.runtime.ModeRuntimeRegistry;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

public final class FenvanexArsenalCommands {
    /**
     * Calls ArsenalManager.allEntries() each time suggestions are requested, so the offered ids
     * come from the current map rather than a copy taken at class load; the same provider backs
     * info, enable, disable, price and limit.
     */
    private static final SuggestionProvider<CommandSourceStack> IDS =
            (context, builder) -> SharedSuggestionProvider.m_82970_(ArsenalManager.allEntries().keySet(), builder);

    /**
     * The bare literal runs status. The rebuild, enable, disable, price, limit and reset branches
     * carry requires(source.m_6761_(2)), so a source failing that check cannot run them. Brigadier
     * enforces the numeric bounds before any handler runs: price accepts 0 to 1_000_000 and limit
     * 0 to 128, so "limit ak47 200" is rejected at parse time. Likewise list() only ever receives
     * "guns", "armor" or "utility".
     */
    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        return Commands.m_82127_("arsenal")
                .executes(context -> status(context.getSource()))
                .then(Commands.m_82127_("check").executes(context -> check(context.getSource())))
                .then(Commands.m_82127_("report").executes(context -> report(context.getSource())))
                .then(Commands.m_82127_("rebuild").requires(source -> source.m_6761_(2))
                        .executes(context -> rebuild(context.getSource())))
                .then(Commands.m_82127_("list")
                        .then(Commands.m_82127_("guns").executes(context -> list(context.getSource(), "guns")))
                        .then(Commands.m_82127_("armor").executes(context -> list(context.getSource(), "armor")))
                        .then(Commands.m_82127_("utility").executes(context -> list(context.getSource(), "utility"))))
                .then(Commands.m_82127_("info")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(IDS)
                                .executes(context -> info(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.m_82127_("enable").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(IDS)
                                .executes(context -> enabled(context.getSource(), StringArgumentType.getString(context, "id"), true))))
                .then(Commands.m_82127_("disable").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(IDS)
                                .executes(context -> enabled(context.getSource(), StringArgumentType.getString(context, "id"), false))))
                .then(Commands.m_82127_("price").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(IDS)
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 1_000_000))
                                        .executes(context -> price(context.getSource(), StringArgumentType.getString(context, "id"), IntegerArgumentType.getInteger(context, "amount"))))))
                .then(Commands.m_82127_("limit").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(IDS)
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 128))
                                        .executes(context -> limit(context.getSource(), StringArgumentType.getString(context, "id"), IntegerArgumentType.getInteger(context, "amount"))))))
                .then(Commands.m_82127_("reset").requires(source -> source.m_6761_(2))
                        .executes(context -> reset(context.getSource())));
    }

    private static int status(CommandSourceStack source) {
        ArsenalReport report = ArsenalManager.report();
        send(source, "§6§lLZ0-BUY-2 §8| §fNative Arsenal Integration");
        send(source, "§fОружие: §e" + report.competitiveGuns() + " соревновательных §8/ §7" + report.experimentalGuns() + " экспериментальных");
        // The active count filters catalog() on enabled; for example, 40 catalog entries with 35
        // enabled prints 35.
        send(source, "§fБронепакеты: §e" + report.armorProfiles() + " §8| §fАктивных товаров: §a" + ArsenalManager.catalog().values().stream().filter(ShopItemDefinition::enabled).count());
        send(source, "§fLRTactical: " + (LrTacticalBridge.available() ? "§aгранаты и ролевое оружие готовы" : "§7" + LrTacticalBridge.status()));
        return 1;
    }

    /**
     * Checks run in order and the first failure returns 0. Each required mode must be present both
     * in the data snapshot and in ModeRuntimeRegistry.
     */
    private static int check(CommandSourceStack source) {
        List<String> required = List.of("team_deathmatch", "domination", "search_destroy");
        for (String id : required) {
            if (!FenvanexDataRegistry.snapshot().modes().containsKey(id) || ModeRuntimeRegistry.resolve(id).isEmpty()) {
                error(source, "Режим не восстановлен: " + id);
                return 0;
            }
        }
        // The LRTactical bridge is only judged when the lrtactical mod is loaded, so its absence
        // is not an error.
        if (IntegrationProbe.isLoaded("lrtactical") && !LrTacticalBridge.available()) {
            error(source, LrTacticalBridge.status());
            return 0;
        }
        // An item counts as ready only if it is enabled and BuyManager also validates it at
        // runtime.
        long ready = ArsenalManager.catalog().values().stream()
                .filter(ShopItemDefinition::enabled)
                .filter(item -> BuyManager.get().validateRuntimeItem(item).success())
                .count();
        // Zero ready items is a failure only while tacz is loaded; without it, check can still
        // succeed with a ready count of 0.
        if (ready == 0L && IntegrationProbe.isLoaded("tacz")) {
            error(source, "TaCZ загружен, но ни один товар ещё не готов; выполните /lz arsenal rebuild после загрузки ресурсов");
            return 0;
        }
        // Counts throwables whether or not they are enabled, and the count is appended to the
        // message only when it is above zero.
        long utility = ArsenalManager.catalog().values().stream()
                .filter(item -> "lrtactical_throwable".equals(item.type()))
                .count();
        send(source, "§aРежимы TDM, Domination и Search & Destroy зарегистрированы. Готовых товаров: " + ready + (utility > 0L ? ", LRTactical-гранат: " + utility : ""));
        return 1;
    }

    private static int report(CommandSourceStack source) {
        ArsenalReport report = ArsenalManager.report();
        send(source, "§6§lОтчёт арсенала");
        send(source, "§fTaCZ: обнаружено §e" + report.detectedGuns() + "§f, допущено §a" + report.competitiveGuns() + "§f, экспериментальных §7" + report.experimentalGuns());
        send(source, "§fTactical Gear: предметов §e" + report.tacticalGearItems() + "§f, функциональной брони §a" + report.functionalArmorItems() + "§f, косметики §7" + report.cosmeticGearItems() + "§f, пакетов §e" + report.armorProfiles());
        send(source, "§fOverride: §e" + report.userOverrides() + " §8| §fмигрировано: §a" + report.migratedOverrides() + " §8| §fкарантин: §c" + report.quarantinedOverrides());
        send(source, "§fLRTactical: " + (LrTacticalBridge.available() ? "§aактивен §8| §fгранат в магазине: §e5" : "§7" + LrTacticalBridge.status()));
        // Only the first 8 notes are printed; any further notes are dropped silently.
        report.notes().stream().limit(8L).forEach(note -> send(source, "§8• §7" + note));
        return 1;
    }

    /**
     * Unlike the other mutating handlers, this one has no try/catch and no not-found branch, and
     * it always reports success once ArsenalManager.rebuild() returns.
     */
    private static int rebuild(CommandSourceStack source) {
        ArsenalManager.rebuild();
        send(source, "§aАрсенал перестроен по установленным TaCZ, LRTactical и Tactical Gear");
        return 1;
    }

    private static int list(CommandSourceStack source, String kind) {
        List<ShopItemDefinition> values = ArsenalManager.allEntries().values().stream()
                .filter(item -> kind.equals("armor") ? "armor".equals(item.category())
                        : kind.equals("utility") ? "grenades".equals(item.category())
                        : item.type().startsWith("tacz_") && !"tacz_ammo".equals(item.type()))
                .sorted(Comparator.comparing(ShopItemDefinition::category).thenComparing(ShopItemDefinition::id))
                .toList();
        // The header shows the full match count, but at most 80 lines follow. With 95 matches, the
        // header reads (95) and 15 entries go unshown.
        send(source, "§6§lАрсенал: " + kind + " §7(" + values.size() + ")");
        values.stream().limit(80L).forEach(item -> send(source, (item.enabled() ? "§a● " : "§8○ ") + "§f" + item.id() + " §8| §e$" + item.price() + " §8| §7" + item.displayName()));
        return 1;
    }

    private static int info(CommandSourceStack source, String rawId) {
        // The raw argument is passed through BuyRules.normalize before the lookup, but the
        // not-found message echoes what the user typed.
        ShopItemDefinition item = ArsenalManager.allEntries().get(BuyRules.normalize(rawId));
        if (item == null) {
            error(source, "Позиция не найдена: " + rawId);
            return 0;
        }
        send(source, "§6§l" + item.displayName() + " §8(" + item.id() + ")");
        send(source, "§fСтатус: " + (item.enabled() ? "§aвключён" : "§7выключен") + " §8| §fКатегория: §e" + item.category() + " §8| §fЦена: §a$" + item.price());
        send(source, "§fgunId/itemId/profile: §b" + item.resolvedSourceId() + " §8| §fЛимит игрока: §e" + item.maxPerPlayer() + " §8| §fЛимит команды: §e" + item.safeTeamLimit());
        // The weight line is printed only for items with a positive safeWeight, so weightless
        // items show three lines instead of four.
        if (item.safeWeight() > 0.0F) {
            send(source, "§fВес: §e" + item.safeWeight() + " §8| §fСкорость: §c\u2212" + item.safeMovementPenaltyPercent() + "% §8| §fПаркур: " + (item.blocksParkour() ? "§cотключён" : "§eограничен"));
        }
        return 1;
    }

    private static int enabled(CommandSourceStack source, String id, boolean enabled) {
        try {
            // A false result from setEnabled is reported as an unknown id. The id is passed
            // exactly as typed, with no normalize call as in info.
            if (!ArsenalManager.setEnabled(id, enabled)) {
                error(source, "Позиция не найдена: " + id);
                return 0;
            }
            send(source, "§a" + id + (enabled ? " включён" : " выключен"));
            return 1;
        } catch (IOException exception) {
            error(source, exception.getMessage());
            return 0;
        }
    }

    private static int price(CommandSourceStack source, String id, int amount) {
        try {
            // As in enabled, false means not found and an IOException becomes an error message.
            // The amount is already bounded to 0..1_000_000 by the argument type.
            if (!ArsenalManager.setPrice(id, amount)) {
                error(source, "Позиция не найдена: " + id);
                return 0;
            }
            send(source, "§aЦена " + id + " = $" + amount);
            return 1;
        } catch (IOException exception) {
            error(source, exception.getMessage());
            return 0;
        }
    }

    private static int limit(CommandSourceStack source, String id, int amount) {
        try {
            // The amount is bounded to 0..128 by the argument type. It is reported as the
            // per-player limit, the same value info shows through maxPerPlayer.
            if (!ArsenalManager.setLimit(id, amount)) {
                error(source, "Позиция не найдена: " + id);
                return 0;
            }
            send(source, "§aЛимит игрока " + id + " = " + amount);
            return 1;
        } catch (IOException exception) {
            error(source, exception.getMessage());
            return 0;
        }
    }

    private static int reset(CommandSourceStack source) {
        try {
            // A single call with no id, so reset reports failure only through an IOException.
            ArsenalManager.resetControls();
            send(source, "§aКомандные переопределения арсенала сброшены");
            return 1;
        } catch (IOException exception) {
            error(source, exception.getMessage());
            return 0;
        }
    }

    /**
     * The component is created inside the lambda handed to m_288197_, so LocalizedText.component
     * runs with the same source that the error path uses.
     */
    private static void send(CommandSourceStack source, String text) {
        source.m_288197_(() -> LocalizedText.component(source, text), false);
    }

    /**
     * Errors carry the "FenvanexZERO: " prefix so they can be told apart from plain feedback.
     */
    private static void error(CommandSourceStack source, String text) {
        source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + text));
    }

    /**
     * The class holds only static members, and the private constructor prevents instances.
     */
    private FenvanexArsenalCommands() {
    }
}
