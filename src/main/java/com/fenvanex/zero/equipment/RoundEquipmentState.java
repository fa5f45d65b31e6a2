/*
 * Immutable record of one player's equipment bookkeeping for a match: the inventory saved from
 * outside it, the inventory captured at round start, and flags for loadout, elimination and a
 * pending restore. Each with* method returns a new record that sets a few fields, resets the ones
 * that no longer hold and stamps updatedAt with the given timestamp.
 */
package com.fenvanex.zero.equipment;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record RoundEquipmentState(

        UUID playerId,

        UUID matchId,

        CompoundTag outsideInventory,

        boolean outsideBackupPresent,

        CompoundTag roundStartInventory,

        boolean roundStartPresent,

        boolean loadoutApplied,

        boolean eliminated,

        boolean restorePending,

        long updatedAt) {

    /**
     * Null inventory tags become empty tags, so the saver and readers can use them without null
     * checks. Non-null tags are replaced by their m_6426_ result.
     */
    public RoundEquipmentState {

        outsideInventory = outsideInventory == null

                ? new CompoundTag()

                : outsideInventory.m_6426_();

        roundStartInventory = roundStartInventory == null

                ? new CompoundTag()

                : roundStartInventory.m_6426_();

    }

    /**
     * Starting point for a player entering a match: both tags are empty and every flag is false.
     */
    public static RoundEquipmentState fresh(

            final UUID playerId,

            final UUID matchId,

            final long timestamp) {

        return new RoundEquipmentState(

                playerId,

                matchId,

                new CompoundTag(),

                false,

                new CompoundTag(),

                false,

                false,

                false,

                false,

                timestamp);

    }

    /**
     * Storing an outside backup marks it present and clears restorePending, while round-start data
     * and flags are kept.
     */
    public RoundEquipmentState withOutsideBackup(

            final CompoundTag backup,

            final long timestamp) {

        return new RoundEquipmentState(

                playerId,

                matchId,

                backup,

                true,

                roundStartInventory,

                roundStartPresent,

                loadoutApplied,

                eliminated,

                false,

                timestamp);

    }

    /**
     * A new round-start capture resets loadoutApplied and eliminated to false, so a player
     * eliminated last round starts this one not eliminated and without a loadout.
     */
    public RoundEquipmentState withRoundStart(

            final CompoundTag inventory,

            final long timestamp) {

        return new RoundEquipmentState(

                playerId,

                matchId,

                outsideInventory,

                outsideBackupPresent,

                inventory,

                true,

                false,

                false,

                restorePending,

                timestamp);

    }

    public RoundEquipmentState withLoadoutApplied(

            final boolean value,

            final long timestamp) {

        return new RoundEquipmentState(

                playerId,

                matchId,

                outsideInventory,

                outsideBackupPresent,

                roundStartInventory,

                roundStartPresent,

                value,

                eliminated,

                restorePending,

                timestamp);

    }

    /**
     * Any elimination change, to true or false, also clears loadoutApplied.
     */
    public RoundEquipmentState withEliminated(

            final boolean value,

            final long timestamp) {

        return new RoundEquipmentState(

                playerId,

                matchId,

                outsideInventory,

                outsideBackupPresent,

                roundStartInventory,

                roundStartPresent,

                false,

                value,

                restorePending,

                timestamp);

    }

    /**
     * Flags a restore as pending and clears loadoutApplied. Elimination and both inventories are
     * kept, so the restore still has them to work from.
     */
    public RoundEquipmentState withRestorePending(final long timestamp) {

        return new RoundEquipmentState(

                playerId,

                matchId,

                outsideInventory,

                outsideBackupPresent,

                roundStartInventory,

                roundStartPresent,

                false,

                eliminated,

                true,

                timestamp);

    }

}
