/*
 * Decides whether a player may take a weapon, grenade or other item, for both shop purchases and
 * ground pickups. Shop definitions and inventory stacks are each mapped to a LoadoutKind, the
 * player's inventory is counted for that kind, and CompetitiveLoadoutRules.limitProblem turns the
 * owned and incoming counts into a message. Pickup checks apply only to participants of a
 * ROUND_BUY session in countdown, active or paused phase, while purchase checks always apply the
 * limits. Free starter pistols tagged by StarterSidearmService get their own handling on purchase.
 */
package com.fenvanex.zero.buy;

import com.fenvanex.zero.arsenal.ArsenalManager;
import com.fenvanex.zero.data.definition.ShopItemDefinition;
import com.fenvanex.zero.equipment.ModeEquipmentPolicies;
import com.fenvanex.zero.equipment.ModeEquipmentPolicy;
import com.fenvanex.zero.integration.LrTacticalBridge;
import com.fenvanex.zero.integration.TaczLoadoutFactory;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Server-side classifier and guard for competitive match loadout slots. */
public final class CompetitiveLoadoutManager {
    /**
     * Returns the message to show instead of completing a purchase, or the empty result that the
     * limit check gives when the purchase fits. The starter checks run first because the starter
     * pistol already counts as an owned sidearm: without the second branch, buying any pistol
     * while holding only the starter would hit the one-sidearm limit. A purchase of the same gun
     * as the starter is refused before that.
     */
    public static String purchaseProblem(ServerPlayer player,
                                         ShopItemDefinition definition) {
        CompetitiveLoadoutRules.LoadoutKind kind = classify(definition);
        if (kind == CompetitiveLoadoutRules.LoadoutKind.SIDEARM && StarterSidearmService.starterMatchesPurchase(player, definition)) {
            return "Этот пистолет уже выдан бесплатно";
        }
        if (kind == CompetitiveLoadoutRules.LoadoutKind.SIDEARM
                && StarterSidearmService.canReplaceStarterWithPurchase(player, definition)) {
            return "";
        }
        // Example: with two grenades owned and a definition whose safeCount is 4, the check sees 2
        // + 4 = 6, above the five-grenade cap, so the grenade message is returned.
        return CompetitiveLoadoutRules.limitProblem(
                kind, owned(player, kind), incoming(definition, kind));
    }

    public static String pickupProblem(ServerPlayer player, ItemStack incoming) {
        // Pickups are limited only for managed players; the stack size is the incoming amount,
        // which limitProblem raises to at least 1.
        if (!managed(player)) return "";
        CompetitiveLoadoutRules.LoadoutKind kind = classify(incoming);
        return CompetitiveLoadoutRules.limitProblem(kind, owned(player, kind), incoming.m_41613_());
    }

    public static boolean routePickupToStorage(ServerPlayer player,
                                               ItemStack stack) {
        // True when a managed player picks up ammo, so the caller can send it to storage instead
        // of applying slot limits.
        return managed(player)
                && classify(stack) == CompetitiveLoadoutRules.LoadoutKind.AMMO;
    }

    public static CompetitiveLoadoutRules.LoadoutKind classify(
            ShopItemDefinition definition) {
        // A null definition and any unrecognised type are OTHER, which limitProblem never
        // restricts.
        if (definition == null) return CompetitiveLoadoutRules.LoadoutKind.OTHER;
        BuyItemType type = BuyItemType.parse(definition.type());
        if (type == BuyItemType.TACZ_AMMO) {
            return CompetitiveLoadoutRules.LoadoutKind.AMMO;
        }
        if (type == BuyItemType.TACZ_GUN) {
            return sidearmCategory(definition.category())
                    ? CompetitiveLoadoutRules.LoadoutKind.SIDEARM
                    : CompetitiveLoadoutRules.LoadoutKind.PRIMARY;
        }
        // A grenades category marks a definition as GRENADE even when its type is not one of the
        // two grenade types.
        if (type == BuyItemType.GRENADE
                || type == BuyItemType.LRTACTICAL_THROWABLE
                || "grenades".equals(BuyRules.normalize(definition.category()))) {
            return CompetitiveLoadoutRules.LoadoutKind.GRENADE;
        }
        return CompetitiveLoadoutRules.LoadoutKind.OTHER;
    }

