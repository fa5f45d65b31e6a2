/*
 * Runs Convoy-mode player classes on a Minecraft server. It assigns a default or chosen class per
 * match, enforces per-team and total class limits, issues a tagged kit with health and speed
 * modifiers on spawn, backs up and restores each participant's normal inventory, and tallies
 * per-class performance. Class records live in ConvoyClassSavedData keyed by player id, each tied
 * to a match id; a record whose match is not the live Convoy session is treated as leftover and
 * restored or dropped. The match flow calls memberJoined, then prepareForStart, then
 * applyLoadoutOnSpawn on each spawn, while resetForNewHalf, onPlayerEliminated, releasePlayer and
 * finishMatch undo loadouts, and tick runs stabilize periodically to repair drift. Issued items
 * carry NBT tags naming class, match, owner and slot so they can be recognised and purged.
 */
package com.fenvanex.zero.mode.convoy.classrole;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.equipment.InventoryPlacement;
import com.fenvanex.zero.integration.LrTacticalBridge;
import com.fenvanex.zero.integration.TaczLoadoutFactory;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.convoy.ConvoyRules;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.playerclass.ClassArmorDefinition;
import com.fenvanex.zero.playerclass.ClassExtraItemDefinition;
import com.fenvanex.zero.playerclass.ClassParkourPolicy;
import com.fenvanex.zero.playerclass.ClassResolvedLoadout;
import com.fenvanex.zero.playerclass.ClassWeaponDefinition;
import com.fenvanex.zero.ready.ReadyManager;
import com.fenvanex.zero.stability.ClassSafetyResult;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class ConvoyClassManager {
    /**
     * NBT keys written by mark. ITEM_TAG is the boolean marker isConvoyClassItem tests,
     * MATCH_ID_TAG is what belongsToMatch compares, and LOADOUT_SLOT_TAG lets restoreBlockedToss
     * return a stack to its issue slot, with -1 for armour and ammo.
     */
    public static final String ITEM_TAG = "FenvanexZeroConvoyClassItem";
    public static final String CLASS_ID_TAG = "FenvanexZeroConvoyClassId";
    public static final String MATCH_ID_TAG = "FenvanexZeroMatchId";
    public static final String OWNER_ID_TAG = "FenvanexZeroOwnerId";
    public static final String LOADOUT_SLOT_TAG = "FenvanexZeroLoadoutSlot";

    /**
     * Fixed modifier ids let removeAttributes strip exactly what setAttributes added, and
     * re-adding reuses the same id instead of stacking a second modifier.
     */
    private static final UUID HEALTH_MODIFIER_ID =
            UUID.fromString("53c47b8b-ad98-49ec-aa89-c89a8bfd3068");
    private static final UUID SPEED_MODIFIER_ID =
            UUID.fromString("73f10b52-b101-4ac6-b7f1-66f2069986b7");

    /**
     * The single shared instance; its monitor serialises every synchronized method below.
     */
    private static final ConvoyClassManager INSTANCE = new ConvoyClassManager();

    /**
     * Ticks since the last stabilize pass, reset to zero whenever a pass runs.
     */
    private int auditTicker;

    public static ConvoyClassManager get() {
        return INSTANCE;
    }

    /**
     * Reloads class definitions and calls ensureMatch on performance data when a Convoy session
     * exists. It then starts the ability manager and runs playerConnected for every online player,
     * so leftover class records are reconciled at startup.
     */
    public synchronized void initialize(MinecraftServer server) {
        ConvoyClassRegistry.reload();
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (supports(session)) {
            ConvoyClassPerformanceSavedData.get(server).ensureMatch(session.id());
        }
        ConvoyAbilityManager.get().initialize(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            playerConnected(player);
        }
    }

    public synchronized void shutdown(MinecraftServer server) {
    }

    /**
     * Ability ticking runs every tick, while stabilize runs once per interval with a floor of 10
     * ticks. With a configured value of 5, auditTicker counts up to 10, stabilize runs on that
     * tick, and the counter restarts at 0.
     */
    public synchronized void tick(MinecraftServer server) {
        ConvoyAbilityManager.get().tick(server);
        auditTicker++;
        int interval = Math.max(10, FenvanexZeroConfig.STABILITY_AUDIT_INTERVAL_TICKS.get());
        if (auditTicker < interval) {
            return;
        }
        auditTicker = 0;
        stabilize(server);
    }

    /**
     * Audit pass that reconciles saved class records with the session and with inventories. It
     * returns counts of backups restored, classes replaced by the default, item units removed and
     * records corrected. The first loop covers every saved record; the second covers every online
     * player, so players with no record also lose stray class items.
     */
    public synchronized ClassSafetyResult stabilize(MinecraftServer server) {
        int restored = 0;
        int fallback = 0;
        int removed = 0;
        int corrected = 0;
        MatchSession session = MatchManager.get().session(server).orElse(null);
        ConvoyClassSavedData data = ConvoyClassSavedData.get(server);
        // Iterates a copy because data.put and data.remove below change the collection during the
        // loop.
        for (ConvoyClassState original : List.copyOf(data.states())) {
            ConvoyClassState state = original;
            MatchMember member = session == null
                    ? null
                    : session.member(state.playerId()).orElse(null);
            ServerPlayer player = server.m_6846_().m_11259_(state.playerId());
            // State no longer tied to a running Convoy match the player takes part in.
            boolean orphan = !supports(session)
                    || !state.matchId().equals(session.id())
                    || !statePhase(session.phase())
                    || member == null
                    || member.role() != MatchRole.PARTICIPANT;
            // An orphan with an online player is undone now. For an offline player, a backup is
            // flagged restorePending so playerConnected restores it at login, and a record without
            // a backup is dropped. A record that already has a backup and is already pending is
            // left as it is and not counted.
            if (orphan) {
                if (player != null) {
                    removeAttributes(player);
                    if (state.backupPresent()) {
                        // restorePending is set only on the copy passed in; the record itself is
                        // removed right after.
                        restoreInventory(player, state.withRestorePending(now()));
                        restored++;
                    } else {
                        // With no backup to restore, every class-tagged item is removed whatever
                        // match it names, because a null allowed id keeps none.
                        removed += removeInvalidTaggedItems(player, null);
                    }
                    data.remove(state.playerId());
                } else if (state.backupPresent() && !state.restorePending()) {
                    data.put(state.withRestorePending(now()));
                    corrected++;
                } else if (!state.backupPresent()) {
                    data.remove(state.playerId());
                    corrected++;
                }
                continue;
            }
            // A removed or disabled class is swapped for the registry default. If there is no
            // default, definition stays null and ensureAttributes then only strips modifiers.
            ConvoyClassDefinition definition = ConvoyClassRegistry.get(state.classId()).orElse(null);
            if ((definition == null || !definition.enabled())) {
                ConvoyClassDefinition replacement = ConvoyClassRegistry.defaultClass().orElse(null);
                if (replacement != null) {
                    state = state.withClass(replacement.id(), now());
                    data.put(state);
                    fallback++;
                    definition = replacement;
                }
            }
            if (player != null) {
                // Only a player whose kit was issued may keep items tagged with this match; before
                // issue, every class item counts as invalid. session is non-null here because a
                // non-orphan record requires supports(session).
                UUID allowed = state.loadoutApplied() ? session.id() : null;
                removed += removeInvalidTaggedItems(player, allowed);
                removed += removeLegacyAbilityDevices(player);
                // ensureAttributes re-adds modifiers without healing, so an audit never tops up
                // health.
                if (state.loadoutApplied()) {
                    ensureAttributes(player, definition);
                } else {
                    removeAttributes(player);
                }
            }
        }
        // Covers online players with no record or with a record from another match; allowed is
        // null for them, so every class item they hold is removed. Legacy devices are purged only
        // for players whose kit is applied.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ConvoyClassState state = data.get(player.m_20148_()).orElse(null);
            UUID allowed = supports(session)
                    && state != null
                    && state.matchId().equals(session.id())
                    && state.loadoutApplied()
                    ? session.id()
                    : null;
            removed += removeInvalidTaggedItems(player, allowed);
            if (allowed != null) {
                removed += removeLegacyAbilityDevices(player);
            }
        }
        return new ClassSafetyResult(restored, fallback, removed, corrected);
    }

    /**
     * Called when a member joins a Convoy session. Spectators lose class modifiers. A participant
     * with a record for this match keeps it, and one carrying a record from an earlier match has
     * it released before getting a fresh default-class record.
     */
    public synchronized MatchActionResult memberJoined(
            MinecraftServer server,
            MatchSession session,
            MatchMember member,
            ServerPlayer player) {
        if (!supports(session)) {
            return MatchActionResult.ok("Convoy class policy not active");
        }
        if (member.role() != MatchRole.PARTICIPANT) {
            removeAttributes(player);
            return MatchActionResult.ok("Spectator does not need a Convoy class");
        }
        ConvoyClassSavedData data = ConvoyClassSavedData.get(server);
        ConvoyClassState existing = data.get(player.m_20148_()).orElse(null);
        // Rejoining the same match leaves class, backup and loadout flag untouched.
        if (existing != null && existing.matchId().equals(session.id())) {
            return MatchActionResult.ok("Convoy class preserved");
        }
        if (existing != null) {
            // Releasing first restores the earlier match's backup, so the new record starts
            // without a backup and prepareForStart captures the restored inventory.
            releasePlayer(server, player.m_20148_());
        }
        ConvoyClassDefinition fallback = ConvoyClassRegistry.defaultClass().orElse(null);
        if (fallback == null) {
            return MatchActionResult.failure("No enabled Convoy class is available");
        }
        // A fresh record with no pending class and an empty backup tag; its three boolean flags
        // all start false.
        data.put(new ConvoyClassState(
                player.m_20148_(),
                session.id(),
                fallback.id(),
                "",
                new CompoundTag(),
                false,
                false,
                false,
                now()));
        // A default assignment counts as a selection in the per-class performance tally.
        recordSelection(server, session.id(), fallback.id());
        PlayerNotificationService.actionBar(
                player,
                "convoy_class_default",
                60,
                60,
                "§7Роль Convoy по умолчанию: §f" + fallback.displayName());
        return MatchActionResult.ok("Default Convoy class assigned: " + fallback.id());
    }

    /**
     * Start gate. It fails if the registry is not ready, then gives every connected online
     * participant a valid class, checks roster limits, and only afterwards captures backups.
     * Because limits are checked before backups, a failed start has not yet purged or saved any
     * inventory.
     */
    public synchronized MatchActionResult prepareForStart(
            MinecraftServer server,
            MatchSession session) {
        if (!supports(session)) {
            return MatchActionResult.ok("Convoy class policy not active");
        }
        if (!ConvoyClassRegistry.activeReady()) {
            return MatchActionResult.failure(
                    "Convoy class registry is blocked. Use /lz convoy class check");
        }
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT || !member.connected()) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) {
                continue;
            }
            // The first failure aborts the start; participants handled before it keep the default
            // class they were given.
            MatchActionResult ensured = ensureSelection(server, session, player);
            if (!ensured.success()) {
                return ensured;
            }
        }
        // validateRosterLimits counts every session member, connected or not, unlike the loops
        // here.
        String limitProblem = validateRosterLimits(server, session);
        if (!limitProblem.isBlank()) {
            return MatchActionResult.failure(limitProblem);
        }
        ConvoyClassSavedData data = ConvoyClassSavedData.get(server);
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT || !member.connected()) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) {
                continue;
            }
            // orElseThrow relies on the first pass, which wrote a record for each connected online
            // participant or returned early.
            ConvoyClassState state = data.get(player.m_20148_()).orElseThrow();
            // An existing backup is never overwritten, so running prepareForStart twice cannot
            // replace a real inventory with kit items. Stray class items are removed before
            // capture so they are not saved into the backup.
            if (!state.backupPresent()) {
                removeInvalidTaggedItems(player, null);
                data.put(state.withBackup(captureInventory(player), now()));
            }
        }
        return MatchActionResult.ok("Convoy classes and inventory backups are ready");
    }

    /**
     * Player-initiated class change. The existing comment below sets the rule: WAITING and
     * COUNTDOWN apply now, while ACTIVE and PAUSED store a pendingClassId that applyLoadoutOnSpawn
     * promotes on a later spawn. Every other phase is refused.
     */
    public synchronized MatchActionResult selectClass(ServerPlayer player, String rawClassId) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return MatchActionResult.failure("Server is unavailable");
        }
        MatchSession session = MatchManager.get().session(server).orElse(null);
        MatchMember member = session == null
                ? null
                : session.member(player.m_20148_()).orElse(null);
        if (!supports(session) || member == null || member.role() != MatchRole.PARTICIPANT) {
            return MatchActionResult.failure("Convoy role selection is unavailable");
        }
        ConvoyClassDefinition definition = ConvoyClassRegistry.get(rawClassId).orElse(null);
        if (definition == null || !definition.enabled()) {
            return MatchActionResult.failure(
                    "Неизвестная или отключённая роль Convoy: " + rawClassId);
        }
        // Before the match the change applies at once; during play it waits for the next respawn.
        boolean immediate = session.phase() == MatchPhase.WAITING
                || session.phase() == MatchPhase.COUNTDOWN;
        // queue and immediate test disjoint phases, so at most one of them is true.
        boolean queue = session.phase() == MatchPhase.ACTIVE
                || session.phase() == MatchPhase.PAUSED;
        if (!immediate && !queue) {
            return MatchActionResult.failure("Сейчас роль Convoy менять нельзя");
        }
        // The player's own id is passed as exclude. For example, with maxPerTeam 1 and the player
        // already holding the class, their reservation is skipped, the count is 0 and the pick
        // passes.
        String limitProblem = limitProblem(
                server,
                session,
                member,
                definition.id(),
                player.m_20148_());
        if (!limitProblem.isBlank()) {
            return MatchActionResult.failure(limitProblem);
        }
        ConvoyClassSavedData data = ConvoyClassSavedData.get(server);
        ConvoyClassState state = data.get(player.m_20148_()).orElse(null);
        // A missing state, or one left over from another match, is replaced outright rather than
        // edited.
        if (state == null || !state.matchId().equals(session.id())) {
            state = new ConvoyClassState(
                    player.m_20148_(),
                    session.id(),
                    definition.id(),
                    "",
                    new CompoundTag(),
                    false,
                    false,
                    false,
                    now());
        } else {
            // Choosing the current class while a switch is queued cancels the queue instead of
            // queuing a no-op.
            if (queue && definition.id().equals(state.classId())) {
                state = state.withPendingClass("", now());
                data.put(state);
                return MatchActionResult.ok("Очередь смены роли отменена");
            }
            // Repeating an already queued choice changes nothing and records no selection.
            if (queue && definition.id().equals(state.pendingClassId())) {
                return MatchActionResult.ok("Эта роль уже поставлена в очередь");
            }
            if (!queue && definition.id().equals(state.classId())) {
                return MatchActionResult.ok("Эта роль уже выбрана");
            }
            if (queue) {
                state = state.withPendingClass(definition.id(), now());
            } else {
                state = state.withClass(definition.id(), now());
            }
        }
        // Every path reaching here changed the record, so each one counts as a selection; the
        // early returns above record nothing.
        data.put(state);
        recordSelection(server, session.id(), definition.id());
        if (immediate) {
            if (session.phase() == MatchPhase.WAITING) {
                // ReadyManager hears about the change only in WAITING; a change during COUNTDOWN
                // notifies only the player.
                ReadyManager.get().classChanged(server, player.m_20148_());
            }
            PlayerNotificationService.actionBar(
                    player,
                    "convoy_class_selected",
                    60,
                    60,
                    "§aВыбрана роль: §f" + definition.displayName());
        } else {
            PlayerNotificationService.actionBar(
                    player,
                    "convoy_class_queued",
                    60,
                    60,
                    "§eПосле следующей волны: §f" + definition.displayName());
        }
        // The policy is resent from the current class, so after a queued change it still reflects
        // the old class until promotion.
        FenvanexZeroNetwork.sendClassParkourPolicy(player, parkourPolicy(player));
        return MatchActionResult.ok(immediate
                ? "Выбрана роль: " + definition.displayName()
                : "Роль поставлена в очередь: " + definition.displayName());
    }

    /**
     * Runs on each spawn of a participant. In order it ensures a valid selection, keeps an
     * existing kit if the rules say so, promotes a queued class, captures a backup if none exists,
     * and falls back to the default class if needed. It then issues the class kit, applies
     * modifiers at full health and marks the loadout applied. A failure while issuing returns
     * before the flag is set, so the next spawn tries again.
     */
    public synchronized MatchActionResult applyLoadoutOnSpawn(
            MinecraftServer server,
            MatchSession session,
            MatchMember member,
            ServerPlayer player) {
        if (!supports(session)) {
            return MatchActionResult.ok("Convoy class policy not active");
        }
        if (member.role() != MatchRole.PARTICIPANT) {
            removeAttributes(player);
            return MatchActionResult.ok("Spectator does not receive a Convoy loadout");
        }
        MatchActionResult ensured = ensureSelection(server, session, player);
        if (!ensured.success()) {
            return ensured;
        }
        ConvoyClassSavedData data = ConvoyClassSavedData.get(server);
        // ensureSelection has just guaranteed a record for this match.
        ConvoyClassState state = data.get(player.m_20148_()).orElseThrow();
        removeLegacyAbilityDevices(player);
        // When ConvoyClassLoadoutRules keeps the existing kit, the method returns before the
        // pending class is promoted. The loadout flag is cleared by onPlayerEliminated and
        // resetForNewHalf.
        if (ConvoyClassLoadoutRules.preserveExistingLoadout(state.loadoutApplied())) {
            ensureAttributes(player, ConvoyClassRegistry.get(state.classId()).orElse(null));
            return MatchActionResult.ok(
                    "Convoy loadout already present; queued role waits for a real respawn");
        }
        // Promotion comes before backup and kit, so the kit issued is the new class's, and the
        // switch is logged with old and new ids.
        if (!state.pendingClassId().isBlank()) {
            String previous = state.classId();
            state = state.promotePending(now());
            data.put(state);
            ConvoyClassDefinition next = ConvoyClassRegistry.get(state.classId()).orElse(null);
            PlayerNotificationService.actionBar(
                    player,
                    "convoy_class_activated",
                    60,
                    60,
                    "§aНовая роль активирована: §f"
                            + (next == null ? state.classId() : next.displayName()));
            FenvanexZero.LOGGER.info(
                    "Convoy class switch on respawn for {}: {} -> {}",
                    player.m_36316_().getName(),
                    previous,
                    state.classId());
        }
        // The backup is taken before the inventory call below, so a participant who missed
        // prepareForStart still has their own items saved and none of the issued kit.
        if (!state.backupPresent()) {
            removeInvalidTaggedItems(player, null);
            state = state.withBackup(captureInventory(player), now());
            data.put(state);
        }
        ConvoyClassDefinition definition = ConvoyClassRegistry.get(state.classId()).orElse(null);
        // Also covers a promoted class that is unknown or disabled.
        if (definition == null || !definition.enabled()) {
            definition = ConvoyClassRegistry.defaultClass().orElse(null);
            if (definition == null) {
                return MatchActionResult.failure("No Convoy class fallback is available");
            }
            state = state.withClass(definition.id(), now());
            data.put(state);
        }
        // Runs after the backup and before any item is issued; putStack uses a preferred hotbar
        // slot only when it is empty.
        player.m_150109_().m_6211_();
        // Modifiers stay off until applyAttributes after the full kit is issued; an early failure
        // return leaves the player without class modifiers.
        removeAttributes(player);
        ClassResolvedLoadout loadout = definition.loadout();
        equipArmor(player, loadout.armor(), definition.id(), session.id());
        MatchActionResult primary = giveWeapon(
                player,
                definition.id(),
                session.id(),
                loadout.primaryWeapon(),
                "primary");
        if (!primary.success()) {
            return primary;
        }
        MatchActionResult secondary = giveWeapon(
                player,
                definition.id(),
                session.id(),
                loadout.secondaryWeapon(),
                "secondary");
        if (!secondary.success()) {
            return secondary;
        }
        // Ids listed in isLegacyAbilityDevice are skipped even if a definition still names them.
        // Melee ids known to LrTacticalBridge come from it; other ids are looked up in the item
        // registry, and an unknown id fails the whole loadout.
        for (ClassExtraItemDefinition extra : loadout.items()) {
            if (isLegacyAbilityDevice(extra.itemId())) {
                continue;
            }
            ItemStack extraStack;
            if (LrTacticalBridge.meleeExists(extra.itemId())) {
                extraStack = LrTacticalBridge.createMelee(extra.itemId());
                // Melee counts of zero or less become 1; registry items take the configured count
                // unchanged.
                extraStack.m_41764_(Math.max(1, extra.count()));
            } else {
                ResourceLocation id = ResourceLocation.m_135820_(extra.itemId());
                Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
                if (item == null) {
                    return MatchActionResult.failure(
                            "Missing Convoy class item: " + extra.itemId());
                }
                extraStack = new ItemStack(item, extra.count());
            }
            if (extraStack.m_41619_()) {
                return MatchActionResult.failure(
                        "Unable to create Convoy class item: " + extra.itemId());
            }
            putStack(
                    player,
                    mark(extraStack, definition.id(), session.id(), player.m_20148_(), extra.slot()),
                    extra.slot());
        }
        // Sets the held-slot field, the same one captureInventory saves as "Selected", to the
        // primary weapon's slot, or 0 when there is no primary.
        player.m_150109_().f_35977_ = loadout.primaryWeapon().present()
                ? loadout.primaryWeapon().slot()
                : 0;
        // Heals to full after the modifiers are added. For example, a class with maxHealth 30
        // spawns at 30 rather than the base 20.
        applyAttributes(player, definition);
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
        // The flag is set only after every step succeeded; from then on, stabilize and
        // playerConnected let the player keep items tagged with this match.
        data.put(state.withLoadout(true, now()));
        recordSpawn(server, session.id(), definition.id());
        ConvoyAbilityManager.get().onLoadoutApplied(server, player, definition.id());
        FenvanexZeroNetwork.sendClassParkourPolicy(player, parkourPolicy(player));
        PlayerNotificationService.actionBar(
                player,
                "convoy_class_loadout",
                40,
                60,
                "§aРоль: §f" + definition.displayName()
                        + " §8| §7HP §f" + (int) definition.maxHealth()
                        + " §8| §7скорость §f" + definition.effectiveSpeedPercent() + "%");
        return MatchActionResult.ok("Convoy loadout applied: " + definition.id());
    }

    /**
     * Between halves, each roster member's loadout flag for this match is cleared and modifiers
     * are stripped, so the next spawn reissues a kit and promotes any queued class. Items are not
     * removed here; the next stabilize purges them because loadoutApplied is false. Backups are
     * kept.
     */
    public synchronized void resetForNewHalf(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return;
        }
        ConvoyClassSavedData data = ConvoyClassSavedData.get(server);
        for (MatchMember member : session.roster()) {
            ConvoyClassState state = data.get(member.playerId()).orElse(null);
            if (state == null || !state.matchId().equals(session.id())) {
                continue;
            }
            data.put(state.withLoadout(false, now()));
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player != null) {
                removeAttributes(player);
            }
        }
        ConvoyAbilityManager.get().resetSection(server);
    }

    /**
     * Elimination clears the loadout flag so the next spawn reissues a kit; the backup and match
     * id in the record stay.
     */
    public synchronized void onPlayerEliminated(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        // Any saved record qualifies; the mode and match are not checked here.
        ConvoyClassState state = ConvoyClassSavedData.get(server).get(player.m_20148_())
                .orElse(null);
        if (state == null) {
            return;
        }
        player.m_150109_().m_6211_();
        removeAttributes(player);
        player.f_36096_.m_38946_();
        ConvoyClassSavedData.get(server).put(state.withLoadout(false, now()));
        ConvoyAbilityManager.get().onPlayerEliminated(server, player.m_20148_());
    }

    /**
     * Ends class participation for one player, after releasing ability state. Online: modifiers
     * are removed, the backup is restored or class items purged, and the record is deleted.
     * Offline: a record with a backup is kept and flagged restorePending for playerConnected, and
     * one without a backup is deleted.
     */
    public synchronized void releasePlayer(MinecraftServer server, UUID playerId) {
        ConvoyAbilityManager.get().releasePlayer(server, playerId);
        ConvoyClassSavedData data = ConvoyClassSavedData.get(server);
        ConvoyClassState state = data.get(playerId).orElse(null);
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (state == null) {
            if (player != null) {
                removeAttributes(player);
            }
            return;
        }
        if (player != null) {
            removeAttributes(player);
            if (state.backupPresent()) {
                restoreInventory(player, state.withRestorePending(now()));
            } else {
                removeInvalidTaggedItems(player, null);
            }
            data.remove(playerId);
        } else if (state.backupPresent()) {
            data.put(state.withRestorePending(now()));
        } else {
            data.remove(playerId);
        }
    }

    /**
     * Releases every roster member, spectators included; for players without a record this only
     * strips modifiers.
     */
    public synchronized void finishMatch(MinecraftServer server, MatchSession session) {
        for (MatchMember member : session.roster()) {
            releasePlayer(server, member.playerId());
        }
        ConvoyAbilityManager.get().finishMatch(server);
    }

    /**
     * Reconciles a player at login. With no record, modifiers and all class items are removed. A
     * record flagged restorePending, or not matching a live Convoy participant in a class phase,
     * is restored and deleted. Otherwise items of this match are kept only if the kit was applied,
     * and the parkour policy is resent.
     */
    public synchronized void playerConnected(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        ConvoyAbilityManager.get().onPlayerConnected(player);
        ConvoyClassSavedData data = ConvoyClassSavedData.get(server);
        ConvoyClassState state = data.get(player.m_20148_()).orElse(null);
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (state == null) {
            removeAttributes(player);
            removeInvalidTaggedItems(player, null);
            return;
        }
        MatchMember member = session == null
                ? null
                : session.member(player.m_20148_()).orElse(null);
        if (state.restorePending()
                || !supports(session)
                || !state.matchId().equals(session.id())
                || member == null
                || member.role() != MatchRole.PARTICIPANT
                || !statePhase(session.phase())) {
            removeAttributes(player);
            if (state.backupPresent()) {
                // This is where an offline release finishes, using the backup stored in the
                // record.
                restoreInventory(player, state);
            } else {
                removeInvalidTaggedItems(player, null);
            }
            data.remove(player.m_20148_());
            return;
        }
        removeInvalidTaggedItems(
                player,
                state.loadoutApplied() ? session.id() : null);
        removeLegacyAbilityDevices(player);
        if (state.loadoutApplied()) {
            ensureAttributes(player, ConvoyClassRegistry.get(state.classId()).orElse(null));
        } else {
            removeAttributes(player);
        }
        FenvanexZeroNetwork.sendClassParkourPolicy(player, parkourPolicy(player));
    }

    /**
     * The current class for the live Convoy session; a record from another match yields empty.
     */
    public synchronized Optional<ConvoyClassDefinition> selected(
            MinecraftServer server,
            UUID playerId) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        ConvoyClassState state = ConvoyClassSavedData.get(server).get(playerId).orElse(null);
        if (!supports(session)
                || state == null
                || !state.matchId().equals(session.id())) {
            return Optional.empty();
        }
        return ConvoyClassRegistry.get(state.classId());
    }

    /**
     * The queued class, or empty when nothing is queued or the record belongs to another match.
     */
    public synchronized Optional<ConvoyClassDefinition> pending(
            MinecraftServer server,
            UUID playerId) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        ConvoyClassState state = ConvoyClassSavedData.get(server).get(playerId).orElse(null);
        if (!supports(session)
                || state == null
                || !state.matchId().equals(session.id())
                || state.pendingClassId().isBlank()) {
            return Optional.empty();
        }
        return ConvoyClassRegistry.get(state.pendingClassId());
    }

    /**
     * Calls ensureMatch with the live match id before reading, as the writers below do, and sorts
     * the result by class id.
     */
    public synchronized List<ConvoyClassPerformanceState> performance(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        ConvoyClassPerformanceSavedData data = ConvoyClassPerformanceSavedData.get(server);
        if (supports(session)) {
            data.ensureMatch(session.id());
        }
        return data.values().stream()
                .sorted(Comparator.comparing(ConvoyClassPerformanceState::classId))
                .toList();
    }

    /**
     * Each record method folds one event into the stats of the player's current class through
     * updatePerformance, never the queued class.
     */
    public synchronized void recordPlayerDamage(ServerPlayer player, double amount) {
        updatePerformance(player, state -> state.playerDamage(amount));
    }

    public synchronized void recordStructureDamage(ServerPlayer player, double amount) {
        updatePerformance(player, state -> state.structureDamage(amount));
    }

    public synchronized void recordKill(ServerPlayer player, boolean headshot) {
        updatePerformance(player, state -> state.kill(headshot));
    }

    public synchronized void recordDeath(ServerPlayer player) {
        updatePerformance(player, ConvoyClassPerformanceState::death);
    }

    public synchronized void recordAssist(ServerPlayer player) {
        updatePerformance(player, ConvoyClassPerformanceState::assist);
    }

    public synchronized void recordHealing(ServerPlayer player, double amount) {
        updatePerformance(player, state -> state.healing(amount));
    }

    public synchronized void recordRevive(ServerPlayer player) {
        updatePerformance(player, ConvoyClassPerformanceState::revive);
    }

    public synchronized void recordObjective(
            ServerPlayer player,
            boolean escort,
            boolean contested,
            int ticks) {
        updatePerformance(
                player,
                state -> state.objective(escort, contested, ticks));
    }

    public synchronized void recordStructurePlaced(ServerPlayer player) {
        updatePerformance(player, ConvoyClassPerformanceState::structurePlaced);
    }

    public synchronized void recordUpgradeStep(ServerPlayer player) {
        updatePerformance(player, ConvoyClassPerformanceState::upgradeStep);
    }

    public synchronized void recordRepair(ServerPlayer player, int restoredHp) {
        updatePerformance(player, state -> state.repair(restoredHp));
    }

    public synchronized void recordDetection(
            ServerPlayer player,
            int saboteurs,
            int charges,
            int cleansed) {
        updatePerformance(
                player,
                state -> state.detection(saboteurs, charges, cleansed));
    }

    public synchronized void recordAbility(ServerPlayer player, boolean success) {
        updatePerformance(player, state -> state.ability(success));
    }

    /**
     * Selections and spawns skip the participant and record checks of updatePerformance; callers
     * have already checked them.
     */
    private void recordSelection(MinecraftServer server, UUID matchId, String classId) {
        ConvoyClassPerformanceSavedData data = ConvoyClassPerformanceSavedData.get(server);
        data.ensureMatch(matchId);
        data.put(data.getOrCreate(classId).selection());
    }

    private void recordSpawn(MinecraftServer server, UUID matchId, String classId) {
        ConvoyClassPerformanceSavedData data = ConvoyClassPerformanceSavedData.get(server);
        data.ensureMatch(matchId);
        data.put(data.getOrCreate(classId).spawn());
    }

    /**
     * The call does nothing if player or update is null, there is no server or Convoy session, the
     * player is not a participant, or the record is from another match or has a blank class.
     */
    private void updatePerformance(
            ServerPlayer player,
            UnaryOperator<ConvoyClassPerformanceState> update) {
        if (player == null || update == null) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        MatchSession session = MatchManager.get().session(server).orElse(null);
        MatchMember member = session == null
                ? null
                : session.member(player.m_20148_()).orElse(null);
        if (!supports(session)
                || member == null
                || member.role() != MatchRole.PARTICIPANT) {
            return;
        }
        ConvoyClassState classState = ConvoyClassSavedData.get(server)
                .get(player.m_20148_())
                .orElse(null);
        if (classState == null
                || !classState.matchId().equals(session.id())
                || classState.classId().isBlank()) {
            return;
        }
        ConvoyClassPerformanceSavedData data = ConvoyClassPerformanceSavedData.get(server);
        data.ensureMatch(session.id());
        data.put(update.apply(data.getOrCreate(classState.classId())));
    }

    /**
     * Counts current and queued reservations of a class, optionally for one team, with nobody
     * excluded.
     */
    public synchronized int reservedCount(
            MinecraftServer server,
            MatchSession session,
            String classId,
            MatchTeam team) {
        return countReserved(server, session, classId, team, null);
    }

    /**
     * Returns a limit message or an empty string; it requires membership but, unlike selectClass,
     * not the participant role.
     */
    public synchronized String selectionProblem(ServerPlayer player, String classId) {
        MinecraftServer server = player.m_20194_();
        MatchSession session = server == null
                ? null
                : MatchManager.get().session(server).orElse(null);
        MatchMember member = session == null
                ? null
                : session.member(player.m_20148_()).orElse(null);
        if (!supports(session) || member == null) {
            return "Convoy match is unavailable";
        }
        return limitProblem(server, session, member, classId, player.m_20148_());
    }

    /**
     * Checks whether moving a player to targetTeam would exceed the per-team limit of their
     * current or queued class. Their own reservations are excluded, so count >= max means the team
     * is already full without them. For example, maxPerTeam 2 with two others holding the class
     * gives 2 >= 2 and returns the message.
     */
    public synchronized String validateTeamAssignment(
            MinecraftServer server,
            MatchSession session,
            UUID playerId,
            MatchTeam targetTeam) {
        if (!supports(session)
                || !FenvanexZeroConfig.CLASS_ENFORCE_TEAM_LIMITS.get()
                || targetTeam == null
                || !targetTeam.playable()) {
            return "";
        }
        ConvoyClassState state = ConvoyClassSavedData.get(server).get(playerId).orElse(null);
        if (state == null || !state.matchId().equals(session.id())) {
            return "";
        }
        List<String> reservations = new ArrayList<>();
        reservations.add(state.classId());
        // A queued class equal to the current one is not counted twice.
        if (!state.pendingClassId().isBlank()
                && !state.pendingClassId().equals(state.classId())) {
            reservations.add(state.pendingClassId());
        }
        for (String classId : reservations) {
            ConvoyClassDefinition definition =
                    ConvoyClassRegistry.get(classId).orElse(null);
            // maxPerTeam of zero or less means unlimited.
            if (definition == null || definition.balance().maxPerTeam() <= 0) {
                continue;
            }
            int count = countReserved(
                    server,
                    session,
                    classId,
                    targetTeam,
                    playerId);
            if (count >= definition.balance().maxPerTeam()) {
                return "В команде уже достигнут лимит роли "
                        + definition.displayName();
            }
        }
        return "";
    }

    /**
     * Restrictions follow the current class only; enforcement off, or no class, yields
     * unrestricted.
     */
    public synchronized ClassParkourPolicy parkourPolicy(ServerPlayer player) {
        if (player == null
                || player.m_20194_() == null
                || !FenvanexZeroConfig.CLASS_ENFORCE_PARCOOL.get()) {
            return ClassParkourPolicy.unrestricted();
        }
        ConvoyClassDefinition definition = selected(
                player.m_20194_(),
                player.m_20148_()).orElse(null);
        if (definition == null) {
            return ClassParkourPolicy.unrestricted();
        }
        return new ClassParkourPolicy(
                definition.id(),
                definition.parkour().profile(),
                definition.parkour().blockedActions());
    }

    /**
     * Blocks dropping a class item only while the player's kit for the live match is applied and
     * the item carries that match's id; items from other matches can be dropped.
     */
    public synchronized boolean shouldBlockToss(ServerPlayer player, ItemStack stack) {
        if (!isConvoyClassItem(stack) || player.m_20194_() == null) {
            return false;
        }
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        ConvoyClassState state = ConvoyClassSavedData.get(player.m_20194_())
                .get(player.m_20148_())
                .orElse(null);
        return supports(session)
                && state != null
                && state.matchId().equals(session.id())
                && state.loadoutApplied()
                && belongsToMatch(stack, session.id());
    }

    /**
     * Puts a copy of the blocked stack back. The tagged issue slot is used when in range and
     * empty; otherwise m_36054_ is tried, and a false result returns false. Items tagged -1, such
     * as armour and ammo, always take that second path.
     */
    public synchronized boolean restoreBlockedToss(ServerPlayer player, ItemStack stack) {
        if (!shouldBlockToss(player, stack)) {
            return false;
        }
        ItemStack restored = stack.m_41777_();
        CompoundTag tag = restored.m_41783_();
        // NBT type 3 is an int tag.
        int preferred = tag != null && tag.m_128425_(LOADOUT_SLOT_TAG, 3)
                ? tag.m_128451_(LOADOUT_SLOT_TAG)
                : -1;
        // The bounds and emptiness checks keep the returned copy from overwriting another stack.
        if (preferred >= 0
                && preferred < player.m_150109_().m_6643_()
                && player.m_150109_().m_8020_(preferred).m_41619_()) {
            player.m_150109_().m_6836_(preferred, restored);
        } else if (!player.m_150109_().m_36054_(restored)) {
            return false;
        }
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
        return true;
    }

    /**
     * Uses the same conditions as shouldBlockToss without the item test, and stays off unless the
     * config flag is set.
     */
    public synchronized boolean shouldBlockExternalContainers(ServerPlayer player) {
        if (!FenvanexZeroConfig.STABILITY_BLOCK_MATCH_CONTAINERS.get()
                || player.m_20194_() == null) {
            return false;
        }
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        ConvoyClassState state = ConvoyClassSavedData.get(player.m_20194_())
                .get(player.m_20148_())
                .orElse(null);
        return supports(session)
                && state != null
                && state.matchId().equals(session.id())
                && state.loadoutApplied();
    }

    /**
     * Only the boolean ITEM_TAG decides; class and match tags are not checked here.
     */
    public static boolean isConvoyClassItem(ItemStack stack) {
        return stack != null
                && !stack.m_41619_()
                && stack.m_41782_()
                && stack.m_41783_() != null
                && stack.m_41783_().m_128471_(ITEM_TAG);
    }

    /**
     * Compares against the string form of the match id that mark wrote.
     */
    public static boolean belongsToMatch(ItemStack stack, UUID matchId) {
        if (!isConvoyClassItem(stack) || matchId == null || stack.m_41783_() == null) {
            return false;
        }
        return matchId.toString().equals(stack.m_41783_().m_128461_(MATCH_ID_TAG));
    }

    /**
     * Returns ok when the player already has an enabled class for this match. Otherwise it writes
     * the default class, through withClass on a record from this match or as a fresh record
     * otherwise. It fails only when no default class exists.
     */
    private MatchActionResult ensureSelection(
            MinecraftServer server,
            MatchSession session,
            ServerPlayer player) {
        ConvoyClassSavedData data = ConvoyClassSavedData.get(server);
        ConvoyClassState state = data.get(player.m_20148_()).orElse(null);
        if (state != null && state.matchId().equals(session.id())) {
            ConvoyClassDefinition definition = ConvoyClassRegistry.get(state.classId())
                    .orElse(null);
            if (definition != null && definition.enabled()) {
                return MatchActionResult.ok("Convoy role ready");
            }
        }
        ConvoyClassDefinition fallback = ConvoyClassRegistry.defaultClass().orElse(null);
        if (fallback == null) {
            return MatchActionResult.failure("No Convoy class is available");
        }
        ConvoyClassState replacement = state == null || !state.matchId().equals(session.id())
                ? new ConvoyClassState(
                        player.m_20148_(),
                        session.id(),
                        fallback.id(),
                        "",
                        new CompoundTag(),
                        false,
                        false,
                        false,
                        now())
                : state.withClass(fallback.id(), now());
        data.put(replacement);
        recordSelection(server, session.id(), fallback.id());
        return MatchActionResult.ok("Default Convoy role assigned");
    }

    /**
     * Uses all session members; the overload lets a caller test a proposed member map before it
     * takes effect.
     */
    public synchronized String validateRosterLimits(
            MinecraftServer server,
            MatchSession session) {
        return validateRosterLimits(server, session, session.members());
    }

    /**
     * Checks a finished roster, so it fails only when a count exceeds the limit. limitProblem, by
     * contrast, rejects at count >= max before a pick. Example: with maxTotal 3, three holders
     * pass and a fourth fails. Current and distinct queued classes both count.
     */
    public synchronized String validateRosterLimits(
            MinecraftServer server,
            MatchSession session,
            Map<UUID, MatchMember> members) {
        if (!FenvanexZeroConfig.CLASS_ENFORCE_TEAM_LIMITS.get()) {
            return "";
        }
        Map<String, Integer> totals = new LinkedHashMap<>();
        Map<String, Integer> teams = new LinkedHashMap<>();
        ConvoyClassSavedData data = ConvoyClassSavedData.get(server);
        for (MatchMember member : members.values()) {
            if (member.role() != MatchRole.PARTICIPANT) {
                continue;
            }
            ConvoyClassState state = data.get(member.playerId()).orElse(null);
            if (state == null || !state.matchId().equals(session.id())) {
                continue;
            }
            addReservation(totals, teams, member, state.classId());
            if (!state.pendingClassId().isBlank()
                    && !state.pendingClassId().equals(state.classId())) {
                addReservation(totals, teams, member, state.pendingClassId());
            }
        }
        // Per-team counts are keyed "classId@commandName"; only RED and BLUE are checked.
        for (ConvoyClassDefinition definition : ConvoyClassRegistry.snapshot().values()) {
            if (definition.balance().maxTotal() > 0
                    && totals.getOrDefault(definition.id(), 0)
                    > definition.balance().maxTotal()) {
                return "Превышен общий лимит роли " + definition.displayName();
            }
            if (definition.balance().maxPerTeam() > 0) {
                for (MatchTeam team : List.of(MatchTeam.RED, MatchTeam.BLUE)) {
                    int count = teams.getOrDefault(
                            definition.id() + "@" + team.commandName(),
                            0);
                    if (count > definition.balance().maxPerTeam()) {
                        return "Превышен лимит роли "
                                + definition.displayName()
                                + " в команде "
                                + team.displayName();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Checks whether one more reservation of classId would break a limit and returns the first
     * problem or an empty string. Disabled enforcement or an unknown class yields an empty string,
     * and the team limit applies only to members on a playable team.
     */
    private String limitProblem(
            MinecraftServer server,
            MatchSession session,
            MatchMember member,
            String classId,
            UUID exclude) {
        if (!FenvanexZeroConfig.CLASS_ENFORCE_TEAM_LIMITS.get()) {
            return "";
        }
        ConvoyClassDefinition definition = ConvoyClassRegistry.get(classId).orElse(null);
        if (definition == null) {
            return "";
        }
        // exclude removes the chooser's own reservations, so the comparison asks whether the
        // others already fill every place.
        int total = countReserved(server, session, classId, null, exclude);
        if (definition.balance().maxTotal() > 0
                && total >= definition.balance().maxTotal()) {
            return "Достигнут общий лимит роли " + definition.displayName();
        }
        if (member.team().playable() && definition.balance().maxPerTeam() > 0) {
            int teamCount = countReserved(
                    server,
                    session,
                    classId,
                    member.team(),
                    exclude);
            if (teamCount >= definition.balance().maxPerTeam()) {
                return "В команде уже заняты все места роли "
                        + definition.displayName();
            }
        }
        return "";
    }

    /**
     * Walks the roster and counts participants with a record for this match whose current class or
     * distinct queued class equals classId. A null team counts all teams.
     */
    private int countReserved(
            MinecraftServer server,
            MatchSession session,
            String classId,
            MatchTeam team,
            UUID exclude) {
        int count = 0;
        ConvoyClassSavedData data = ConvoyClassSavedData.get(server);
        for (MatchMember member : session.roster()) {
            if ((exclude != null && exclude.equals(member.playerId()))
                    || member.role() != MatchRole.PARTICIPANT
                    || (team != null && member.team() != team)) {
                continue;
            }
            ConvoyClassState state = data.get(member.playerId()).orElse(null);
            if (state == null || !state.matchId().equals(session.id())) {
                continue;
            }
            if (classId.equals(state.classId())) {
                count++;
            }
            // A queued id equal to the current class is skipped, so one player adds at most one to
            // a class.
            if (!state.pendingClassId().isBlank()
                    && !state.pendingClassId().equals(state.classId())
                    && classId.equals(state.pendingClassId())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Blank ids are ignored, and the team key is added only for playable teams.
     */
    private void addReservation(
            Map<String, Integer> totals,
            Map<String, Integer> teams,
            MatchMember member,
            String classId) {
        if (classId == null || classId.isBlank()) {
            return;
        }
        totals.merge(classId, 1, Integer::sum);
        if (member.team().playable()) {
            teams.merge(classId + "@" + member.team().commandName(), 1, Integer::sum);
        }
    }

    /**
     * Fills the four armour slots. A blank id, or one not in the item registry, leaves that slot
     * alone without an error, unlike weapons and extra items.
     */
    private void equipArmor(
            ServerPlayer player,
            ClassArmorDefinition armor,
            String classId,
            UUID matchId) {
        equip(player, EquipmentSlot.HEAD, armor.head(), classId, matchId);
        equip(player, EquipmentSlot.CHEST, armor.chest(), classId, matchId);
        equip(player, EquipmentSlot.LEGS, armor.legs(), classId, matchId);
        equip(player, EquipmentSlot.FEET, armor.feet(), classId, matchId);
    }

    private void equip(
            ServerPlayer player,
            EquipmentSlot slot,
            String rawId,
            String classId,
            UUID matchId) {
        if (rawId == null || rawId.isBlank()) {
            return;
        }
        ResourceLocation id = ResourceLocation.m_135820_(rawId);
        Item item = id == null || !ForgeRegistries.ITEMS.containsKey(id) ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            return;
        }
        player.m_8061_(slot, mark(
                new ItemStack(item),
                classId,
                matchId,
                player.m_20148_(),
                -1));
    }

    /**
     * An absent weapon counts as success, while a gun that cannot be created fails the loadout. A
     * scope or suppressor preset without a fitting attachment only logs a warning. Reserve ammo
     * goes to storage through InventoryPlacement; if it does not fit, the method fails with the
     * gun already placed.
     */
    private MatchActionResult giveWeapon(
            ServerPlayer player,
            String classId,
            UUID matchId,
            ClassWeaponDefinition weapon,
            String type) {
        if (!weapon.present()) {
            return MatchActionResult.ok("No weapon in slot");
        }
        ItemStack gun = TaczLoadoutFactory.createGun(
                weapon.gunId(),
                weapon.magazineAmmo(),
                weapon.preset());
        if (gun.m_41619_()) {
            return MatchActionResult.failure("Unable to create TaCZ gun " + weapon.gunId());
        }
        if ((weapon.preset("sniper_scope") || weapon.preset("suppressed"))
                && !TaczLoadoutFactory.classAttachmentReady(gun)) {
            FenvanexZero.LOGGER.warn(
                    "Convoy class {} issued {} without a compatible attachment "
                            + "for preset {}",
                    classId,
                    weapon.gunId(),
                    weapon.preset());
        }
        putStack(
                player,
                mark(gun, classId, matchId, player.m_20148_(), weapon.slot()),
                weapon.slot());
        for (ItemStack ammo : TaczLoadoutFactory.createReserveAmmo(
                weapon.gunId(),
                weapon.reserveAmmo())) {
            if (!InventoryPlacement.addToStorage(
                    player.m_150109_(),
                    mark(ammo, classId, matchId, player.m_20148_(), -1))) {
                return MatchActionResult.failure(
                        "Нет места для боезапаса роли " + classId);
            }
        }
        return MatchActionResult.ok("Weapon issued: " + type);
    }

    /**
     * When the preferred slot is taken or out of range, the inventory's m_36054_ is called and its
     * result is not checked.
     */
    private void putStack(ServerPlayer player, ItemStack stack, int slot) {
        // Only hotbar slots (0-8) are honoured as preferred positions.
        if (slot >= 0
                && slot < InventoryPlacement.HOTBAR_END
                && player.m_150109_().m_8020_(slot).m_41619_()) {
            player.m_150109_().m_6836_(slot, stack);
        } else {
            player.m_150109_().m_36054_(stack);
        }
    }

    /**
     * Tags the stack in place and returns the same instance; a loadoutSlot of -1 marks items with
     * no preferred slot.
     */
    private ItemStack mark(
            ItemStack stack,
            String classId,
            UUID matchId,
            UUID ownerId,
            int loadoutSlot) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(ITEM_TAG, true);
        tag.m_128359_(CLASS_ID_TAG, classId);
        tag.m_128359_(MATCH_ID_TAG, matchId.toString());
        tag.m_128359_(OWNER_ID_TAG, ownerId.toString());
        tag.m_128405_(LOADOUT_SLOT_TAG, loadoutSlot);
        return stack;
    }

    /**
     * Backup layout: the item list under "Inventory", the held slot under "Selected", and three
     * experience values. restoreInventory and backupLooksValid read these same keys.
     */
    private CompoundTag captureInventory(ServerPlayer player) {
        CompoundTag backup = new CompoundTag();
        ListTag items = new ListTag();
        player.m_150109_().m_36026_(items);
        backup.m_128365_("Inventory", items);
        backup.m_128405_("Selected", player.m_150109_().f_35977_);
        backup.m_128405_("ExperienceLevel", player.f_36078_);
        backup.m_128405_("TotalExperience", player.f_36079_);
        backup.m_128350_("ExperienceProgress", player.f_36080_);
        return backup;
    }

    /**
     * With no usable backup, class items are purged and the player is told how many units were
     * removed. Otherwise the inventory is rebuilt from the list, the held slot is clamped and
     * experience is reset. The record is not changed here; callers delete or flag it.
     */
    private void restoreInventory(ServerPlayer player, ConvoyClassState state) {
        // NBT type 9 is a list tag, 10 a compound tag.
        if (!state.backupPresent()
                || !state.inventoryBackup().m_128425_("Inventory", 9)) {
            int removed = removeInvalidTaggedItems(player, null);
            player.m_213846_(LocalizedText.component(
                    player,
                    "§6FenvanexZERO §8» §cРезервная копия Convoy недоступна. "
                            + "Удалено предметов: "
                            + removed));
            return;
        }
        CompoundTag backup = state.inventoryBackup();
        player.m_150109_().m_6211_();
        player.m_150109_().m_36035_(backup.m_128437_("Inventory", 10));
        // The clamp turns a stored -3 into 0 and 12 into 8.
        player.m_150109_().f_35977_ = Math.max(0, Math.min(8, backup.m_128451_("Selected")));
        player.f_36078_ = backup.m_128451_("ExperienceLevel");
        player.f_36079_ = backup.m_128451_("TotalExperience");
        player.f_36080_ = backup.m_128457_("ExperienceProgress");
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
        PlayerNotificationService.actionBar(
                player,
                "convoy_inventory_restored",
                40,
                60,
                "§aОбычный инвентарь восстановлен");
    }

    /**
     * A null allowedMatchId removes every class-tagged item; otherwise only items tagged for a
     * different match are removed.
     */
    private int removeInvalidTaggedItems(ServerPlayer player, UUID allowedMatchId) {
        int removed = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!isConvoyClassItem(stack)
                    || (allowedMatchId != null
                    && belongsToMatch(stack, allowedMatchId))) {
                continue;
            }
            // Counts item units, not stacks: a 16-round ammo stack adds 16, and a stack reporting
            // 0 still adds 1.
            removed += Math.max(1, stack.m_41613_());
            player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        }
        player.m_150109_().m_6596_();
        return removed;
    }

    /**
     * Removes legacy device items whether or not they are tagged, and syncs menus only when
     * something was removed.
     */
    private int removeLegacyAbilityDevices(ServerPlayer player) {
        int removed = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (id == null || !isLegacyAbilityDevice(id.toString())) {
                continue;
            }
            removed += Math.max(1, stack.m_41613_());
            player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        }
        if (removed > 0) {
            player.m_150109_().m_6596_();
            player.f_36096_.m_38946_();
            player.f_36095_.m_38946_();
        }
        return removed;
    }

    /**
     * Matching ignores surrounding spaces and letter case.
     */
    private boolean isLegacyAbilityDevice(String rawId) {
        if (rawId == null) {
            return false;
        }
        return switch (rawId.trim().toLowerCase(Locale.ROOT)) {
            case "lozariszero:demolition_remote",
                    "lozariszero:medic_device",
                    "lozariszero:sweeper_scanner",
                    "lozariszero:saboteur_device" -> true;
            default -> false;
        };
    }

    private void applyAttributes(ServerPlayer player, ConvoyClassDefinition definition) {
        setAttributes(player, definition, true);
    }

    private void ensureAttributes(ServerPlayer player, ConvoyClassDefinition definition) {
        setAttributes(player, definition, false);
    }

    /**
     * Shared by applyAttributes, which heals to full, and ensureAttributes, which keeps current
     * health capped at the new maximum. The health modifier adds maxHealth minus 20, so 26 gives
     * +6. Speed uses MULTIPLY_BASE with movementMultiplier minus 1, so 0.9 gives -0.1. A
     * difference within 0.0001 adds no modifier.
     */
    private void setAttributes(
            ServerPlayer player,
            ConvoyClassDefinition definition,
            boolean healToFull) {
        // Read before removal because removeAttributes caps health. For example, at 28 health in a
        // class with max 30, removal would cut to 20, and restoring gives 28.
        float previousHealth = player.m_21223_();
        removeAttributes(player);
        if (definition == null) {
            return;
        }
        AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        if (health != null) {
            double addition = definition.maxHealth() - 20.0D;
            if (Math.abs(addition) > 0.0001D) {
                health.m_22118_(new AttributeModifier(
                        HEALTH_MODIFIER_ID,
                        "FenvanexZERO Convoy class health",
                        addition,
                        AttributeModifier.Operation.ADDITION));
            }
        }
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            double multiplier = definition.movementMultiplier() - 1.0D;
            if (Math.abs(multiplier) > 0.0001D) {
                speed.m_22118_(new AttributeModifier(
                        SPEED_MODIFIER_ID,
                        "FenvanexZERO Convoy class speed",
                        multiplier,
                        AttributeModifier.Operation.MULTIPLY_BASE));
            }
        }
        player.m_21153_(healToFull
                ? player.m_21233_()
                : Math.min(previousHealth, player.m_21233_()));
    }

    /**
     * Removes both modifiers by their fixed ids and caps health at the resulting maximum, so
     * leaving a high-health class leaves no overflow health.
     */
    private void removeAttributes(ServerPlayer player) {
        AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        if (health != null) {
            health.m_22120_(HEALTH_MODIFIER_ID);
        }
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22120_(SPEED_MODIFIER_ID);
        }
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }

    /**
     * Requires an inventory list and an int held slot in 0..8; the experience keys are not
     * checked.
     */
    public synchronized boolean backupLooksValid(ConvoyClassState state) {
        if (state == null || !state.backupPresent()) {
            return false;
        }
        CompoundTag backup = state.inventoryBackup();
        return backup.m_128425_("Inventory", 9)
                && backup.m_128425_("Selected", 3)
                && backup.m_128451_("Selected") >= 0
                && backup.m_128451_("Selected") <= 8;
    }

    /**
     * ConvoyRules decides support from the session mode; a null session is never supported.
     */
    private static boolean supports(MatchSession session) {
        return session != null && ConvoyRules.supports(session.mode());
    }

    /**
     * Phases in which a class record may persist; any other phase makes records orphans in
     * stabilize and playerConnected.
     */
    private static boolean statePhase(MatchPhase phase) {
        return phase == MatchPhase.WAITING
                || phase == MatchPhase.COUNTDOWN
                || phase == MatchPhase.ACTIVE
                || phase == MatchPhase.PAUSED;
    }

    /**
     * Wall-clock milliseconds, used as the update timestamp on records.
     */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private ConvoyClassManager() {
    }
}
