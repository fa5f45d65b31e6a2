/*
 * Builds a purchase-menu snapshot for one match member and sends it to that player's client,
 * either on an open request or after a purchase or refund attempt. requestOpen, purchase and
 * refund each resolve the player's match session and membership first and hand the action to
 * BuyManager. All three finish in send, which rebuilds the whole menu so the client gets the
 * current balance, item list and lock state together with the action's feedback. Items are
 * filtered by side and gun ownership, then sorted by category rank, price and id.
 */
package com.fenvanex.zero.buy;

import com.fenvanex.zero.data.definition.ShopItemDefinition;
import com.fenvanex.zero.economy.RoundEconomyManager;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.round.RoundSavedData;
import com.fenvanex.zero.mode.round.RoundState;
import com.fenvanex.zero.network.FenvanexZeroNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Builds purchase-menu snapshots and sends them to players. */
public final class BuyMenuService {
    /**
     * Position in this list is the sort rank of a normalized category: pistols (index 0) come
     * first and misc (index 10) last among known names. Any category not listed ranks 100, after
     * all of these.
     */
    private static final List<String> CATEGORY_ORDER = List.of(
            "pistols", "smg", "rifles", "shotguns", "snipers", "heavy", "grenades", "equipment", "armor", "ammo", "misc");

    /**
     * Checks run in a fixed order: session, membership, mode support, then buy window. The first
     * failure reports a localized message through m_5661_ and stops without sending a menu, and
     * passing all four sends it with empty, successful feedback.
     */
    public static void requestOpen(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        if (session == null) {
            player.m_5661_(LocalizedText.component(player, "§cМатчевая сессия не создана"), true);
            return;
        }
        MatchMember member = session.member(player.m_20148_()).orElse(null);
        if (member == null) {
            player.m_5661_(LocalizedText.component(player, "§cСначала войдите в матч: /lz match join"), true);
            return;
        }
        if (!BuyManager.get().supports(session)) {
            player.m_5661_(LocalizedText.component(player, "§cТекущий режим не использует закупку"), true);
            return;
        }
        MatchActionResult window = BuyManager.get().buyWindow(player);
        if (!window.success()) {
            player.m_5661_(LocalizedText.component(player, "§e" + window.message()), true);
            return;
        }
        send(player, session, member, "", true);
    }

