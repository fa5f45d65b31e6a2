/*
 * Keeps players out of arenas that are rebuilding, and out of READY or ERROR arenas when inactive
 * protection is on. It also gives callers a reason when a block interaction or change at a
 * position should be refused. tickPlayers counts its own calls and, every configured interval,
 * scans online players and sends offenders to a waiting point outside the bounds. Modification
 * checks first apply the interaction rules, then consult the prepared runtime's block-damage flag
 * for ACTIVE arenas. All state is static and shared; reset clears it.
 */
package com.fenvanex.zero.arena;

import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.notification.PlayerNotificationService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class ArenaRuntimeController {
    /**
     * Per player UUID, the tickCounter value when that player last got a blocked notice.
     */
    private static final Map<UUID, Long> LAST_NOTICE_TICK = new HashMap<>();
    /**
     * Calls since the last player scan.
     */
    private static int entryTicker;
    /**
     * Advances on every tickPlayers call, including calls that skip the scan, and serves as the
     * clock for notice throttling.
     */
    private static long tickCounter;

    public static void reset() {
        LAST_NOTICE_TICK.clear();
        entryTicker = 0;
        tickCounter = 0L;
    }

    public static void tickPlayers(MinecraftServer server) {
        tickCounter++;
        entryTicker++;
        // With an interval of 20 the scan runs on calls 20, 40, 60 and so on; an interval of 0 or
        // 1 scans on every call.
        if (entryTicker < FenvanexZeroConfig.ARENA_ENTRY_CHECK_INTERVAL_TICKS.get()) {
            return;
        }
        entryTicker = 0;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Uses the player's block position, so the first arena whose bounds contain it decides
            // the outcome.
            Optional<ArenaRecord> optionalArena = arenaAt(server, player.m_9236_().m_46472_(), player.m_20183_());
            if (optionalArena.isEmpty()) {
                continue;
            }
            ArenaRecord arena = optionalArena.get();
            if (mustEject(player, arena)) {
                eject(player, arena, "Arena " + arena.id() + " is not open for players");
            }
        }
    }

    /**
     * Unlike the periodic scan, this removes everyone inside the bounds regardless of state or
     * m_20310_(2), and returns how many it moved. An arena without bounds moves nobody and returns
     * 0.
     */
    public static int ejectPlayers(MinecraftServer server, ArenaRecord arena, String reason) {
        if (arena.bounds() == null) {
            return 0;
        }
        int count = 0;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!player.m_9236_().m_46472_().equals(arena.dimension()) || !arena.bounds().contains(player.m_20183_())) {
                continue;
            }
            eject(player, arena, reason);
            count++;
        }
        return count;
    }

    /**
     * Takes the first match in record order, so if bounds overlap the earlier record wins.
     */
    public static Optional<ArenaRecord> arenaAt(MinecraftServer server, ResourceKey<Level> dimension, BlockPos position) {
        return ArenaSavedData.get(server).records().stream()
                .filter(ArenaRecord::hasBounds)
                .filter(arena -> arena.dimension().equals(dimension))
                .filter(arena -> arena.bounds().contains(position))
                .findFirst();
    }

    /**
     * An empty result means the action is allowed; so does a player with no server or a position
     * outside every arena.
     */
    public static Optional<String> interactionBlockReason(ServerPlayer player, BlockPos position) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return Optional.empty();
        }
        ArenaRecord arena = arenaAt(server, player.m_9236_().m_46472_(), position).orElse(null);
        if (arena == null) {
            return Optional.empty();
        }
        // A busy arena blocks every player, even one for whom m_20310_(2) is true.
        if (arena.state().busy()) {
            return Optional.of("Arena " + arena.id() + " is being rebuilt");
        }
        // READY and ERROR block only when the config flag is on and m_20310_(2) is false; any
        // other state falls through as allowed.
        if ((arena.state() == ArenaState.READY || arena.state() == ArenaState.ERROR)
                && FenvanexZeroConfig.ARENA_PROTECT_INACTIVE.get()
                && !player.m_20310_(2)) {
            return Optional.of("Arena " + arena.id() + " is not active");
        }
        return Optional.empty();
    }

    public static Optional<String> modificationBlockReason(ServerPlayer player, BlockPos position) {
        Optional<String> interactionReason = interactionBlockReason(player, position);
        if (interactionReason.isPresent()) {
            return interactionReason;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return Optional.empty();
        }
        ArenaRecord arena = arenaAt(server, player.m_9236_().m_46472_(), position).orElse(null);
        // Only ACTIVE arenas and players failing m_20310_(2) reach the map's block-damage check.
        if (arena == null || arena.state() != ArenaState.ACTIVE || player.m_20310_(2)) {
            return Optional.empty();
        }
        // If no runtime is registered for the arena, block damage is allowed.
        ArenaRuntime runtime = ArenaRuntimeRegistry.get(arena.id()).orElse(null);
        if (runtime != null && !runtime.metadata().allowBlockDamage) {
            return Optional.of("Block damage is disabled on map " + runtime.mapId());
        }
        return Optional.empty();
    }

    /**
     * Throttles to one notice per player per 20 counted calls. For example, with a last notice at
     * 100, a block at 110 is silent (10 < 20) and one at 120 is shown. The counter moves only in
     * tickPlayers, so repeats within one tick are silent.
     */
    public static void notifyBlocked(ServerPlayer player, String reason) {
        long tick = tickCounter;
        Long previous = LAST_NOTICE_TICK.get(player.m_20148_());
        if (previous != null && tick - previous < 20L) {
            return;
        }
        LAST_NOTICE_TICK.put(player.m_20148_(), tick);
        PlayerNotificationService.actionBar(player, "arena_blocked", 20, 30, "§c" + reason);
    }

    /**
     * Matches the two blocking rules of interactionBlockReason, so anyone who may not interact is
     * also removed.
     */
    private static boolean mustEject(ServerPlayer player, ArenaRecord arena) {
        if (arena.state().busy()) {
            return true;
        }
        return (arena.state() == ArenaState.READY || arena.state() == ArenaState.ERROR)
                && FenvanexZeroConfig.ARENA_PROTECT_INACTIVE.get()
                && !player.m_20310_(2);
    }

    /**
     * Without a server the player stays where they are and gets no message.
     */
    private static void eject(ServerPlayer player, ArenaRecord arena, String reason) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        ArenaWaitingPoint target = safeWaitingPoint(server, arena);
        target.teleport(player, server);
        PlayerNotificationService.actionBar(player, "arena_ejected", 60, 60, "§e" + reason);
    }

    /**
     * Falls back when no point is set, or when the point lies inside this arena's bounds in the
     * same dimension. This keeps ejection from teleporting a player straight back inside.
     */
    private static ArenaWaitingPoint safeWaitingPoint(MinecraftServer server, ArenaRecord arena) {
        ArenaWaitingPoint point = arena.waitingPoint();
        if (point == null) {
            return ArenaWaitingPoint.fallback(server);
        }
        if (arena.bounds() != null
                && point.dimension().equals(arena.dimension())
                && arena.bounds().contains(BlockPos.m_274561_(point.x(), point.y(), point.z()))) {
            return ArenaWaitingPoint.fallback(server);
        }
        return point;
    }

    private ArenaRuntimeController() {
    }
}
