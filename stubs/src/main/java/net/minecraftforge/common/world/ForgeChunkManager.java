// Stand-in for Forge's net.minecraftforge.common.world.ForgeChunkManager: chunk tickets per level, mod and owner block.
package net.minecraftforge.common.world;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class ForgeChunkManager {
    // Kept apart from the level's vanilla forced chunks, as Forge keeps its tickets.
    private static final Map<ServerLevel, Map<String, Map<BlockPos, Set<Long>>>> TICKETS = new HashMap<>();
    private static final Map<String, LoadingValidationCallback> CALLBACKS = new HashMap<>();

    /**
     * Only records the ticket: the ticking flag is ignored and no chunk gets loaded, whereas Forge
     * adds a real ticking or non-ticking chunk ticket.
     */
    public static synchronized boolean forceChunk(ServerLevel level, String modId, BlockPos owner, int chunkX, int chunkZ,
            boolean add, boolean ticking) {
        long chunk = ((long) chunkX & 0xFFFFFFFFL) | (((long) chunkZ & 0xFFFFFFFFL) << 32);
        Map<BlockPos, Set<Long>> owners = TICKETS.computeIfAbsent(level, key -> new HashMap<>())
                .computeIfAbsent(modId, key -> new LinkedHashMap<>());
        if (add) {
            return owners.computeIfAbsent(owner, key -> new LinkedHashSet<>()).add(chunk);
        }
        Set<Long> chunks = owners.get(owner);
        boolean removed = chunks != null && chunks.remove(chunk);
        if (chunks != null && chunks.isEmpty()) {
            owners.remove(owner);
        }
        return removed;
    }

    public static synchronized void setForcedChunkLoadingCallback(String modId, LoadingValidationCallback callback) {
        CALLBACKS.put(modId, callback);
    }

    // Forge runs the callbacks when a level loads with the tickets it had saved.
    public static synchronized void validateTickets(ServerLevel level) {
        CALLBACKS.forEach((modId, callback) -> callback.validateTickets(level, new TicketHelper(
                TICKETS.computeIfAbsent(level, key -> new HashMap<>()).computeIfAbsent(modId, key -> new LinkedHashMap<>()))));
    }

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    public static class TicketHelper {
        private final Map<BlockPos, Set<Long>> owners;

        TicketHelper(Map<BlockPos, Set<Long>> owners) {
            this.owners = owners;
        }

        /**
         * Forge pairs each owner's non-ticking and ticking chunks; this stub keeps one set.
         */
        public Map<BlockPos, Set<Long>> getBlockTickets() {
            return Collections.unmodifiableMap(owners);
        }

        public void removeAllTickets(BlockPos owner) {
            owners.remove(owner);
        }
    }
}
