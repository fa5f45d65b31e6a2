/*
 * Immutable state of one player's class within a match: the current class, a class queued to take
 * over later, an inventory backup, and flags for whether the backup exists, whether the loadout is
 * applied and whether a restore is pending. Each change goes through a with-method or
 * promotePending that returns a new instance stamped with the given timestamp.
 */
package com.fenvanex.zero.playerclass;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record PlayerClassState(UUID playerId,
        UUID matchId,
        String classId,
        String pendingClassId,
        CompoundTag inventoryBackup,
        boolean backupPresent,
        boolean loadoutApplied,
        boolean restorePending,
        long updatedAt) {

    public PlayerClassState {
        classId = classId == null ? "" : classId;
        pendingClassId = pendingClassId == null ? "" : pendingClassId;
        // A null backup becomes an empty compound, so inventoryBackup is never null.
        inventoryBackup = inventoryBackup == null ? new CompoundTag() : inventoryBackup.m_6426_();
    }

    /**
     * Changing class clears any pending class and resets loadoutApplied to false, while the backup
     * and restore flags carry over.
     */
    public PlayerClassState withClass(String newClassId, long timestamp) {
        return new PlayerClassState(playerId, matchId, newClassId, "", inventoryBackup, backupPresent,
                false, restorePending, timestamp);
    }

    public PlayerClassState withBackup(CompoundTag backup, long timestamp) {
        // Storing a backup sets backupPresent and clears restorePending.
        return new PlayerClassState(playerId, matchId, classId, pendingClassId, backup, true,
                loadoutApplied, false, timestamp);
    }

    public PlayerClassState withLoadout(boolean applied, long timestamp) {
        return new PlayerClassState(playerId, matchId, classId, pendingClassId, inventoryBackup,
                backupPresent, applied, restorePending, timestamp);
    }

    public PlayerClassState withRestorePending(long timestamp) {
        // Marking a restore pending also sets loadoutApplied to false.
        return new PlayerClassState(playerId, matchId, classId, pendingClassId, inventoryBackup,
                backupPresent, false, true, timestamp);
    }

    public PlayerClassState withPendingClass(String newPendingClassId, long timestamp) {
        return new PlayerClassState(playerId, matchId, classId, newPendingClassId, inventoryBackup,
                backupPresent, loadoutApplied, restorePending, timestamp);
    }

    public PlayerClassState promotePending(long timestamp) {
        // With no pending class this returns the same instance, and the timestamp stays unchanged.
        if (pendingClassId.isBlank()) {
            return this;
        }
        // The pending class becomes current, pending is cleared and loadoutApplied drops to false,
        // as in withClass.
        return new PlayerClassState(playerId, matchId, pendingClassId, "", inventoryBackup,
                backupPresent, false, restorePending, timestamp);
    }
}
