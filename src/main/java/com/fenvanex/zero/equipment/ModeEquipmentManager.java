/*
 * Routes each equipment lifecycle event of a match to ClassManager, RoundEquipmentManager or
 * ConvoyClassManager, chosen from the ModeEquipmentPolicy resolved for the session's mode, with
 * convoy modes detected separately through ConvoyRules. Setup and teardown calls (initialize,
 * shutdown, releasePlayer, finishMatch, playerConnected) reach all three managers, while
 * per-member calls go to the manager owning the policy. The singleton also derives each player's
 * ClassParkourPolicy and pushes it to the client through FenvanexZeroNetwork after joins, spawns
 * and connects. Every public instance method except policy is synchronized on the singleton, which
 * also guards the map-policy cache fields.
 */
package com.fenvanex.zero.equipment;

import com.fenvanex.zero.buy.BuyManager;
import com.fenvanex.zero.buy.StarterSidearmService;
import com.fenvanex.zero.map.metadata.MapMetadataStore;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.mode.convoy.ConvoyRules;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyClassManager;
import com.fenvanex.zero.mode.round.RoundPhase;
import com.fenvanex.zero.mode.round.RoundSavedData;
import com.fenvanex.zero.mode.round.RoundState;
import com.fenvanex.zero.movement.ParCoolBridgeRules;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.playerclass.ClassManager;
import com.fenvanex.zero.playerclass.ClassParkourPolicy;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ModeEquipmentManager {
    private static final ModeEquipmentManager INSTANCE = new ModeEquipmentManager();

    /**
     * Fixed policies returned by parkourPolicy. The search-and-destroy pair switches on whether
     * the player is alive in an active round, and ROUND_BUY_PARKOUR passes five action names with
     * the "limited" setting.
     */
    private static final ClassParkourPolicy SEARCH_DESTROY_PARKOUR =
            new ClassParkourPolicy("search_destroy_bridge", "limited", List.of());
    private static final ClassParkourPolicy SEARCH_DESTROY_PARKOUR_LOCKED =
            new ClassParkourPolicy("search_destroy_locked", "disabled", List.of());
    private static final ClassParkourPolicy MAP_PARKOUR_DISABLED =
            new ClassParkourPolicy("map_policy", "disabled", List.of());
    private static final ClassParkourPolicy ROUND_BUY_PARKOUR =
            new ClassParkourPolicy("round_buy", "limited", List.of(
                    "flipping", "dodge", "horizontal_wall_run", "vertical_wall_run", "wall_jump"));

    /**
     * Single-entry cache for mapAllowsParCool shared by all players. The null initial session id
     * makes the first call read metadata whatever the tick value.
     */
    private UUID cachedMapPolicySession;
    private long cachedMapPolicyTick = Long.MIN_VALUE;
    private boolean cachedMapAllowsParCool = true;

    public static ModeEquipmentManager get() {
        return INSTANCE;
    }

    /**
     * Convoy sessions are checked before the policy, so ConvoyClassManager initializes last for
     * them. In each other branch the manager matching the policy initializes last, and a null
     * session resolves to CUSTOM and takes the else branch.
     */
    public synchronized void initialize(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (isConvoy(session)) {
            RoundEquipmentManager.get().initialize(server);
            ClassManager.get().initialize(server);
            ConvoyClassManager.get().initialize(server);
            return;
        }
        if (policy(session) == ModeEquipmentPolicy.CLASS_LOADOUT) {
            RoundEquipmentManager.get().initialize(server);
            ConvoyClassManager.get().initialize(server);
            ClassManager.get().initialize(server);
        } else if (policy(session) == ModeEquipmentPolicy.ROUND_BUY) {
            ClassManager.get().initialize(server);
            ConvoyClassManager.get().initialize(server);
            RoundEquipmentManager.get().initialize(server);
        } else {
            ClassManager.get().initialize(server);
            RoundEquipmentManager.get().initialize(server);
            ConvoyClassManager.get().initialize(server);
        }
    }

    public synchronized void shutdown(MinecraftServer server) {
        RoundEquipmentManager.get().shutdown(server);
        ClassManager.get().shutdown(server);
        ConvoyClassManager.get().shutdown(server);
    }

    /**
     * A null session passes a null mode, which ModeEquipmentPolicies maps to CUSTOM, so callers
     * always get a non-null policy.
     */
    public ModeEquipmentPolicy policy(MatchSession session) {
        return ModeEquipmentPolicies.resolve(session == null ? null : session.mode());
    }

    public synchronized MatchActionResult memberJoined(
            MinecraftServer server,
            MatchSession session,
            MatchMember member,
            ServerPlayer player
    ) {
        // A switch expression over the enum, so a new ModeEquipmentPolicy constant will not
        // compile here until handled. The joining player is first released from the managers not
        // in charge. Convoy is recognized only under CUSTOM here, unlike in initialize.
        MatchActionResult result = switch (policy(session)) {
            case CLASS_LOADOUT -> {
                RoundEquipmentManager.get().releasePlayer(server, player.m_20148_());
                yield ClassManager.get().memberJoined(server, session, member, player);
            }
            case ROUND_BUY -> {
                ClassManager.get().releasePlayer(server, player.m_20148_());
                yield RoundEquipmentManager.get().memberJoined(server, session, member, player);
            }
            case CUSTOM -> {
                if (isConvoy(session)) {
                    RoundEquipmentManager.get().releasePlayer(server, player.m_20148_());
                    ClassManager.get().releasePlayer(server, player.m_20148_());
                    yield ConvoyClassManager.get().memberJoined(server, session, member, player);
                }
                yield MatchActionResult.ok("Custom equipment policy owns member inventory");
            }
        };
        // The policy is computed after the delegate has run, so it reflects the state that call
        // left behind.
        syncParkourPolicy(player);
        return result;
    }

    public synchronized MatchActionResult prepareForStart(MinecraftServer server, MatchSession session) {
        return switch (policy(session)) {
            case CLASS_LOADOUT -> ClassManager.get().prepareForStart(server, session);
            case ROUND_BUY -> RoundEquipmentManager.get().prepareForStart(server, session);
            case CUSTOM -> isConvoy(session)
                    ? ConvoyClassManager.get().prepareForStart(server, session)
                    : MatchActionResult.ok("Custom equipment policy prepared externally");
        };
    }

    /**
     * Only ROUND_BUY sessions reach RoundEquipmentManager; other policies get an ok result without
     * touching any manager.
     */
    public synchronized MatchActionResult prepareRound(
            MinecraftServer server,
            MatchSession session,
            RoundState previous,
            boolean interrupted
    ) {
        if (policy(session) != ModeEquipmentPolicy.ROUND_BUY) {
            return MatchActionResult.ok("Round equipment checkpoint not required");
        }
        return RoundEquipmentManager.get().prepareRound(server, session, previous, interrupted);
    }

    public synchronized MatchActionResult resetForHalftime(MinecraftServer server, MatchSession session) {
        if (policy(session) != ModeEquipmentPolicy.ROUND_BUY) {
            return MatchActionResult.ok("Halftime equipment reset not required");
        }
        return RoundEquipmentManager.get().resetForHalf(server, session);
    }

    public synchronized MatchActionResult applyOnSpawn(
            MinecraftServer server,
            MatchSession session,
            MatchMember member,
            ServerPlayer player
    ) {
        // Same dispatch as memberJoined, but nobody is released first. The parkour policy is
        // resent after delegation because its ROUND_BUY branch reads the player's m_6168_ stacks.
        MatchActionResult result = switch (policy(session)) {
            case CLASS_LOADOUT -> ClassManager.get().applyLoadoutOnSpawn(server, session, member, player);
            case ROUND_BUY -> RoundEquipmentManager.get().applyOnSpawn(server, session, member, player);
            case CUSTOM -> isConvoy(session)
                    ? ConvoyClassManager.get().applyLoadoutOnSpawn(server, session, member, player)
                    : MatchActionResult.ok("Custom equipment policy owns spawning");
        };
        syncParkourPolicy(player);
        return result;
    }

    /**
     * With no server there is no session, the policy resolves to CUSTOM, no convoy is detected,
     * and the call does nothing. This arrow switch statement is not required to be exhaustive.
     */
    public synchronized void onPlayerEliminated(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        MatchSession session = server == null ? null : MatchManager.get().session(server).orElse(null);
        switch (policy(session)) {
            case CLASS_LOADOUT -> ClassManager.get().onPlayerEliminated(player);
            case ROUND_BUY -> RoundEquipmentManager.get().onPlayerEliminated(player);
            case CUSTOM -> {
                if (isConvoy(session)) {
                    ConvoyClassManager.get().onPlayerEliminated(player);
                }
            }
        }
    }

    /**
     * server must be non-null because it is dereferenced after delegation. Once released, an
     * online player is sent the unrestricted policy rather than one recomputed through
     * parkourPolicy.
     */
    public synchronized void releasePlayer(MinecraftServer server, UUID playerId) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (isConvoy(session)) {
            RoundEquipmentManager.get().releasePlayer(server, playerId);
            ClassManager.get().releasePlayer(server, playerId);
            ConvoyClassManager.get().releasePlayer(server, playerId);
        } else if (policy(session) == ModeEquipmentPolicy.CLASS_LOADOUT) {
            RoundEquipmentManager.get().releasePlayer(server, playerId);
            ConvoyClassManager.get().releasePlayer(server, playerId);
            ClassManager.get().releasePlayer(server, playerId);
        } else if (policy(session) == ModeEquipmentPolicy.ROUND_BUY) {
            ClassManager.get().releasePlayer(server, playerId);
            ConvoyClassManager.get().releasePlayer(server, playerId);
            RoundEquipmentManager.get().releasePlayer(server, playerId);
        } else {
            RoundEquipmentManager.get().releasePlayer(server, playerId);
            ClassManager.get().releasePlayer(server, playerId);
            ConvoyClassManager.get().releasePlayer(server, playerId);
        }

        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player != null) {
            syncUnrestrictedParkour(player);
        }
    }

    /**
     * Unlike initialize, CLASS_LOADOUT and CUSTOM share the last branch, so ClassManager finishes
     * last for both.
     */
    public synchronized void finishMatch(MinecraftServer server, MatchSession session) {
        if (isConvoy(session)) {
            RoundEquipmentManager.get().finishMatch(server, session);
            ClassManager.get().finishMatch(server, session);
            ConvoyClassManager.get().finishMatch(server, session);
        } else if (policy(session) == ModeEquipmentPolicy.ROUND_BUY) {
            ClassManager.get().finishMatch(server, session);
            ConvoyClassManager.get().finishMatch(server, session);
            RoundEquipmentManager.get().finishMatch(server, session);
        } else {
            RoundEquipmentManager.get().finishMatch(server, session);
            ConvoyClassManager.get().finishMatch(server, session);
            ClassManager.get().finishMatch(server, session);
        }
    }

    /**
     * ROUND_BUY and CUSTOM share the else branch here, so RoundEquipmentManager connects last for
     * both; the parkour policy is sent only after all three have run.
     */
    public synchronized void playerConnected(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        MatchSession session = server == null ? null : MatchManager.get().session(server).orElse(null);
        if (isConvoy(session)) {
            RoundEquipmentManager.get().playerConnected(player);
            ClassManager.get().playerConnected(player);
            ConvoyClassManager.get().playerConnected(player);
        } else if (policy(session) == ModeEquipmentPolicy.CLASS_LOADOUT) {
            RoundEquipmentManager.get().playerConnected(player);
            ConvoyClassManager.get().playerConnected(player);
            ClassManager.get().playerConnected(player);
        } else {
            ClassManager.get().playerConnected(player);
            ConvoyClassManager.get().playerConnected(player);
            RoundEquipmentManager.get().playerConnected(player);
        }
        syncParkourPolicy(player);
    }

    /**
     * Connected convoy participants may not toss any stack for which m_41619_ is false, but a null
     * stack is not blocked. A null player leads to a null session and CUSTOM, which returns false.
     */
    public synchronized boolean shouldBlockToss(ServerPlayer player, ItemStack stack) {
        MinecraftServer server = player == null ? null : player.m_20194_();
        MatchSession session = server == null ? null : MatchManager.get().session(server).orElse(null);
        if (isConvoyParticipant(player, session)) {
            return stack != null && !stack.m_41619_();
        }
        return switch (policy(session)) {
            case CLASS_LOADOUT -> ClassManager.get().shouldBlockToss(player, stack);
            case ROUND_BUY -> StarterSidearmService.protectedDuringBuy(player, stack);
            case CUSTOM -> false;
        };
    }

    /**
     * Routing differs from shouldBlockToss. Convoy participants, and ROUND_BUY starter sidearms or
     * starter ammo, go through RoundEquipmentManager; everything else, CUSTOM included, goes to
     * ClassManager.restoreTossedClassItem.
     */
    public synchronized boolean restoreBlockedToss(ServerPlayer player, ItemStack stack) {
        MatchSession session = player == null || player.m_20194_() == null
                ? null
                : MatchManager.get().session(player.m_20194_()).orElse(null);
        if (isConvoyParticipant(player, session)) {
            return RoundEquipmentManager.get().restoreBlockedToss(player, stack);
        }
        if (policy(session) == ModeEquipmentPolicy.ROUND_BUY
                && (StarterSidearmService.isStarterSidearm(stack) || StarterSidearmService.isStarterAmmo(stack))) {
            return RoundEquipmentManager.get().restoreBlockedToss(player, stack);
        }
        return ClassManager.get().restoreTossedClassItem(player, stack);
    }

    /**
     * player must be non-null, since m_20194_ is called on it first. Without a server the policy
     * resolves to CUSTOM and the result is false.
     */
    public synchronized boolean shouldBlockExternalContainers(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        MatchSession session = server == null ? null : MatchManager.get().session(server).orElse(null);
        return switch (policy(session)) {
            case CLASS_LOADOUT -> ClassManager.get().shouldBlockExternalContainers(player);
            case ROUND_BUY -> RoundEquipmentManager.get().shouldBlockExternalContainers(player);
            case CUSTOM -> isConvoy(session) && ConvoyClassManager.get().shouldBlockExternalContainers(player);
        };
    }

    /**
     * Convoy class items and class items are discarded regardless of the session, and items of
     * none of the three kinds are kept. A round item survives only in a ROUND_BUY session outside
     * FINISHED, RESULTS and ERROR for which belongsToMatch with the session id is true. For
     * example, a round item from an earlier match id is discarded.
     */
    public synchronized boolean shouldDiscardSpawnedItem(ItemStack stack, MinecraftServer server) {
        if (ConvoyClassManager.isConvoyClassItem(stack)) {
            return true;
        }
        if (ClassManager.isClassItem(stack)) {
            return true;
        }
        if (!RoundEquipmentManager.isRoundItem(stack)) {
            return false;
        }
        MatchSession session = server == null ? null : MatchManager.get().session(server).orElse(null);
        return session == null
                || policy(session) != ModeEquipmentPolicy.ROUND_BUY
                || session.phase() == MatchPhase.FINISHED
                || session.phase() == MatchPhase.RESULTS
                || session.phase() == MatchPhase.ERROR
                || !RoundEquipmentManager.belongsToMatch(stack, session.id());
    }

    /**
     * Precedence is fixed. Players with no server, no session or a non-participant role are
     * unrestricted; then a map forbidding ParCool returns MAP_PARKOUR_DISABLED; then
     * search-and-destroy modes override the equipment policy; only after that does the policy
     * decide. So a search-and-destroy mode with CLASS_LOADOUT never consults
     * ClassManager.parkourPolicy.
     */
    public synchronized ClassParkourPolicy parkourPolicy(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return ClassParkourPolicy.unrestricted();
        }
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        MatchMember member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        if (session == null || member == null || member.role() != MatchRole.PARTICIPANT) {
            return ClassParkourPolicy.unrestricted();
        }
        if (!mapAllowsParCool(player, session)) {
            return MAP_PARKOUR_DISABLED;
        }
        if (supportsSearchDestroy(session)) {
            return searchDestroyParkourActive(player, session) ? SEARCH_DESTROY_PARKOUR : SEARCH_DESTROY_PARKOUR_LOCKED;
        }
        return switch (policy(session)) {
            case CLASS_LOADOUT -> ClassManager.get().parkourPolicy(player);
            // Any stack flagged by purchasedArmorBlocksParkour replaces the limited action list
            // with a disabled policy.
            case ROUND_BUY -> purchasedArmorBlocksParkour(player)
                    ? new ClassParkourPolicy("round_buy_heavy_armor", "disabled", List.of())
                    : ROUND_BUY_PARKOUR;
            case CUSTOM -> isConvoy(session)
                    ? ConvoyClassManager.get().parkourPolicy(player)
                    : ClassParkourPolicy.unrestricted();
        };
    }

    /**
     * Both helpers recompute parkourPolicy on every call, reading the map cache and saved round
     * state each time.
     */
    public synchronized ParCoolBridgeRules.Decision parkourDecision(ServerPlayer player, String actionName) {
        return parkourPolicy(player).decision(actionName);
    }

    public synchronized boolean parkourBlocked(ServerPlayer player, String actionName) {
        return parkourDecision(player, actionName).blocksNativeAction();
    }

    public synchronized void syncParkourPolicy(ServerPlayer player) {
        FenvanexZeroNetwork.sendClassParkourPolicy(player, parkourPolicy(player));
    }

    private void syncUnrestrictedParkour(ServerPlayer player) {
        FenvanexZeroNetwork.sendClassParkourPolicy(player, ClassParkourPolicy.unrestricted());
    }

    // Map metadata is re-read at most once every 20 ticks per session.
    private boolean mapAllowsParCool(ServerPlayer player, MatchSession session) {
        // Metadata read at tick 100 for session A is reused through tick 119 and reread at 120. A
        // call for session B rereads at once and evicts A's entry. Missing metadata counts as
        // allowed.
        long now = player.m_284548_().m_46467_();
        if (!session.id().equals(cachedMapPolicySession) || now - cachedMapPolicyTick >= 20L) {
            cachedMapPolicySession = session.id();
            cachedMapPolicyTick = now;
            cachedMapAllowsParCool = MapMetadataStore.read(session.mapId())
                    .map(metadata -> metadata.allowParCool)
                    .orElse(true);
        }
        return cachedMapAllowsParCool;
    }

    /**
     * Returns false unless the mode is round-based and the saved round state matches this match
     * id, is in RoundPhase.ACTIVE and lists the player as alive. A false result makes
     * parkourPolicy choose SEARCH_DESTROY_PARKOUR_LOCKED.
     */
    private boolean searchDestroyParkourActive(ServerPlayer player, MatchSession session) {
        if (player == null || player.m_20194_() == null || session == null || !session.mode().roundBased()) {
            return false;
        }
        return RoundSavedData.get(player.m_20194_()).state()
                .filter(state -> state.matchId().equals(session.id()))
                .filter(state -> state.phase() == RoundPhase.ACTIVE)
                .map(state -> state.alive().contains(player.m_20148_()))
                .orElse(false);
    }

    /**
     * Both strings pass through safe, so a type of " SND " becomes "snd" and matches. The id
     * accepts only "search_destroy", while the type accepts four spellings.
     */
    private boolean supportsSearchDestroy(MatchSession session) {
        if (session == null || session.mode() == null) {
            return false;
        }
        String id = safe(session.mode().id());
        String type = safe(session.mode().type());
        return id.equals("search_destroy")
                || type.equals("search_destroy")
                || type.equals("search_and_destroy")
                || type.equals("snd")
                || type.equals("bomb");
    }

    /**
     * Null becomes the empty string, so the comparisons in supportsSearchDestroy need no null
     * checks.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * True if any stack from m_6168_ carries a true boolean FenvanexZeroParkourBlocked tag.
     */
    private boolean purchasedArmorBlocksParkour(ServerPlayer player) {
        for (ItemStack stack : player.m_6168_()) {
            // m_41782_ and a non-null m_41783_ are checked before the tag is read, and the loop
            // stops at the first flagged stack.
            if (stack.m_41782_() && stack.m_41783_() != null && stack.m_41783_().m_128471_(BuyManager.BUY_PARKOUR_BLOCKED_TAG)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A convoy member counts only while its role is PARTICIPANT and it is marked connected.
     */
    private boolean isConvoyParticipant(ServerPlayer player, MatchSession session) {
        if (player == null || !isConvoy(session)) {
            return false;
        }
        MatchMember member = session.member(player.m_20148_()).orElse(null);
        return member != null && member.role() == MatchRole.PARTICIPANT && member.connected();
    }

    /**
     * Convoy detection rests on ConvoyRules alone, independent of the resolved equipment policy.
     */
    private boolean isConvoy(MatchSession session) {
        return session != null && ConvoyRules.supports(session.mode());
    }

    private ModeEquipmentManager() {
    }
}
