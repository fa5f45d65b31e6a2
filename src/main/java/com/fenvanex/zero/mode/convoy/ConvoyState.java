/*
 * An immutable snapshot of one convoy match: the phase, the tracked object (a plain world position
 * or a bound train carriage), drive command and speeds, route and checkpoint progress, zone
 * control, teams and result. The compact constructor replaces nulls and out-of-range numbers with
 * defaults, so every instance stays normalized. Each transition method returns a new state through
 * the private copy helper, which always keeps matchId and both teams. Only withTeams, prepareHalf
 * and beginHalftime call the constructor directly, because they change the teams or clear the
 * result. Every transition takes a timestamp that becomes updatedAt.
 */
package com.fenvanex.zero.mode.convoy;

import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.convoy.create.ConvoyTrainBinding;
import com.fenvanex.zero.mode.convoy.create.ConvoyTrainTelemetry;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public record ConvoyState(
        UUID matchId,
        ConvoyPhase phase,
        String objectDimension,
        int objectX,
        int objectY,
        int objectZ,
        double controlRadius,
        String objectKind,
        String trainId,
        String carriageEntityId,
        String trainName,
        int carriageIndex,
        int coreLocalX,
        int coreLocalY,
        int coreLocalZ,
        boolean coreLocated,
        ConvoyDriveCommand driveCommand,
        double requestedSpeed,
        double actualSpeed,
        long lastTrainSeenAt,
        int routeProgressMilli,
        int currentSegment,
        int lockedCheckpointIndex,
        int lockedProgressMilli,
        String lastCheckpointId,
        int checkpointPauseTicks,
        ConvoyControlState controlState,
        int escortPlayersInZone,
        int defensePlayersInZone,
        int escortSpeedMilli,
        long controlChangedAt,
        MatchTeam escortTeam,
        MatchTeam defenseTeam,
        MatchTeam winner,
        boolean draw,
        String finishReason,
        long updatedAt
) {
    /**
     * Normalizes every incoming value, so transition methods can pass raw inputs. carriageIndex,
     * the core-local coordinates, coreLocated and lastTrainSeenAt pass through unchecked.
     */
    public ConvoyState {
        phase = phase == null ? ConvoyPhase.ERROR : phase;
        objectDimension = objectDimension == null ? "" : objectDimension;
        // A radius that ConvoyRules rejects falls back to 6.0, the same radius fresh uses.
        controlRadius = ConvoyRules.validRadius(controlRadius) ? controlRadius : 6.0D;
        // A blank kind counts as "none", which hasObject treats as having no object.
        objectKind = objectKind == null || objectKind.isBlank() ? "none" : objectKind;
        trainId = trainId == null ? "" : trainId;
        carriageEntityId = carriageEntityId == null ? "" : carriageEntityId;
        trainName = trainName == null ? "" : trainName;
        driveCommand = driveCommand == null ? ConvoyDriveCommand.STOP : driveCommand;
        // Both the default speed and any speed given to withDrive pass through ConvoyRules here.
        requestedSpeed = ConvoyRules.sanitizeTrainSpeed(requestedSpeed);
        // NaN or infinite telemetry speed is stored as 0.0, so later arithmetic never sees a
        // non-finite actual speed.
        actualSpeed = Double.isFinite(actualSpeed) ? actualSpeed : 0.0D;
        // Both progress fields are kept between 0 and 1000 by clampProgress.
        routeProgressMilli = clampProgress(routeProgressMilli);
        currentSegment = Math.max(0, currentSegment);
        // -1 means no checkpoint is locked yet, as in fresh and resetRouteProgress, so it is the
        // floor here.
        lockedCheckpointIndex = Math.max(-1, lockedCheckpointIndex);
        lockedProgressMilli = clampProgress(lockedProgressMilli);
        lastCheckpointId = lastCheckpointId == null ? "" : lastCheckpointId;
        checkpointPauseTicks = Math.max(0, checkpointPauseTicks);
        controlState = controlState == null ? ConvoyControlState.IDLE : controlState;
        escortPlayersInZone = Math.max(0, escortPlayersInZone);
        defensePlayersInZone = Math.max(0, defensePlayersInZone);
        // Escort speed is capped at 1200, so effectiveRequestedSpeed can scale the requested speed
        // by at most 1.2.
        escortSpeedMilli = Math.max(0, Math.min(1200, escortSpeedMilli));
        // Missing teams default to BLUE escorting and RED defending, which matches fresh and
        // prepareHalf.
        escortTeam = escortTeam == null ? MatchTeam.BLUE : escortTeam;
        defenseTeam = defenseTeam == null ? MatchTeam.RED : defenseTeam;
        winner = winner == null ? MatchTeam.NONE : winner;
        finishReason = finishReason == null ? "" : finishReason;
    }

    /**
     * Builds the starting state: PREPARATION phase, no object, default train speed, no checkpoint
     * locked (-1) and no winner, with both controlChangedAt and updatedAt set to now.
     */
    public static ConvoyState fresh(UUID matchId, long now) {
        return new ConvoyState(matchId, ConvoyPhase.PREPARATION, "", 0, 0, 0,
                6.0D, "none", "", "", "", -1,
                0, 0, 0, false, ConvoyDriveCommand.STOP,
                ConvoyRules.DEFAULT_TRAIN_SPEED, 0.0D, 0L,
                0, 0, -1, 0, "", 0, ConvoyControlState.IDLE, 0, 0, 0, now,
                MatchTeam.BLUE, MatchTeam.RED, MatchTeam.NONE, false, "",
                now);
    }

    /**
     * Both conditions are needed, because withWorldObjectPosition can set a dimension without
     * changing the kind.
     */
    public boolean hasObject() {
        return !objectDimension.isBlank() && !"none".equals(objectKind);
    }

    /**
     * A train binding needs the "create_train" kind and a trainId that parses as a UUID; a
     * malformed id makes this false.
     */
    public boolean hasTrainBinding() {
        return "create_train".equals(objectKind) && trainUuid().isPresent();
    }

    /**
     * Checking the tick count as well as the phase means a pause that has counted down to zero no
     * longer reports as paused.
     */
    public boolean checkpointPaused() {
        return phase == ConvoyPhase.CHECKPOINT_PAUSE && checkpointPauseTicks > 0;
    }

    public Optional<UUID> trainUuid() {
        return parseUuid(trainId);
    }

    public Optional<UUID> carriageEntityUuid() {
        return parseUuid(carriageEntityId);
    }

    public BlockPos coreLocalPos() {
        return new BlockPos(coreLocalX, coreLocalY, coreLocalZ);
    }

    /**
     * A match counts as decided on a draw or on any winner that MatchTeam reports as playable.
     */
    public boolean resolved() {
        return draw || winner.playable();
    }

    public boolean gameplayActive() {
        return phase == ConvoyPhase.ACTIVE || phase == ConvoyPhase.OVERTIME;
    }

    /**
     * Scales the requested speed by escortSpeedMilli / 1000 only while the convoy is escorted or
     * reversing. With requestedSpeed 0.5 and escortSpeedMilli 800, the result is 0.5 * 800 / 1000
     * = 0.4. An escort speed of 0 returns the unscaled speed rather than zero.
     */
    public double effectiveRequestedSpeed() {
        if ((controlState == ConvoyControlState.ESCORTED || controlState == ConvoyControlState.REVERSE)
                && escortSpeedMilli > 0) {
            return requestedSpeed * escortSpeedMilli / 1000.0D;
        }
        return requestedSpeed;
    }

    /**
     * Moves to another phase. Outside ACTIVE and OVERTIME the drive command becomes STOP, control
     * becomes IDLE, and the zone counts and escort speed are zeroed. Pause ticks survive only when
     * the next phase is CHECKPOINT_PAUSE. controlChangedAt moves to the timestamp only when the
     * control state actually changes.
     */
    public ConvoyState withPhase(ConvoyPhase nextPhase, long timestamp) {
        int pause = nextPhase == ConvoyPhase.CHECKPOINT_PAUSE ? checkpointPauseTicks : 0;
        boolean activeLike = nextPhase == ConvoyPhase.ACTIVE || nextPhase == ConvoyPhase.OVERTIME;
        ConvoyControlState resolvedControl = activeLike ? controlState : ConvoyControlState.IDLE;
        return copy(nextPhase, objectDimension, objectX, objectY, objectZ, controlRadius,
                objectKind, trainId, carriageEntityId, trainName, carriageIndex, coreLocalX, coreLocalY,
                coreLocalZ, coreLocated, activeLike ? driveCommand : ConvoyDriveCommand.STOP,
                requestedSpeed, actualSpeed, lastTrainSeenAt, routeProgressMilli, currentSegment,
                lockedCheckpointIndex, lockedProgressMilli, lastCheckpointId, pause, resolvedControl,
                activeLike ? escortPlayersInZone : 0, activeLike ? defensePlayersInZone : 0,
                activeLike ? escortSpeedMilli : 0, resolvedControl == controlState ? controlChangedAt : timestamp,
                winner, draw, finishReason, timestamp);
    }

    /**
     * Places a "test_core" object at a fixed position and clears any train binding, drive
     * settings, route progress, checkpoint lock and control, while keeping the phase and the
     * result.
     */
    public ConvoyState withObject(String dimension, int x, int y, int z, double radius, long timestamp) {
        return copy(phase, dimension, x, y, z, radius, "test_core", "", "", "", -1,
                0, 0, 0, false, ConvoyDriveCommand.STOP,
                ConvoyRules.DEFAULT_TRAIN_SPEED, 0.0D, 0L,
                0, 0, -1, 0, "", 0, ConvoyControlState.IDLE, 0, 0, 0, timestamp, winner, draw,
                finishReason, timestamp);
    }

    /**
     * Binds a train carriage. The world-core components are floored into the object coordinates,
     * and the ids are stored as strings. lastTrainSeenAt starts at the timestamp, while drive,
     * route, checkpoint and control start fresh.
     */
    public ConvoyState withTrainBinding(ConvoyTrainBinding binding, double radius, long timestamp) {
        return copy(phase, binding.dimension(), floor(binding.worldCore().f_82479_),
                floor(binding.worldCore().f_82480_), floor(binding.worldCore().f_82481_), radius,
                "create_train", binding.trainId().toString(), binding.carriageEntityId().toString(),
                binding.trainName(), binding.carriageIndex(), binding.localCore().m_123341_(),
                binding.localCore().m_123342_(), binding.localCore().m_123343_(), binding.coreLocated(),
                ConvoyDriveCommand.STOP, ConvoyRules.DEFAULT_TRAIN_SPEED, 0.0D, timestamp,
                0, 0, -1, 0, "", 0, ConvoyControlState.IDLE, 0, 0, 0, timestamp, winner, draw,
                finishReason, timestamp);
    }

    /**
     * Changes only the drive command and requested speed; the constructor then sanitizes the
     * speed.
     */
    public ConvoyState withDrive(ConvoyDriveCommand command, double speed, long timestamp) {
        return copy(phase, objectDimension, objectX, objectY, objectZ, controlRadius, objectKind, trainId,
                carriageEntityId, trainName, carriageIndex, coreLocalX, coreLocalY, coreLocalZ, coreLocated,
                command, speed, actualSpeed, lastTrainSeenAt, routeProgressMilli, currentSegment,
                lockedCheckpointIndex, lockedProgressMilli, lastCheckpointId, checkpointPauseTicks,
                controlState, escortPlayersInZone, defensePlayersInZone, escortSpeedMilli,
                controlChangedAt, winner, draw, finishReason, timestamp);
    }

    /**
     * Applies the per-tick zone evaluation. A null control state becomes IDLE, and the player
     * counts and escort speed are clamped by the constructor. Unlike withPhase, this method does
     * not check the phase.
     */
    public ConvoyState withAutomaticControl(ConvoyControlState nextControlState,
            int playersInEscortZone, int playersInDefenseZone, int nextEscortSpeedMilli,
            ConvoyDriveCommand command, long timestamp) {
        ConvoyControlState resolved = nextControlState == null
                ? ConvoyControlState.IDLE : nextControlState;
        // Keeping the old controlChangedAt while the state is unchanged lets controlChangedAt
        // record when the current control state began.
        long changedAt = resolved == controlState ? controlChangedAt : timestamp;
        return copy(phase, objectDimension, objectX, objectY, objectZ, controlRadius, objectKind, trainId,
                carriageEntityId, trainName, carriageIndex, coreLocalX, coreLocalY, coreLocalZ, coreLocated,
                command, requestedSpeed, actualSpeed, lastTrainSeenAt, routeProgressMilli, currentSegment,
                lockedCheckpointIndex, lockedProgressMilli, lastCheckpointId, checkpointPauseTicks,
                resolved, playersInEscortZone, playersInDefenseZone, nextEscortSpeedMilli,
                changedAt, winner, draw, finishReason, timestamp);
    }

    /**
     * Merges a telemetry reading. Position, dimension and the last-seen time change only when the
     * train is loaded, so an unloaded train keeps its last known place. actualSpeed is taken on
     * every reading.
     */
    public ConvoyState withTrainTelemetry(ConvoyTrainTelemetry telemetry, long timestamp) {
        int x = telemetry.loaded() ? floor(telemetry.worldCore().f_82479_) : objectX;
        int y = telemetry.loaded() ? floor(telemetry.worldCore().f_82480_) : objectY;
        int z = telemetry.loaded() ? floor(telemetry.worldCore().f_82481_) : objectZ;
        String dimension = telemetry.loaded() ? telemetry.dimension() : objectDimension;
        // A blank name or carriage id in the telemetry keeps the stored value rather than erasing
        // it.
        String nextName = telemetry.trainName().isBlank() ? trainName : telemetry.trainName();
        String nextEntity = telemetry.carriageEntityId().isBlank() ? carriageEntityId : telemetry.carriageEntityId();
        long seen = telemetry.loaded() ? timestamp : lastTrainSeenAt;
        return copy(phase, dimension, x, y, z, controlRadius, objectKind, trainId, nextEntity,
                nextName, carriageIndex, coreLocalX, coreLocalY, coreLocalZ, coreLocated,
                driveCommand, requestedSpeed, telemetry.actualSpeed(), seen, routeProgressMilli,
                currentSegment, lockedCheckpointIndex, lockedProgressMilli, lastCheckpointId,
                checkpointPauseTicks, controlState, escortPlayersInZone, defensePlayersInZone,
                escortSpeedMilli, controlChangedAt, winner, draw, finishReason, timestamp);
    }

    /**
     * Sets route progress as given, so unlike lockCheckpoint it can move progress backwards. The
     * constructor clamps it to 0..1000 and the segment to at least 0.
     */
    public ConvoyState withRouteProgress(int progressMilli, int segmentIndex, long timestamp) {
        return copy(phase, objectDimension, objectX, objectY, objectZ, controlRadius, objectKind,
                trainId, carriageEntityId, trainName, carriageIndex, coreLocalX, coreLocalY, coreLocalZ,
                coreLocated, driveCommand, requestedSpeed, actualSpeed, lastTrainSeenAt, progressMilli,
                segmentIndex, lockedCheckpointIndex, lockedProgressMilli, lastCheckpointId,
                checkpointPauseTicks, controlState, escortPlayersInZone, defensePlayersInZone,
                escortSpeedMilli, controlChangedAt, winner, draw, finishReason, timestamp);
    }

    /**
     * Records a reached checkpoint. Both progress values only move forward through Math.max: with
     * route 420, locked 300 and progress 400, route stays 420 and locked becomes 400.
     */
    public ConvoyState lockCheckpoint(int checkpointIndex, int progressMilli, String checkpointId,
            int pauseTicks, long timestamp) {
        int pause = Math.max(0, pauseTicks);
        // With no pause, the phase, drive and control stay as they are, and only the progress and
        // checkpoint fields change.
        if (pause == 0) {
            return copy(phase, objectDimension, objectX, objectY, objectZ, controlRadius, objectKind,
                    trainId, carriageEntityId, trainName, carriageIndex, coreLocalX, coreLocalY, coreLocalZ,
                    coreLocated, driveCommand, requestedSpeed, actualSpeed, lastTrainSeenAt,
                    Math.max(routeProgressMilli, progressMilli), currentSegment, checkpointIndex,
                    Math.max(lockedProgressMilli, progressMilli), checkpointId, 0, controlState,
                    escortPlayersInZone, defensePlayersInZone, escortSpeedMilli, controlChangedAt,
                    winner, draw, finishReason, timestamp);
        }
        // With a pause, the convoy enters CHECKPOINT_PAUSE, stops, and is PAUSED with escort speed
        // 0. controlChangedAt is reset even when control was already PAUSED.
        return copy(ConvoyPhase.CHECKPOINT_PAUSE, objectDimension, objectX, objectY, objectZ,
                controlRadius, objectKind, trainId, carriageEntityId, trainName, carriageIndex,
                coreLocalX, coreLocalY, coreLocalZ, coreLocated, ConvoyDriveCommand.STOP,
                requestedSpeed, actualSpeed, lastTrainSeenAt, Math.max(routeProgressMilli, progressMilli),
                currentSegment, checkpointIndex, Math.max(lockedProgressMilli, progressMilli),
                checkpointId, pause, ConvoyControlState.PAUSED, escortPlayersInZone,
                defensePlayersInZone, 0, timestamp, winner, draw, finishReason, timestamp);
    }

    /**
     * Counts down one pause tick. From 3 the result is 2 and the convoy stays paused. From 1 (or
     * 0) the result is 0, the phase returns to ACTIVE with IDLE control, and the zone counts are
     * zeroed. The drive command is STOP in both cases, and the current phase is not checked.
     */
    public ConvoyState tickCheckpointPause(long timestamp) {
        int remaining = Math.max(0, checkpointPauseTicks - 1);
        ConvoyPhase nextPhase = remaining == 0 ? ConvoyPhase.ACTIVE : ConvoyPhase.CHECKPOINT_PAUSE;
        ConvoyControlState nextControl = remaining == 0 ? ConvoyControlState.IDLE : ConvoyControlState.PAUSED;
        return copy(nextPhase, objectDimension, objectX, objectY, objectZ, controlRadius, objectKind,
                trainId, carriageEntityId, trainName, carriageIndex, coreLocalX, coreLocalY, coreLocalZ,
                coreLocated, ConvoyDriveCommand.STOP, requestedSpeed, actualSpeed, lastTrainSeenAt,
                routeProgressMilli, currentSegment, lockedCheckpointIndex, lockedProgressMilli,
                lastCheckpointId, remaining, nextControl, remaining == 0 ? 0 : escortPlayersInZone,
                remaining == 0 ? 0 : defensePlayersInZone, 0,
                nextControl == controlState ? controlChangedAt : timestamp, winner, draw,
                finishReason, timestamp);
    }

    /**
     * Clears route, checkpoint and control progress back to their fresh values but keeps the
     * object, the binding and the requested speed.
     */
    public ConvoyState resetRouteProgress(long timestamp) {
        return copy(phase, objectDimension, objectX, objectY, objectZ, controlRadius, objectKind,
                trainId, carriageEntityId, trainName, carriageIndex, coreLocalX, coreLocalY, coreLocalZ,
                coreLocated, ConvoyDriveCommand.STOP, requestedSpeed, actualSpeed, lastTrainSeenAt,
                0, 0, -1, 0, "", 0, ConvoyControlState.IDLE, 0, 0, 0, timestamp,
                winner, draw, finishReason, timestamp);
    }

    /**
     * A null argument keeps that side's current team instead of using the default.
     */
    public ConvoyState withTeams(MatchTeam nextEscortTeam, MatchTeam nextDefenseTeam, long timestamp) {
        MatchTeam escort = nextEscortTeam == null ? escortTeam : nextEscortTeam;
        MatchTeam defense = nextDefenseTeam == null ? defenseTeam : nextDefenseTeam;
        return new ConvoyState(matchId, phase, objectDimension, objectX, objectY, objectZ,
                controlRadius, objectKind, trainId, carriageEntityId, trainName, carriageIndex, coreLocalX,
                coreLocalY, coreLocalZ, coreLocated, driveCommand, requestedSpeed, actualSpeed,
                lastTrainSeenAt, routeProgressMilli, currentSegment, lockedCheckpointIndex, lockedProgressMilli,
                lastCheckpointId, checkpointPauseTicks, controlState, escortPlayersInZone,
                defensePlayersInZone, escortSpeedMilli, controlChangedAt, escort, defense, winner,
                draw, finishReason, timestamp);
    }

    /**
     * Starts a half in ACTIVE with the given teams (null gives BLUE and RED). Route, checkpoint,
     * control and result are cleared, while the object, the binding and the speeds are kept.
     */
    public ConvoyState prepareHalf(MatchTeam nextEscortTeam, MatchTeam nextDefenseTeam, long timestamp) {
        MatchTeam escort = nextEscortTeam == null ? MatchTeam.BLUE : nextEscortTeam;
        MatchTeam defense = nextDefenseTeam == null ? MatchTeam.RED : nextDefenseTeam;
        return new ConvoyState(matchId, ConvoyPhase.ACTIVE, objectDimension, objectX, objectY, objectZ,
                controlRadius, objectKind, trainId, carriageEntityId, trainName, carriageIndex, coreLocalX,
                coreLocalY, coreLocalZ, coreLocated, ConvoyDriveCommand.STOP, requestedSpeed, actualSpeed,
                lastTrainSeenAt, 0, 0, -1, 0, "", 0, ConvoyControlState.IDLE,
                0, 0, 0, timestamp, escort, defense, MatchTeam.NONE, false, "", timestamp);
    }

    /**
     * Enters HALFTIME with the drive stopped and control PAUSED. It clears the result and pause
     * ticks but keeps route and checkpoint progress and the teams.
     */
    public ConvoyState beginHalftime(long timestamp) {
        return new ConvoyState(matchId, ConvoyPhase.HALFTIME, objectDimension, objectX, objectY, objectZ,
                controlRadius, objectKind, trainId, carriageEntityId, trainName, carriageIndex, coreLocalX,
                coreLocalY, coreLocalZ, coreLocated, ConvoyDriveCommand.STOP, requestedSpeed, actualSpeed,
                lastTrainSeenAt, routeProgressMilli, currentSegment, lockedCheckpointIndex,
                lockedProgressMilli, lastCheckpointId, 0, ConvoyControlState.PAUSED, 0, 0, 0,
                timestamp, escortTeam, defenseTeam, MatchTeam.NONE, false, "", timestamp);
    }

    /**
     * Moves only the tracked position and dimension; kind, binding and all progress stay
     * unchanged.
     */
    public ConvoyState withWorldObjectPosition(String dimension, BlockPos blockPos, long timestamp) {
        return copy(phase, dimension, blockPos.m_123341_(), blockPos.m_123342_(), blockPos.m_123343_(),
                controlRadius, objectKind, trainId, carriageEntityId, trainName, carriageIndex, coreLocalX,
                coreLocalY, coreLocalZ, coreLocated, driveCommand, requestedSpeed, actualSpeed,
                lastTrainSeenAt, routeProgressMilli, currentSegment, lockedCheckpointIndex, lockedProgressMilli,
                lastCheckpointId, checkpointPauseTicks, controlState, escortPlayersInZone,
                defensePlayersInZone, escortSpeedMilli, controlChangedAt, winner, draw, finishReason, timestamp);
    }

    /**
     * Drops the object and any binding, after which hasObject is false. The control radius, phase
     * and result are kept.
     */
    public ConvoyState withoutObject(long timestamp) {
        return copy(phase, "", 0, 0, 0, controlRadius, "none", "", "", "", -1, 0, 0,
                0, false, ConvoyDriveCommand.STOP, ConvoyRules.DEFAULT_TRAIN_SPEED, 0.0D, 0L,
                0, 0, -1, 0, "", 0, ConvoyControlState.IDLE, 0, 0, 0, timestamp, winner, draw, finishReason, timestamp);
    }

    /**
     * Finishes the match: FINISH phase, drive stopped, control IDLE, zone data zeroed, with
     * progress kept for display. A null reason is stored as "".
     */
    public ConvoyState resolve(MatchTeam nextWinner, boolean nextDraw, String reason, long timestamp) {
        return copy(ConvoyPhase.FINISH, objectDimension, objectX, objectY, objectZ, controlRadius,
                objectKind, trainId, carriageEntityId, trainName, carriageIndex, coreLocalX, coreLocalY,
                coreLocalZ, coreLocated, ConvoyDriveCommand.STOP, requestedSpeed, actualSpeed,
                lastTrainSeenAt, routeProgressMilli, currentSegment, lockedCheckpointIndex,
                lockedProgressMilli, lastCheckpointId, 0, ConvoyControlState.IDLE, 0, 0, 0,
                timestamp, nextWinner, nextDraw, reason, timestamp);
    }

    /**
     * The one place that builds a new state for most transitions; matchId, escortTeam and
     * defenseTeam are always carried over from this instance.
     */
    private ConvoyState copy(ConvoyPhase nextPhase, String dimension, int x, int y, int z,
                             double radius, String nextObjectKind,
                             String nextTrainId, String nextCarriageEntityId,
                             String nextTrainName, int nextCarriageIndex,
                             int nextCoreLocalX, int nextCoreLocalY, int nextCoreLocalZ,
                             boolean nextCoreLocated, ConvoyDriveCommand command,
                             double nextRequestedSpeed, double nextActualSpeed, long nextLastTrainSeenAt,
                             int progressMilli, int segmentIndex, int checkpointIndex, int checkpointProgressMilli,
                             String checkpointId, int pauseTicks,
                             ConvoyControlState nextControlState, int nextEscortPlayers,
                             int nextDefensePlayers, int nextEscortSpeedMilli, long nextControlChangedAt,
                             MatchTeam nextWinner,
                             boolean nextDraw, String reason, long timestamp) {
        return new ConvoyState(matchId, nextPhase, dimension, x, y, z, radius, nextObjectKind,
                nextTrainId, nextCarriageEntityId, nextTrainName, nextCarriageIndex,
                nextCoreLocalX, nextCoreLocalY, nextCoreLocalZ, nextCoreLocated, command,
                nextRequestedSpeed, nextActualSpeed, nextLastTrainSeenAt, progressMilli,
                segmentIndex, checkpointIndex, checkpointProgressMilli, checkpointId,
                pauseTicks, nextControlState, nextEscortPlayers, nextDefensePlayers,
                nextEscortSpeedMilli, nextControlChangedAt, escortTeam, defenseTeam, nextWinner, nextDraw,
                reason, timestamp);
    }

    /**
     * A null, blank or malformed string yields empty instead of throwing, so callers only need to
     * check the Optional.
     */
    private static Optional<UUID> parseUuid(String raw) {
        try {
            return raw == null || raw.isBlank() ? Optional.empty() : Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Uses Math.floor before the cast, so -0.5 maps to -1; a plain cast would truncate it to 0.
     */
    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    /**
     * Keeps progress in the range 0 to 1000: -5 becomes 0 and 1200 becomes 1000.
     */
    private static int clampProgress(int value) {
        return Math.max(0, Math.min(1000, value));
    }
}
