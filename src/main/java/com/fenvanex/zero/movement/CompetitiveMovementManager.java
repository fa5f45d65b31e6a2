/*
 * Enforces movement limits for round participants in matches whose mode passes
 * supportsSearchDestroy, and only while both the match and the round are active. A per-player tick
 * resyncs the parkour policy and checks eligibility. It then updates a MovementState holding
 * grounded time, jump fatigue, fall peak and any limited ParCool action. Jump-intent and ParCool
 * hooks feed that same state between ticks: jumps damp speed by fatigue, limited actions are
 * capped on tick, and blocked actions clamp velocity and arm guard ticks that pull back large
 * position jumps. All per-player data sits in static HashMaps keyed by UUID; release and clear
 * empty them.
 */
package com.fenvanex.zero.movement;

import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.equipment.ModeEquipmentManager;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.mode.round.RoundPhase;
import com.fenvanex.zero.mode.round.RoundSavedData;
import com.fenvanex.zero.mode.round.RoundState;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.playerclass.ClassParkourPolicy;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Applique les limites de mouvement du Search & Destroy.
 */
public final class CompetitiveMovementManager {
    /**
     * Fixed id of the fall-recovery attribute modifier, so apply and remove always find the same
     * single modifier.
     */
    private static final UUID FALL_SPEED_MODIFIER = UUID.fromString("baae7085-4260-45fb-80c3-9fb8c90a5701");
    private static final String FALL_SPEED_NAME = "FenvanexZERO fall recovery";
    /**
     * Created on the first eligible tick or on demand by the jump and ParCool hooks; removed by
     * releaseMotion whenever the player stops being eligible.
     */
    private static final Map<UUID, MovementState> STATES = new HashMap<>();
    /**
     * Tick of the last policy send; drives the periodic resend interval in syncParkourPolicy.
     */
    private static final Map<UUID, Long> LAST_POLICY_SYNC = new HashMap<>();
    /**
     * Last policy sent, compared with equals so a changed policy is sent at once instead of
     * waiting for the interval.
     */
    private static final Map<UUID, ClassParkourPolicy> LAST_SENT_POLICY = new HashMap<>();
    /**
     * Throttles policy resyncs triggered by blocked actions to one per 10 ticks; cleared once the
     * player is back in an unrestricted context.
     */
    private static final Map<UUID, Long> LAST_BLOCKED_POLICY_SYNC = new HashMap<>();
    /**
     * Lets onBlockedParCoolAction run at most once per game tick for a player.
     */
    private static final Map<UUID, Long> LAST_BLOCKED_ACTION_TICK = new HashMap<>();
    /**
     * Last game tick, inclusive, during which corrections are suspended after
     * registerExternalImpulse.
     */
    private static final Map<UUID, Long> EXTERNAL_IMPULSE_UNTIL = new HashMap<>();

