/*
 * Hands out a free starter pistol with reserve ammo to Search and Destroy participants who hold no
 * sidearm, and later recognises and removes that kit. Issued stacks are marked as round items and
 * carry boolean NBT tags plus the resolved gun id, and the other methods identify starter gear
 * only by those tags. The pistol is chosen from the arsenal catalog by starterDefinition, and
 * eligibility depends on config, mode and team membership. CompetitiveLoadoutManager uses
 * starterMatchesPurchase and canReplaceStarterWithPurchase so the shop neither sells the same gun
 * again nor blocks an upgrade.
 */
package com.fenvanex.zero.buy;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.arsenal.ArsenalManager;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.data.definition.ShopItemDefinition;
import com.fenvanex.zero.equipment.InventoryPlacement;
import com.fenvanex.zero.equipment.RoundEquipmentManager;
import com.fenvanex.zero.integration.TaczLoadoutFactory;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.mode.round.RoundPhase;
import com.fenvanex.zero.mode.round.RoundSavedData;
import com.fenvanex.zero.notification.PlayerNotificationService;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Issues and retires the free Search and Destroy sidearm plus its reserve. */
public final class StarterSidearmService {
    /**
     * Boolean key on the issued pistol; its presence makes CompetitiveLoadoutManager classify the
     * stack as SIDEARM regardless of the gun's category.
     */
    public static final String STARTER_SIDEARM_TAG = "FenvanexZeroStarterSidearm";
    /**
     * Boolean key on reserve ammo stacks, which are classified as AMMO and removed together with
     * the pistol.
     */
    public static final String STARTER_AMMO_TAG = "FenvanexZeroStarterSidearmAmmo";
    /**
     * Holds the resolved gun id on both pistol and ammo stacks; starterMatchesPurchase compares
     * purchases against it.
     */
    public static final String STARTER_GUN_ID_TAG = "FenvanexZeroStarterGunId";

    /**
     * Gives the starter pistol and its reserve ammo only when the player has
     * no sidearm.
     */
    public static boolean ensureIssued(ServerPlayer player,
                                       MatchSession session) {
        // hasAnySidearm counts starter pistols too, so calling this again for a player who already
        // has the kit issues nothing.
        if (!eligible(player, session) || hasAnySidearm(player)) return false;
        ShopItemDefinition definition = starterDefinition();
        if (definition == null) {
            FenvanexZero.LOGGER.warn("Search and Destroy starter sidearm could not be resolved from the current TaCZ arsenal");
            return false;
        }
        // The gun starts with the definition's default ammo, raised to at least 1 round.
        ItemStack gun = TaczLoadoutFactory.createGun(
                definition.resolvedGunId(), Math.max(1, definition.defaultAmmo()),
                false, true);
        if (gun.m_41619_()) return false;
        RoundEquipmentManager.get().markRoundItem(gun, session.id(), "weapon",
                "starter_sidearm", 1, true);
        CompoundTag gunTag = gun.m_41784_();
        // Without these tags the pistol would be treated like a bought sidearm: it would block
        // every pistol purchase and survive removeStarterKit.
        gunTag.m_128379_(STARTER_SIDEARM_TAG, true);
        gunTag.m_128359_(STARTER_GUN_ID_TAG, definition.resolvedGunId());
        // If the pistol cannot be placed, no reserve ammo is issued and the call reports false.
        if (!InventoryPlacement.addFlexible(player.m_150109_(), gun, 1)) return false;

        int magazines = Math.max(0, FenvanexZeroConfig.ECONOMY_STARTER_SIDEARM_RESERVE_MAGAZINES.get());
        // Reserve is magazine size times the configured magazine count, with negatives clamped to
        // zero; a 12-round magazine and 2 magazines give 24 rounds, returned as a list of stacks.
        int reserve = Math.max(0, definition.safeMagazineSize() * magazines);
        for (ItemStack ammo : TaczLoadoutFactory.createReserveAmmo(
                definition.resolvedGunId(), reserve)) {
            RoundEquipmentManager.get().markRoundItem(ammo, session.id(), "ammo",
                    "starter_sidearm", -1, true);
            CompoundTag ammoTag = ammo.m_41784_();
            ammoTag.m_128379_(STARTER_AMMO_TAG, true);
            ammoTag.m_128359_(STARTER_GUN_ID_TAG, definition.resolvedGunId());
            // Stop placing reserve ammo once storage is full.
            if (!InventoryPlacement.addToStorage(player.m_150109_(), ammo)) break;
        }
        PlayerNotificationService.actionBar(player, "starter_sidearm", 60, 45,
                "§7Стартовое оружие: §f" + definition.displayName());
        // Reports true once the pistol is placed, even if some reserve ammo did not fit.
        return true;
    }

