package com.fenvanex.zero.mode.convoy.classrole;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Durable per-player class state scoped to one Convoy match. */
public record ConvoyClassState(UUID playerId, UUID matchId, String classId, String pendingClassId,
                               CompoundTag inventoryBackup, boolean backupPresent, boolean loadoutApplied,
                               boolean restorePending, long updatedAt) {
    /**
     * Replace null class ids with empty strings and null backups with an empty tag.
     * The backup is copied so callers cannot mutate the stored state.
     */
    public ConvoyClassState {
        // Empty strings stand for "no class" and "nothing pending".
        classId = classId == null ? "" : classId;
        pendingClassId = pendingClassId == null ? "" : pendingClassId;
        inventoryBackup = inventoryBackup == null ? new CompoundTag() : inventoryBackup.m_6426_();
    }

    /** Set the current class, clear the pending class and the loadout marker.
     */
    public ConvoyClassState withClass(String newClassId, long timestamp) {
        // Clearing loadoutApplied means the new class's loadout still has to be applied.
        // restorePending is kept.
        return new ConvoyClassState(playerId, matchId, newClassId, "", inventoryBackup, backupPresent, false,
                restorePending, timestamp);
    }

    /** Queue a class id without making it active.
     */
    public ConvoyClassState withPendingClass(String value, long timestamp) {
        // A null or blank value leaves nothing to promote, so a later promotePending returns this
        // unchanged.
        return new ConvoyClassState(playerId, matchId, classId, value, inventoryBackup, backupPresent, loadoutApplied,
                restorePending, timestamp);
    }

    /** Promote the queued class id to active and clear the loadout marker.
     */
    public ConvoyClassState promotePending(long timestamp) {
        // Returns the same instance without touching updatedAt when nothing is queued.
        if (pendingClassId.isBlank()) {
            return this;
        }
        return new ConvoyClassState(playerId, matchId, pendingClassId, "", inventoryBackup, backupPresent, false,
                restorePending, timestamp);
    }

    /** Store a copy of the backup, mark it present and clear the restore marker.
     */
    public ConvoyClassState withBackup(CompoundTag backup, long timestamp) {
        // The backup passes through the constructor, so a copy is stored. Taking a new backup
        // cancels any pending restore.
        return new ConvoyClassState(playerId, matchId, classId, pendingClassId, backup, true, loadoutApplied, false,
                timestamp);
    }

    /** Mark whether the class loadout has been applied.
     */
    public ConvoyClassState withLoadout(boolean value, long timestamp) {
        return new ConvoyClassState(playerId, matchId, classId, pendingClassId, inventoryBackup, backupPresent, value,
                restorePending, timestamp);
    }

    /** Mark a restore as pending and clear the loadout marker.
     */
    public ConvoyClassState withRestorePending(long timestamp) {
        // backupPresent is kept, so a pending restore still refers to the stored backup.
        return new ConvoyClassState(playerId, matchId, classId, pendingClassId, inventoryBackup, backupPresent, false,
                true, timestamp);
    }
}