    /**
     * Runs once per server tick per player. The policy sync runs before the eligibility check, so
     * ineligible players still get policy updates.
     */
    public static void tick(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return;
        long now = player.m_284548_().m_46467_();
        // Drops expired windows; an entry with until equal to now stays, because externalImpulse
        // treats until >= now as active.
        if (EXTERNAL_IMPULSE_UNTIL.getOrDefault(player.m_20148_(), Long.MIN_VALUE) < now) EXTERNAL_IMPULSE_UNTIL.remove(player.m_20148_());
        MatchSession match = MatchManager.get().session(player.m_20194_()).orElse(null);
        MatchMember member = match == null ? null : match.member(player.m_20148_()).orElse(null);
        syncParkourPolicy(player, match, member);
        // A round state only counts if it belongs to this match id; modes that are not round-based
        // give null, which makes eligible false.
        RoundState round = match != null && match.mode().roundBased() ? RoundSavedData.get(player.m_20194_()).state().filter(state -> state.matchId().equals(match.id())).orElse(null) : null;
        // Leaving the tracked context drops the state and the fall modifier, so the next eligible
        // tick starts from a fresh baseline.
        if (!eligible(player, match, member, round)) { releaseMotion(player); return; }
        if (specialMovement(player)) { releaseMotion(player); return; }

        ResourceKey<Level> dimension = player.m_9236_().m_46472_();
        MovementState state = STATES.get(player.m_20148_());
        // The first tick, or the first tick after a dimension change, only records a baseline and
        // returns. No landing or guard envelope is computed against a position from another level.
        if (state == null || !dimension.equals(state.dimension)) { initialize(player, dimension); return; }

        boolean grounded = player.m_20096_();
        // True only on the step from airborne on the previous tick to grounded now.
        boolean landed = !state.grounded && grounded;
        if (grounded) {
            state.groundTicks++;
            state.groundVelocity = player.m_20184_();
            state.fatigue = CompetitiveMovementRules.recoverOnGround(state.fatigue, FenvanexZeroConfig.MOVEMENT_FATIGUE_GROUND_RECOVERY.get());
            // groundTicks counts consecutive grounded ticks and is zeroed by any airborne tick or
            // jump intent, so a short touch between hops keeps most of the fatigue.
            if (state.groundTicks >= 10) {
                state.fatigue = 0.0D; // après dix ticks au sol, la fatigue est remise à zéro.
            }
        } else {
            state.groundTicks = 0;
            state.fatigue = CompetitiveMovementRules.recoverInAir(state.fatigue, FenvanexZeroConfig.MOVEMENT_FATIGUE_AIR_RECOVERY.get());
            // The highest Y reached while airborne, used for the fall distance on landing.
            state.airbornePeakY = Math.max(state.airbornePeakY, player.m_20186_());
            applyRepeatAirControl(player, state);
        }

        if (landed) {
            // Peak minus landing height, floored at zero. For example, a peak of 70.5 and a
            // landing at 64 gives 6.5; landing above the peak gives 0.
            double distance = Math.max(0.0D, state.airbornePeakY - player.m_20186_());
            state.fallDistance = distance;
            state.fallRecoveryTotal = CompetitiveMovementRules.fallRecoveryTicks(distance);
            state.fallRecoveryTicks = state.fallRecoveryTotal;
            // Resetting the peak and activeJumpFatigue starts the next fall measurement here and
            // stops repeat-jump air steering until another jump.
            state.airbornePeakY = player.m_20186_();
            state.activeJumpFatigue = 0.0D;
        }
        // Fall recovery runs first, then the cap on a limited action (which may arm guard ticks),
        // then the guard envelope in the same tick.
        updateFallRecovery(player, state);
        enforceLimitedParCoolAction(player, state);
        if (state.parcoolGuardTicks > 0) {
            enforceBlockedParcoolEnvelope(player, state);
            state.parcoolGuardTicks--;
        }

        // The snapshot is stored last, so the next tick's landing test, air steering and guard
        // envelope compare against this tick's final values.
        state.grounded = grounded;
        state.previousVelocity = player.m_20184_();
        state.position = player.m_20182_();
        state.dimension = dimension;
    }

    /**
     * Suspends corrections for a number of ticks. For example, now=1000 and ticks=5 gives
     * until=1005; ticks below 1 count as 1, and merge with max never shortens a longer window
     * already set.
     */
    public static void registerExternalImpulse(ServerPlayer player, int ticks) {
        if (player == null || player.m_20194_() == null) return;
        long until = player.m_284548_().m_46467_() + Math.max(1, ticks);
        EXTERNAL_IMPULSE_UNTIL.merge(player.m_20148_(), until, Math::max);
    }


