/*
 * Runs the buy phase of round modes whose equipment policy resolves to ROUND_BUY: it checks a
 * buyer and an item, charges the round economy, places NBT-tagged stacks and records each purchase
 * in BuySavedData so it can be refunded later. purchase and refundLast change state. availability,
 * canRefundLast and buyWindow run the same guards to answer yes or no. availability's capacity
 * preview briefly removes the starter kit and then puts the inventory back. Every stack from one
 * purchase carries the same transaction UUID; refunds find stacks by that UUID and compare them
 * with a snapshot taken right after purchase. All public methods that read or write saved state
 * are synchronized on the single instance.
 */
package com.fenvanex.zero.buy;

import com.fenvanex.zero.arsenal.ArsenalManager;
import com.fenvanex.zero.data.definition.ShopItemDefinition;
import com.fenvanex.zero.economy.RoundEconomyManager;
import com.fenvanex.zero.equipment.InventoryPlacement;
import com.fenvanex.zero.equipment.ModeEquipmentManager;
import com.fenvanex.zero.equipment.ModeEquipmentPolicies;
import com.fenvanex.zero.equipment.ModeEquipmentPolicy;
import com.fenvanex.zero.equipment.RoundEquipmentManager;
import com.fenvanex.zero.integration.LrTacticalBridge;
import com.fenvanex.zero.integration.TaczLoadoutFactory;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.round.RoundPhase;
import com.fenvanex.zero.mode.round.RoundSavedData;
import com.fenvanex.zero.mode.round.RoundState;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class BuyManager {
    /**
     * Public tag keys written onto every granted stack in applyPlan. They are read back by
     * isBuyItem/buyItemId, ownedCount, ownsGun, transactionStacks and the armor checks, so
     * renaming one orphans stacks already in inventories.
     */
    public static final String BUY_ITEM_ID_TAG = "FenvanexZeroBuyItemId";
    public static final String BUY_TRANSACTION_TAG = "FenvanexZeroBuyTransactionId";
    public static final String BUY_ROUND_TAG = "FenvanexZeroBuyRound";
    public static final String BUY_PRICE_TAG = "FenvanexZeroBuyPrice";
    public static final String BUY_PRIMARY_TAG = "FenvanexZeroBuyPrimary";
    public static final String BUY_GUN_ID_TAG = "FenvanexZeroBuyGunId";
    public static final String BUY_ARMOR_PROFILE_TAG = "FenvanexZeroArmorProfile";
    public static final String BUY_PARKOUR_BLOCKED_TAG = "FenvanexZeroParkourBlocked";
    public static final String BUY_WEIGHT_TAG = "FenvanexZeroArmorWeight";

    /**
     * Private keys added only to saved copies in a purchase record's replacedStacks. They tell
     * restoreReplacedEquipment whether an entry goes back to an equipment slot or an inventory
     * slot, and they are stripped before the stack is rebuilt.
     */
    private static final String RESTORE_EQUIPMENT_SLOT_TAG = "FenvanexZeroRestoreEquipmentSlot";
    private static final String RESTORE_INVENTORY_SLOT_TAG = "FenvanexZeroRestoreInventorySlot";

    /**
     * Eagerly created singleton; the constructor at the bottom is private, so get() is the only
     * way in.
     */
    private static final BuyManager INSTANCE = new BuyManager();

    public static BuyManager get() {
        return INSTANCE;
    }

    /**
     * Unsupported modes wipe any leftover buy data. Supported modes defer to BuySavedData.ensure
     * for the session id instead of resetting, unlike sessionCreated, which always installs a
     * fresh state.
     */
    public synchronized void initialize(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            BuySavedData.get(server).clear();
            return;
        }
        BuySavedData data = BuySavedData.get(server);
        data.ensure(session.id(), now());
    }

    /**
     * Overwrites saved buy data with a fresh state for a new supported session; for other modes it
     * leaves saved data alone, unlike initialize, which clears it.
     */
    public synchronized void sessionCreated(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return;
        }
        BuySavedData.get(server).set(BuyState.fresh(session.id(), now()));
    }

    /**
     * Order matters here. All read-only checks run first, then the inventory is snapshotted, and
     * only then are stacks removed, money spent and items granted. Each later failure restores the
     * snapshot, and once money has been taken it is refunded as well.
     */
    public synchronized MatchActionResult purchase(ServerPlayer player, String rawItemId) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return MatchActionResult.failure("Сервер недоступен");
        }
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Текущий режим не использует закупку");
        }
        // May be null when no round exists or it belongs to another match; validateBuyer rejects
        // that case before anything reads round fields.
        RoundState round = currentRound(server, session);
        MatchActionResult buyerValid = validateBuyer(player, session, round);
        if (!buyerValid.success()) {
            return buyerValid;
        }
        String itemId = BuyRules.normalize(rawItemId);
        ShopItemDefinition item = ArsenalManager.catalog().get(itemId);
        if (item == null || !item.enabled()) {
            return MatchActionResult.failure("Товар не найден или выключен: " + itemId);
        }
        // Mode and side checks run before runtime checks, so an item hidden from this side reports
        // that reason rather than a missing-mod message.
        MatchActionResult availableItem = validateDefinitionFor(player, session, round, item);
        if (!availableItem.success()) {
            return availableItem;
        }
        MatchActionResult runtime = validateRuntimeItem(item);
        if (!runtime.success()) {
            return runtime;
        }
        // A blank string means no loadout conflict; any other text is shown to the player as the
        // refusal.
        String loadoutProblem = CompetitiveLoadoutManager.purchaseProblem(player, item);
        if (!loadoutProblem.isBlank()) {
            return MatchActionResult.failure(loadoutProblem);
        }
        // Decided before any mutation, because the starter kit is removed only after the backup
        // below has been taken.
        boolean replacesStarterSidearm = StarterSidearmService.canReplaceStarterWithPurchase(player, item);
        ArmorPurchase armor = armorPurchase(player, item);
        if (!armor.allowed()) {
            return MatchActionResult.failure(armor.reason());
        }
        int owned = ownedCount(player, itemId);
        // A maxPerPlayer of zero or less means unlimited. The limit is skipped when replacing
        // armor because the old piece will be removed. Example: limit 1, one primary stack already
        // owned, not armor, so the purchase is refused.
        if (!armor.replacing() && item.maxPerPlayer() > 0 && owned >= item.maxPerPlayer()) {
            return MatchActionResult.failure("Достигнут лимит товара: " + item.maxPerPlayer());
        }
        // The team count includes the buyer's own stacks. When replacing armor those are
        // subtracted, since they leave with the swap. Example: team limit 2, a teammate owns 1 and
        // the buyer owns 1, so 2 becomes 1 and the purchase is allowed.
        int teamOwned = teamOwnedCount(server, session, player, itemId);
        if (armor.replacing()) {
            teamOwned = Math.max(0, teamOwned - owned);
        }
        if (item.safeTeamLimit() > 0 && teamOwned >= item.safeTeamLimit()) {
            return MatchActionResult.failure("Командный лимит товара достигнут: " + item.safeTeamLimit());
        }

        BuyGrantPlan plan = BuyItemFactory.create(item);
        if (plan.grants().isEmpty()) {
            return MatchActionResult.failure("Не удалось создать предмет товара " + itemId);
        }
        // Full inventory snapshot used to undo every later step. The starter kit is also saved
        // separately, with slot numbers, so a refund can give it back.
        CompoundTag inventoryBackup = captureInventory(player);
        List<CompoundTag> starterReplacementBackup = replacesStarterSidearm
                ? captureStarterKit(player)
                : List.of();
        // The starter kit is removed before the capacity check so the slots it used count as free
        // for the purchase.
        if (replacesStarterSidearm) {
            StarterSidearmService.removeStarterKit(player);
        }
        MatchActionResult capacity = validateCapacity(player, plan, armor.replacing());
        if (!capacity.success()) {
            restoreInventory(player, inventoryBackup);
            return capacity;
        }

        // One UUID shared by every stack in this purchase; refunds use it to find and remove
        // exactly these stacks.
        UUID transactionId = UUID.randomUUID();
        // Armor is cleared only after capacity has passed. The ArmorPurchase value was computed
        // earlier, so the repair price below still reflects the pieces being removed.
        if (armor.replacing()) {
            removePurchasedArmor(player, armor.targetSlots());
        }
        int price = effectivePrice(player, item, armor);
        MatchActionResult spent = RoundEconomyManager.get().spend(server, session, player.m_20148_(), price, item.displayName());
        if (!spent.success()) {
            restoreInventory(player, inventoryBackup);
            return spent;
        }

        // applyPlan may stop partway with some grants already placed; the snapshot restore removes
        // them and the refund returns the charged price.
        if (!applyPlan(player, session, round, item, transactionId, plan, price)) {
            restoreInventory(player, inventoryBackup);
            RoundEconomyManager.get().refundPurchase(server, session, player.m_20148_(), price, "отмена неудачной покупки");
            return MatchActionResult.failure("Инвентарь изменился: покупка отменена, деньги возвращены");
        }

        // Serialized stacks as they sit right after granting. refundLast compares against this
        // list, so any later change to these stacks blocks the refund.
        List<CompoundTag> expected = transactionStacks(player, transactionId).stream()
                .map(BuyManager::saveStack)
                .toList();
        BuySavedData data = BuySavedData.get(server);
        BuyState state = data.ensure(session.id(), now());
        // A player with no entry starts from a fresh state for this round; forRound moves the
        // stored entry to the current round number before the record is added.
        BuyPlayerState playerState = state.players().getOrDefault(
                player.m_20148_(),
                BuyPlayerState.fresh(player.m_20148_(), round.roundNumber(), now())
        ).forRound(round.roundNumber(), now());
        // Replaced armor and the removed starter kit are kept together in one list so a refund can
        // put both back with a single restore call.
        List<CompoundTag> replacedEquipment = new ArrayList<>(armor.replacedStacks());
        replacedEquipment.addAll(starterReplacementBackup);
        BuyPurchaseRecord record = new BuyPurchaseRecord(
                transactionId,
                session.id(),
                player.m_20148_(),
                round.roundNumber(),
                itemId,
                price,
                expected,
                replacedEquipment,
                false,
                now()
        );
        data.set(state.withPlayer(playerState.add(record, now()), now()));
        // The inventory is synced before the parkour policy is refreshed, because the armor tags
        // written in applyPlan feed that policy.
        syncInventory(player);
        ModeEquipmentManager.get().syncParkourPolicy(player);
        return MatchActionResult.ok(armor.action() + " за $" + price + ". Осталось $" +
                RoundEconomyManager.get().balance(server, session, player.m_20148_()));
    }

    /**
     * Undoes the newest refundable purchase of the current round. Money is returned first; stacks
     * change only after the refund succeeds, so a failed refund leaves the inventory untouched.
     */
    public synchronized MatchActionResult refundLast(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return MatchActionResult.failure("Сервер недоступен");
        }
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Текущий режим не использует закупку");
        }
        RoundState round = currentRound(server, session);
        MatchActionResult buyerValid = validateBuyer(player, session, round);
        if (!buyerValid.success()) {
            return buyerValid;
        }
        BuySavedData data = BuySavedData.get(server);
        BuyState state = data.ensure(session.id(), now());
        BuyPlayerState playerState = state.players().get(player.m_20148_());
        // Records from an earlier round, or no record at all, cannot be refunded.
        if (playerState == null || playerState.roundNumber() != round.roundNumber()) {
            return MatchActionResult.failure("В этом раунде нет покупок для возврата");
        }
        BuyPurchaseRecord purchase = playerState.lastRefundable();
        if (purchase == null) {
            return MatchActionResult.failure("Нет покупки для возврата");
        }
        List<ItemStack> current = transactionStacks(player, purchase.transactionId());
        // The stacks must match the post-purchase snapshot exactly: a fired round, lost
        // durability, or a dropped or traded stack changes the serialized list and blocks the
        // refund.
        if (!sameStacks(purchase.expectedStacks(), current)) {
            return MatchActionResult.failure("Предмет уже использован, изменён, выброшен или передан");
        }
        MatchActionResult refund = RoundEconomyManager.get().refundPurchase(
                server,
                session,
                player.m_20148_(),
                purchase.price(),
                "возврат " + purchase.itemId()
        );
        if (!refund.success()) {
            return refund;
        }
        // Removes the bought stacks, puts back whatever armor or starter items the purchase
        // displaced, then lets StarterSidearmService reissue a sidearm if the player still lacks
        // one.
        removeTransaction(player, purchase.transactionId());
        restoreReplacedEquipment(player, purchase.replacedStacks());
        StarterSidearmService.ensureIssued(player, session);
        data.set(state.withPlayer(playerState.refund(purchase.transactionId(), now()), now()));
        syncInventory(player);
        ModeEquipmentManager.get().syncParkourPolicy(player);
        return MatchActionResult.ok("Покупка возвращена: +$" + purchase.price());
    }

    /**
     * Readiness report for the mode's shop. It fails only when no enabled item passes the runtime
     * checks. Example: 5 items with 2 failing gives ok with 3 ready and 2 hidden.
     */
    public synchronized MatchActionResult check(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return MatchActionResult.failure("Текущий режим не использует round_buy");
        }
        List<ShopItemDefinition> items = enabledForMode(session.mode().id());
        if (items.isEmpty()) {
            return MatchActionResult.failure("Нет включённых товаров для режима " + session.mode().id());
        }
        int ready = 0;
        List<String> problems = new ArrayList<>();
        for (ShopItemDefinition item : items) {
            MatchActionResult result = validateRuntimeItem(item);
            if (result.success()) {
                ready++;
            } else {
                problems.add(item.id() + ": " + result.message());
            }
        }
        if (ready == 0) {
            return MatchActionResult.failure("Нет ни одного готового товара: " + String.join("; ", problems));
        }
        return MatchActionResult.ok("BUY-2 готов: товаров " + ready + (problems.isEmpty() ? "" : ", скрыто недоступных " + problems.size()));
    }

    /**
     * Catalog items that are enabled and allowed in the mode, ordered by category, then price,
     * then id so ties are stable.
     */
    public synchronized List<ShopItemDefinition> enabledForMode(String modeId) {
        return ArsenalManager.catalog().values().stream()
                .filter(ShopItemDefinition::enabled)
                .filter(item -> BuyRules.supportsMode(item, modeId))
                .sorted(Comparator.comparing(ShopItemDefinition::category)
                        .thenComparing(ShopItemDefinition::price)
                        .thenComparing(ShopItemDefinition::id))
                .toList();
    }

    /**
     * Only the buyer-level guards, with no item: it answers whether this player may buy anything
     * right now.
     */
    public synchronized MatchActionResult buyWindow(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return MatchActionResult.failure("Сервер недоступен");
        }
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("Текущий режим не использует закупку");
        }
        return validateBuyer(player, session, currentRound(player.m_20194_(), session));
    }

    /**
     * Mirrors purchase's checks without spending or granting; owned is carried in every result. It
     * adds an explicit balance check, which purchase leaves to the economy's spend call. Its
     * capacity check uses the preview variant so a starter-kit swap is measured without keeping
     * the change.
     */
    public synchronized BuyAvailability availability(ServerPlayer player, ShopItemDefinition item) {
        if (player == null || player.m_20194_() == null || item == null) {
            return BuyAvailability.blocked("Товар недоступен", 0);
        }
        MinecraftServer server = player.m_20194_();
        MatchSession session = MatchManager.get().session(server).orElse(null);
        int owned = ownedCount(player, item.id());
        if (!supports(session)) {
            return BuyAvailability.blocked("Текущий режим не использует закупку", owned);
        }
        RoundState round = currentRound(server, session);
        MatchActionResult buyer = validateBuyer(player, session, round);
        if (!buyer.success()) {
            return BuyAvailability.blocked(buyer.message(), owned);
        }
        MatchActionResult offer = validateDefinitionFor(player, session, round, item);
        if (!offer.success()) {
            return BuyAvailability.blocked(offer.message(), owned);
        }
        ArmorPurchase armor = armorPurchase(player, item);
        if (!armor.allowed()) {
            return BuyAvailability.blocked(armor.reason(), owned);
        }
        MatchActionResult runtime = validateRuntimeItem(item);
        if (!runtime.success()) {
            return BuyAvailability.blocked(runtime.message(), owned);
        }
        String loadoutProblem = CompetitiveLoadoutManager.purchaseProblem(player, item);
        if (!loadoutProblem.isBlank()) {
            return BuyAvailability.blocked(loadoutProblem, owned);
        }
        boolean replacesStarterSidearm = StarterSidearmService.canReplaceStarterWithPurchase(player, item);
        // Same per-player and team limit rules as purchase, including the armor-replacement
        // exemption and subtraction.
        if (!armor.replacing() && item.maxPerPlayer() > 0 && owned >= item.maxPerPlayer()) {
            return BuyAvailability.blocked("Достигнут лимит товара: " + item.maxPerPlayer(), owned);
        }
        int teamOwned = teamOwnedCount(server, session, player, item.id());
        if (armor.replacing()) {
            teamOwned = Math.max(0, teamOwned - owned);
        }
        if (item.safeTeamLimit() > 0 && teamOwned >= item.safeTeamLimit()) {
            return BuyAvailability.blocked("Командный лимит: " + item.safeTeamLimit(), owned);
        }
        int balance = RoundEconomyManager.get().balance(server, session, player.m_20148_());
        int price = effectivePrice(player, item, armor);
        if (balance < price) {
            return BuyAvailability.blocked("Недостаточно денег: $" + balance, owned);
        }
        BuyGrantPlan plan = BuyItemFactory.create(item);
        if (plan.grants().isEmpty()) {
            return BuyAvailability.blocked("Предмет товара не создан", owned);
        }
        MatchActionResult capacity = validateCapacityPreview(
                player,
                plan,
                armor.replacing(),
                replacesStarterSidearm
        );
        if (!capacity.success()) {
            return BuyAvailability.blocked(capacity.message(), owned);
        }
        return BuyAvailability.allowed(owned);
    }

    /**
     * Same guards as refundLast, reduced to a boolean with no side effects.
     */
    public synchronized boolean canRefundLast(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return false;
        }
        MinecraftServer server = player.m_20194_();
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return false;
        }
        RoundState round = currentRound(server, session);
        if (!validateBuyer(player, session, round).success()) {
            return false;
        }
        BuyState state = BuySavedData.get(server).ensure(session.id(), now());
        BuyPlayerState playerState = state.players().get(player.m_20148_());
        if (playerState == null || playerState.roundNumber() != round.roundNumber()) {
            return false;
        }
        BuyPurchaseRecord purchase = playerState.lastRefundable();
        return purchase != null
                && sameStacks(purchase.expectedStacks(), transactionStacks(player, purchase.transactionId()));
    }

    public synchronized Optional<BuyState> state(MinecraftServer server) {
        return BuySavedData.get(server).state();
    }

    public synchronized void clear(MinecraftServer server) {
        BuySavedData.get(server).clear();
    }

    /**
     * A session qualifies only when its mode's equipment policy resolves to ROUND_BUY; a null
     * session never does.
     */
    public boolean supports(MatchSession session) {
        return session != null
                && ModeEquipmentPolicies.resolve(session.mode()) == ModeEquipmentPolicy.ROUND_BUY;
    }

    /**
     * A buy item must be a round item and carry a non-blank buy item id; round items from other
     * sources fail the last test.
     */
    public static boolean isBuyItem(ItemStack stack) {
        return RoundEquipmentManager.isRoundItem(stack)
                && stack.m_41782_()
                && stack.m_41783_() != null
                && !stack.m_41783_().m_128461_(BUY_ITEM_ID_TAG).isBlank();
    }

    /**
     * Returns an empty string for anything that is not a buy item, so callers can compare ids with
     * equals without a null check.
     */
    public static String buyItemId(ItemStack stack) {
        return isBuyItem(stack) && stack.m_41783_() != null ? stack.m_41783_().m_128461_(BUY_ITEM_ID_TAG) : "";
    }

    /**
     * Matches on the normalized gun id tag in any inventory slot; it does not require the stack to
     * pass isBuyItem.
     */
    public boolean ownsGun(ServerPlayer player, String rawGunId) {
        if (player == null) {
            return false;
        }
        String gunId = BuyRules.normalize(rawGunId);
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41782_()
                    && stack.m_41783_() != null
                    && gunId.equals(BuyRules.normalize(stack.m_41783_().m_128461_(BUY_GUN_ID_TAG)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Public form that first evaluates the armor state, so repair pricing applies when the player
     * already wears the same damaged armor.
     */
    public int effectivePrice(ServerPlayer player, ShopItemDefinition item) {
        return effectivePrice(player, item, armorPurchase(player, item));
    }

    /**
     * Button label derived from the armor evaluation. The already-worn label depends on the
     * blocking reason containing the text used in armorPurchase's undamaged-repair case; changing
     * that message changes this label.
     */
    public String purchaseAction(ServerPlayer player, ShopItemDefinition item) {
        ArmorPurchase purchase = armorPurchase(player, item);
        if (!purchase.armor()) {
            return "Купить";
        }
        if (!purchase.allowed()) {
            return purchase.reason().contains("не повреждён") ? "Уже надето" : "Несовместимо";
        }
        if (!purchase.replacing()) {
            return "Купить";
        }
        return purchase.repair() ? "Восстановить" : "Заменить";
    }

    /**
     * Checks run in this order: a round exists for this match, the phase is PREPARING, the player
     * is a participant on a playable team, and the player is in the round's alive set.
     */
    private MatchActionResult validateBuyer(ServerPlayer player, MatchSession session, RoundState round) {
        if (round == null || !round.matchId().equals(session.id())) {
            return MatchActionResult.failure("Раунд не инициализирован");
        }
        if (round.phase() != RoundPhase.PREPARING) {
            return MatchActionResult.failure("Закупка доступна только во время подготовки");
        }
        MatchMember member = session.member(player.m_20148_()).orElse(null);
        if (member == null || member.role() != MatchRole.PARTICIPANT || !member.team().playable()) {
            return MatchActionResult.failure("Закупка доступна только участнику команды");
        }
        if (!round.alive().contains(player.m_20148_())) {
            return MatchActionResult.failure("Игрок не участвует в текущем раунде");
        }
        return MatchActionResult.ok("Закупка разрешена");
    }

    /**
     * Item-level rules: allowed in the session's mode and for the buyer's side, judged against the
     * round's attacker and defender teams.
     */
    private MatchActionResult validateDefinitionFor(
            ServerPlayer player,
            MatchSession session,
            RoundState round,
            ShopItemDefinition item
    ) {
        if (!BuyRules.supportsMode(item, session.mode().id())) {
            return MatchActionResult.failure("Товар недоступен в режиме " + session.mode().id());
        }
        MatchTeam team = session.member(player.m_20148_()).map(MatchMember::team).orElse(MatchTeam.NONE);
        if (!BuyRules.supportsTeam(item, team, round.attackers(), round.defenders())) {
            return MatchActionResult.failure("Товар недоступен вашей стороне");
        }
        return MatchActionResult.ok("Товар доступен");
    }

    /**
     * Checks that the item can actually be built on this server. TaCZ guns and ammo need the
     * integration and a known gun id, and ammo also needs a positive reserve or default amount.
     * LRTactical throwables need the bridge and a known id. Everything else needs each resolved
     * item id registered; an empty id list passes.
     */
    public MatchActionResult validateRuntimeItem(ShopItemDefinition item) {
        BuyItemType type = BuyItemType.parse(item.type());
        if (type == null) {
            return MatchActionResult.failure("неизвестный type " + item.type());
        }
        if (type == BuyItemType.TACZ_GUN || type == BuyItemType.TACZ_AMMO) {
            if (!TaczLoadoutFactory.available()) {
                return MatchActionResult.failure("TaCZ недоступен");
            }
            if (!TaczLoadoutFactory.gunExists(item.resolvedGunId())) {
                return MatchActionResult.failure("неизвестное оружие TaCZ " + item.resolvedGunId());
            }
            if (type == BuyItemType.TACZ_AMMO && item.reserveAmmo() <= 0 && item.defaultAmmo() <= 0) {
                return MatchActionResult.failure("для боеприпасов требуется reserveAmmo или defaultAmmo");
            }
            return MatchActionResult.ok("TaCZ item ready");
        }
        if (type == BuyItemType.LRTACTICAL_THROWABLE) {
            if (!LrTacticalBridge.available()) {
                return MatchActionResult.failure(LrTacticalBridge.status());
            }
            if (!LrTacticalBridge.throwableExists(item.resolvedSourceId())) {
                return MatchActionResult.failure("неизвестная граната LRTactical " + item.resolvedSourceId());
            }
            return MatchActionResult.ok("LRTactical throwable ready");
        }
        for (String rawId : item.resolvedItemIds()) {
            ResourceLocation id = ResourceLocation.m_135820_(rawId);
            Item vanilla = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            // The null result and containsKey are both checked, so a parsed but unregistered id
            // fails rather than resolving to a default entry.
            if (vanilla == null || !ForgeRegistries.ITEMS.containsKey(id)) {
                return MatchActionResult.failure("неизвестный предмет " + rawId);
            }
            if (type == BuyItemType.ARMOR && !(vanilla instanceof ArmorItem)) {
                return MatchActionResult.failure("предмет не является бронёй: " + rawId);
            }
        }
        return MatchActionResult.ok("Item ready");
    }

    /**
     * Grants bound to an equipment slot are checked against that slot only; they never enter the
     * inventory placement requests. An occupied slot is accepted only when replacing and the
     * current stack carries an armor profile tag.
     */
    private MatchActionResult validateCapacity(ServerPlayer player, BuyGrantPlan plan, boolean replacingArmor) {
        List<InventoryPlacement.Request> requests = new ArrayList<>();
        for (BuyGrantPlan.BuyGrant grant : plan.grants()) {
            if (grant.equipmentSlot() != null && !player.m_6844_(grant.equipmentSlot()).m_41619_()) {
                ItemStack existing = player.m_6844_(grant.equipmentSlot());
                boolean replaceableArmor = replacingArmor
                        && existing.m_41782_()
                        && existing.m_41783_() != null
                        && !existing.m_41783_().m_128461_(BUY_ARMOR_PROFILE_TAG).isBlank();
                if (!replaceableArmor) {
                    return MatchActionResult.failure("Слот " + grant.equipmentSlot().m_20751_() + " уже занят");
                }
            }
            if (grant.equipmentSlot() == null) {
                requests.add(new InventoryPlacement.Request(
                        grant.stack(),
                        grant.preferredSlot(),
                        "ammo".equals(grant.equipmentType()),
                        false
                ));
            }
        }
        if (!InventoryPlacement.canPlace(player.m_150109_(), requests)) {
            // When every request is storage-only (the ammo grants), the message names ammo space
            // instead of general space.
            boolean ammoOnly = !requests.isEmpty() && requests.stream().allMatch(InventoryPlacement.Request::storageOnly);
            return MatchActionResult.failure(ammoOnly
                    ? "Нет места для патронов в основном инвентаре"
                    : "В инвентаре нет свободного места для покупки");
        }
        return MatchActionResult.ok("Место есть");
    }

    private MatchActionResult validateCapacityPreview(
            ServerPlayer player,
            BuyGrantPlan plan,
            boolean replacingArmor,
            boolean replacesStarterSidearm
    ) {
        // Without a starter swap nothing is removed, so the direct check suffices. The silent
        // restore below avoids pushing an inventory update for a state that was only measured.
        if (!replacesStarterSidearm) {
            return validateCapacity(player, plan, replacingArmor);
        }
        // Measure space as if the starter kit were gone, then put the inventory back.
        CompoundTag inventory = captureInventory(player);
        StarterSidearmService.removeStarterKit(player);
        MatchActionResult result = validateCapacity(player, plan, replacingArmor);
        restoreInventorySilently(player, inventory);
        return result;
    }

    /**
     * Each grant is copied, marked as a round item, tagged with this purchase's data and placed.
     * It returns false on the first grant that cannot be placed, leaving earlier grants in place
     * for the caller's snapshot restore to remove.
     */
    private boolean applyPlan(
            ServerPlayer player,
            MatchSession session,
            RoundState round,
            ShopItemDefinition item,
            UUID transactionId,
            BuyGrantPlan plan,
            int price
    ) {
        // Only the first grant is flagged primary. ownedCount counts primary stacks, so a gun plus
        // two ammo stacks counts as one owned item.
        boolean primary = true;
        for (BuyGrantPlan.BuyGrant grant : plan.grants()) {
            ItemStack stack = grant.stack().m_41777_();
            // Armor stacks are marked as not droppable; every other equipment type may be dropped.
            boolean dropAllowed = !"armor".equals(grant.equipmentType());
            RoundEquipmentManager.get().markRoundItem(
                    stack,
                    session.id(),
                    grant.equipmentType(),
                    "buy:" + item.id(),
                    grant.preferredSlot(),
                    dropAllowed
            );
            CompoundTag tag = stack.m_41784_();
            tag.m_128359_(BUY_ITEM_ID_TAG, item.id());
            tag.m_128362_(BUY_TRANSACTION_TAG, transactionId);
            tag.m_128405_(BUY_ROUND_TAG, round.roundNumber());
            tag.m_128405_(BUY_PRICE_TAG, price);
            tag.m_128379_(BUY_PRIMARY_TAG, primary);
            if (!item.resolvedGunId().isBlank()) {
                tag.m_128359_(BUY_GUN_ID_TAG, item.resolvedGunId());
            }
            if (item.armorProfileId() != null && !item.armorProfileId().isBlank()) {
                tag.m_128359_(BUY_ARMOR_PROFILE_TAG, item.armorProfileId());
                tag.m_128379_(BUY_PARKOUR_BLOCKED_TAG, item.blocksParkour());
                tag.m_128350_(BUY_WEIGHT_TAG, item.safeWeight());
            }
            primary = false;
            if (grant.equipmentSlot() != null) {
                // Equipment-slot grants overwrite the slot directly; validateCapacity and
                // removePurchasedArmor have already made sure it is empty or replaceable.
                player.m_8061_(grant.equipmentSlot(), stack);
            } else if ("ammo".equals(grant.equipmentType())) {
                if (!InventoryPlacement.addToStorage(player.m_150109_(), stack)) {
                    return false;
                }
            } else if (!InventoryPlacement.addFlexible(
                    player.m_150109_(),
                    stack,
                    grant.preferredSlot()
            )) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts inventory stacks whose buy id matches and whose primary flag is set, which gives
     * whole purchases rather than stacks.
     */
    private int ownedCount(ServerPlayer player, String itemId) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (itemId.equals(buyItemId(stack)) && stack.m_41783_() != null && stack.m_41783_().m_128471_(BUY_PRIMARY_TAG)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Classifies an armor purchase. Non-armor returns notArmor. No target slot, or a slot holding
     * armor not bought from this shop, blocks it. All slots empty means a plain purchase. Every
     * slot filled with the same item or profile means a repair, blocked when nothing is damaged.
     * Any other mix means a full-price replacement.
     */
    private ArmorPurchase armorPurchase(ServerPlayer player, ShopItemDefinition item) {
        String incomingProfile = item == null || item.armorProfileId() == null
                ? ""
                : BuyRules.normalize(item.armorProfileId());
        if (incomingProfile.isBlank()) {
            return ArmorPurchase.notArmor(item == null ? "Покупка" : item.displayName());
        }
        List<EquipmentSlot> targetSlots = armorSlots(item);
        if (targetSlots.isEmpty()) {
            return new ArmorPurchase(
                    true,
                    false,
                    false,
                    false,
                    List.of(),
                    List.of(),
                    Math.max(0, item.price()),
                    "",
                    "У бронепредмета не определён допустимый слот"
            );
        }
        boolean occupied = false;
        boolean allTargetSlotsOccupied = true;
        boolean everySlotSameItem = true;
        boolean anyExistingHasDamage = false;
        int totalDurabilityRemaining = 0;
        int totalMaxDurability = 0;
        List<CompoundTag> replacedStacks = new ArrayList<>();
        for (EquipmentSlot targetSlot : targetSlots) {
            ItemStack existing = player.m_6844_(targetSlot);
            if (existing.m_41619_()) {
                allTargetSlotsOccupied = false;
                continue;
            }
            occupied = true;
            // Armor from outside the shop is never replaced; the whole purchase is refused rather
            // than overwriting it.
            if (!CompetitiveArmorService.isPurchasedArmor(existing)) {
                return new ArmorPurchase(
                        true,
                        false,
                        false,
                        false,
                        targetSlots,
                        List.of(),
                        Math.max(0, item.price()),
                        "",
                        "Слот " + targetSlot.m_20751_() + " занят бронёй не из магазина S&D"
                );
            }
            String existingProfile = CompetitiveArmorService.profile(existing);
            // An item counts as the same when either the buy item id or the normalized armor
            // profile matches, so another item sharing the profile also qualifies for repair.
            boolean sameItem = item.id().equals(buyItemId(existing)) || incomingProfile.equals(existingProfile);
            everySlotSameItem &= sameItem;
            if (sameItem && existing.m_41763_()) {
                anyExistingHasDamage |= existing.m_41768_();
                totalDurabilityRemaining += Math.max(0, existing.m_41773_());
                totalMaxDurability += Math.max(0, existing.m_41776_());
            }
            // Every occupied target slot is saved with its slot name, whether or not it matches,
            // so a refund can restore exactly what was removed.
            CompoundTag previous = saveStack(existing);
            previous.m_128359_(RESTORE_EQUIPMENT_SLOT_TAG, targetSlot.m_20751_());
            replacedStacks.add(previous);
        }
        if (!occupied) {
            return new ArmorPurchase(
                    true,
                    true,
                    false,
                    false,
                    targetSlots,
                    List.of(),
                    Math.max(0, item.price()),
                    item.displayName() + " приобретён",
                    ""
            );
        }
        // Repair needs every target slot filled with matching pieces. Example: a single HEAD
        // target holding the same helmet, damaged, gives a repair priced by ArmorRepairRules; a
        // different shop helmet there gives a replacement at full price.
        boolean repair = allTargetSlotsOccupied && everySlotSameItem;
        if (repair && !anyExistingHasDamage) {
            return new ArmorPurchase(
                    true,
                    false,
                    false,
                    true,
                    targetSlots,
                    List.copyOf(replacedStacks),
                    Math.max(0, item.price()),
                    "",
                    "Этот элемент брони уже надет и не повреждён"
            );
        }
        int price = repair
                ? ArmorRepairRules.repairPrice(item.price(), totalDurabilityRemaining, totalMaxDurability)
                : Math.max(0, item.price());
        return new ArmorPurchase(
                true,
                true,
                true,
                repair,
                targetSlots,
                List.copyOf(replacedStacks),
                price,
                repair ? item.displayName() + " восстановлен" : item.displayName() + " заменён",
                ""
        );
    }

    /**
     * A null item costs 0. Armor uses the price from the armor evaluation; other items use the
     * catalog price. Both are floored at 0.
     */
    private int effectivePrice(ServerPlayer player, ShopItemDefinition item, ArmorPurchase armor) {
        if (item == null) {
            return 0;
        }
        return armor.armor()
                ? Math.max(0, armor.price())
                : Math.max(0, item.price());
    }

    /**
     * Clears only shop-bought armor. Other armor is left alone, though armorPurchase has already
     * refused purchases that would meet it.
     */
    private void removePurchasedArmor(ServerPlayer player, List<EquipmentSlot> targetSlots) {
        if (targetSlots == null) {
            return;
        }
        for (EquipmentSlot slot : targetSlots) {
            ItemStack existing = player.m_6844_(slot);
            if (CompetitiveArmorService.isPurchasedArmor(existing)) {
                player.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Collects target slots from each registered ArmorItem in the definition plus the definition's
     * own slot field. The LinkedHashSet removes duplicates and keeps the first-seen order. Null is
     * removed because List.copyOf rejects null elements.
     */
    private List<EquipmentSlot> armorSlots(ShopItemDefinition item) {
        LinkedHashSet<EquipmentSlot> result = new LinkedHashSet<>();
        if (item != null) {
            for (String rawId : item.resolvedItemIds()) {
                ResourceLocation id = ResourceLocation.m_135820_(rawId);
                Item resolved = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
                if (resolved instanceof ArmorItem armor) {
                    result.add(armorSlot(armor.m_266204_()));
                }
            }
            EquipmentSlot fromDefinition = BuyItemFactory.parseSlot(item.equipmentSlot());
            if (fromDefinition != null) {
                result.add(fromDefinition);
            }
        }
        result.remove(null);
        return List.copyOf(result);
    }

    /**
     * Returns null for a null type; the switch covers the four armor types.
     */
    private EquipmentSlot armorSlot(ArmorItem.Type type) {
        if (type == null) {
            return null;
        }
        return switch (type) {
            case HELMET -> EquipmentSlot.HEAD;
            case CHESTPLATE -> EquipmentSlot.CHEST;
            case LEGGINGS -> EquipmentSlot.LEGS;
            case BOOTS -> EquipmentSlot.FEET;
        };
    }

    /**
     * Saves each starter sidearm and starter ammo stack with the inventory slot it came from, so
     * restoreReplacedEquipment can aim it back at the same slot.
     */
    private List<CompoundTag> captureStarterKit(ServerPlayer player) {
        List<CompoundTag> result = new ArrayList<>();
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (StarterSidearmService.isStarterSidearm(stack) || StarterSidearmService.isStarterAmmo(stack)) {
                CompoundTag tag = saveStack(stack);
                tag.m_128405_(RESTORE_INVENTORY_SLOT_TAG, slot);
                result.add(tag);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Entries with a slot name go back into that equipment slot, overwriting it. Entries with an
     * inventory slot number are placed at that slot or wherever addFlexible finds room. Entries
     * with an unknown slot name, neither tag, or that rebuild to an empty stack are skipped.
     */
    private void restoreReplacedEquipment(ServerPlayer player, List<CompoundTag> stacks) {
        if (stacks == null) {
            return;
        }
        for (CompoundTag saved : stacks) {
            String equipmentSlotName = saved.m_128461_(RESTORE_EQUIPMENT_SLOT_TAG);
            if (!equipmentSlotName.isBlank()) {
                EquipmentSlot slot = equipmentSlot(equipmentSlotName);
                if (slot == null) {
                    continue;
                }
                CompoundTag tag = saved.m_6426_();
                tag.m_128473_(RESTORE_EQUIPMENT_SLOT_TAG);
                ItemStack restored = ItemStack.m_41712_(tag);
                if (!restored.m_41619_()) {
                    player.m_8061_(slot, restored);
                }
                continue;
            }
            if (!saved.m_128425_(RESTORE_INVENTORY_SLOT_TAG, 3)) {
                continue;
            }
            int preferredSlot = saved.m_128451_(RESTORE_INVENTORY_SLOT_TAG);
            CompoundTag tag = saved.m_6426_();
            tag.m_128473_(RESTORE_INVENTORY_SLOT_TAG);
            ItemStack restored = ItemStack.m_41712_(tag);
            if (!restored.m_41619_()) {
                InventoryPlacement.addFlexible(player.m_150109_(), restored, preferredSlot);
            }
        }
    }

    /**
     * Any name other than the four listed yields null, which makes the caller skip that entry.
     */
    private EquipmentSlot equipmentSlot(String value) {
        return switch (BuyRules.normalize(value)) {
            case "head" -> EquipmentSlot.HEAD;
            case "chest" -> EquipmentSlot.CHEST;
            case "legs" -> EquipmentSlot.LEGS;
            case "feet" -> EquipmentSlot.FEET;
            default -> null;
        };
    }

    /**
     * Sums primary stacks across online members of the buyer's team, the buyer included. Offline
     * members add nothing, and a non-playable team always counts 0.
     */
    private int teamOwnedCount(MinecraftServer server, MatchSession session, ServerPlayer buyer, String itemId) {
        MatchTeam team = session.member(buyer.m_20148_()).map(MatchMember::team).orElse(MatchTeam.NONE);
        if (!team.playable()) {
            return 0;
        }
        int count = 0;
        for (MatchMember member : session.members().values()) {
            if (member.team() != team) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player != null) {
                count += ownedCount(player, itemId);
            }
        }
        return count;
    }

    /**
     * Null unless the saved round belongs to this session, which keeps state from an earlier match
     * from being used.
     */
    private RoundState currentRound(MinecraftServer server, MatchSession session) {
        return RoundSavedData.get(server).state()
                .filter(round -> round.matchId().equals(session.id()))
                .orElse(null);
    }

    /**
     * Scans every inventory slot for stacks carrying this transaction UUID; it returns the live
     * stacks, not copies.
     */
    private List<ItemStack> transactionStacks(ServerPlayer player, UUID transactionId) {
        List<ItemStack> result = new ArrayList<>();
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41619_() || !stack.m_41782_() || stack.m_41783_() == null) {
                continue;
            }
            CompoundTag tag = stack.m_41783_();
            if (tag.m_128403_(BUY_TRANSACTION_TAG) && transactionId.equals(tag.m_128342_(BUY_TRANSACTION_TAG))) {
                result.add(stack);
            }
        }
        return result;
    }

    /**
     * Compares the two lists as sorted serialized text, so inventory order does not matter but
     * stack counts and every tag must match. Example: one stack that lost a single unit of ammo
     * makes the lists differ.
     */
    private boolean sameStacks(List<CompoundTag> expected, List<ItemStack> current) {
        List<String> expectedText = expected.stream().map(CompoundTag::toString).sorted().toList();
        List<String> currentText = current.stream()
                .map(BuyManager::saveStack)
                .map(CompoundTag::toString)
                .sorted()
                .toList();
        return expectedText.equals(currentText);
    }

    /**
     * Empties every slot whose stack carries the transaction UUID; stacks from other purchases
     * stay.
     */
    private void removeTransaction(ServerPlayer player, UUID transactionId) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41619_() || !stack.m_41782_() || stack.m_41783_() == null) {
                continue;
            }
            CompoundTag tag = stack.m_41783_();
            if (tag.m_128403_(BUY_TRANSACTION_TAG) && transactionId.equals(tag.m_128342_(BUY_TRANSACTION_TAG))) {
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Snapshot holding the inventory list under Inventory and the selected-slot value under
     * Selected; restoreInventorySilently reads the same two keys.
     */
    private CompoundTag captureInventory(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        ListTag items = new ListTag();
        player.m_150109_().m_36026_(items);
        tag.m_128365_("Inventory", items);
        tag.m_128405_("Selected", player.m_150109_().f_35977_);
        return tag;
    }

    private void restoreInventory(ServerPlayer player, CompoundTag backup) {
        restoreInventorySilently(player, backup);
        syncInventory(player);
    }

    /**
     * Clears the inventory before loading so nothing granted after the snapshot survives. The
     * selected value is clamped to 0–8 on the way back.
     */
    private void restoreInventorySilently(ServerPlayer player, CompoundTag backup) {
        player.m_150109_().m_6211_();
        player.m_150109_().m_36035_(backup.m_128437_("Inventory", 10));
        player.m_150109_().f_35977_ = Math.max(0, Math.min(8, backup.m_128451_("Selected")));
    }

    private static CompoundTag saveStack(ItemStack stack) {
        CompoundTag tag = new CompoundTag();
        stack.m_41739_(tag);
        return tag;
    }

    /**
     * Marks the inventory changed and broadcasts both the open container menu and the inventory
     * menu so the client sees restores and grants.
     */
    private void syncInventory(ServerPlayer player) {
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
    }

    /**
     * Result of armorPurchase. armor marks armor items, allowed gates the purchase, replacing
     * means current pieces are removed, and repair selects repair pricing. action is the success
     * text and reason is the refusal text.
     */
    private record ArmorPurchase(
            boolean armor,
            boolean allowed,
            boolean replacing,
            boolean repair,
            List<EquipmentSlot> targetSlots,
            List<CompoundTag> replacedStacks,
            int price,
            String action,
            String reason
    ) {
        /**
         * Normalizes input: null lists become empty copies, null texts become empty strings, and
         * price is floored at 0, so callers never check for null.
         */
        ArmorPurchase {
            targetSlots = List.copyOf(targetSlots == null ? List.of() : targetSlots);
            replacedStacks = List.copyOf(replacedStacks == null ? List.of() : replacedStacks);
            action = action == null ? "" : action;
            reason = reason == null ? "" : reason;
            price = Math.max(0, price);
        }

        /**
         * Non-armor purchases are always allowed here and carry price 0; effectivePrice uses the
         * catalog price for them instead.
         */
        static ArmorPurchase notArmor(String action) {
            return new ArmorPurchase(false, true, false, false, List.of(), List.of(), 0, action, "");
        }
    }

    /**
     * Epoch milliseconds, used as the timestamp on saved buy state and purchase records.
     */
    private long now() {
        return Instant.now().toEpochMilli();
    }

    private BuyManager() {
    }
}