    public static CompetitiveLoadoutRules.LoadoutKind classify(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return CompetitiveLoadoutRules.LoadoutKind.OTHER;
        // C4 is tested before the melee and throwable checks, so it stays OTHER whatever else it
        // would match.
        if (LrTacticalBridge.isObjectiveC4(stack)) {
            return CompetitiveLoadoutRules.LoadoutKind.OTHER;
        }
        if (LrTacticalBridge.isMelee(stack)) {
            return CompetitiveLoadoutRules.LoadoutKind.MELEE;
        }
        if (LrTacticalBridge.isThrowable(stack)) {
            return CompetitiveLoadoutRules.LoadoutKind.GRENADE;
        }
        // Starter tags are read before the ammo and gun checks, so a tagged starter pistol is
        // always SIDEARM and tagged reserve ammo always AMMO.
        CompetitiveLoadoutRules.LoadoutKind starterKind = CompetitiveLoadoutRules
                .starterTaggedKind(StarterSidearmService.isStarterSidearm(stack),
                        StarterSidearmService.isStarterAmmo(stack));
        if (starterKind != CompetitiveLoadoutRules.LoadoutKind.OTHER) {
            return starterKind;
        }
        if (TaczLoadoutFactory.isAmmo(stack)) {
            return CompetitiveLoadoutRules.LoadoutKind.AMMO;
        }
        // A bought stack whose id is still in the catalog is classified exactly as its definition,
        // so purchases and pickups of the same item agree.
        ShopItemDefinition purchased = BuyManager.isBuyItem(stack)
                ? ArsenalManager.catalog().get(BuyManager.buyItemId(stack))
                : null;
        if (purchased != null) return classify(purchased);
        if (!TaczLoadoutFactory.isGun(stack)) {
            return CompetitiveLoadoutRules.LoadoutKind.OTHER;
        }
        var id = TaczLoadoutFactory.gunId(stack);
        // A gun without a readable id falls back to the rifles category and so counts as PRIMARY.
        String category = id == null ? "rifles" : TaczLoadoutFactory.profile(id).category();
        return sidearmCategory(category)
                ? CompetitiveLoadoutRules.LoadoutKind.SIDEARM
                : CompetitiveLoadoutRules.LoadoutKind.PRIMARY;
    }

    /**
     * Weapons count one per matching slot and grenades count their stack size, so a stack of 3
     * grenades plus a single grenade gives 4. OTHER and AMMO return 0 without scanning since
     * limitProblem places no limit on them.
     */
    public static int owned(ServerPlayer player,
                            CompetitiveLoadoutRules.LoadoutKind kind) {
        if (player == null || kind == null
                || kind == CompetitiveLoadoutRules.LoadoutKind.OTHER
                || kind == CompetitiveLoadoutRules.LoadoutKind.AMMO) {
            return 0;
        }
        int total = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_();
             slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (classify(stack) == kind) {
                total += kind == CompetitiveLoadoutRules.LoadoutKind.GRENADE
                        ? Math.max(0, stack.m_41613_()) : 1;
            }
        }
        return total;
    }

    private static int incoming(ShopItemDefinition definition,
                                CompetitiveLoadoutRules.LoadoutKind kind) {
        // Grenade purchases bring the definition's count, at least 1; every other kind brings
        // exactly one item.
        return kind == CompetitiveLoadoutRules.LoadoutKind.GRENADE
                ? Math.max(1, definition.safeCount()) : 1;
    }

    private static boolean managed(ServerPlayer player) {
        // Any missing piece (player, server, session or membership) makes the player unmanaged,
        // and so does a spectator-like role or a phase outside COUNTDOWN, ACTIVE and PAUSED.
        if (player == null || player.m_20194_() == null) return false;
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        var member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        return session != null
                && ModeEquipmentPolicies.resolve(session.mode())
                == ModeEquipmentPolicy.ROUND_BUY
                && member != null
                && member.role() == MatchRole.PARTICIPANT
                && (session.phase() == MatchPhase.COUNTDOWN
                || session.phase() == MatchPhase.ACTIVE
                || session.phase() == MatchPhase.PAUSED);
    }

    private static boolean sidearmCategory(String category) {
        // Only the normalized pistols category makes a gun a sidearm; every other gun category
        // counts as PRIMARY.
        return "pistols".equals(BuyRules.normalize(category));
    }

    private CompetitiveLoadoutManager() {
    }
}
