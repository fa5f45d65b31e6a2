/*
 * Builds the buy command tree: status, list, info, purchase, refund and check, with the bare
 * command running status. The read-only views draw on ArsenalManager.catalog, BuyManager,
 * RoundEconomyManager and RoundSavedData. purchase and refund need a player source and delegate to
 * BuyManager, whose MatchActionResult is reported by result. The session and player helpers print
 * their own error and return null, so each handler only returns 0 when they do. Item and category
 * arguments get tab completion from the catalog, and ids and categories are compared after
 * BuyRules.normalize.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.arsenal.ArsenalManager;
import com.fenvanex.zero.buy.BuyManager;
import com.fenvanex.zero.buy.BuyRules;
import com.fenvanex.zero.data.definition.ShopItemDefinition;
import com.fenvanex.zero.economy.RoundEconomyManager;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.mode.round.RoundSavedData;
import com.fenvanex.zero.mode.round.RoundState;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

public final class FenvanexBuyCommands {
    /**
     * Suggests every catalog key; catalog() is called again on each completion request.
     */
    private static final SuggestionProvider<CommandSourceStack> ITEM_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82970_(ArsenalManager.catalog().keySet(), builder);

    /**
     * distinct removes repeats, so a category shared by several items is suggested once.
     */
    private static final SuggestionProvider<CommandSourceStack> CATEGORY_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82981_(
                    ArsenalManager.catalog().values().stream().map(item -> item.category()).distinct(),
                    builder
            );

    private FenvanexBuyCommands() {}

    public static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> create() {
        // list without a category passes an empty string, which the filter in list treats as every
        // category; info and purchase each take a single-word item id.
        return Commands.m_82127_("buy")
                .executes(context -> status(context.getSource()))
                .then(Commands.m_82127_("status").executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("list")
                        .executes(context -> list(context.getSource(), ""))
                        .then(Commands.m_82129_("category", StringArgumentType.word())
                                .suggests(CATEGORY_SUGGESTIONS)
                                .executes(context -> list(context.getSource(), StringArgumentType.getString(context, "category")))
                        )
                )
                .then(Commands.m_82127_("info")
                        .then(Commands.m_82129_("item", StringArgumentType.word())
                                .suggests(ITEM_SUGGESTIONS)
                                .executes(context -> info(context.getSource(), StringArgumentType.getString(context, "item")))
                        )
                )
                .then(Commands.m_82127_("purchase")
                        .then(Commands.m_82129_("item", StringArgumentType.word())
                                .suggests(ITEM_SUGGESTIONS)
                                .executes(context -> purchase(context.getSource(), StringArgumentType.getString(context, "item")))
                        )
                )
                .then(Commands.m_82127_("refund").executes(context -> refund(context.getSource())))
                .then(Commands.m_82127_("check").executes(context -> check(context.getSource())));
    }

    /**
     * Works for non-player sources too: phase and round fall back to нет and 0 when no round state
     * exists, and the balance line is skipped when the source has no player.
     */
    private static int status(CommandSourceStack source) {
        MatchSession session = session(source);
        if (session == null) {
            return 0;
        }
        ServerPlayer player = source.m_230896_();
        RoundState round = RoundSavedData.get(source.m_81377_()).state().orElse(null);
        send(source, "§6§lBUY-1 §8| §fрежим §e" + session.mode().id());
        send(source, "§fФаза: §e" + (round == null ? "нет" : round.phase().id())
                + " §8| §fРаунд: §e" + (round == null ? 0 : round.roundNumber()));
        if (player != null) {
            send(source, "§fБаланс: §a$" + RoundEconomyManager.get().balance(source.m_81377_(), session, player.m_20148_()));
        }
        send(source, "§7Нажмите §fG§7, чтобы открыть радиальное меню закупки.");
        return 1;
    }

    private static int list(CommandSourceStack source, String rawCategory) {
        MatchSession session = session(source);
        if (session == null) {
            return 0;
        }

        // The argument and each item's category pass through the same normalize call before
        // comparing; a blank result keeps every item enabled for the session's mode.
        String category = BuyRules.normalize(rawCategory);
        List<ShopItemDefinition> items = BuyManager.get().enabledForMode(session.mode().id()).stream()
                .filter(item -> category.isBlank() || category.equals(BuyRules.normalize(item.category())))
                .toList();

        send(source, "§6§lКаталог закупки §7(" + items.size() + ")");
        if (items.isEmpty()) {
            send(source, "§8Нет доступных товаров" + (category.isBlank() ? "" : " категории " + category));
            return 1;
        }

        // A header is printed whenever an item's raw category differs from the previous item's, so
        // grouping follows the order enabledForMode returns; categories pistol, rifle, pistol in
        // that order print three headers.
        String lastCategory = "";
        for (ShopItemDefinition item : items) {
            if (!item.category().equals(lastCategory)) {
                lastCategory = item.category();
                send(source, "§e" + lastCategory.toUpperCase(Locale.ROOT));
            }
            send(source, "§8• §f" + item.id() + " §8| §f" + item.displayName()
                    + " §8| §a$" + item.price());
        }
        return 1;
    }

    private static int info(CommandSourceStack source, String rawItem) {
        // Looks up the normalized id directly in the catalog, so info needs no session and ignores
        // the mode filter used by list.
        ShopItemDefinition item = ArsenalManager.catalog().get(BuyRules.normalize(rawItem));
        if (item == null) {
            error(source, "Товар не найден: " + rawItem);
            return 0;
        }

        send(source, "§6§l" + item.displayName() + " §8(" + item.id() + ")");
        send(source, "§fКатегория: §e" + item.category()
                + " §8| §fТип: §e" + item.type()
                + " §8| §fЦена: §a$" + item.price());
        String targetId = item.resolvedSourceId();
        // Labels the source id by kind: gunId when a resolved gun id is set, otherwise
        // armorProfileId when that is non-null and non-blank, otherwise itemId.
        String targetKind = item.resolvedGunId().isBlank()
                ? item.armorProfileId() != null && !item.armorProfileId().isBlank() ? "armorProfileId" : "itemId"
                : "gunId";
        // A per-player limit of zero or below is shown as no limit.
        send(source, "§f" + targetKind + ": §b" + targetId + " §8| §fЛимит: §e"
                + (item.maxPerPlayer() <= 0 ? "нет" : item.maxPerPlayer()));
        // Empty mode or team lists mean no restriction and print все or обе instead of a joined
        // list.
        send(source, "§fРежимы: §7" + (item.allowedModes().isEmpty() ? "все" : String.join(", ", item.allowedModes())));
        send(source, "§fСтороны: §7" + (item.allowedTeams().isEmpty() ? "обе" : String.join(", ", item.allowedTeams())));
        // The command returns 0 when runtime validation fails, even though the item details were
        // already printed.
        MatchActionResult runtime = BuyManager.get().validateRuntimeItem(item);
        send(source, runtime.success() ? "§aRuntime: готов"
                : "§cRuntime: " + runtime.message());
        return runtime.success() ? 1 : 0;
    }

    /**
     * The item id is passed to BuyManager as typed, without the normalize call that info applies.
     */
    private static int purchase(CommandSourceStack source, String itemId) {
        ServerPlayer player = player(source);
        if (player == null) {
            return 0;
        }
        return result(source, BuyManager.get().purchase(player, itemId));
    }

    /**
     * Needs a player source; what gets refunded is decided by BuyManager.refundLast.
     */
    private static int refund(CommandSourceStack source) {
        ServerPlayer player = player(source);
        if (player == null) {
            return 0;
        }
        return result(source, BuyManager.get().refundLast(player));
    }

    /**
     * check needs a session first; its outcome comes entirely from BuyManager.check and is
     * reported through result.
     */
    private static int check(CommandSourceStack source) {
        MatchSession session = session(source);
        if (session == null) {
            return 0;
        }
        return result(source, BuyManager.get().check(source.m_81377_(), session));
    }

    /**
     * Reports the missing-session error itself and returns null, so callers return 0 without
     * printing a second message.
     */
    private static MatchSession session(CommandSourceStack source) {
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) {
            error(source, "Матчевая сессия не создана");
        }
        return session;
    }

    /**
     * Turns the exception thrown for a non-player source into an error message and null, letting
     * purchase and refund stop with 0.
     */
    private static ServerPlayer player(CommandSourceStack source) {
        try {
            return source.m_81375_();
        } catch (CommandSyntaxException exception) {
            error(source, "Команда доступна только игроку");
            return null;
        }
    }

    /**
     * Failure sends the message as an error and returns 0; success adds the FenvanexZERO prefix
     * and returns 1.
     */
    private static int result(CommandSourceStack source, MatchActionResult result) {
        if (!result.success()) {
            error(source, result.message());
            return 0;
        }
        send(source, "§6FenvanexZERO §8» §a" + result.message());
        return 1;
    }

    /**
     * The message component is built lazily by the supplier, and false is passed as the second
     * argument of the feedback call.
     */
    private static void send(CommandSourceStack source, String message) {
        source.m_288197_(() -> LocalizedText.component(source, message), false);
    }

    /**
     * Errors get the FenvanexZERO prefix and go through the source's error channel instead of
     * normal feedback.
     */
    private static void error(CommandSourceStack source, String message) {
        source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + message));
    }
}