    /**
     * Handles a client-numbered jump. Fatigue before the jump scales the impulse, then grows, and
     * the state is marked airborne at once.
     */
    public static void onJumpIntent(ServerPlayer player, int sequence) {
        if (player == null || player.m_20194_() == null || specialMovement(player)) return;
        MatchSession match = MatchManager.get().session(player.m_20194_()).orElse(null);
        MatchMember member = match == null ? null : match.member(player.m_20148_()).orElse(null);
        RoundState round = match != null && match.mode().roundBased()
                ? RoundSavedData.get(player.m_20194_()).state().filter(state -> state.matchId().equals(match.id())).orElse(null)
                : null;
        if (!eligible(player, match, member, round)) return;

        ResourceKey<Level> dimension = player.m_9236_().m_46472_();
        MovementState state = STATES.computeIfAbsent(player.m_20148_(), ignored -> newState(player, dimension));
        long now = player.m_284548_().m_46467_();
        // Only positive sequences are accepted, and a resend of the last sequence is ignored; any
        // other value, even a lower one, counts as a new jump.
        if (sequence <= 0 || sequence == state.lastJumpSequence) return;

        // protection légère contre une rafale d'envoi côté client.
        if (state.lastJumpIntentTick != Long.MIN_VALUE && now - state.lastJumpIntentTick < 2L) return;

        // The fatigue before this jump decides the impulse and is kept as activeJumpFatigue for
        // air steering until landing.
        double fatigueAtJump = CompetitiveMovementRules.clampFatigue(state.fatigue);
        applyRepeatJumpImpulse(player, state, fatigueAtJump);
        state.activeJumpFatigue = fatigueAtJump;
        state.fatigue = CompetitiveMovementRules.fatigueAfterJump(fatigueAtJump, FenvanexZeroConfig.MOVEMENT_FATIGUE_PER_JUMP.get());
        // Marking airborne here means the next tick spent on the ground registers a landing and
        // measures the fall from the jump height.
        state.grounded = false;
        state.groundTicks = 0;
        state.airbornePeakY = player.m_20186_();
        state.previousVelocity = player.m_20184_();
        // Overwritten only after applyRepeatJumpImpulse above has used the value from the last grounded
        // tick.
        state.groundVelocity = player.m_20096_() ? player.m_20184_() : Vec3.f_82478_;
        state.position = player.m_20182_();
        state.dimension = dimension;
        state.lastJumpSequence = sequence;
        state.lastJumpIntentTick = now;
        // Sends the client both the fatigue after the jump and the value the impulse used.
        FenvanexZeroNetwork.sendJumpState(player, sequence, state.fatigue, fatigueAtJump);
    }

    /**
     * Only acts when repeatedJump accepts the fatigue, and never raises horizontal speed.
     */
    private static void applyRepeatJumpImpulse(ServerPlayer player, MovementState state, double fatigueAtJump) {
        if (!CompetitiveMovementRules.repeatedJump(fatigueAtJump)) return;

        Vec3 motion = player.m_20184_();
        // Uses the last grounded velocity when it has any horizontal part; otherwise the previous
        // tick's velocity.
        Vec3 referenceMotion = horizontalLength(state.groundVelocity) > 0.000001D
                ? state.groundVelocity
                : state.previousVelocity;
        double retainedSpeed = horizontalLength(referenceMotion)
                * CompetitiveMovementRules.repeatHorizontalRetention(fatigueAtJump);
        double currentSpeed = horizontalLength(motion);
        // The target is the smaller of the current speed and the retained speed. For example,
        // reference 0.3 with retention 0.8 gives 0.24, so a current speed of 0.35 drops to 0.24
        // along the current heading.
        double targetSpeed = Math.min(currentSpeed, retainedSpeed);
        Vec3 direction = horizontalDirection(motion, referenceMotion);
        // Only upward motion is scaled; falling or zero vertical speed is left as is.
        double vertical = motion.f_82480_ > 0.0D
                ? motion.f_82480_ * CompetitiveMovementRules.repeatVerticalFactor(fatigueAtJump)
                : motion.f_82480_;

        player.m_20334_(direction.f_82479_ * targetSpeed, vertical, direction.f_82481_ * targetSpeed);
        player.f_19864_ = true;
    }

    /**
     * Conserve l'inertie horizontale d'un enchaînement sans ajouter d'accélération ni autoriser
     * un demi-tour instantané. Le contrôle n'est relâché qu'avec la fatigue produite par les sauts.
     */
    private static void applyRepeatAirControl(ServerPlayer player, MovementState state) {
        if (!CompetitiveMovementRules.repeatedJump(state.activeJumpFatigue) || externalImpulse(player)) return;

        Vec3 current = player.m_20184_();
        double previousHorizontalSpeed = horizontalLength(state.previousVelocity);
        double steering = CompetitiveMovementRules.repeatAirSteeringFactor(state.activeJumpFatigue);
        // Moves from the previous velocity toward the current one by the steering factor. For
        // example, previous x 0.2, current x -0.2 and steering 0.25 give 0.1, so a full reversal
        // takes several ticks.
        double x = state.previousVelocity.f_82479_ + (current.f_82479_ - state.previousVelocity.f_82479_) * steering;
        double z = state.previousVelocity.f_82481_ + (current.f_82481_ - state.previousVelocity.f_82481_) * steering;

        double blendedSpeed = Math.sqrt(x * x + z * z);
        // Blending may not produce more speed than the previous tick had, so steering cannot add
        // acceleration.
        if (blendedSpeed > previousHorizontalSpeed && blendedSpeed > 0.000001D) {
            double scale = previousHorizontalSpeed / blendedSpeed;
            x *= scale;
            z *= scale;
        }

        // Velocity is written only when the blend differs from the current value by more than a
        // tiny epsilon.
        if (Math.abs(x - current.f_82479_) > 0.000001D || Math.abs(z - current.f_82481_) > 0.000001D) {
            player.m_20334_(x, current.f_82480_, z);
            player.f_19864_ = true;
        }
    }