    /** True when a purchase would duplicate the free starter gun. */
    public static boolean starterMatchesPurchase(ServerPlayer player,
                                                 ShopItemDefinition incoming) {
        // Only sidearm purchases with a non-blank gun id can match. Both ids pass through
        // normalize, so 'Mod:Pistol-A' and 'mod:pistol_a' compare equal.
        if (player == null || incoming == null
                || CompetitiveLoadoutManager.classify(incoming)
                != CompetitiveLoadoutRules.LoadoutKind.SIDEARM) return false;
        String incomingGun = normalize(incoming.resolvedGunId());
        if (incomingGun.isBlank()) return false;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (isStarterSidearm(stack) && stack.m_41783_() != null
                    && incomingGun.equals(normalize(stack.m_41783_()
                    .m_128461_(STARTER_GUN_ID_TAG)))) {
                return true;
            }
        }
        return false;
    }

    /** Only free starter pistols may be removed in favor of a purchased sidearm. */
    public static boolean canReplaceStarterWithPurchase(
            ServerPlayer player, ShopItemDefinition incoming) {
        // A null definition classifies as OTHER and returns false. Otherwise true only when the
        // player holds at least one sidearm and every one is starter-tagged: one starter pistol
        // gives 1 == 1 and passes, while a starter plus a bought pistol gives 2 against 1 and
        // fails, keeping the one-sidearm limit for paid guns.
        if (player == null
                || CompetitiveLoadoutManager.classify(incoming)
                != CompetitiveLoadoutRules.LoadoutKind.SIDEARM) return false;
        int sidearms = 0;
        int starterSidearms = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (CompetitiveLoadoutManager.classify(stack)
                    == CompetitiveLoadoutRules.LoadoutKind.SIDEARM) {
                sidearms++;
                if (isStarterSidearm(stack)) starterSidearms++;
            }
        }
        return sidearms > 0 && sidearms == starterSidearms;
    }

    /** Removes the free pistol/reserve, preserving any paid loadout untouched. */
    public static int removeStarterKit(ServerPlayer player) {
        // Empties each slot holding a tagged pistol or ammo stack and returns the items removed,
        // counting each stack's size but at least 1; untagged stacks are left alone.
        if (player == null) return 0;
        int removed = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (isStarterSidearm(stack) || isStarterAmmo(stack)) {
                removed += Math.max(1, stack.m_41613_());
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
        }
        return removed;
    }

    public static boolean isStarterSidearm(ItemStack stack) {
        return tagged(stack, STARTER_SIDEARM_TAG);
    }

    public static boolean isStarterAmmo(ItemStack stack) {
        return tagged(stack, STARTER_AMMO_TAG);
    }

    public static boolean protectedDuringBuy(ServerPlayer player,
                                             ItemStack stack) {
        // True only for starter-tagged stacks of an eligible player while the saved round belongs
        // to the same match and is PREPARING; another phase, a round from a different match, or no
        // saved round gives false.
        if (player == null || player.m_20194_() == null
                || (!isStarterSidearm(stack) && !isStarterAmmo(stack))) return false;
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        if (!eligible(player, session)) return false;
        return RoundSavedData.get(player.m_20194_()).state()
                .filter(round -> round.matchId().equals(session.id()))
                .map(round -> round.phase() == RoundPhase.PREPARING).orElse(false);
    }

    /**
     * Prefers the configured pistol; otherwise picks the cheapest eligible
     * pistol, ties broken by id.
     */
    static ShopItemDefinition starterDefinition() {
        // Candidates must be enabled TaCZ guns in the pistols category, allowed in search_destroy
        // and open to both teams. Sorting on the negated preference puts preferred pistols first,
        // since false orders before true; within each group lower price wins, then id. Null when
        // nothing qualifies.
        String preferred = normalize(FenvanexZeroConfig.ECONOMY_STARTER_SIDEARM_PREFERRED.get());
        List<ShopItemDefinition> candidates = ArsenalManager.catalog().values().stream()
                .filter(ShopItemDefinition::enabled)
                .filter(value -> BuyItemType.parse(value.type()) == BuyItemType.TACZ_GUN)
                .filter(value -> "pistols".equals(BuyRules.normalize(value.category())))
                .filter(value -> BuyRules.supportsMode(value, "search_destroy"))
                .filter(StarterSidearmService::availableToBothSides)
                .sorted(Comparator.comparing((ShopItemDefinition value) ->
                        !matchesPreferred(value, preferred))
                        .thenComparingInt(ShopItemDefinition::price)
                        .thenComparing(ShopItemDefinition::id))
                .toList();
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    private static boolean eligible(ServerPlayer player, MatchSession session) {
        // Requires the starter feature enabled in config, a session whose normalized mode id is
        // search_destroy, and a PARTICIPANT member on a playable team.
        if (player == null || session == null || session.mode() == null
                || !FenvanexZeroConfig.ECONOMY_STARTER_SIDEARM_ENABLED.get()) return false;
        if (!"search_destroy".equals(BuyRules.normalize(session.mode().id()))) return false;
        var member = session.member(player.m_20148_()).orElse(null);
        return member != null && member.role() == MatchRole.PARTICIPANT
                && member.team().playable();
    }

    private static boolean hasAnySidearm(ServerPlayer player) {
        return CompetitiveLoadoutManager.owned(player, CompetitiveLoadoutRules.LoadoutKind.SIDEARM) > 0;
    }

    private static boolean availableToBothSides(ShopItemDefinition value) {
        List<String> teams = value.allowedTeams();
        // A missing or empty team list means unrestricted; otherwise one of both, all or any is
        // required, so a pistol listed for a single team is never chosen.
        if (teams == null || teams.isEmpty()) return true;
        return teams.stream().map(BuyRules::normalize).anyMatch(team ->
                team.equals("both") || team.equals("all") || team.equals("any"));
    }

    private static boolean matchesPreferred(ShopItemDefinition value, String preferred) {
        // A blank preference matches nothing, leaving price and id to decide the order.
        if (preferred.isBlank()) return false;
        String id = normalize(value.id());
        String gun = normalize(value.resolvedGunId());
        ResourceLocation gunId = ResourceLocation.m_135820_(value.resolvedGunId());
        // When the gun id does not parse, the normalized full id stands in for the path.
        String path = gunId == null ? gun : normalize(gunId.m_135815_());
        // Exact matches on id, full gun id or path, or containment in id or path, all count;
        // preference pistol would match path pistol_a.
        return preferred.equals(id) || preferred.equals(gun) || preferred.equals(path)
                || id.contains(preferred) || path.contains(preferred);
    }

    private static boolean tagged(ItemStack stack, String key) {
        // Needs a non-empty stack with a tag whose boolean key is set; a missing key reads as
        // false.
        return stack != null && !stack.m_41619_() && stack.m_41782_()
                && stack.m_41783_() != null
                && stack.m_41783_().m_128471_(key);
    }

    private static String normalize(String value) {
        // Null becomes empty; other values are trimmed, lowercased in the root locale, and have
        // hyphens and spaces turned into underscores.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT)
                .replace('-', '_').replace(' ', '_');
    }

    private StarterSidearmService() {
    }
}
