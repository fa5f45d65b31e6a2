/*
 * Holds one match's bomb as an immutable snapshot: who carries it, where it is, which site it is
 * on, plant and defuse progress, and the fuse. Each transition method builds a new record from
 * this one, copying what the next status keeps and clearing the rest. The compact constructor then
 * fills in nulls and clamps negative counts. The fields each method carries over fit the sequence
 * fresh, forRound, carried or dropped or unassigned, planting, plantingProgress, planted, defusing
 * and defusingProgress or resumePlanted, then defused or exploded. No method checks the current
 * status, so the caller decides which transition is allowed.
 */
package com.fenvanex.zero.bomb;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * The UUID components are null whenever that role is empty. lastCarrierId is the only one that
 * every transition keeps, forRound included, so the most recent holder stays known after a drop, a
 * plant or a new round. updatedAt is never derived here; every method takes it from the caller.
 */
public record BombState(
        UUID matchId,
        int roundNumber,
        BombStatus status,
        UUID carrierId,
        UUID lastCarrierId,
        UUID droppedEntityId,
        Vec3 position,
        Vec3 resetPosition,
        String siteId,
        UUID actorId,
        UUID planterId,
        UUID defuserId,
        int interactionTicks,
        int interactionRequiredTicks,
        int fuseTicks,
        Vec3 interactionOrigin,
        float plantedYaw,
        long updatedAt
) {
    /**
     * Every construction runs through this, the transition methods included, so status, the
     * positions and siteId are never null and the round and tick counts are never negative; for
     * example, fuseTicks of -5 is stored as 0.
     */
    public BombState {
        roundNumber = Math.max(0, roundNumber);
        status = status == null ? BombStatus.UNASSIGNED : status;
        position = position == null ? Vec3.f_82478_ : position;
        resetPosition = resetPosition == null ? Vec3.f_82478_ : resetPosition;
        siteId = siteId == null ? "" : siteId;
        interactionTicks = Math.max(0, interactionTicks);
        interactionRequiredTicks = Math.max(0, interactionRequiredTicks);
        fuseTicks = Math.max(0, fuseTicks);
        // This runs after position has been defaulted, so a null origin falls back to a non-null
        // position; moving it above that line would let it copy a null.
        interactionOrigin = interactionOrigin == null ? position : interactionOrigin;
    }

    /**
     * Gives the starting state for a match: round 0, no carrier and no history, every position at
     * Vec3.f_82478_ and every counter at zero.
     */
    public static BombState fresh(UUID matchId, long updatedAt) {
        return new BombState(
                matchId,
                0,
                BombStatus.UNASSIGNED,
                null,
                null,
                null,
                Vec3.f_82478_,
                Vec3.f_82478_,
                "",
                null,
                null,
                null,
                0,
                0,
                0,
                Vec3.f_82478_,
                0.0F,
                updatedAt
        );
    }

    /**
     * Resets for a new round at resetPosition, which also becomes position and interactionOrigin.
     * Only matchId and lastCarrierId are kept, and roundNumber is replaced by the argument, with
     * negative values stored as 0.
     */
    public BombState forRound(int roundNumber, Vec3 resetPosition, long updatedAt) {
        return new BombState(
                this.matchId,
                roundNumber,
                BombStatus.UNASSIGNED,
                null,
                this.lastCarrierId,
                null,
                resetPosition,
                resetPosition,
                "",
                null,
                null,
                null,
                0,
                0,
                0,
                resetPosition,
                0.0F,
                updatedAt
        );
    }

    /**
     * Marks the bomb as held at position. A null carrierId still gives CARRIED but leaves
     * lastCarrierId unchanged. Site, actor, planter, defuser and all counters are wiped, so any
     * earlier progress is discarded.
     */
    public BombState carried(UUID carrierId, Vec3 position, long updatedAt) {
        return new BombState(
                this.matchId,
                this.roundNumber,
                BombStatus.CARRIED,
                carrierId,
                carrierId == null ? this.lastCarrierId : carrierId,
                null,
                position,
                this.resetPosition,
                "",
                null,
                null,
                null,
                0,
                0,
                0,
                position,
                0.0F,
                updatedAt
        );
    }

    /**
     * Records the entity lying on the ground in droppedEntityId. carrierId is cleared, but
     * lastCarrierId is kept so the previous holder is still known.
     */
    public BombState dropped(UUID droppedEntityId, Vec3 position, long updatedAt) {
        return new BombState(
                this.matchId,
                this.roundNumber,
                BombStatus.DROPPED,
                null,
                this.lastCarrierId,
                droppedEntityId,
                position,
                this.resetPosition,
                "",
                null,
                null,
                null,
                0,
                0,
                0,
                position,
                0.0F,
                updatedAt
        );
    }

    /**
     * This shorthand places the bomb at the interaction point itself with a yaw of 0.
     */
    public BombState planting(UUID actorId, String siteId, Vec3 position, int requiredTicks, long updatedAt) {
        return planting(actorId, siteId, position, position, requiredTicks, 0.0F, updatedAt);
    }

    public BombState planting(
            UUID actorId,
            String siteId,
            Vec3 bombPosition,
            Vec3 interactionOrigin,
            int requiredTicks,
            float plantedYaw,
            long updatedAt
    ) {
        // The planter becomes carrierId and actorId, and also lastCarrierId when it is non-null.
        // requiredTicks is raised to at least 1, so 0 or -3 is stored as 1. Progress and fuse
        // start at 0, and planterId stays null until planted.
        return new BombState(
                this.matchId,
                this.roundNumber,
                BombStatus.PLANTING,
                actorId,
                actorId == null ? this.lastCarrierId : actorId,
                null,
                bombPosition,
                this.resetPosition,
                siteId,
                actorId,
                null,
                null,
                0,
                Math.max(1, requiredTicks),
                0,
                interactionOrigin,
                plantedYaw,
                updatedAt
        );
    }

    /**
     * Advances a plant in place, keeping site, actor, required ticks, origin and yaw. Status is
     * forced to PLANTING whatever it was before, fuseTicks stays 0, and interactionTicks is stored
     * as given, without a cap at the required count.
     */
    public BombState plantingProgress(Vec3 position, int interactionTicks, long updatedAt) {
        return new BombState(
                this.matchId,
                this.roundNumber,
                BombStatus.PLANTING,
                this.carrierId,
                this.lastCarrierId,
                null,
                position,
                this.resetPosition,
                this.siteId,
                this.actorId,
                this.planterId,
                this.defuserId,
                interactionTicks,
                this.interactionRequiredTicks,
                0,
                this.interactionOrigin,
                this.plantedYaw,
                updatedAt
        );
    }

    /**
     * Commits the plant: carrierId and actorId are cleared, planterId and the placed entity are
     * recorded, and fuseTicks is set from the argument. siteId and plantedYaw come over from the
     * planting state, and interactionOrigin moves to the final position.
     */
    public BombState planted(UUID droppedEntityId, Vec3 position, UUID planterId, int fuseTicks, long updatedAt) {
        return new BombState(
                this.matchId,
                this.roundNumber,
                BombStatus.PLANTED,
                null,
                this.lastCarrierId,
                droppedEntityId,
                position,
                this.resetPosition,
                this.siteId,
                null,
                planterId,
                null,
                0,
                0,
                fuseTicks,
                position,
                this.plantedYaw,
                updatedAt
        );
    }

    /**
     * Starts a defuse without moving the bomb: position, entity, planter and fuseTicks carry over.
     * actorId holds the defuser, while defuserId stays null until defused. requiredTicks is raised
     * to at least 1.
     */
    public BombState defusing(UUID actorId, Vec3 interactionOrigin, int requiredTicks, long updatedAt) {
        return new BombState(
                this.matchId,
                this.roundNumber,
                BombStatus.DEFUSING,
                null,
                this.lastCarrierId,
                this.droppedEntityId,
                this.position,
                this.resetPosition,
                this.siteId,
                actorId,
                this.planterId,
                null,
                0,
                Math.max(1, requiredTicks),
                this.fuseTicks,
                interactionOrigin,
                this.plantedYaw,
                updatedAt
        );
    }

    /**
     * Updates defuse progress and the fuse together in one step and keeps the defuser in actorId.
     */
    public BombState defusingProgress(int interactionTicks, int fuseTicks, long updatedAt) {
        return new BombState(
                this.matchId,
                this.roundNumber,
                BombStatus.DEFUSING,
                null,
                this.lastCarrierId,
                this.droppedEntityId,
                this.position,
                this.resetPosition,
                this.siteId,
                this.actorId,
                this.planterId,
                null,
                interactionTicks,
                this.interactionRequiredTicks,
                fuseTicks,
                this.interactionOrigin,
                this.plantedYaw,
                updatedAt
        );
    }

    /**
     * Goes back to PLANTED with the given fuse. It clears actorId, the progress and the required
     * count, and snaps interactionOrigin back to position.
     */
    public BombState resumePlanted(int fuseTicks, long updatedAt) {
        return new BombState(
                this.matchId,
                this.roundNumber,
                BombStatus.PLANTED,
                null,
                this.lastCarrierId,
                this.droppedEntityId,
                this.position,
                this.resetPosition,
                this.siteId,
                null,
                this.planterId,
                null,
                0,
                0,
                fuseTicks,
                this.position,
                this.plantedYaw,
                updatedAt
        );
    }

    /**
     * Sets interactionTicks equal to interactionRequiredTicks, so with a required count of 40 both
     * fields read 40. fuseTicks keeps its last value, and defuserId records who finished.
     */
    public BombState defused(UUID defuserId, long updatedAt) {
        return new BombState(
                this.matchId,
                this.roundNumber,
                BombStatus.DEFUSED,
                null,
                this.lastCarrierId,
                this.droppedEntityId,
                this.position,
                this.resetPosition,
                this.siteId,
                null,
                this.planterId,
                defuserId,
                this.interactionRequiredTicks,
                this.interactionRequiredTicks,
                this.fuseTicks,
                this.position,
                this.plantedYaw,
                updatedAt
        );
    }

    /**
     * Keeps position, site and planterId but sets the fuse and both interaction counters to zero.
     */
    public BombState exploded(long updatedAt) {
        return new BombState(
                this.matchId,
                this.roundNumber,
                BombStatus.EXPLODED,
                null,
                this.lastCarrierId,
                this.droppedEntityId,
                this.position,
                this.resetPosition,
                this.siteId,
                null,
                this.planterId,
                null,
                0,
                0,
                0,
                this.position,
                this.plantedYaw,
                updatedAt
        );
    }

    /**
     * Leaves the bomb with no holder and no entity at the given position, keeping roundNumber and
     * resetPosition. Unlike forRound, it does not move the bomb to resetPosition.
     */
    public BombState unassigned(Vec3 position, long updatedAt) {
        return new BombState(
                this.matchId,
                this.roundNumber,
                BombStatus.UNASSIGNED,
                null,
                this.lastCarrierId,
                null,
                position,
                this.resetPosition,
                "",
                null,
                null,
                null,
                0,
                0,
                0,
                position,
                0.0F,
                updatedAt
        );
    }

    /**
     * This is true only for PLANTED and DEFUSING. DEFUSED counts as not armed even though it still
     * holds fuseTicks.
     */
    public boolean armed() {
        return this.status == BombStatus.PLANTED || this.status == BombStatus.DEFUSING;
    }

    /**
     * BombInteractionRules works out the ratio from the two interaction counters, so after defused
     * it sees interactionTicks equal to the required count.
     */
    public int progressPermille() {
        return BombInteractionRules.progressPermille(this.interactionTicks, this.interactionRequiredTicks);
    }
}