    /**
     * Only LIMITED decisions record an action; the other decisions leave the state untouched.
     */
    public static void onParCoolActionIntent(ServerPlayer player, String actionType, ParCoolBridgeRules.Decision decision) {
        if (player == null || decision == null) return;
        if (decision == ParCoolBridgeRules.Decision.LIMITED) beginLimitedParCoolAction(player, actionType, false);
    }

    /**
     * forceRestart is true here, so a new start of the same action on a later tick resets its
     * origin and start tick.
     */
    public static void onParCoolActionStarted(ServerPlayer player, String actionType, ParCoolBridgeRules.Decision decision) {
        if (player == null || decision == null) return;
        if (decision == ParCoolBridgeRules.Decision.LIMITED) beginLimitedParCoolAction(player, actionType, true);
    }

    /**
     * Ongoing ticks of a limited action refresh lastParCoolEventTick, which keeps the four-tick
     * inactivity timeout from firing.
     */
    public static void onParCoolActionTick(ServerPlayer player, String actionType, ParCoolBridgeRules.Decision decision) {
        if (player == null) return;
        if (decision == ParCoolBridgeRules.Decision.LIMITED) beginLimitedParCoolAction(player, actionType, false);
    }

    /**
     * The action is cleared only if the finished name, after normalization, matches the active
     * one; a stale finish of another action is ignored.
     */
    public static void onParCoolActionFinished(ServerPlayer player, String actionType) {
        if (player == null) return;
        MovementState state = STATES.get(player.m_20148_());
        if (state == null) return;
        String normalized = ParCoolBridgeRules.normalize(actionType);
        if (normalized.equals(state.activeParCoolAction)) {
            clearParCoolAction(state);
        }
    }

    /**
     * True only after enforceLimitedParCoolAction has flagged the same normalized action for
     * stopping.
     */
    public static boolean shouldStopParCoolAction(ServerPlayer player, String actionType) {
        if (player == null) return false;
        MovementState state = STATES.get(player.m_20148_());
        return state != null
                && state.stopParCoolAction
                && ParCoolBridgeRules.normalize(actionType).equals(state.activeParCoolAction);
    }

    /**
     * A replacement action is handled exactly like a blocked one.
     */
    public static void onReplacementParCoolAction(ServerPlayer player, String actionType) {
        if (player == null) return;
        onBlockedParCoolAction(player, actionType);
    }

    /**
     * Bride la vitesse après une action ParCool bloquée, arme quelques ticks de garde
     * contre une dérive de position et resynchronise la politique si besoin.
     */
    public static void onBlockedParCoolAction(ServerPlayer player) {
        onBlockedParCoolAction(player, "");
    }

