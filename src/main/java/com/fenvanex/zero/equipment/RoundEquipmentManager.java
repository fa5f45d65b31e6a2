/*
 * Keeps a player's normal inventory apart from round-buy match gear by saving it, per player and
 * per match, in persisted RoundEquipmentState records and handing it back when the match no longer
 * applies. Match items carry NBT markers naming their match and drop policy, and these markers
 * decide what survives between rounds, what is stripped and what may be dropped. prepareForStart
 * or the first lazy capture saves the outside inventory and experience. prepareRound then writes a
 * round-start checkpoint, applyOnSpawn loads it into the inventory, and releasePlayer, finishMatch
 * or playerConnected put the saved inventory back. Every public instance method is synchronized on
 * the one shared instance, so the saved data changes one call at a time.
 */
package com.fenvanex.zero.equipment;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.bomb.BombManager;
import com.fenvanex.zero.buy.CompetitiveArmorService;
import com.fenvanex.zero.buy.StarterSidearmService;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.mode.round.RoundState;
import com.fenvanex.zero.notification.PlayerNotificationService;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public final class RoundEquipmentManager {
    /**
     * NBT keys written by markRoundItem and read by isRoundItem, belongsToMatch and
     * retainMatchInventoryEntries; items already in players' inventories are recognised only
     * through these exact strings.
     */
    public static final String ROUND_ITEM_TAG = "FenvanexZeroRoundEquipment";
    public static final String MATCH_ID_TAG = "FenvanexZeroMatchId";
    public static final String EQUIPMENT_TYPE_TAG = "FenvanexZeroEquipmentType";
    public static final String EQUIPMENT_SOURCE_TAG = "FenvanexZeroEquipmentSource";
    public static final String PREFERRED_SLOT_TAG = "FenvanexZeroEquipmentSlot";
    public static final String DROP_POLICY_TAG = "FenvanexZeroDropPolicy";
    /**
     * Values stored under DROP_POLICY_TAG; dropAllowed also treats a blank value as allowed.
     */
    public static final String DROP_ALLOWED = "allowed_in_round";
    public static final String DROP_BLOCKED = "blocked";

    /**
     * The only instance; the constructor is private, so all callers share it and its lock.
     */
    private static final RoundEquipmentManager INSTANCE = new RoundEquipmentManager();

    public static RoundEquipmentManager get() {
        return INSTANCE;
    }

    /**
     * Reconciles persisted states after the server starts. A state counts as current only if it
     * belongs to the running session and that session's mode resolves to ROUND_BUY. For stale
     * states, an online player with a backup gets it back and loses the record, an offline player
     * with a backup is marked restore-pending, and a record without a backup is simply deleted.
     */
    public synchronized void initialize(MinecraftServer server) {
        RoundEquipmentSavedData data = RoundEquipmentSavedData.get(server);
        MatchSession session = MatchManager.get().session(server).orElse(null);
        // Iterates over a copy because the loop removes and replaces entries in the same saved
        // data.
        for (RoundEquipmentState state : List.copyOf(data.states())) {
            boolean current = session != null && state.matchId().equals(session.id())
                    && ModeEquipmentPolicies.resolve(session.mode()) == ModeEquipmentPolicy.ROUND_BUY;
            ServerPlayer player = server.m_6846_().m_11259_(state.playerId());
            if (!current) {
                if (player != null && state.outsideBackupPresent()) {
                    restoreOutsideInventory(player, state);
                    data.remove(state.playerId());
                } else if (state.outsideBackupPresent() && !state.restorePending()) {
                    data.put(state.withRestorePending(now()));
                } else if (!state.outsideBackupPresent()) {
                    data.remove(state.playerId());
                }
            }
        }
        // Online players then get the normal connection handling, which strips round items from
        // players without state and reapplies loadouts for current participants.
        for (ServerPlayer player : server.m_6846_().m_11314_()) playerConnected(player);
    }

    public synchronized void shutdown(MinecraftServer server) {
    }

    /**
     * Spectators get no record. A leftover record from a different match is settled first,
     * restoring its backup if one exists, so the new match starts fresh. A record for the same
     * match survives, so a rejoin keeps its checkpoint. No backup is taken here.
     */
    public synchronized MatchActionResult memberJoined(MinecraftServer server, MatchSession session, MatchMember member, ServerPlayer player) {
        if (member.role() != MatchRole.PARTICIPANT) return MatchActionResult.ok("Spectator has no round inventory");
        RoundEquipmentSavedData data = RoundEquipmentSavedData.get(server);
        RoundEquipmentState previous = data.get(player.m_20148_()).orElse(null);
        if (previous != null && !previous.matchId().equals(session.id())) {
            if (previous.outsideBackupPresent()) restoreOutsideInventory(player, previous);
            data.remove(player.m_20148_());
        }
        if (data.get(player.m_20148_()).isEmpty()) data.put(RoundEquipmentState.fresh(player.m_20148_(), session.id(), now()));
        return MatchActionResult.ok("Round inventory state prepared");
    }

    /**
     * Only connected participants who are online are handled; the others get their backup lazily
     * in prepareRound or applyOnSpawn.
     */
    public synchronized MatchActionResult prepareForStart(MinecraftServer server, MatchSession session) {
        RoundEquipmentSavedData data = RoundEquipmentSavedData.get(server);
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT || !member.connected()) continue;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) continue;
            // A record belonging to another match is ignored and overwritten by a fresh one when
            // data.put runs.
            RoundEquipmentState state = data.get(member.playerId()).filter(value -> value.matchId().equals(session.id()))
                    .orElseGet(() -> RoundEquipmentState.fresh(member.playerId(), session.id(), now()));
            if (!state.outsideBackupPresent()) {
                state = state.withOutsideBackup(captureOutsideInventory(player), now());
                // The backup is captured before the m_6211_ call, so the normal inventory is in
                // the saved state before the player's slots change.
                player.m_150109_().m_6211_(); syncInventory(player);
                PlayerNotificationService.actionBar(player, "inventory_saved", 40, 60, "§aОбычный инвентарь сохранён для раундового матча");
            } else {
                // A player who already has a backup keeps only items tagged for this match; every
                // other stack, tagged or not, is removed.
                removeForeignItems(player, session.id());
            }
            data.put(state);
        }
        return MatchActionResult.ok("Round-buy inventories isolated");
    }

    /**
     * Writes the next round-start checkpoint for every participant, including offline ones. An
     * interrupted round reuses the existing checkpoint when one is present. Otherwise survivors of
     * the previous round keep their match-tagged items, and everyone else starts empty.
     */
    public synchronized MatchActionResult prepareRound(MinecraftServer server, MatchSession session, RoundState previous, boolean interrupted) {
        RoundEquipmentSavedData data = RoundEquipmentSavedData.get(server);
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT) continue;
            RoundEquipmentState state = data.get(member.playerId()).filter(value -> value.matchId().equals(session.id()))
                    .orElseGet(() -> RoundEquipmentState.fresh(member.playerId(), session.id(), now()));
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            // Only online players can be backed up here; an offline participant keeps no backup
            // until applyOnSpawn captures one.
            if (!state.outsideBackupPresent() && player != null) state = state.withOutsideBackup(captureOutsideInventory(player), now());
            CompoundTag nextRound;
            if (interrupted && state.roundStartPresent()) {
                nextRound = state.roundStartInventory();
            } else {
                // A previous round counts only if its number is above 0 and it either has
                // completed rounds or sits in phase "active" or "post_round". For example, round 1
                // with 0 completed rounds in some other phase yields no survivors, so everyone
                // gets an empty snapshot.
                boolean hasPreviousRound = previous != null && previous.roundNumber() > 0 && (previous.completedRounds() > 0 || previous.phase().id().equals("active") || previous.phase().id().equals("post_round"));
                // Survival needs the player in alive and not in eliminated; a player listed in
                // both gets the empty snapshot.
                boolean survived = hasPreviousRound && previous.alive().contains(member.playerId()) && !previous.eliminated().contains(member.playerId());
                // An offline survivor cannot be captured and also gets the empty snapshot.
                nextRound = survived && player != null ? captureRoundInventory(player, session.id()) : emptyInventorySnapshot();
            }
            state = state.withRoundStart(nextRound, now());
            data.put(state);
        }
        return MatchActionResult.ok(interrupted ? "Interrupted round equipment restored from checkpoint" : "Survivor equipment checkpointed for next round");
    }

    /**
     * Loads the checkpoint into a spawning participant, capturing a backup first if none exists so
     * the normal inventory is never overwritten unsaved. Without a checkpoint the player keeps
     * only what StarterSidearmService issues.
     */
    public synchronized MatchActionResult applyOnSpawn(MinecraftServer server, MatchSession session, MatchMember member, ServerPlayer player) {
        if (member.role() != MatchRole.PARTICIPANT) return MatchActionResult.ok("Spectator has no loadout");
        RoundEquipmentSavedData data = RoundEquipmentSavedData.get(server);
        RoundEquipmentState state = data.get(player.m_20148_()).filter(value -> value.matchId().equals(session.id()))
                .orElseGet(() -> RoundEquipmentState.fresh(player.m_20148_(), session.id(), now()));
        if (!state.outsideBackupPresent()) state = state.withOutsideBackup(captureOutsideInventory(player), now());
        player.m_150109_().m_6211_();
        if (state.roundStartPresent()) {
            player.m_150109_().m_36035_(state.roundStartInventory().m_128437_("Inventory", 10));
            // The stored selected index is clamped to 0..8, so a stored 12 becomes 8 and -1
            // becomes 0.
            player.m_150109_().f_35977_ = Math.max(0, Math.min(8, state.roundStartInventory().m_128451_("Selected")));
        }
        // Runs after the checkpoint is loaded, so armor carried inside a saved checkpoint is
        // stripped as well.
        int removedLegacyArmor = CompetitiveArmorService.sanitizeLegacyPurchasedArmor(player);
        if (removedLegacyArmor > 0) {
            FenvanexZero.LOGGER.info("Removed {} legacy S&D armor piece(s) from {} during round restore", removedLegacyArmor, player.m_36316_().getName());
        }
        StarterSidearmService.ensureIssued(player, session);
        syncInventory(player);
        // Setting loadoutApplied lets playerConnected skip a second application of the same
        // checkpoint.
        data.put(state.withLoadoutApplied(true, now()));
        return MatchActionResult.ok("Round equipment restored");
    }

    /**
     * Does nothing for a null session or a mode other than ROUND_BUY. Online participants lose
     * every round-tagged item from any match, and every participant, online or not, gets an empty
     * checkpoint, so nobody carries gear across halftime. The reported count covers online players
     * only.
     */
    public synchronized MatchActionResult resetForHalf(MinecraftServer server, MatchSession session) {
        if (session == null || ModeEquipmentPolicies.resolve(session.mode()) != ModeEquipmentPolicy.ROUND_BUY) {
            return MatchActionResult.ok("Round equipment halftime reset not required");
        }
        RoundEquipmentSavedData data = RoundEquipmentSavedData.get(server);
        int clearedPlayers = 0;
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT) continue;
            RoundEquipmentState state = data.get(member.playerId()).filter(value -> value.matchId().equals(session.id()))
                    .orElseGet(() -> RoundEquipmentState.fresh(member.playerId(), session.id(), now()));
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player != null) {
                removeAllRoundItems(player);
                clearedPlayers++;
            }
            data.put(state.withRoundStart(emptyInventorySnapshot(), now()));
        }
        return MatchActionResult.ok("Halftime round equipment reset for " + clearedPlayers + " players");
    }

    /**
     * Leaves after returning unless the session is round-buy and the player's record belongs to
     * it. Every non-empty slot is emptied. Only stacks tagged for this match with drops allowed
     * are spawned into the world, and only when the config option is on; everything else is
     * discarded.
     */
    public synchronized void onPlayerEliminated(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session == null || ModeEquipmentPolicies.resolve(session.mode()) != ModeEquipmentPolicy.ROUND_BUY) return;
        RoundEquipmentState state = RoundEquipmentSavedData.get(server).get(player.m_20148_()).orElse(null);
        if (state == null || !state.matchId().equals(session.id())) return;
        int dropped = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (isRoundItem(stack) && belongsToMatch(stack, session.id()) && dropAllowed(stack) && FenvanexZeroConfig.ROUND_EQUIPMENT_DROP_ON_ELIMINATION.get()) {
                // A copy is spawned because the slot is overwritten with an empty stack right
                // after.
                spawnDrop(player.m_284548_(), player, stack.m_41777_());
                // Counts items, not stacks: stacks of 3 and 1 add up to 4.
                dropped += Math.max(1, stack.m_41613_());
            }
            player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        }
        syncInventory(player);
        RoundEquipmentSavedData.get(server).put(state.withEliminated(true, now()));
        if (dropped > 0) FenvanexZero.LOGGER.debug("Dropped {} round equipment items for {}", dropped, player.m_36316_().getName());
    }

    /**
     * An online player gets the backup back, or loses all round items if none was taken, and the
     * record is deleted. An offline player with a backup keeps the record marked pending for
     * playerConnected. An offline player without one has nothing to restore and is removed.
     */
    public synchronized void releasePlayer(MinecraftServer server, UUID playerId) {
        RoundEquipmentSavedData data = RoundEquipmentSavedData.get(server);
        RoundEquipmentState state = data.get(playerId).orElse(null);
        if (state == null) return;
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player != null) {
            if (state.outsideBackupPresent()) restoreOutsideInventory(player, state);
            else removeAllRoundItems(player);
            data.remove(playerId);
        } else if (state.outsideBackupPresent()) {
            data.put(state.withRestorePending(now()));
        } else {
            data.remove(playerId);
        }
    }

    public synchronized void finishMatch(MinecraftServer server, MatchSession session) {
        // Roster members without a record return at releasePlayer's null check.
        for (MatchMember member : session.roster()) releasePlayer(server, member.playerId());
    }

    /**
     * Runs on every login and from initialize. A player with no record loses all round-tagged
     * items. A player whose record is not current, is pending restore, or belongs to a finished or
     * results-phase session gets the normal inventory back and loses the record. Otherwise only
     * round items of other matches are stripped.
     */
    public synchronized void playerConnected(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        RoundEquipmentSavedData data = RoundEquipmentSavedData.get(server);
        RoundEquipmentState state = data.get(player.m_20148_()).orElse(null);
        if (state == null) {
            removeStaleRoundItems(player, null);
            return;
        }
        MatchSession session = MatchManager.get().session(server).orElse(null);
        boolean current = session != null && state.matchId().equals(session.id())
                && ModeEquipmentPolicies.resolve(session.mode()) == ModeEquipmentPolicy.ROUND_BUY
                && session.member(player.m_20148_()).map(value -> value.role() == MatchRole.PARTICIPANT).orElse(false);
        // session.phase() is reached only when current is true, and current requires a non-null
        // session.
        if (!current || state.restorePending() || session.phase() == MatchPhase.FINISHED || session.phase() == MatchPhase.RESULTS) {
            if (state.outsideBackupPresent()) restoreOutsideInventory(player, state);
            else removeAllRoundItems(player);
            data.remove(player.m_20148_());
            return;
        }
        removeStaleRoundItems(player, session.id());
        MatchMember member = session.member(player.m_20148_()).orElse(null);
        // Reapplies the checkpoint for a participant who has one that was not yet applied, for
        // example after reconnecting before spawning.
        if (member != null && member.role() == MatchRole.PARTICIPANT && state.roundStartPresent() && !state.loadoutApplied()) {
            applyOnSpawn(server, session, member, player);
        }
    }

    /**
     * Backup presence marks a player whose inventory is isolated; container blocking stops in the
     * FINISHED and RESULTS phases, unlike policyBlocksDrop, which also stops in ERROR.
     */
    public synchronized boolean shouldBlockExternalContainers(ServerPlayer player) {
        if (!FenvanexZeroConfig.ROUND_EQUIPMENT_BLOCK_CONTAINERS.get()) return false;
        MinecraftServer server = player.m_20194_();
        if (server == null) return false;
        MatchSession session = MatchManager.get().session(server).orElse(null);
        RoundEquipmentState state = RoundEquipmentSavedData.get(server).get(player.m_20148_()).orElse(null);
        return session != null && ModeEquipmentPolicies.resolve(session.mode()) == ModeEquipmentPolicy.ROUND_BUY
                && state != null && state.matchId().equals(session.id()) && state.outsideBackupPresent()
                && session.phase() != MatchPhase.FINISHED && session.phase() != MatchPhase.RESULTS;
    }


    /**
     * Writes the markers onto the given stack itself and returns it. A null or empty stack, or a
     * null match id, comes back untouched. A null type becomes "equipment" and a null source
     * becomes "round_buy".
     */
    public synchronized ItemStack markRoundItem(ItemStack stack, UUID matchId, String type, String source, int preferredSlot, boolean allowDrop) {
        if (stack == null || stack.m_41619_() || matchId == null) return stack;
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(ROUND_ITEM_TAG, true);
        tag.m_128359_(MATCH_ID_TAG, matchId.toString());
        tag.m_128359_(EQUIPMENT_TYPE_TAG, type == null ? "equipment" : type);
        tag.m_128359_(EQUIPMENT_SOURCE_TAG, source == null ? "round_buy" : source);
        tag.m_128405_(PREFERRED_SLOT_TAG, preferredSlot);
        tag.m_128359_(DROP_POLICY_TAG, allowDrop ? DROP_ALLOWED : DROP_BLOCKED);
        return stack;
    }

    /** Marks the player's held item as round equipment of the current match for admin testing. */
    public synchronized boolean tagHeldItem(ServerPlayer player, String type) {
        MinecraftServer server = player.m_20194_();
        if (server == null || player.m_21205_().m_41619_()) return false;
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session == null || ModeEquipmentPolicies.resolve(session.mode()) != ModeEquipmentPolicy.ROUND_BUY) return false;
        // The current selected hotbar index is stored as the preferred slot, and drops are
        // allowed.
        markRoundItem(player.m_21205_(), session.id(), type, "admin_test", player.m_150109_().f_35977_, true);
        syncInventory(player);
        return true;
    }

    /** Tosses the selected round item of the current match if its drop policy allows it. */
    public synchronized boolean dropSelectedRoundItem(ServerPlayer player, boolean fullStack) {
        MinecraftServer server = player == null ? null : player.m_20194_();
        // Rejects null or m_5833_ players, non-round-buy or ended sessions, and anyone who is not
        // a connected participant.
        if (server == null || player.m_5833_()) return false;
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session == null || policyBlocksDrop(session)) return false;
        MatchMember member = session.member(player.m_20148_()).orElse(null);
        if (member == null || member.role() != MatchRole.PARTICIPANT || !member.connected()) return false;
        int slot = player.m_150109_().f_35977_;
        ItemStack selected = player.m_150109_().m_8020_(slot);
        // Only items tagged for this match with drops allowed can be tossed here.
        if (!belongsToMatch(selected, session.id()) || !dropAllowed(selected)) return false;
        if (StarterSidearmService.protectedDuringBuy(player, selected)) {
            PlayerNotificationService.actionBar(player, "starter_drop_locked", 60, 45, "§cСтартовый комплект нельзя выбрасывать во время закупки");
            return false;
        }
        int amount = fullStack ? selected.m_41613_() : 1;
        ItemStack dropped = selected.m_41777_();
        // The amount is clamped to 1..stack size: a stack of 5 drops 1 normally and 5 for
        // fullStack, and the full toss leaves the slot empty.
        dropped.m_41764_(Math.max(1, Math.min(amount, selected.m_41613_())));
        selected.m_41774_(dropped.m_41613_());
        if (selected.m_41619_()) player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        ItemEntity entity = player.m_36176_(dropped, false);
        if (entity == null) {
            // The toss was rejected: put the items back into the inventory
            ItemStack current = player.m_150109_().m_8020_(slot);
            // The returned items go back to the slot if it is now empty, merge into a matching
            // stack there, or otherwise go wherever InventoryPlacement finds room near the slot.
            if (current.m_41619_()) player.m_150109_().m_6836_(slot, dropped);
            else if (ItemStack.m_150942_(current, dropped)) current.m_41769_(dropped.m_41613_());
            else InventoryPlacement.addFlexible(player.m_150109_(), dropped, slot);
            syncInventory(player);
            return false;
        }
        syncInventory(player);
        if (BombManager.isBomb(dropped)) {
            PlayerNotificationService.actionBar(player, "bomb_dropped", 80, 50, "§eБомба выброшена");
        }
        return true;
    }

    /**
     * Puts a stack whose toss was blocked back, preferring the selected slot; it syncs only when
     * placement succeeds and returns false for null or empty input.
     */
    public synchronized boolean restoreBlockedToss(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.m_41619_()) return false;
        boolean restored = InventoryPlacement.addFlexible(player.m_150109_(), stack, player.m_150109_().f_35977_);
        if (restored) syncInventory(player);
        return restored;
    }

    /** Removes every round equipment item from the player's inventory. */
    public synchronized int clearRoundItems(ServerPlayer player) {
        int removed = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!isRoundItem(stack)) continue;
            // Counts items rather than stacks, with a minimum of 1 per occupied slot.
            removed += Math.max(1, stack.m_41613_());
            player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        }
        if (removed > 0) syncInventory(player);
        return removed;
    }

    /**
     * Drops are refused outside round-buy modes and once the session is finished, showing results
     * or in error.
     */
    private boolean policyBlocksDrop(MatchSession session) {
        return ModeEquipmentPolicies.resolve(session.mode()) != ModeEquipmentPolicy.ROUND_BUY
                || session.phase() == MatchPhase.FINISHED || session.phase() == MatchPhase.RESULTS
                || session.phase() == MatchPhase.ERROR;
    }

    public synchronized RoundEquipmentState state(MinecraftServer server, UUID playerId) {
        return RoundEquipmentSavedData.get(server).get(playerId).orElse(null);
    }

    /**
     * Needs a stack tag with ROUND_ITEM_TAG set to true; untagged stacks are never round items.
     */
    public static boolean isRoundItem(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41782_() && stack.m_41783_() != null
                && stack.m_41783_().m_128471_(ROUND_ITEM_TAG);
    }

    /**
     * Compares the stored id string with the UUID's string form, so an item from another match or
     * one with a missing id fails.
     */
    public static boolean belongsToMatch(ItemStack stack, UUID matchId) {
        return isRoundItem(stack) && matchId != null && stack.m_41783_() != null
                && matchId.toString().equals(stack.m_41783_().m_128461_(MATCH_ID_TAG));
    }

    public static boolean dropAllowed(ItemStack stack) {
        if (!isRoundItem(stack) || stack.m_41783_() == null) return false;
        String value = stack.m_41783_().m_128461_(DROP_POLICY_TAG);
        // A blank policy counts as allowed; DROP_BLOCKED or any other non-blank value forbids
        // dropping.
        return value.isBlank() || DROP_ALLOWED.equals(value);
    }

    /**
     * Saves the inventory list, the selected index and the three experience fields under keys that
     * restoreOutsideInventory reads back.
     */
    private CompoundTag captureOutsideInventory(ServerPlayer player) {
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
     * Unlike the outside backup, the round snapshot holds no experience, only this match's tagged
     * items and the selected index.
     */
    private CompoundTag captureRoundInventory(ServerPlayer player, UUID matchId) {
        CompoundTag snapshot = emptyInventorySnapshot();
        ListTag serialized = new ListTag();
        player.m_150109_().m_36026_(serialized);
        snapshot.m_128365_("Inventory", retainMatchInventoryEntries(serialized, matchId));
        snapshot.m_128405_("Selected", player.m_150109_().f_35977_);
        return snapshot;
    }

    /**
     * Keeps only persistent inventory entries explicitly owned by the given match.
     */
    static ListTag retainMatchInventoryEntries(ListTag serialized, UUID matchId) {
        ListTag retained = new ListTag();
        if (serialized == null || matchId == null) return retained;
        String expectedMatch = matchId.toString();
        for (int index = 0; index < serialized.size(); index++) {
            CompoundTag entry = serialized.m_128728_(index);
            // Entries without a compound "tag" are untagged items and are always dropped from the
            // snapshot.
            if (!entry.m_128425_("tag", 10)) continue;
            CompoundTag stackTag = entry.m_128469_("tag");
            if (!stackTag.m_128471_(ROUND_ITEM_TAG) || !expectedMatch.equals(stackTag.m_128461_(MATCH_ID_TAG))) continue;
            retained.add(entry.m_6426_());
        }
        return retained;
    }

    /**
     * Serves as the checkpoint for players who died, joined late or passed halftime; applyOnSpawn
     * loads it as an empty item list with slot 0 selected.
     */
    private CompoundTag emptyInventorySnapshot() {
        CompoundTag snapshot = new CompoundTag();
        snapshot.m_128365_("Inventory", new ListTag());
        snapshot.m_128405_("Selected", 0);
        return snapshot;
    }

    private void restoreOutsideInventory(ServerPlayer player, RoundEquipmentState state) {
        // The inventory is emptied even when the backup has no Inventory list, so such a player
        // ends up with empty slots and unchanged experience.
        player.m_150109_().m_6211_();
        CompoundTag backup = state.outsideInventory();
        if (state.outsideBackupPresent() && backup.m_128425_("Inventory", 9)) {
            player.m_150109_().m_36035_(backup.m_128437_("Inventory", 10));
            player.m_150109_().f_35977_ = Math.max(0, Math.min(8, backup.m_128451_("Selected")));
            player.f_36078_ = backup.m_128451_("ExperienceLevel");
            player.f_36079_ = backup.m_128451_("TotalExperience");
            player.f_36080_ = backup.m_128457_("ExperienceProgress");
        }
        syncInventory(player);
        PlayerNotificationService.actionBar(player, "inventory_restored", 40, 60, "§aОбычный инвентарь восстановлен");
    }

    /**
     * Removes everything not tagged for the given match, including the player's own untagged
     * items.
     */
    private int removeForeignItems(ServerPlayer player, UUID matchId) {
        int removed = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41619_() || (isRoundItem(stack) && belongsToMatch(stack, matchId))) continue;
            removed += Math.max(1, stack.m_41613_());
            player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        }
        if (removed > 0) syncInventory(player);
        return removed;
    }

    /**
     * Touches only round-tagged stacks; a null allowedMatchId removes them all, while a given id
     * keeps that match's items.
     */
    private int removeStaleRoundItems(ServerPlayer player, UUID allowedMatchId) {
        int removed = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!isRoundItem(stack) || (allowedMatchId != null && belongsToMatch(stack, allowedMatchId))) continue;
            removed += Math.max(1, stack.m_41613_());
            player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        }
        if (removed > 0) syncInventory(player);
        return removed;
    }

    private int removeAllRoundItems(ServerPlayer player) {
        return removeStaleRoundItems(player, null);
    }

    private void spawnDrop(ServerLevel level, ServerPlayer player, ItemStack stack) {
        // The drop appears 0.4 blocks above the player's position.
        ItemEntity item = new ItemEntity(level, player.m_20185_(), player.m_20186_() + 0.4, player.m_20189_(), stack);
        item.m_32060_();
        level.m_7967_(item);
    }

    /**
     * Called after each inventory change in this class so the player's menus reflect the new
     * contents.
     */
    private void syncInventory(ServerPlayer player) {
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
    }

    /**
     * Epoch milliseconds stamped into state records on every change.
     */
    private long now() {
        return Instant.now().toEpochMilli();
    }

    private RoundEquipmentManager() {
    }
}
