/*
 * Keeps the chunks around a convoy's train force-loaded through Forge chunk tickets, with one
 * lease per match id. ensure is called repeatedly for a match. It resolves the level and train
 * from the convoy state, swaps in a fresh lease when either changes, then diffs the 5x5 chunk
 * square around the object against the tickets already held. The shared lease map is only touched
 * from synchronized static methods, and release or releaseAll drop every ticket a lease holds.
 */
package com.fenvanex.zero.mode.convoy;

import com.fenvanex.zero.mode.convoy.map.ConvoyMaterializationChunkTickets;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.world.ForgeChunkManager;

public final class ConvoyTrainChunkResidency {
    static final int CHUNK_RADIUS = 2;
    private static final int REFRESH_INTERVAL_TICKS = 40;
    /**
     * Insertion-ordered map from match id to its live lease; an entry stays only while its tickets
     * are held.
     */
    private static final Map<UUID, Lease> LEASES = new LinkedHashMap<>();

    public static synchronized Status ensure(MinecraftServer server, UUID matchId, ConvoyState conv) {
        // A missing input or a convoy without a train binding means nothing should stay loaded, so
        // any previous lease for the match is released before reporting inactive.
        if (server == null || matchId == null || conv == null || !conv.hasTrainBinding()) {
            if (server != null && matchId != null) {
                release(server, matchId);
            }
            return Status.inactive();
        }
        ServerLevel level = findLevel(server, conv.objectDimension());
        UUID trainId = conv.trainUuid().orElse(null);
        if (level == null || trainId == null) {
            release(server, matchId);
            return Status.inactive();
        }
        Lease lease = LEASES.get(matchId);
        // A lease belongs to one level and one train; if either differs, the old tickets are
        // dropped first, so a moved train leaves no chunks forced behind it.
        if (lease == null || !lease.matches(level, trainId)) {
            if (lease != null) {
                lease.release();
            }
            lease = new Lease(level, trainId, ConvoyMaterializationChunkTickets.runtimeOwner(matchId, trainId));
            LEASES.put(matchId, lease);
        }
        lease.update(desiredChunks(conv.objectX(), conv.objectZ()), server.m_129921_());
        return lease.status();
    }

    public static synchronized Status status(UUID matchId) {
        Lease lease = matchId == null ? null : LEASES.get(matchId);
        return lease == null ? Status.inactive() : lease.status();
    }

    public static synchronized void release(MinecraftServer server, UUID matchId) {
        Lease lease = matchId == null ? null : LEASES.remove(matchId);
        if (lease != null) {
            lease.release();
        }
    }

    public static synchronized void releaseAll(MinecraftServer server) {
        for (Lease lease : LEASES.values()) {
            lease.release();
        }
        LEASES.clear();
    }

    /**
     * The arithmetic shift floors to the chunk coordinate, also for negatives (x = -1 gives chunk
     * -1). Radius 2 yields a 5x5 square of 25 packed keys; x = 100 gives centre chunk 6 and
     * columns 4 to 8. The returned set is unmodifiable.
     */
    static Set<Long> desiredChunks(int x, int z) {
        int centerX = x >> 4;
        int centerZ = z >> 4;
        LinkedHashSet<Long> chunks = new LinkedHashSet<>();
        for (int dx = -CHUNK_RADIUS; dx <= CHUNK_RADIUS; dx++) {
            for (int dz = -CHUNK_RADIUS; dz <= CHUNK_RADIUS; dz++) {
                chunks.add(ChunkPos.m_45589_(centerX + dx, centerZ + dz));
            }
        }
        return Set.copyOf(chunks);
    }

    private static ServerLevel findLevel(MinecraftServer server, String dimension) {
        if (dimension == null || dimension.isBlank()) {
            return null;
        }
        for (ServerLevel candidate : server.m_129785_()) {
            if (candidate.m_46472_().m_135782_().toString().equals(dimension)) {
                return candidate;
            }
        }
        return null;
    }

    public record Status(boolean active, int ticketedChunks, int loadedChunks, String dimension, UUID trainId) {
        static Status inactive() {
            return new Status(false, 0, 0, "", null);
        }

        public boolean ready() {
            // Needs at least one ticket and every ticketed chunk loaded, so inactive(), with zero
            // tickets, is never ready.
            return this.active && this.ticketedChunks > 0 && this.loadedChunks == this.ticketedChunks;
        }
    }

    private static final class Lease {
        private final ServerLevel level;
        private final UUID trainId;
        private final BlockPos owner;
        private final LinkedHashSet<Long> forced = new LinkedHashSet<>();
        /**
         * Starts at Integer.MIN_VALUE so the first update always refreshes: with gameTime 0 the
         * long difference is 2147483648, far past the 40-tick interval, and the long cast keeps
         * that subtraction from overflowing.
         */
        private int lastRefreshTick = Integer.MIN_VALUE;

        private Lease(ServerLevel level, UUID trainId, BlockPos owner) {
            this.level = level;
            this.trainId = trainId;
            this.owner = owner.m_7949_();
        }

        private boolean matches(ServerLevel otherLevel, UUID otherTrainId) {
            return this.level == otherLevel && this.trainId.equals(otherTrainId);
        }

        private void update(Set<Long> desired, int gameTime) {
            // Iterates a copy because entries are removed from forced inside the loop; stale
            // chunks are unforced before new ones are added.
            for (long packed : new LinkedHashSet<>(this.forced)) {
                if (!desired.contains(packed)) {
                    this.force(packed, false);
                    this.forced.remove(packed);
                }
            }
            for (long packed : desired) {
                // add returns false for chunks already held, so only newly wanted chunks get a
                // ticket here.
                if (this.forced.add(packed)) {
                    this.force(packed, true);
                }
            }
            // Periodically re-apply every ticket so the chunks stay forced.
            if ((long) gameTime - this.lastRefreshTick >= REFRESH_INTERVAL_TICKS) {
                for (long packed : this.forced) {
                    this.force(packed, true);
                }
                this.lastRefreshTick = gameTime;
            }
        }

        private Status status() {
            int loaded = 0;
            int probeY = Math.max(this.level.m_141937_(), 0);
            for (long packed : this.forced) {
                int x = ChunkPos.m_45592_(packed);
                int z = ChunkPos.m_45602_(packed);
                // Probes the centre column of each chunk, e.g. chunk 6 maps to block 104, at a
                // height of at least 0.
                BlockPos probe = new BlockPos((x << 4) + 8, probeY, (z << 4) + 8);
                if (this.level.m_46805_(probe)) {
                    loaded++;
                }
            }
            // ticketedChunks counts tickets held, while loaded is only the subset whose probe
            // check passed.
            return new Status(true, this.forced.size(), loaded, this.level.m_46472_().m_135782_().toString(), this.trainId);
        }

        private void release() {
            for (long packed : new LinkedHashSet<>(this.forced)) {
                this.force(packed, false);
            }
            this.forced.clear();
        }

        private void force(long packed, boolean add) {
            int x = ChunkPos.m_45592_(packed);
            int z = ChunkPos.m_45602_(packed);
            // Tickets are keyed by mod id, owner position and chunk, so removal must use the same
            // owner as the add; the final true asks for ticking tickets.
            ForgeChunkManager.forceChunk(this.level, "lozariszero", this.owner, x, z, add, true);
            if (add) {
                this.level.m_6325_(x, z);
            }
        }
    }

    private ConvoyTrainChunkResidency() {
    }
}