    public static void onBlockedParCoolAction(ServerPlayer player, String actionType) {
        if (player == null) return;
        long now = player.m_284548_().m_46467_();
        long lastBlockedTick = LAST_BLOCKED_ACTION_TICK.getOrDefault(player.m_20148_(), Long.MIN_VALUE);
        // A second blocked event in the same game tick is ignored, so velocity is not scaled twice
        // and the guard is not re-armed.
        if (lastBlockedTick == now) return;
        LAST_BLOCKED_ACTION_TICK.put(player.m_20148_(), now);

        // Creates state even for an ineligible player; the next tick's releaseMotion discards it
        // in that case.
        MovementState state = STATES.computeIfAbsent(player.m_20148_(),
                ignored -> newState(player, player.m_9236_().m_46472_()));
        clearParCoolAction(state);
        // Arms at least 8 guard ticks without shortening a longer guard already set.
        state.parcoolGuardTicks = Math.max(state.parcoolGuardTicks, 8);
        Vec3 motion = player.m_20184_();
        double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        double limitedHorizontal = 0.62D;
        // Caps horizontal speed at 0.62 while keeping direction. For example, a speed of 0.9 gives
        // a scale of about 0.689.
        double scale = horizontal > limitedHorizontal && horizontal > 0.000001D ? limitedHorizontal / horizontal : 1.0D;
        // Only upward speed above 0.55 is cut; falling speed is kept.
        double y = Math.min(motion.f_82480_, 0.55D);
        if (scale < 1.0D || y < motion.f_82480_) {
            player.m_20334_(motion.f_82479_ * scale, y, motion.f_82481_ * scale);
            player.f_19864_ = true;
        }
        player.m_6858_(false);
        // The default of Long.MIN_VALUE / 2 keeps now minus the default from overflowing, so the
        // first blocked action always resyncs; with Long.MIN_VALUE the subtraction would wrap
        // negative.
        long lastBlockedSync = LAST_BLOCKED_POLICY_SYNC.getOrDefault(player.m_20148_(), Long.MIN_VALUE / 2L);
        if (now - lastBlockedSync >= 10L) {
            ModeEquipmentManager.get().syncParkourPolicy(player);
            // Updating LAST_POLICY_SYNC too restarts the periodic resend interval in
            // syncParkourPolicy.
            LAST_POLICY_SYNC.put(player.m_20148_(), now);
            LAST_BLOCKED_POLICY_SYNC.put(player.m_20148_(), now);
        }
    }

    private static void beginLimitedParCoolAction(ServerPlayer player, String actionType, boolean forceRestart) {
        String normalized = ParCoolBridgeRules.normalize(actionType);
        if (normalized.isBlank()) return;
        MovementState state = STATES.computeIfAbsent(player.m_20148_(),
                ignored -> newState(player, player.m_9236_().m_46472_()));
        long now = player.m_284548_().m_46467_();
        // The same action already active only refreshes its event tick. It restarts only when
        // forceRestart is set and it began on an earlier tick, so a start repeated within one tick
        // does not move the origin.
        if (normalized.equals(state.activeParCoolAction) && (!forceRestart || state.activeParCoolStartTick == now)) {
            state.lastParCoolEventTick = now;
            return;
        }
        state.activeParCoolAction = normalized;
        state.activeParCoolOrigin = player.m_20182_();
        state.activeParCoolStartTick = now;
        state.lastParCoolEventTick = now;
        // A restart clears any pending stop flag from the previous run.
        state.stopParCoolAction = false;
    }

    /**
     * Resets to the blank name and sentinel ticks that enforceLimitedParCoolAction treats as no
     * active action.
     */
    private static void clearParCoolAction(MovementState state) {
        if (state == null) return;
        state.activeParCoolAction = "";
        state.activeParCoolOrigin = Vec3.f_82478_;
        state.activeParCoolStartTick = Long.MIN_VALUE;
        state.lastParCoolEventTick = Long.MIN_VALUE;
        state.stopParCoolAction = false;
    }

    /**
     * Drops all six per-player maps; two of them through releaseMotion, which also removes the
     * fall modifier.
     */
    public static void release(ServerPlayer player) {
        if (player == null) return;
        releaseMotion(player);
        LAST_POLICY_SYNC.remove(player.m_20148_());
        LAST_SENT_POLICY.remove(player.m_20148_());
        LAST_BLOCKED_POLICY_SYNC.remove(player.m_20148_());
        LAST_BLOCKED_ACTION_TICK.remove(player.m_20148_());
    }

    /**
     * Empties every map for all players, but removes no attribute modifiers from players.
     */
    public static void clear() {
        STATES.clear();
        LAST_POLICY_SYNC.clear();
        LAST_SENT_POLICY.clear();
        LAST_BLOCKED_POLICY_SYNC.clear();
        LAST_BLOCKED_ACTION_TICK.clear();
        EXTERNAL_IMPULSE_UNTIL.clear();
    }

    /**
     * match.phase() is only reached after supportsSearchDestroy, which returns false for a null
     * match, so a null match never gets that far.
     */
    private static boolean eligible(ServerPlayer player, MatchSession match, MatchMember member, RoundState round) {
        return FenvanexZeroConfig.MOVEMENT_COMPETITIVE_ENABLED.get()
                && supportsSearchDestroy(match)
                && member != null
                && member.role() == MatchRole.PARTICIPANT
                && member.connected()
                && !player.m_5833_()
                && match.phase() == MatchPhase.ACTIVE
                && round != null
                && round.phase() == RoundPhase.ACTIVE
                && round.alive().contains(player.m_20148_());
    }

