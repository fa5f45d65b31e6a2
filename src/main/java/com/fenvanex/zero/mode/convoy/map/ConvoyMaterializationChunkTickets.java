/*
 * Builds artificial block positions that act as Forge chunk-ticket owners, and later recognizes
 * them by their Y value alone. owner and runtimeOwner hash their inputs into X and Z and stamp a
 * fixed sentinel Y. The callback registered here removes every block-ticket owner whose Y is
 * either sentinel and leaves owners at any other Y untouched.
 */
package com.fenvanex.zero.mode.convoy.map;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraftforge.common.world.ForgeChunkManager;

/** Cleans only Convoy temporary chunk-ticket owners without disturbing other block tickets. */
public final class ConvoyMaterializationChunkTickets {
    /**
     * Two separate sentinel Y values keep materialization owners and runtime owners apart, since
     * their X and Z are arbitrary hash bits.
     */
    private static final int MATERIALIZATION_OWNER_SENTINEL_Y = -2048;
    private static final int RUNTIME_OWNER_SENTINEL_Y = -2047;

    /**
     * toList copies the matching owners before any removal, so tickets are never removed while the
     * key set is still being streamed.
     */
    public static void registerValidationCallback() {
        // Drop leftover temporary Convoy owners when forced chunks are reloaded.
        ForgeChunkManager.setForcedChunkLoadingCallback("lozariszero", (level, helper) -> helper.getBlockTickets().keySet().stream()
                .filter(ConvoyMaterializationChunkTickets::isTemporaryConvoyOwner)
                .toList()
                .forEach(helper::removeAllTickets));
    }

    /**
     * A null id counts as hash 0. The anchor's X and Z each feed both output coordinates, rotated
     * by different amounts.
     */
    static BlockPos owner(String arenaId, String mapId, BlockPos anchor) {
        int arenaHash = mix(arenaId == null ? 0 : arenaId.hashCode());
        int mapHash = mix(mapId == null ? 0 : mapId.hashCode());
        int x = arenaHash ^ Integer.rotateLeft(anchor.m_123341_(), 11) ^ anchor.m_123343_();
        int z = mapHash ^ Integer.rotateLeft(anchor.m_123343_(), 7) ^ anchor.m_123341_();
        return new BlockPos(x, MATERIALIZATION_OWNER_SENTINEL_Y, z);
    }

    public static BlockPos runtimeOwner(UUID matchId, UUID trainId) {
        int matchHash = mix(matchId == null ? 0 : matchId.hashCode());
        int trainHash = mix(trainId == null ? 0 : trainId.hashCode());
        return new BlockPos(matchHash, RUNTIME_OWNER_SENTINEL_Y, trainHash);
    }

    static boolean isMaterializationOwner(BlockPos owner) {
        return owner != null && owner.m_123342_() == MATERIALIZATION_OWNER_SENTINEL_Y;
    }

    static boolean isRuntimeOwner(BlockPos owner) {
        return owner != null && owner.m_123342_() == RUNTIME_OWNER_SENTINEL_Y;
    }

    static boolean isTemporaryConvoyOwner(BlockPos owner) {
        return isMaterializationOwner(owner) || isRuntimeOwner(owner);
    }

    /**
     * Spreads the bits of a hash code using xor-shifts and two multiplications, so nearby hash
     * codes land on very different coordinates.
     */
    private static int mix(int value) {
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        return value ^ (value >>> 16);
    }

    private ConvoyMaterializationChunkTickets() {
    }
}