    /**
     * Unlike requestOpen, a missing session or membership is ignored silently. BuyManager decides
     * the outcome, and its message and success flag go out with a freshly built menu, so balance
     * and availability already reflect the purchase.
     */
    public static void purchase(ServerPlayer player, String itemId) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        MatchMember member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        if (session == null || member == null) {
            return;
        }
        MatchActionResult result = BuyManager.get().purchase(player, itemId);
        send(player, session, member, result.message(), result.success());
    }

    /**
     * Same flow as purchase, but it undoes the last refundable purchase through
     * BuyManager.refundLast.
     */
    public static void refund(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        MatchMember member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        if (session == null || member == null) {
            return;
        }
        MatchActionResult result = BuyManager.get().refundLast(player);
        send(player, session, member, result.message(), result.success());
    }

    private static void send(ServerPlayer player, MatchSession session, MatchMember member, String feedback, boolean feedbackSuccess) {
        // Round data is used only if it belongs to this session's match. Otherwise round stays
        // null and the snapshot falls back to phase "none", role "none", round 0, zero ticks and
        // NONE for both sides.
        RoundState round = RoundSavedData.get(player.m_20194_()).state()
                .filter(value -> value.matchId().equals(session.id()))
                .orElse(null);
        // The window is checked again because purchase and refund reach here without requestOpen's
        // check. A closed window still produces a menu, only with canBuy false.
        MatchActionResult window = BuyManager.get().buyWindow(player);
        int balance = RoundEconomyManager.get().balance(player.m_20194_(), session, player.m_20148_());
        MatchTeam team = member.team();
        int lossStreak = RoundEconomyManager.get().lossStreak(player.m_20194_(), session, team);
        int nextLossReward = RoundEconomyManager.get().nextLossReward(player.m_20194_(), session, team);
        MatchTeam attackers = round == null ? MatchTeam.NONE : round.attackers();
        MatchTeam defenders = round == null ? MatchTeam.NONE : round.defenders();
        // Items of type "tacz_ammo" are listed only if the player owns the gun they resolve to.
        // Every unknown category shares rank 100, so the items of two such categories interleave
        // by price and id.
        List<ShopItemDefinition> definitions = BuyManager.get().enabledForMode(session.mode().id()).stream()
                .filter(item -> BuyRules.supportsTeam(item, team, attackers, defenders))
                .filter(item -> !"tacz_ammo".equals(item.type())
                        || BuyManager.get().ownsGun(player, item.resolvedGunId()))
                .sorted(Comparator.comparingInt((ShopItemDefinition item) -> categoryOrder(item.category()))
                        .thenComparingInt(ShopItemDefinition::price)
                        .thenComparing(ShopItemDefinition::id))
                .toList();
        ArrayList<BuyMenuItemSnapshot> items = new ArrayList<>();
        // Insertion order keeps each category once, at the position of its first item in the
        // sorted list.
        LinkedHashSet<String> categories = new LinkedHashSet<>();
        for (ShopItemDefinition definition : definitions) {
            String category = normalizedCategory(definition.category());
            categories.add(category);
            BuyAvailability availability = BuyManager.get().availability(player, definition);
            ItemStack icon = icon(definition);
            // The price shown comes from BuyManager.effectivePrice for this player, not from the
            // definition's base price used for sorting.
            int effectivePrice = BuyManager.get().effectivePrice(player, definition);
            items.add(new BuyMenuItemSnapshot(definition.id(), definition.displayName(), definition.type(), category,
                    definition.resolvedSourceId(), effectivePrice, definition.killReward(), availability.owned(),
                    definition.maxPerPlayer(), definition.defaultAmmo(), definition.reserveAmmo(),
                    definition.safeCount(), definition.equipmentSlot(), definition.tags(),
                    BuyManager.get().purchaseAction(player, definition),
                    definition.safeWeight(), definition.safeMovementPenaltyPercent(), definition.blocksParkour(),
                    definition.safePower(), definition.safeControl(), definition.safeMobility(),
                    definition.safeMagazineSize(), availability.selectable(), availability.reason(), icon));
        }
        boolean catalogReady = !items.isEmpty();
        boolean canBuy = window.success() && catalogReady;
        // A closed window's message takes priority; the empty-catalog message appears only when
        // the window is open but no item passed the filters.
        String lockReason = !window.success() ? window.message()
                : !catalogReady ? "Для вашей стороны не настроено ни одного товара" : "";
        // Role is "attackers" or "defenders" by comparing the member's team with the round's
        // sides. It is "none" without a round or when the team matches neither side.
        BuyMenuSnapshot snapshot = new BuyMenuSnapshot(session.id().toString(), round == null ? "none" : round.phase().id(),
                team.commandName(), round == null ? "none" : team == round.attackers() ? "attackers"
                : team == round.defenders() ? "defenders" : "none", round == null ? 0 : round.roundNumber(),
                balance, lossStreak, nextLossReward, round == null ? 0 : round.phaseTicks(), canBuy,
                BuyManager.get().canRefundLast(player), lockReason, List.copyOf(categories), items);
        FenvanexZeroNetwork.sendBuyMenu(player, snapshot, feedback, feedbackSuccess);
    }

    /**
     * The menu icon is the first stack in the plan BuyItemFactory builds for the definition, or
     * f_41583_ when the plan grants nothing.
     */
    private static ItemStack icon(ShopItemDefinition definition) {
        BuyGrantPlan plan = BuyItemFactory.create(definition);
        if (plan.grants().isEmpty()) {
            return ItemStack.f_41583_;
        }
        return plan.grants().get(0).stack().m_41777_();
    }

    /**
     * Trims and lowercases the raw value, maps blank to "misc" and folds aliases onto
     * CATEGORY_ORDER names. For example, " Gear " becomes "gear" and then "equipment", while
     * "knives" passes through unchanged.
     */
    private static String normalizedCategory(String raw) {
        String value = BuyRules.normalize(raw);
        if (value.isBlank()) {
            return "misc";
        }
        return switch (value) {
            case "pistol" -> "pistols";
            case "smgs", "submachine_guns", "submachineguns" -> "smg";
            case "rifle" -> "rifles";
            case "grenade" -> "grenades";
            case "gear", "utility" -> "equipment";
            case "ammunition" -> "ammo";
            default -> value;
        };
    }

    /**
     * Example: "Rifle" normalizes to "rifles", index 2, so it returns 2. "knives" gives indexOf
     * -1, so its rank is 100.
     */
    private static int categoryOrder(String raw) {
        String value = normalizedCategory(raw);
        int index = CATEGORY_ORDER.indexOf(value);
        return index < 0 ? 100 : index;
    }

    private BuyMenuService() {
    }
}