    /**
     * No match, no member, a non-participant, or a finished, results or error phase gets the
     * unrestricted policy; everything else gets the equipment manager's policy. The policy is sent
     * when it changed or when the interval (at least 1 tick) has passed.
     */
    private static void syncParkourPolicy(ServerPlayer player, MatchSession match, MatchMember member) {
        UUID id = player.m_20148_();
        boolean unrestrictedContext = match == null
                || member == null
                || member.role() != MatchRole.PARTICIPANT
                || match.phase() == MatchPhase.FINISHED
                || match.phase() == MatchPhase.RESULTS
                || match.phase() == MatchPhase.ERROR;
        ClassParkourPolicy policy = unrestrictedContext
                ? ClassParkourPolicy.unrestricted()
                : ModeEquipmentManager.get().parkourPolicy(player);
        long now = player.m_284548_().m_46467_();
        long last = LAST_POLICY_SYNC.getOrDefault(id, Long.MIN_VALUE / 2L);
        int interval = Math.max(1, FenvanexZeroConfig.MOVEMENT_PARCOOL_RESYNC_TICKS.get());
        boolean policyChanged = !policy.equals(LAST_SENT_POLICY.get(id));
        if (policyChanged || now - last >= interval) {
            FenvanexZeroNetwork.sendClassParkourPolicy(player, policy);
            LAST_POLICY_SYNC.put(id, now);
            LAST_SENT_POLICY.put(id, policy);
        }
        // Leaving the restricted context resets the blocked-sync throttle, so the next blocked
        // action resyncs at once.
        if (unrestrictedContext) LAST_BLOCKED_POLICY_SYNC.remove(id);
    }

    /**
     * Progress runs from 0 on the first recovery tick toward 1. With a total of 10, ticks 10 gives
     * 0.0 and ticks 1 gives 0.9; once the countdown reaches 0, the next call removes the modifier.
     */
    private static void updateFallRecovery(ServerPlayer player, MovementState state) {
        if (state.fallRecoveryTicks <= 0 || state.fallRecoveryTotal <= 0) {
            removeFallModifier(player);
            return;
        }
        double progress = 1.0D - (double) state.fallRecoveryTicks / (double) state.fallRecoveryTotal;
        applyFallModifier(player, CompetitiveMovementRules.fallRecoveryMultiplier(state.fallDistance, progress));
        state.fallRecoveryTicks--;
    }

    private static void enforceLimitedParCoolAction(ServerPlayer player, MovementState state) {
        if (state.activeParCoolAction.isBlank()) return;

        long now = player.m_284548_().m_46467_();
        ParCoolBridgeRules.Limits limits = ParCoolBridgeRules.limits(state.activeParCoolAction);
        // The stop flag is raised if the start is unknown, if the action outlasts maximumTicks, or
        // if no event arrived for more than 4 ticks.
        if (state.activeParCoolStartTick == Long.MIN_VALUE
                || now - state.activeParCoolStartTick > limits.maximumTicks()
                || now - state.lastParCoolEventTick > 4L) {
            state.stopParCoolAction = true;
        }
        // An external impulse skips the speed caps and distance checks, but the stop flag above
        // has already been decided.
        if (externalImpulse(player)) return;

        Vec3 motion = player.m_20184_();
        double horizontal = horizontalLength(motion);
        double x = motion.f_82479_;
        double z = motion.f_82481_;
        boolean changed = false;
        if (horizontal > limits.horizontalSpeed() && horizontal > 0.000001D) {
            double scale = limits.horizontalSpeed() / horizontal;
            x *= scale;
            z *= scale;
            changed = true;
            // Going more than 15% over the horizontal cap also asks the action to stop; a smaller
            // excess is only clamped.
            if (horizontal > limits.horizontalSpeed() * 1.15D) state.stopParCoolAction = true;
        }
        double y = motion.f_82480_;
        if (y > limits.upwardSpeed()) {
            if (y > limits.upwardSpeed() * 1.15D) state.stopParCoolAction = true;
            y = limits.upwardSpeed();
            changed = true;
        }
        if (changed) {
            player.m_20334_(x, y, z);
            player.f_19864_ = true;
        }
        // Horizontal distance from the point where the action started or last restarted.
        double travelled = horizontalLength(player.m_20182_().m_82546_(state.activeParCoolOrigin));
        if (travelled > limits.totalDistance()) {
            state.stopParCoolAction = true;
        }
        // Beyond 1.75 times the allowed distance, at least 4 guard ticks are armed so tick also
        // pulls back the position.
        if (travelled > limits.totalDistance() * 1.75D) {
            state.parcoolGuardTicks = Math.max(state.parcoolGuardTicks, 4);
        }
    }

