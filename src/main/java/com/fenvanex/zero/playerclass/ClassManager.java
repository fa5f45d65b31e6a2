/*
 * Manages each player's combat class for the live match. It handles class choice, class limits per
 * match and per team, and backing up the player's own inventory before issuing a tagged loadout.
 * It restores that backup when the player leaves the match or the match ends. Per-player records
 * live in PlayerClassSavedData, each tied to a match id, and per-class statistics live in
 * ClassPerformanceSavedData. The session from MatchManager decides which records still count. The
 * expected order is memberJoined or selectClass, then prepareForStart, then applyLoadoutOnSpawn on
 * each spawn, then finishMatch or releasePlayer, while tick periodically runs stabilize to repair
 * leftovers.
 */
package com.fenvanex.zero.playerclass;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.equipment.InventoryPlacement;
import com.fenvanex.zero.equipment.ModeEquipmentPolicies;
import com.fenvanex.zero.hud.HudSyncManager;
import com.fenvanex.zero.integration.ParCoolClassRestrictionBridge;
import com.fenvanex.zero.integration.TacticalGearBridge;
import com.fenvanex.zero.integration.TaczLoadoutFactory;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.notification.PlayerNotificationService;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class ClassManager {
    /**
     * NBT keys that mark writes onto every issued stack. isClassItem looks only at the boolean
     * CLASS_ITEM_TAG. belongsToMatch compares MATCH_ID_TAG with a match UUID string.
     * restoreTossedClassItem reads LOADOUT_SLOT_TAG to put a dropped item back where it came from.
     */
    public static final String CLASS_ITEM_TAG = "FenvanexZeroClassItem";
    public static final String CLASS_ID_TAG = "FenvanexZeroClassId";
    public static final String MATCH_ID_TAG = "FenvanexZeroMatchId";
    public static final String OWNER_ID_TAG = "FenvanexZeroOwnerId";
    public static final String LOADOUT_SLOT_TAG = "FenvanexZeroLoadoutSlot";
    public static final String LOADOUT_TYPE_TAG = "FenvanexZeroLoadoutType";
    /**
     * Single shared instance; together with the private constructor and the synchronized methods,
     * all class state changes go through this one monitor.
     */
    private static final ClassManager INSTANCE = new ClassManager();
    /**
     * Counts tick calls since the last audit. It is reset to zero by initialize and each time tick
     * runs stabilize.
     */
    private int auditTicker;

    public static ClassManager get() {
        return INSTANCE;
    }

    /**
     * Reloads the bridges and the class registry before anything reads class definitions, then
     * lines up the statistics with the session.
     */
    public synchronized void initialize(MinecraftServer server) {
        auditTicker = 0;
        TacticalGearBridge.initialize();
        ParCoolClassRestrictionBridge.initialize();
        PlayerClassRegistry.reload();
        MatchSession session = MatchManager.get().session(server).orElse(null);
        // With no session, any stored statistics belong to a finished match, so they are wiped;
        // otherwise ensureMatch is given the live session id.
        if (session == null) {
            ClassPerformanceSavedData.get(server).clear();
        } else {
            ClassPerformanceSavedData.get(server).ensureMatch(session.id());
        }
        // stabilize runs before the per-player loop, so records left from other matches are
        // restored or dropped before playerConnected looks at each online player.
        stabilize(server);
        // Applies the join logic to players who are already online at the time this is called.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            playerConnected(player);
        }
    }

    public synchronized void shutdown(MinecraftServer server) {
        // Nothing to clean up on shutdown.
    }

    public synchronized MatchActionResult memberJoined(
        MinecraftServer server,
        MatchSession session,
        MatchMember member,
        ServerPlayer player
    ) {
        // Spectators never hold a class, so they only get the unrestricted parkour policy and no
        // record is created.
        if (member.role() != MatchRole.PARTICIPANT) {
            syncUnrestrictedParkour(player);
            return MatchActionResult.ok("Spectator does not need a class");
        }
        if (!ModeEquipmentPolicies.resolve(session.mode()).usesClasses()) {
            // releasePlayer restores any backup left from an earlier class-based match before the
            // player enters a round-buy match.
            releasePlayer(server, player.m_20148_());
            syncUnrestrictedParkour(player);
            return MatchActionResult.ok("Round-buy mode does not use class loadouts");
        }
        final PlayerClassSavedData data = PlayerClassSavedData.get(server);
        PlayerClassState existing = data.get(player.m_20148_()).orElse(null);
        // A record for this same match id means a reconnect or a repeated join, so the current
        // class and backup are kept untouched.
        if (existing != null && existing.matchId().equals(session.id())) {
            syncParkourPolicy(player);
            return MatchActionResult.ok("Class selection preserved: " + existing.classId());
        }

        if (existing != null) {
            // The record is saved with the restore marked as due before restoreInventory runs.
            // playerConnected and stabilize treat such a record as one still needing a restore.
            if (existing.backupPresent()) {
                PlayerClassState pending = existing.withRestorePending(now());
                data.put(pending);
                restoreInventory(player, pending);
            } else {
                // Without a backup there is nothing to put back, so only class-tagged items are
                // stripped; a null allowed match removes every one of them.
                removeInvalidTaggedItems(player, null);
            }
            data.remove(player.m_20148_());
        }

        // A joining participant always gets the mode's default class; if the registry has none for
        // this mode, the join fails and no record is written.
        PlayerClassDefinition definition = PlayerClassRegistry.defaultForMode(session.mode().id()).orElse(null);
        if (definition == null) {
            return MatchActionResult.failure("No enabled class is available for mode " + session.mode().id());
        }
        // Fresh record for this match, with no pending class and an empty backup compound.
        data.put(new PlayerClassState(
            player.m_20148_(), session.id(), definition.id(), "", new CompoundTag(), false, false, false, now()
        ));
        // Counts as one selection of this class in the match statistics.
        recordSelection(server, session.id(), definition.id());
        PlayerNotificationService.actionBar(
            player, "class_default", 60, 60, "§7Класс по умолчанию: §f" + definition.displayName()
        );
        syncParkourPolicy(player);
        return MatchActionResult.ok("Default class assigned: " + definition.id());
    }

    /**
     * Validates and stores a class choice for the caller. It needs a session, a participant role,
     * a mode that uses classes, and an enabled class allowed in this mode, in that order. Each
     * failed check returns a message instead of changing state.
     */
    public synchronized MatchActionResult selectClass(ServerPlayer player, String rawClassId) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return MatchActionResult.failure("Server is unavailable");
        }
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session == null) {
            return MatchActionResult.failure("Матчевая сессия не создана");
        }
        MatchMember member = session.member(player.m_20148_()).orElse(null);
        if (member == null || member.role() != MatchRole.PARTICIPANT) {
            return MatchActionResult.failure("Сначала войдите в матч как участник");
        }
        if (!ModeEquipmentPolicies.resolve(session.mode()).usesClasses()) {
            return MatchActionResult.failure(
                "В раундовом режиме классы отключены; экипировка будет покупаться между раундами"
            );
        }
        PlayerClassDefinition definition = PlayerClassRegistry.get(rawClassId).orElse(null);
        if (definition == null || !definition.enabled()) {
            return MatchActionResult.failure("Неизвестный или отключённый класс: " + rawClassId);
        }
        if (!definition.allowedInMode(session.mode().id())) {
            return MatchActionResult.failure(
                "Класс недоступен в режиме " + session.mode().id()
            );
        }
        // apply means the change takes effect now. queue means it is stored as pending and
        // applyLoadoutOnSpawn promotes it on the next spawn. Example: phase ACTIVE, respawn
        // enabled and policy NEXT_RESPAWN give apply=false and queue=true. Phase COUNTDOWN gives
        // both false, so the call fails.
        boolean apply = session.phase() == MatchPhase.WAITING;
        ClassChangePolicy changePolicy = ClassChangePolicy.parse(
            FenvanexZeroConfig.CLASS_CHANGE_POLICY.get()
        );
        boolean queue = !apply && session.phase() == MatchPhase.ACTIVE
            && session.mode().respawnEnabled()
            && changePolicy == ClassChangePolicy.NEXT_RESPAWN;
        if (!apply && !queue) {
            return MatchActionResult.failure(
                changePolicy == ClassChangePolicy.NEXT_RESPAWN
                    ? "Новый класс можно выбрать во время ожидания или активного боя для следующего возрождения"
                    : "Класс можно менять только до начала матча"
            );
        }
        // The caller is excluded from the count, so their own current or queued class does not use
        // up a slot. Example: maxPerTeam 2 with two teammates already holding the class gives
        // teamCount 2, and the choice is refused.
        String limitProblem = limitProblem(
            server, session, member, definition.id(), player.m_20148_()
        );
        if (!limitProblem.isEmpty()) {
            return MatchActionResult.failure(limitProblem);
        }

        PlayerClassSavedData data = PlayerClassSavedData.get(server);
        // A default record is built here for a player with no record yet. It is only kept if the
        // branches below do not replace it.
        PlayerClassState state = data.get(player.m_20148_()).orElse(
            new PlayerClassState(
                player.m_20148_(), session.id(), definition.id(), "",
                new CompoundTag(), false, false, false, now()
            )
        );
        // A record left from another match is replaced by a fresh one for this match, whatever
        // phase applies.
        if (!state.matchId().equals(session.id())) {
            state = new PlayerClassState(
                player.m_20148_(), session.id(), definition.id(), "",
                new CompoundTag(), false, false, false, now()
            );
        } else if (queue && definition.id().equals(state.classId())) {
            state = state.withPendingClass("", now());
            data.put(state);
            HudSyncManager.get().syncNow(player);
            PlayerNotificationService.actionBar(
                player, "class_queue", 60, 60, "§7Смена класса после смерти отменена"
            );
            return MatchActionResult.ok("Очередь смены класса отменена");
        } else if (queue) {
            state = state.withPendingClass(definition.id(), now());
        } else {
            state = state.withClass(definition.id(), now());
        }
        data.put(state);
        // Only an immediate change notifies ReadyManager, counts a selection and resends the
        // parkour policy. For a queued change, applyLoadoutOnSpawn does this when it promotes the
        // class.
        if (apply) {
            ReadyManager.get().classChanged(server, player.m_20148_());
            recordSelection(server, session.id(), definition.id());
            syncParkourPolicy(player);
            PlayerNotificationService.actionBar(
                player, "class_selected", 60, 60, "§aВыбран класс: §f" + definition.displayName()
            );
        } else {
            PlayerNotificationService.actionBar(
                player,
                "class_queued",
                60,
                60,
                "§eПосле следующей смерти: §f" + definition.displayName()
            );
        }
        HudSyncManager.get().syncNow(player);
        return MatchActionResult.ok(
            apply ? "Выбран класс: "
                + definition.displayName() : "Класс поставлен в очередь: " + definition.displayName()
        );
    }

    /**
     * Returns a class only when the stored record belongs to the live session. A record from an
     * older match, or no session at all, gives empty. The registry lookup can still be empty if
     * the id is no longer registered.
     */
    public synchronized Optional<PlayerClassDefinition> selected(MinecraftServer server, UUID playerId) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        PlayerClassState state = PlayerClassSavedData.get(server).get(playerId).orElse(null);
        if (session == null || state == null || !state.matchId().equals(session.id())) {
            return Optional.empty();
        }
        return PlayerClassRegistry.get(state.classId());
    }

    /**
     * Same match check as selected, and a blank pending id also means empty.
     */
    public synchronized Optional<PlayerClassDefinition> pending(MinecraftServer server, UUID playerId) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        PlayerClassState state = PlayerClassSavedData.get(server).get(playerId).orElse(null);
        if (session == null || state == null || !state.matchId().equals(session.id())
            || state.pendingClassId().isBlank()) {
            return Optional.empty();
        }
        return PlayerClassRegistry.get(state.pendingClassId());
    }

    /**
     * Runs before a match starts. In class modes it checks the whole roster against class limits,
     * makes sure each connected, online participant has a usable class, and takes one inventory
     * backup per record. The first failed ensureSelection stops the loop, so players earlier in
     * the roster may already have backups saved.
     */
    public synchronized MatchActionResult prepareForStart(MinecraftServer server, MatchSession session) {
        // Round-buy modes skip classes entirely; every roster member is released so leftover class
        // records and backups from earlier matches are restored.
        if (!ModeEquipmentPolicies.resolve(session.mode()).usesClasses()) {
            for (MatchMember member : session.roster()) {
                releasePlayer(server, member.playerId());
            }
            return MatchActionResult.ok("Round-buy mode bypasses class loadouts");
        }
        // A blocked registry stops the start before any record or backup is touched.
        if (!PlayerClassRegistry.activeReady()) {
            return MatchActionResult.failure("Class registry is blocked. Use /lz class check");
        }
        // Limits are checked against session.members(), while the loop below walks
        // session.roster().
        String rosterProblem = validateRosterLimits(server, session, session.members());
        if (!rosterProblem.isEmpty()) {
            return MatchActionResult.failure(rosterProblem);
        }
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT || !member.connected()) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) {
                continue;
            }
            MatchActionResult ensured = ensureSelection(server, session, member, player);
            if (!ensured.success()) {
                return ensured;
            }
            PlayerClassState state = PlayerClassSavedData.get(server)
                .get(player.m_20148_()).orElseThrow();
            // A backup is taken only once per record. Tagged items are stripped first, so the
            // backup never holds class items from another match.
            if (!state.backupPresent()) {
                removeInvalidTaggedItems(player, null);
                PlayerClassSavedData.get(server).put(
                    state.withBackup(captureInventory(player), now())
                );
            }
        }
        return MatchActionResult.ok("Class selections and inventory backups are ready");
    }

    /**
     * Issues the class loadout on a spawn. The order is: make sure a selection exists, skip if the
     * loadout is already there, promote a queued class, take a backup if none exists, fall back to
     * the mode default if the class is no longer usable, then clear the inventory and issue armor,
     * weapons and extras.
     */
    public synchronized MatchActionResult applyLoadoutOnSpawn(
        MinecraftServer server,
        MatchSession session,
        MatchMember member,
        ServerPlayer player
    ) {
        // In round-buy modes the inventory is left to the round policy; only the parkour policy is
        // reset.
        if (!ModeEquipmentPolicies.resolve(session.mode()).usesClasses()) {
            syncUnrestrictedParkour(player);
            return MatchActionResult.ok("Round-buy mode keeps equipment under round policy");
        }
        MatchActionResult ensured = ensureSelection(server, session, member, player);
        if (!ensured.success()) {
            return ensured;
        }
        PlayerClassSavedData data = PlayerClassSavedData.get(server);
        PlayerClassState state = data.get(player.m_20148_()).orElseThrow();
        // Skips only when the record says applied, nothing is queued, and at least one inventory
        // item is tagged with this match. Otherwise the loadout is rebuilt, for example after
        // onPlayerEliminated cleared the inventory.
        if (state.loadoutApplied() && state.pendingClassId().isBlank()
            && hasCurrentMatchItem(player, session.id())) {
            return MatchActionResult.ok("Loadout already present");
        }
        // The pending class becomes the current one here, and the selection is counted at this
        // point rather than when it was queued.
        if (!state.pendingClassId().isBlank()) {
            String previous = state.classId();
            state = state.promotePending(now());
            data.put(state);
            recordSelection(server, state.matchId(), state.classId());
            PlayerClassDefinition next = PlayerClassRegistry.get(state.classId()).orElse(null);
            PlayerNotificationService.actionBar(
                player,
                "class_activated",
                60,
                60,
                "§aНовый класс активирован: §f" + (next == null ? state.classId() : next.displayName())
            );
            FenvanexZero.LOGGER.info(
                "Class switch on respawn for {}: {} -> {}",
                player.m_36316_().getName(),
                previous,
                state.classId()
            );
        }
        // The backup must exist before the inventory is cleared below; otherwise the player's own
        // items would be lost with no record of them.
        if (!state.backupPresent()) {
            removeInvalidTaggedItems(player, null);
            state = state.withBackup(captureInventory(player), now());
            data.put(state);
        }

        PlayerClassDefinition definition = PlayerClassRegistry.get(state.classId()).orElse(null);
        // The class may have been disabled or barred from this mode since it was chosen; the mode
        // default replaces it and the player is told which class was swapped out.
        if (definition == null || !definition.enabled() || !definition.allowedInMode(session.mode().id())) {
            PlayerClassDefinition fallback = PlayerClassRegistry.defaultForMode(session.mode().id()).orElse(null);
            if (fallback == null) {
                return MatchActionResult.failure(
                    "Selected class is unavailable and no fallback exists: " + state.classId()
                );
            }
            String previous = state.classId();
            state = state.withClass(fallback.id(), now());
            data.put(state);
            definition = fallback;
            PlayerNotificationService.actionBar(
                player,
                "class_fallback",
                60,
                80,
                "§eКласс §f" + previous + " §eнедоступен. Назначен: §f" + fallback.displayName()
            );
        }

        // The loadout is resolved for the member's team, so team variants can differ in armor or
        // weapons.
        ClassResolvedLoadout loadout = definition.resolvedLoadout(member.team());
        // Clears the whole inventory before anything is issued; the player's own items are held
        // only in the backup taken above.
        player.m_150109_().m_6211_();
        List<ItemStack> armor = equipArmor(player, loadout.armor(), definition.id(), session.id());
        MatchActionResult primary = giveWeapon(
            player, definition.id(), session.id(), loadout.primaryWeapon(), "primary_weapon"
        );
        // A weapon failure returns at once. Items issued so far stay in the inventory, and
        // loadoutApplied is not set, so the next spawn tries again.
        if (!primary.success()) {
            return primary;
        }
        MatchActionResult secondary = giveWeapon(
            player, definition.id(), session.id(), loadout.secondaryWeapon(), "secondary_weapon"
        );
        if (!secondary.success()) {
            return secondary;
        }
        for (ClassExtraItemDefinition extra : loadout.items()) {
            // An item id that does not parse gives null, and an unknown registry id gives null
            // too. Either case fails the whole loadout with the bad id named.
            ResourceLocation extraId = ResourceLocation.m_135820_(extra.itemId());
            Item item = extraId == null
                ? null
                : ForgeRegistries.ITEMS.getValue(extraId);
            if (item == null) {
                return MatchActionResult.failure("Missing class item: " + extra.itemId());
            }
            ItemStack stack = mark(
                new ItemStack(item, extra.count()), definition.id(), session.id(),
                player.m_20148_(), extra.slot(), "extra"
            );
            putStack(player, stack, extra.slot());
        }
        // The selected hotbar slot becomes the primary weapon's slot if a primary is configured,
        // otherwise slot 0.
        player.m_150109_().f_35977_ = loadout.primaryWeapon().present()
            ? loadout.primaryWeapon().slot() : 0;
        // Sends the changed slots to the client for both the open menu and the player's inventory
        // menu.
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
        // The local state already includes any promotion, backup and fallback made above, so
        // writing it with loadoutApplied=true keeps those changes.
        data.put(state.withLoadout(true, now()));
        syncParkourPolicy(player);
        recordSpawn(server, session.id(), definition.id());
        // Weight is summed over the armor that was actually equipped; equipArmor leaves out blank
        // or unknown ids.
        float weight = TacticalGearBridge.totalWeight(armor);
        PlayerNotificationService.actionBar(
            player,
            "class_loadout",
            40,
            60,
            "§aКомплект: §f" + definition.displayName()
                + (loadout.teamVariant()
                    ? " §8| §7вариант: §f" + member.team().displayName()
                    : "")
                + (TacticalGearBridge.available()
                    ? " §8| §7вес: §f" + String.format(Locale.ROOT, "%.3f", weight)
                        + " §8| §7штраф скорости: §f"
                        + TacticalGearBridge.movementPenaltyPercent(weight) + "%"
                    : "")
        );
        return MatchActionResult.ok("Loadout applied: " + definition.id());
    }

    /**
     * Clears the inventory on elimination and marks the loadout as not applied, so the next
     * applyLoadoutOnSpawn rebuilds it. The backup and class choice are kept.
     */
    public synchronized void onPlayerEliminated(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        PlayerClassSavedData data = PlayerClassSavedData.get(server);
        PlayerClassState state = data.get(player.m_20148_()).orElse(null);
        if (state == null) {
            return;
        }
        player.m_150109_().m_6211_();
        player.f_36096_.m_38946_();
        data.put(state.withLoadout(false, now()));
    }

    /**
     * Ends a player's class participation. With no record, an online player only gets the
     * unrestricted parkour policy. An online player with a record has the backup restored, or
     * stray tagged items removed, and the record dropped. An offline player keeps a backed-up
     * record marked for restore, and one without a backup is dropped.
     */
    public synchronized void releasePlayer(MinecraftServer server, UUID playerId) {
        PlayerClassSavedData data = PlayerClassSavedData.get(server);
        PlayerClassState state = data.get(playerId).orElse(null);
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (state == null) {
            if (player != null) {
                syncUnrestrictedParkour(player);
            }
            return;
        }
        if (player != null) {
            if (state.backupPresent()) {
                PlayerClassState pending = state.withRestorePending(now());
                data.put(pending);
                restoreInventory(player, pending);
            } else {
                removeInvalidTaggedItems(player, null);
            }
            data.remove(playerId);
            syncUnrestrictedParkour(player);
        } else if (state.backupPresent()) {
            data.put(state.withRestorePending(now()));
        } else {
            // Nothing to restore later. Any tagged items still carried are removed on join or by
            // stabilize when the orphan-item setting is on.
            data.remove(playerId);
        }
    }

    /**
     * Releases every roster member, online or not, following releasePlayer's rules.
     */
    public synchronized void finishMatch(MinecraftServer server, MatchSession session) {
        for (MatchMember member : session.roster()) {
            releasePlayer(server, member.playerId());
        }
    }

    /**
     * Reconciles a joining player's record with the live session. A missing record only triggers
     * optional orphan-item removal. A restore that is due, a missing or different session, or a
     * phase outside WAITING, COUNTDOWN, ACTIVE and PAUSED restores the backup and drops the
     * record. A non-participant is released. A participant keeps only this match's tagged items.
     */
    public synchronized void playerConnected(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        PlayerClassSavedData data = PlayerClassSavedData.get(server);
        PlayerClassState state = data.get(player.m_20148_()).orElse(null);
        if (state == null) {
            if (FenvanexZeroConfig.STABILITY_REMOVE_ORPHAN_CLASS_ITEMS.get()) {
                removeInvalidTaggedItems(player, null);
            }
            syncUnrestrictedParkour(player);
            return;
        }
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (state.restorePending() || session == null || !state.matchId().equals(session.id())
            || !classStatePhase(session.phase())) {
            restoreInventory(player, state);
            data.remove(player.m_20148_());
            syncUnrestrictedParkour(player);
            return;
        }
        MatchMember member = session.member(player.m_20148_()).orElse(null);
        if (member == null || member.role() != MatchRole.PARTICIPANT) {
            releasePlayer(server, player.m_20148_());
            return;
        }
        removeInvalidTaggedItems(player, session.id());
        if (FenvanexZeroConfig.STABILITY_AUTO_REPAIR_CLASS_STATE.get()) {
            // With auto repair on, a missing or unusable class is replaced by the mode default, as
            // in ensureSelection.
            ensureSelection(server, session, member, player);
        }
        syncParkourPolicy(player);
    }

    /**
     * Blocks dropping a class item only in a loadout phase of the match the player's record
     * belongs to, when a backup exists and the item is tagged with that match. An item without an
     * owner string is blocked; one owned by a different player is not.
     */
    public synchronized boolean shouldBlockToss(ServerPlayer player, ItemStack stack) {
        MinecraftServer server = player.m_20194_();
        if (server == null || !isClassItem(stack)) {
            return false;
        }
        MatchSession session = MatchManager.get().session(server).orElse(null);
        PlayerClassState state = PlayerClassSavedData.get(server).get(player.m_20148_()).orElse(null);
        if (session == null || state == null || !state.matchId().equals(session.id())
            || !state.backupPresent() || !loadoutPhase(session.phase())
            || !belongsToMatch(stack, session.id())) {
            return false;
        }
        CompoundTag tag = stack.m_41783_();
        // 8 = string tag type
        return tag == null
            || !tag.m_128425_(OWNER_ID_TAG, 8)
            || player.m_20148_().toString().equals(tag.m_128461_(OWNER_ID_TAG));
    }

    /**
     * Puts a copy of the dropped stack back, first into its recorded loadout slot if that slot
     * exists and is empty, otherwise into any free slot. Armor and reserve ammo are tagged with
     * slot -1, so they always use the fallback. Returns false when dropping is allowed or the
     * inventory is full.
     */
    public synchronized boolean restoreTossedClassItem(ServerPlayer player, ItemStack stack) {
        if (!shouldBlockToss(player, stack)) {
            return false;
        }
        ItemStack restored = stack.m_41777_();
        CompoundTag tag = restored.m_41783_();
        // 3 = int tag type
        int preferredSlot = tag != null && tag.m_128425_(LOADOUT_SLOT_TAG, 3)
            ? tag.m_128451_(LOADOUT_SLOT_TAG) : -1;
        boolean placed = false;
        // The range check keeps an out-of-range tagged slot, or the -1 marker, from being used as
        // an index.
        if (preferredSlot >= 0 && preferredSlot < player.m_150109_().m_6643_()
            && player.m_150109_().m_8020_(preferredSlot).m_41619_()) {
            player.m_150109_().m_6836_(preferredSlot, restored);
            placed = true;
        }
        if (!placed) {
            placed = player.m_150109_().m_36054_(restored);
        }
        if (!placed) {
            FenvanexZero.LOGGER.error(
                "Unable to restore tossed class item for {}: inventory is full",
                player.m_36316_().getName()
            );
            return false;
        }
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
        return true;
    }

    /**
     * Makes sure the player holds a usable class for this session. A record for this match whose
     * class is registered, enabled and allowed in the mode is left as is. Otherwise the mode
     * default is assigned, or a failure is returned if the mode has none.
     */
    private MatchActionResult ensureSelection(
        MinecraftServer server,
        MatchSession session,
        MatchMember member,
        ServerPlayer player
    ) {
        if (member.role() != MatchRole.PARTICIPANT) {
            return MatchActionResult.failure("Spectators do not receive class loadouts");
        }
        PlayerClassSavedData data = PlayerClassSavedData.get(server);
        PlayerClassState state = data.get(player.m_20148_()).orElse(null);
        if (state != null && state.matchId().equals(session.id())) {
            PlayerClassDefinition existing = PlayerClassRegistry.get(state.classId()).orElse(null);
            if (existing != null && existing.enabled() && existing.allowedInMode(session.mode().id())) {
                return MatchActionResult.ok("Class ready");
            }
        }
        PlayerClassDefinition fallback = PlayerClassRegistry.defaultForMode(session.mode().id()).orElse(null);
        if (fallback == null) {
            return MatchActionResult.failure(
                "No class is available for mode " + session.mode().id()
            );
        }
        // A record for this match keeps its backup and flags through withClass. Only a missing or
        // other-match record gets a fresh one, which means an empty backup.
        PlayerClassState replacement = state != null && state.matchId().equals(session.id())
            ? state.withClass(fallback.id(), now())
            : new PlayerClassState(
                player.m_20148_(), session.id(), fallback.id(), "", new CompoundTag(),
                false, false, false, now()
            );
        data.put(replacement);
        recordSelection(server, session.id(), fallback.id());
        return MatchActionResult.ok("Default class assigned: " + fallback.id());
    }

    /**
     * Equips the four armor pieces in a fixed order and returns only the stacks actually placed,
     * which the caller uses to compute total weight.
     */
    private List<ItemStack> equipArmor(
        ServerPlayer player,
        ClassArmorDefinition armor,
        String classId,
        UUID matchId
    ) {
        List<ItemStack> equipped = new ArrayList<>();
        equip(
            player, EquipmentSlot.HEAD, armor.head(), classId, matchId, equipped
        );
        equip(
            player, EquipmentSlot.CHEST, armor.chest(), classId, matchId, equipped
        );
        equip(
            player, EquipmentSlot.LEGS, armor.legs(), classId, matchId, equipped
        );
        equip(
            player, EquipmentSlot.FEET, armor.feet(), classId, matchId, equipped
        );
        return equipped;
    }

    private void equip(
        ServerPlayer player,
        EquipmentSlot slot,
        String itemId,
        String classId,
        UUID matchId,
        List<ItemStack> equipped
    ) {
        // A blank id means no armor for that slot; an id that does not resolve to an item is also
        // skipped quietly, unlike weapons and extras, which fail.
        if (itemId == null || itemId.isBlank()) {
            return;
        }
        ResourceLocation resourceId = ResourceLocation.m_135820_(itemId);
        Item item = resourceId == null
            ? null
            : ForgeRegistries.ITEMS.getValue(resourceId);
        if (item == null) {
            return;
        }
        // Armor is tagged with slot -1 and a type such as "armor_head", so a dropped piece goes
        // back into a free inventory slot, not the armor slot.
        ItemStack stack = mark(
            new ItemStack(item), classId, matchId, player.m_20148_(),
            -1, "armor_" + slot.m_20751_()
        );
        player.m_8061_(slot, stack);
        equipped.add(stack);
    }

    /**
     * Issues one weapon and its reserve ammo. A missing weapon counts as success, and a gun that
     * cannot be created fails. Ammo goes into storage slots through InventoryPlacement, and the
     * first stack that does not fit fails the call, leaving what was already issued in place.
     */
    private MatchActionResult giveWeapon(
        ServerPlayer player,
        String classId,
        UUID matchId,
        ClassWeaponDefinition weapon,
        String loadoutType
    ) {
        if (!weapon.present()) {
            return MatchActionResult.ok("No weapon in slot");
        }
        ItemStack gun = TaczLoadoutFactory.createGun(weapon.gunId(), weapon.magazineAmmo());
        if (gun.m_41619_()) {
            return MatchActionResult.failure("Unable to create TaCZ gun " + weapon.gunId());
        }
        putStack(player, mark(gun, classId, matchId, player.m_20148_(), weapon.slot(), loadoutType), weapon.slot());
        for (ItemStack ammo : TaczLoadoutFactory.createReserveAmmo(weapon.gunId(), weapon.reserveAmmo())) {
            ItemStack markedAmmo = mark(ammo, classId, matchId, player.m_20148_(), -1, "reserve_ammo");
            if (!InventoryPlacement.addToStorage(player.m_150109_(), markedAmmo)) {
                return MatchActionResult.failure("Нет места для боезапаса класса " + classId);
            }
        }
        return MatchActionResult.ok("Weapon issued: " + weapon.gunId());
    }

    /**
     * Uses the requested slot only when it lies below InventoryPlacement.HOTBAR_END and is empty;
     * otherwise the stack goes to the first free slot, and the add's result is not checked.
     */
    private void putStack(ServerPlayer player, ItemStack stack, int slot) {
        if (slot >= 0 && slot < InventoryPlacement.HOTBAR_END && player.m_150109_().m_8020_(slot).m_41619_()) {
            player.m_150109_().m_6836_(slot, stack);
        } else {
            player.m_150109_().m_36054_(stack);
        }
    }

    /**
     * Writes the tags onto the given stack's own compound, creating it if absent, and returns that
     * same stack. A null loadout type is stored as an empty string.
     */
    private ItemStack mark(
        ItemStack stack,
        String classId,
        UUID matchId,
        UUID ownerId,
        int loadoutSlot,
        String loadoutType
    ) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(CLASS_ITEM_TAG, true);
        tag.m_128359_(CLASS_ID_TAG, classId);
        tag.m_128359_(MATCH_ID_TAG, matchId.toString());
        tag.m_128359_(OWNER_ID_TAG, ownerId.toString());
        tag.m_128405_(LOADOUT_SLOT_TAG, loadoutSlot);
        tag.m_128359_(LOADOUT_TYPE_TAG, loadoutType == null ? "" : loadoutType);
        return stack;
    }

    /**
     * Snapshot of the inventory, selected slot and experience. restoreInventory reads Inventory,
     * Selected and the three experience fields. backupLooksValid requires the Inventory list and a
     * Selected value from 0 to 8. SchemaVersion, CapturedAt and PlayerId are written but not read
     * in this class.
     */
    private CompoundTag captureInventory(ServerPlayer player) {
        CompoundTag backup = new CompoundTag();
        ListTag items = new ListTag();
        player.m_150109_().m_36026_(items);
        backup.m_128405_("SchemaVersion", 2);
        backup.m_128356_("CapturedAt", now());
        backup.m_128359_("PlayerId", player.m_20148_().toString());
        backup.m_128365_("Inventory", items);
        backup.m_128405_("Selected", player.m_150109_().f_35977_);
        backup.m_128405_("ExperienceLevel", player.f_36078_);
        backup.m_128405_("TotalExperience", player.f_36079_);
        backup.m_128350_("ExperienceProgress", player.f_36080_);
        return backup;
    }

    /**
     * With a valid backup, clears the inventory and loads the saved items, selected slot and
     * experience. Without one, only class-tagged items are removed and the player is told how
     * many; their other items are left as they are.
     */
    private void restoreInventory(ServerPlayer player, PlayerClassState state) {
        if (state.backupPresent() && backupLooksValid(state)) {
            CompoundTag backup = state.inventoryBackup();
            player.m_150109_().m_6211_();
            // 10 = compound tag type
            player.m_150109_().m_36035_(backup.m_128437_("Inventory", 10));
            // Clamps the selected slot to the hotbar range 0 to 8.
            player.m_150109_().f_35977_ = Math.max(
                0, Math.min(8, backup.m_128451_("Selected"))
            );
            player.f_36078_ = backup.m_128451_("ExperienceLevel");
            player.f_36079_ = backup.m_128451_("TotalExperience");
            player.f_36080_ = backup.m_128457_("ExperienceProgress");
            player.f_36096_.m_38946_();
            player.f_36095_.m_38946_();
            PlayerNotificationService.actionBar(
                player, "class_inventory_restored", 40, 60,
                "§aВаш обычный инвентарь восстановлен"
            );
            return;
        }
        int removed = removeInvalidTaggedItems(player, null);
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
        player.m_213846_(LocalizedText.component(
            player,
            "§6FenvanexZERO §8» §cРезервная копия инвентаря недоступна. Удалено матчевых предметов: " + removed
        ));
    }

    /**
     * Runs stabilize once every interval calls, with the configured interval raised to at least
     * 10. Example: a configured 5 becomes 10, so the audit runs on every tenth call.
     */
    public synchronized void tick(MinecraftServer server) {
        auditTicker++;
        int interval = Math.max(
            10,
            FenvanexZeroConfig.STABILITY_AUDIT_INTERVAL_TICKS.get()
        );
        if (auditTicker < interval) {
            return;
        }
        auditTicker = 0;
        stabilize(server);
    }

    /**
     * Audit pass over all saved records, then over all online players. A record is an orphan if
     * there is no session, the match id differs, the phase has no class state, or the player is
     * not a participant. Non-orphans get their class repaired and their items filtered. Returns
     * counts of restores, fallbacks, removed items and corrected offline records.
     */
    public synchronized ClassSafetyResult stabilize(MinecraftServer server) {
        int restored = 0;
        int fallback = 0;
        int removed = 0;
        int corrected = 0;
        MatchSession session = MatchManager.get().session(server).orElse(null);
        PlayerClassSavedData data = PlayerClassSavedData.get(server);
        // Iterates over a copy, since records are put and removed inside the loop.
        for (PlayerClassState original : List.copyOf(data.states())) {
            PlayerClassState state = original;
            MatchMember member = session == null
                ? null
                : session.member(state.playerId()).orElse(null);
            ServerPlayer player = server.m_6846_().m_11259_(state.playerId());
            // Example: session in phase ENDED, or any phase other than WAITING, COUNTDOWN, ACTIVE
            // or PAUSED, makes every record an orphan, so online players get their backups back
            // and their records are dropped.
            boolean orphan = session == null || !state.matchId().equals(session.id())
                || !classStatePhase(session.phase())
                || member == null || member.role() != MatchRole.PARTICIPANT;
            if (orphan) {
                if (player != null) {
                    if (state.backupPresent()) {
                        PlayerClassState pending = state.withRestorePending(now());
                        data.put(pending);
                        restoreInventory(player, pending);
                        restored++;
                    } else {
                        removed += removeInvalidTaggedItems(player, null);
                    }
                    data.remove(state.playerId());
                    continue;
                }
                // An offline orphan with a backup is only marked for restore, and playerConnected
                // does the restore on the next join. A record already marked is left alone and not
                // counted.
                if (state.backupPresent() && !state.restorePending()) {
                    data.put(state.withRestorePending(now()));
                    corrected++;
                    continue;
                }
                if (!state.backupPresent()) {
                    data.remove(state.playerId());
                    corrected++;
                }
                continue;
            }
            // With auto repair off, an unusable class is left in place, and applyLoadoutOnSpawn
            // falls back on the next spawn instead.
            PlayerClassDefinition definition = PlayerClassRegistry.get(state.classId()).orElse(null);
            if (definition == null || !definition.enabled()
                || !definition.allowedInMode(session.mode().id())) {
                if (FenvanexZeroConfig.STABILITY_AUTO_REPAIR_CLASS_STATE.get()) {
                    PlayerClassDefinition replacement = PlayerClassRegistry.defaultForMode(
                        session.mode().id()
                    ).orElse(null);
                    if (replacement != null) {
                        state = state.withClass(replacement.id(), now());
                        data.put(state);
                        fallback++;
                        if (player != null) {
                            syncParkourPolicy(player);
                            PlayerNotificationService.actionBar(
                                player, "class_auto_repair", 60, 80,
                                "§eНедоступный класс заменён на §f" + replacement.displayName()
                            );
                        }
                    }
                }
            }
            if (player != null && FenvanexZeroConfig.STABILITY_REMOVE_ORPHAN_CLASS_ITEMS.get()) {
                // Tagged items of this match may stay only during COUNTDOWN, ACTIVE or PAUSED once
                // the loadout is applied. In WAITING, or before a loadout, every tagged item is
                // removed.
                UUID allowed = loadoutPhase(session.phase()) && state.loadoutApplied()
                    ? session.id() : null;
                removed += removeInvalidTaggedItems(player, allowed);
            }
        }
        // The second pass also covers online players with no record at all, whose tagged items are
        // all removed because allowed is null.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            PlayerClassState state = data.get(player.m_20148_()).orElse(null);
            UUID allowed = session != null && state != null
                && state.matchId().equals(session.id())
                && loadoutPhase(session.phase())
                && state.loadoutApplied()
                ? session.id() : null;
            if (FenvanexZeroConfig.STABILITY_REMOVE_ORPHAN_CLASS_ITEMS.get()) {
                removed += removeInvalidTaggedItems(player, allowed);
            }
        }
        return new ClassSafetyResult(restored, fallback, removed, corrected);
    }

    /**
     * Only checks structure: an Inventory list tag and an int Selected from 0 to 8. The stored
     * items themselves are not inspected.
     */
    public synchronized boolean backupLooksValid(PlayerClassState state) {
        if (state == null || !state.backupPresent()) {
            return false;
        }
        CompoundTag backup = state.inventoryBackup();
        // 9 = list tag type, 3 = int tag type
        return backup.m_128425_("Inventory", 9)
            && backup.m_128425_("Selected", 3)
            && backup.m_128451_("Selected") >= 0
            && backup.m_128451_("Selected") <= 8;
    }

    /**
     * Counts class-tagged items across every inventory slot, adding each stack's size and at least
     * 1 per tagged stack.
     */
    public synchronized int taggedItemCount(ServerPlayer player) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (isClassItem(stack)) {
                count += Math.max(1, stack.m_41613_());
            }
        }
        return count;
    }

    /**
     * Same count limited to tagged items whose match tag differs from matchId; a null matchId
     * counts every tagged item.
     */
    public synchronized int foreignTaggedItemCount(ServerPlayer player, UUID matchId) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (isClassItem(stack) && !belongsToMatch(stack, matchId)) {
                count += Math.max(1, stack.m_41613_());
            }
        }
        return count;
    }

    /**
     * True only when the setting is on and the player has an applied loadout for the live match in
     * a loadout phase.
     */
    public synchronized boolean shouldBlockExternalContainers(ServerPlayer player) {
        if (!FenvanexZeroConfig.STABILITY_BLOCK_MATCH_CONTAINERS.get()) {
            return false;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return false;
        }
        MatchSession session = MatchManager.get().session(server).orElse(null);
        PlayerClassState state = PlayerClassSavedData.get(server).get(player.m_20148_()).orElse(null);
        return session != null && state != null && state.matchId().equals(session.id())
            && state.loadoutApplied() && loadoutPhase(session.phase());
    }

    /**
     * An item counts as a class item only by the boolean tag; match and owner tags are not looked
     * at here.
     */
    public static boolean isClassItem(ItemStack stack) {
        return stack != null
            && !stack.m_41619_()
            && stack.m_41782_()
            && stack.m_41783_() != null
            && stack.m_41783_().m_128471_(CLASS_ITEM_TAG);
    }

    /**
     * True as soon as any slot holds an item tagged with matchId.
     */
    private boolean hasCurrentMatchItem(ServerPlayer player, UUID matchId) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (belongsToMatch(player.m_150109_().m_8020_(slot), matchId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties every slot holding a class item not tagged with allowedMatchId; null removes all of
     * them. Example: a stack of 16 ammo from an old match plus one current-match gun with this
     * match allowed gives 16 removed, and the gun stays. Returns the item count, not the slot
     * count.
     */
    private int removeInvalidTaggedItems(ServerPlayer player, UUID allowedMatchId) {
        int removed = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!isClassItem(stack)) {
                continue;
            }
            if (allowedMatchId == null || !belongsToMatch(stack, allowedMatchId)) {
                removed += Math.max(1, stack.m_41613_());
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
        }
        if (removed > 0) {
            player.f_36096_.m_38946_();
            player.f_36095_.m_38946_();
            FenvanexZero.LOGGER.warn(
                "Removed {} orphaned class items from {}",
                removed,
                player.m_36316_().getName()
            );
        }
        return removed;
    }

    /**
     * Compares the stored match tag with matchId as text; a null id or a non-class item never
     * matches.
     */
    private boolean belongsToMatch(ItemStack stack, UUID matchId) {
        if (!isClassItem(stack) || matchId == null || stack.m_41783_() == null) {
            return false;
        }
        return matchId.toString().equals(stack.m_41783_().m_128461_(MATCH_ID_TAG));
    }

    /**
     * Checks a class choice without changing anything, using the same role, registry, mode and
     * limit rules as selectClass. It does not check the phase or whether the mode uses classes,
     * and it returns an empty string when the choice is allowed.
     */
    public synchronized String selectionProblem(ServerPlayer player, String classId) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return "Сервер недоступен";
        }
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session == null) {
            return "Матчевая сессия не создана";
        }
        MatchMember member = session.member(player.m_20148_()).orElse(null);
        if (member == null || member.role() != MatchRole.PARTICIPANT) {
            return "Наблюдатели не выбирают боевой класс";
        }
        PlayerClassDefinition definition = PlayerClassRegistry.get(classId).orElse(null);
        if (definition == null || !definition.enabled()) {
            return "Класс недоступен";
        }
        if (!definition.allowedInMode(session.mode().id())) {
            return "Класс недоступен в этом режиме";
        }
        return limitProblem(server, session, member, definition.id(), player.m_20148_());
    }

    /**
     * Checks whether moving playerId to targetTeam would exceed a per-team class limit. Both the
     * current class and a different pending class are checked against the target team's count,
     * excluding the player. Example: maxPerTeam 1 with one member of the target team already
     * holding the class gives count 1, so the move is refused. An empty result means allowed.
     */
    public synchronized String validateTeamAssignment(
        MinecraftServer server,
        MatchSession session,
        UUID playerId,
        MatchTeam targetTeam
    ) {
        if (session != null && !ModeEquipmentPolicies.resolve(session.mode()).usesClasses()) {
            return "";
        }
        if (!FenvanexZeroConfig.CLASS_ENFORCE_TEAM_LIMITS.get()
            || targetTeam == null || !targetTeam.playable()) {
            return "";
        }
        PlayerClassState state = PlayerClassSavedData.get(server)
            .get(playerId).orElse(null);
        // A player without a record for this match reserves nothing, so the move is allowed.
        if (state == null || session == null || !state.matchId().equals(session.id())) {
            return "";
        }
        List<String> reservations = new ArrayList<>();
        reservations.add(state.classId());
        if (!state.pendingClassId().isBlank()
            && !state.pendingClassId().equals(state.classId())) {
            reservations.add(state.pendingClassId());
        }
        for (String classId : reservations) {
            PlayerClassDefinition definition = PlayerClassRegistry.get(classId).orElse(null);
            if (definition == null || definition.balance().maxPerTeam() <= 0) {
                continue;
            }
            int count = countReserved(server, session, classId, targetTeam, playerId);
            if (count >= definition.balance().maxPerTeam()) {
                return "В команде уже достигнут лимит класса " + definition.displayName();
            }
        }
        return "";
    }

    /**
     * Recounts reservations for the given members and compares them with each registered class's
     * limits. Here the counts include everyone, so only a count above the limit fails. Example:
     * maxTotal 3 with three holders passes, and four fails. Team counts use the key
     * classId@commandName, and only RED and BLUE are checked.
     */
    public synchronized String validateRosterLimits(
        MinecraftServer server,
        MatchSession session,
        Map<UUID, MatchMember> members
    ) {
        if (session != null && !ModeEquipmentPolicies.resolve(session.mode()).usesClasses()) {
            return "";
        }
        if (!FenvanexZeroConfig.CLASS_ENFORCE_TEAM_LIMITS.get()) {
            return "";
        }
        Map<String, Integer> totals = new LinkedHashMap<>();
        Map<String, Integer> teams = new LinkedHashMap<>();
        PlayerClassSavedData data = PlayerClassSavedData.get(server);
        for (MatchMember member : members.values()) {
            if (member.role() != MatchRole.PARTICIPANT) {
                continue;
            }
            PlayerClassState state = data.get(member.playerId()).orElse(null);
            if (state == null || session == null || !state.matchId().equals(session.id())) {
                continue;
            }
            addReservation(totals, teams, member, state.classId());
            if (!state.pendingClassId().isBlank()
                && !state.pendingClassId().equals(state.classId())) {
                addReservation(totals, teams, member, state.pendingClassId());
            }
        }
        for (PlayerClassDefinition definition : PlayerClassRegistry.snapshot().values()) {
            int total = totals.getOrDefault(definition.id(), 0);
            if (definition.balance().maxTotal() > 0
                && total > definition.balance().maxTotal()) {
                return "Превышен общий лимит класса " + definition.displayName();
            }
            if (definition.balance().maxPerTeam() > 0) {
                for (MatchTeam team : List.of(MatchTeam.RED, MatchTeam.BLUE)) {
                    int count = teams.getOrDefault(definition.id() + "@" + team.commandName(), 0);
                    if (count > definition.balance().maxPerTeam()) {
                        return "Превышен лимит класса " + definition.displayName()
                            + " в команде " + team.displayName();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Counts reservations of classId on team without excluding anyone; a null team counts across
     * all teams.
     */
    public synchronized int reservedCount(
        MinecraftServer server,
        MatchSession session,
        String classId,
        MatchTeam team
    ) {
        return countReserved(server, session, classId, team, null);
    }

    /**
     * Returns false for every action when the ParCool setting is off; otherwise it asks the
     * player's current policy.
     */
    public synchronized boolean parkourBlocked(ServerPlayer player, String actionName) {
        if (!FenvanexZeroConfig.CLASS_ENFORCE_PARCOOL.get()) {
            return false;
        }
        return parkourPolicy(player).blocks(actionName);
    }

    /**
     * A class-based policy applies only to a participant holding a record for the live match in a
     * phase with class state. Every other case, including a class id missing from the registry,
     * gets the unrestricted policy.
     */
    public synchronized ClassParkourPolicy parkourPolicy(ServerPlayer player) {
        if (player == null || player.m_20194_() == null
            || !FenvanexZeroConfig.CLASS_ENFORCE_PARCOOL.get()) {
            return ClassParkourPolicy.unrestricted();
        }
        MinecraftServer server = player.m_20194_();
        MatchSession session = MatchManager.get().session(server).orElse(null);
        MatchMember member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        if (session == null || !classStatePhase(session.phase())
            || member == null || member.role() != MatchRole.PARTICIPANT) {
            return ClassParkourPolicy.unrestricted();
        }
        PlayerClassState state = PlayerClassSavedData.get(server).get(player.m_20148_()).orElse(null);
        if (state == null || !state.matchId().equals(session.id())) {
            return ClassParkourPolicy.unrestricted();
        }
        return PlayerClassRegistry.get(state.classId())
            .map(ClassParkourPolicy::from)
            .orElseGet(ClassParkourPolicy::unrestricted);
    }

    public synchronized void syncParkourPolicy(ServerPlayer player) {
        FenvanexZeroNetwork.sendClassParkourPolicy(player, parkourPolicy(player));
    }

    public synchronized void syncParkourPolicies(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            syncParkourPolicy(player);
        }
    }

    /**
     * Sends the unrestricted policy without looking at any record, for players who are leaving or
     * outside class play.
     */
    private void syncUnrestrictedParkour(ServerPlayer player) {
        FenvanexZeroNetwork.sendClassParkourPolicy(
            player, ClassParkourPolicy.unrestricted()
        );
    }

    /**
     * Statistics for the live match sorted by class id; empty when there is no session.
     */
    public synchronized List<ClassPerformanceState> performance(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session == null) {
            return List.of();
        }
        ClassPerformanceSavedData data = ClassPerformanceSavedData.get(server);
        data.ensureMatch(session.id());
        return data.values().stream()
            .sorted(Comparator.comparing(ClassPerformanceState::classId))
            .toList();
    }

    /**
     * Statistics are credited to the class selected returns for the player, so a player without a
     * record for the live match adds nothing.
     */
    public synchronized void recordDamage(ServerPlayer player, double amount) {
        updatePerformance(player, state -> state.damage(amount));
    }

    public synchronized void recordKill(ServerPlayer player, boolean headshot) {
        updatePerformance(player, state -> state.kill(headshot));
    }

    public synchronized void recordDeath(ServerPlayer player) {
        updatePerformance(player, ClassPerformanceState::death);
    }

    public synchronized void recordAssist(ServerPlayer player) {
        updatePerformance(player, ClassPerformanceState::assist);
    }

    /**
     * Adds one selection to classId's statistics after calling ensureMatch with the match id.
     */
    private void recordSelection(MinecraftServer server, UUID matchId, String classId) {
        ClassPerformanceSavedData data = ClassPerformanceSavedData.get(server);
        data.ensureMatch(matchId);
        data.put(data.getOrCreate(classId).selection());
    }

    /**
     * Adds one spawn to classId's statistics; applyLoadoutOnSpawn calls it after each successful
     * issue.
     */
    private void recordSpawn(MinecraftServer server, UUID matchId, String classId) {
        ClassPerformanceSavedData data = ClassPerformanceSavedData.get(server);
        data.ensureMatch(matchId);
        data.put(data.getOrCreate(classId).spawn());
    }

    /**
     * Shared path for the combat counters. It needs a server, a live session and a resolvable
     * selected class, then applies update to that class's entry, calling ensureMatch with the
     * session id first, and stores the result.
     */
    private void updatePerformance(
        ServerPlayer player,
        UnaryOperator<ClassPerformanceState> update
    ) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session == null) {
            return;
        }
        PlayerClassDefinition definition = selected(server, player.m_20148_()).orElse(null);
        if (definition == null) {
            return;
        }
        ClassPerformanceSavedData data = ClassPerformanceSavedData.get(server);
        data.ensureMatch(session.id());
        data.put(update.apply(data.getOrCreate(definition.id())));
    }

    /**
     * Limit check for one candidate choice with exclude left out of the count, so reaching the
     * limit already fails. Example: maxTotal 2 with two other holders gives total 2, and the
     * choice is refused. A zero or negative limit means no limit, and an unknown class passes.
     */
    private String limitProblem(
        MinecraftServer server,
        MatchSession session,
        MatchMember member,
        String classId,
        UUID exclude
    ) {
        if (!FenvanexZeroConfig.CLASS_ENFORCE_TEAM_LIMITS.get()) {
            return "";
        }
        PlayerClassDefinition definition = PlayerClassRegistry.get(classId).orElse(null);
        if (definition == null) {
            return "";
        }
        int total = countReserved(server, session, classId, null, exclude);
        if (definition.balance().maxTotal() > 0 && total >= definition.balance().maxTotal()) {
            return "Достигнут общий лимит класса " + definition.displayName();
        }
        // The per-team limit applies only when the member's team is playable.
        if (member.team().playable() && definition.balance().maxPerTeam() > 0) {
            int teamCount = countReserved(server, session, classId, member.team(), exclude);
            if (teamCount >= definition.balance().maxPerTeam()) {
                return "В вашей команде уже заняты все места класса "
                    + definition.displayName();
            }
        }
        return "";
    }

    /**
     * Counts how many roster participants on team reserve classId, with a null team meaning any
     * team and exclude skipped. Each player counts once for the current class, and once for a
     * pending class that differs from it. Example: A holds X with Y pending, B holds Y, so the
     * count for Y is 2.
     */
    private int countReserved(
        MinecraftServer server,
        MatchSession session,
        String classId,
        MatchTeam team,
        UUID exclude
    ) {
        int count = 0;
        PlayerClassSavedData data = PlayerClassSavedData.get(server);
        for (MatchMember member : session.roster()) {
            if (exclude != null && exclude.equals(member.playerId())
                || member.role() != MatchRole.PARTICIPANT
                || team != null && member.team() != team) {
                continue;
            }
            PlayerClassState state = data.get(member.playerId()).orElse(null);
            if (state == null || !state.matchId().equals(session.id())) {
                continue;
            }
            if (classId.equals(state.classId())) {
                count++;
            }
            if (!state.pendingClassId().isBlank()
                && !state.pendingClassId().equals(state.classId())
                && classId.equals(state.pendingClassId())) {
                count++;
            }
        }
        return count;
    }

    /**
     * A blank id reserves nothing. The total always grows by one, and the team key only when the
     * member's team is playable.
     */
    private void addReservation(
        Map<String, Integer> totals,
        Map<String, Integer> teams,
        MatchMember member,
        String classId
    ) {
        if (classId == null || classId.isBlank()) {
            return;
        }
        totals.merge(classId, 1, Integer::sum);
        if (member.team().playable()) {
            teams.merge(classId + "@" + member.team().commandName(), 1, Integer::sum);
        }
    }

    /**
     * Phases in which an applied loadout is expected to be in the inventory.
     */
    private static boolean loadoutPhase(MatchPhase phase) {
        return phase == MatchPhase.COUNTDOWN
            || phase == MatchPhase.ACTIVE
            || phase == MatchPhase.PAUSED;
    }

    /**
     * Phases in which a class record stays valid; outside these, playerConnected and stabilize
     * restore backups and drop records.
     */
    private static boolean classStatePhase(MatchPhase phase) {
        return phase == MatchPhase.WAITING || loadoutPhase(phase);
    }

    /**
     * Timestamps for state changes and backups, in milliseconds since the epoch.
     */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private ClassManager() {
    }
}