    /**
     * Compares the current position with the previous tick's snapshot and pulls the player back if
     * a single tick moved too far. Horizontal excess is cut back along the same direction; upward
     * excess is clamped to the allowed rise.
     */
    private static void enforceBlockedParcoolEnvelope(ServerPlayer player, MovementState state) {
        if (externalImpulse(player)) return;

        Vec3 current = player.m_20182_();
        double deltaX = current.f_82479_ - state.position.f_82479_;
        double deltaZ = current.f_82481_ - state.position.f_82481_;
        double horizontal = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        double maxHorizontal = CompetitiveMovementRules.guardedDisplacementLimit(
                FenvanexZeroConfig.MOVEMENT_MAX_HORIZONTAL_DISPLACEMENT.get());
        double upward = current.f_82480_ - state.position.f_82480_;
        // The allowed rise is at least 1.05. For example, a cap of 0.42 gives 0.945, so 1.05 is
        // used.
        double maximumUpward = Math.max(1.05D, FenvanexZeroConfig.MOVEMENT_UPWARD_VELOCITY_CAP.get() * 2.25D);
        boolean horizontalViolation = horizontal > maxHorizontal && horizontal > 0.000001D;
        boolean upwardViolation = upward > maximumUpward;
        if (!horizontalViolation && !upwardViolation) return;

        double targetX = current.f_82479_;
        double targetZ = current.f_82481_;
        if (horizontalViolation) {
            double scale = maxHorizontal / horizontal;
            targetX = state.position.f_82479_ + deltaX * scale;
            targetZ = state.position.f_82481_ + deltaZ * scale;
        }
        double targetY = upwardViolation ? state.position.f_82480_ + maximumUpward : current.f_82480_;
        player.f_8906_.m_9780_(targetX, targetY, targetZ, player.m_146908_(), player.m_146909_(), RelativeMovement.f_263774_);
        player.f_19864_ = true;
    }

    /**
     * Any one of these five checks exempts the player from all limits for that tick or jump.
     */
    private static boolean specialMovement(ServerPlayer player) {
        return player.m_20159_()
                || player.m_21255_()
                || player.m_150110_().f_35935_
                || player.m_20069_()
                || player.m_20077_();
    }

    /**
     * An active window (until >= now) counts as an impulse. Otherwise the entry is dropped and the
     * two player checks decide.
     */
    private static boolean externalImpulse(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        long until = EXTERNAL_IMPULSE_UNTIL.getOrDefault(player.m_20148_(), Long.MIN_VALUE);
        if (until >= now) return true;
        EXTERNAL_IMPULSE_UNTIL.remove(player.m_20148_());
        return player.f_20916_ > 0 || player.m_21023_(MobEffects.f_19620_);
    }

    private static void applyFallModifier(ServerPlayer player, double multiplier) {
        AttributeInstance attribute = player.m_21051_(Attributes.f_22279_);
        if (attribute == null) return;
        AttributeModifier existing = attribute.m_22111_(FALL_SPEED_MODIFIER);
        // With MULTIPLY_TOTAL the attribute is scaled by 1 + amount. For example, a clamped
        // multiplier of 0.8 stores -0.2.
        double amount = CompetitiveMovementRules.clampMultiplier(multiplier) - 1.0D;
        // An identical amount is left alone; a different one is removed before adding, so only one
        // modifier with this id exists.
        if (existing != null && Math.abs(existing.m_22218_() - amount) < 0.000001D) return;
        if (existing != null) attribute.m_22120_(FALL_SPEED_MODIFIER);
        attribute.m_22118_(new AttributeModifier(
                FALL_SPEED_MODIFIER,
                FALL_SPEED_NAME,
                amount,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static void removeFallModifier(ServerPlayer player) {
        AttributeInstance attribute = player.m_21051_(Attributes.f_22279_);
        if (attribute != null && attribute.m_22111_(FALL_SPEED_MODIFIER) != null) {
            attribute.m_22120_(FALL_SPEED_MODIFIER);
        }
    }

    /**
     * Removes any fall modifier left over before replacing the state with a fresh baseline.
     */
    private static void initialize(ServerPlayer player, ResourceKey<Level> dimension) {
        removeFallModifier(player);
        STATES.put(player.m_20148_(), newState(player, dimension));
    }

    private static MovementState newState(ServerPlayer player, ResourceKey<Level> dimension) {
        MovementState state = new MovementState();
        state.grounded = player.m_20096_();
        // A player who starts on the ground counts as already one tick grounded.
        state.groundTicks = state.grounded ? 1 : 0;
        state.airbornePeakY = player.m_20186_();
        state.previousVelocity = player.m_20184_();
        state.groundVelocity = player.m_20096_() ? player.m_20184_() : Vec3.f_82478_;
        state.position = player.m_20182_();
        state.dimension = dimension;
        return state;
    }

    /**
     * Removes the movement state, the impulse window and the fall modifier, but not the
     * policy-sync timestamps.
     */
    private static void releaseMotion(ServerPlayer player) {
        STATES.remove(player.m_20148_());
        EXTERNAL_IMPULSE_UNTIL.remove(player.m_20148_());
        removeFallModifier(player);
    }

    /**
     * The mode id and type are trimmed and lowercased first; the id accepts one value and the type
     * accepts four.
     */
    private static boolean supportsSearchDestroy(MatchSession match) {
        if (match == null || match.mode() == null) return false;
        String id = safe(match.mode().id());
        String type = safe(match.mode().type());
        return id.equals("search_destroy")
                || type.equals("search_destroy")
                || type.equals("search_and_destroy")
                || type.equals("snd")
                || type.equals("bomb");
    }

    /**
     * Unit horizontal direction of primary, else of fallback, else the zero vector when both have
     * no horizontal length.
     */
    private static Vec3 horizontalDirection(Vec3 primary, Vec3 fallback) {
        double length = horizontalLength(primary);
        if (length > 0.000001D) return new Vec3(primary.f_82479_ / length, 0.0D, primary.f_82481_ / length);
        length = horizontalLength(fallback);
        if (length > 0.000001D) return new Vec3(fallback.f_82479_ / length, 0.0D, fallback.f_82481_ / length);
        return Vec3.f_82478_;
    }

    private static double horizontalLength(Vec3 value) {
        return Math.sqrt(value.f_82479_ * value.f_82479_ + value.f_82481_ * value.f_82481_);
    }

    /**
     * Null becomes empty; other values are trimmed and lowercased with a locale-independent rule.
     */
    private static String safe(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }

    private static final class MovementState {
        private boolean grounded;
        private int groundTicks;
        private double fatigue;
        /**
         * The fatigue captured at the last jump; it drives air steering and is zeroed on landing.
         */
        private double activeJumpFatigue;
        private double airbornePeakY;
        private double fallDistance;
        private int fallRecoveryTicks;
        private int fallRecoveryTotal;
        /**
         * Remaining ticks in which tick runs the guard envelope; it counts down once per eligible
         * tick.
         */
        private int parcoolGuardTicks;
        private String activeParCoolAction = "";
        private Vec3 activeParCoolOrigin = Vec3.f_82478_;
        private long activeParCoolStartTick = Long.MIN_VALUE;
        private long lastParCoolEventTick = Long.MIN_VALUE;
        private boolean stopParCoolAction;
        /**
         * Starts below any positive sequence, so the first accepted jump always differs.
         */
        private int lastJumpSequence = Integer.MIN_VALUE;
        private long lastJumpIntentTick = Long.MIN_VALUE;
        private Vec3 previousVelocity = Vec3.f_82478_;
        private Vec3 groundVelocity = Vec3.f_82478_;
        /**
         * End-of-tick position, used by the guard envelope as the previous-tick baseline.
         */
        private Vec3 position = Vec3.f_82478_;
        private ResourceKey<Level> dimension;
    }

    /**
     * Only static members are used; the class is never instantiated.
     */
    private CompetitiveMovementManager() {}
}
