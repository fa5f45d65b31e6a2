/*
 * Runs a client-side jump fatigue model for the local player during an active search_destroy round
 * while alive. beginTick records the grounded flag and velocity, onJump (from the jump event or
 * detected in endTick) damps repeated jumps by the current fatigue and sends a numbered jump
 * intent, and endTick recovers fatigue and limits air steering after a repeated jump.
 * acceptServerState overwrites local fatigue with server values. Whenever the player leaves the
 * allowed state, the per-tick state resets.
 */
package com.fenvanex.zero.client.movement;

import com.fenvanex.zero.client.EffectiveClientConfig;
import com.fenvanex.zero.client.hud.ClientHudState;
import com.fenvanex.zero.hud.HudSnapshot;
import com.fenvanex.zero.movement.CompetitiveMovementRules;
import com.fenvanex.zero.network.FenvanexZeroNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

public final class ClientJumpEngine {
    /**
     * Ten straight grounded ticks clear fatigue fully, on top of the gradual ground recovery.
     */
    private static final int FULL_RESET_GROUND_TICKS = 10;
    /**
     * fatigue is the current level; activeJumpFatigue is the level at the last jump, kept while
     * airborne to scale air steering and zeroed on landing.
     */
    private static double fatigue;
    private static double activeJumpFatigue;
    /**
     * Velocity read in beginTick, the reference speed that repeated jumps and air steering may not
     * exceed.
     */
    private static Vec3 velocityAtTickStart = Vec3.f_82478_;
    private static boolean activeLastTick;
    private static boolean groundedAtTickStart;
    /**
     * Stops one jump being handled twice in a tick, since both the jump event and the endTick
     * check call onJump.
     */
    private static boolean jumpHandledThisTick;
    private static int groundedTicks;
    /**
     * nextSequence numbers jump intents sent to the server; lastAcknowledgedSequence is the
     * highest sequence accepted back.
     */
    private static int nextSequence;
    private static int lastAcknowledgedSequence;

    public static void beginTick(Minecraft minecraft) {
        LocalPlayer player = minecraft == null ? null : minecraft.f_91074_;
        if (player == null || !active(player)) {
            reset();
            return;
        }
        activeLastTick = true;
        groundedAtTickStart = player.m_20096_();
        jumpHandledThisTick = false;
        velocityAtTickStart = player.m_20184_();
    }

    public static void endTick(Minecraft minecraft) {
        LocalPlayer player = minecraft == null ? null : minecraft.f_91074_;
        if (player == null || !active(player)) {
            reset();
            return;
        }
        // If beginTick ran while inactive there are no start values, so the current grounded flag
        // and velocity are taken as them.
        if (!activeLastTick) {
            groundedAtTickStart = player.m_20096_();
            velocityAtTickStart = player.m_20184_();
        }
        // Catch jumps that left the ground without a jump event this tick
        if (!jumpHandledThisTick && groundedAtTickStart && !player.m_20096_()
                && player.m_20184_().f_82480_ > 0.05 && player.f_20916_ <= 0) onJump(player);
        if (player.m_20096_()) {
            groundedTicks++;
            // On the ground fatigue recovers at the configured rate each tick and air-steering
            // limits end.
            fatigue = CompetitiveMovementRules.recoverOnGround(fatigue, EffectiveClientConfig.jumpFatigueGroundRecovery());
            activeJumpFatigue = 0.0D;
            // groundedTicks restarts on each jump or airborne tick, so ten grounded ticks in a row
            // are needed to clear fatigue.
            if (groundedTicks >= FULL_RESET_GROUND_TICKS) fatigue = 0.0D;
        } else {
            groundedTicks = 0;
            // In the air fatigue recovers at the air rate, and steering is limited only if the
            // last jump counted as repeated.
            fatigue = CompetitiveMovementRules.recoverInAir(fatigue, EffectiveClientConfig.jumpFatigueAirRecovery());
            applyRepeatAirControl(player);
        }
        activeLastTick = true;
    }

    public static void onJump(LocalPlayer player) {
        if (player == null || !active(player) || jumpHandledThisTick) return;
        jumpHandledThisTick = true;
        // Fatigue is clamped first, so the repeat checks and the next fatigue start from an
        // in-range value.
        double fatigueAtJump = CompetitiveMovementRules.clampFatigue(fatigue);
        Vec3 movement = player.m_20184_();
        // A repeated jump caps horizontal speed at the tick-start speed times the retention
        // factor; start 0.4 with retention 0.75 gives 0.3, so a current 0.5 drops to 0.3 while 0.2
        // stays.
        if (CompetitiveMovementRules.repeatedJump(fatigueAtJump)) {
            double retainedSpeed = horizontalLength(velocityAtTickStart)
                    * CompetitiveMovementRules.repeatHorizontalRetention(fatigueAtJump);
            double currentSpeed = horizontalLength(movement);
            double targetSpeed = Math.min(currentSpeed, retainedSpeed);
            // Direction follows the current movement, falling back to the tick-start direction
            // when current horizontal speed is near zero.
            Vec3 direction = horizontalDirection(movement, velocityAtTickStart);
            // Only upward velocity is scaled; zero or downward vertical speed passes through
            // unchanged.
            double vertical = movement.f_82480_ > 0.0D
                    ? movement.f_82480_ * CompetitiveMovementRules.repeatVerticalFactor(fatigueAtJump)
                    : movement.f_82480_;
            player.m_20334_(direction.f_82479_ * targetSpeed, vertical, direction.f_82481_ * targetSpeed);
        }
        fatigue = CompetitiveMovementRules.fatigueAfterJump(fatigueAtJump, EffectiveClientConfig.jumpFatiguePerJump());
        activeJumpFatigue = fatigueAtJump;
        groundedTicks = 0;
        // At Integer.MAX_VALUE the sequence wraps to 1 and the acknowledged mark drops to 0, so
        // replies after the wrap are still accepted.
        if (nextSequence == Integer.MAX_VALUE) {
            nextSequence = 1;
            lastAcknowledgedSequence = 0;
        } else nextSequence++;
        FenvanexZeroNetwork.sendJumpIntent(nextSequence);
    }

    public static void acceptServerState(int sequence, double serverFatigue, double serverActiveJumpFatigue) {
        // Sequences of 0 or below, or older than the last acknowledged, are ignored; an equal
        // sequence is applied again.
        if (sequence <= 0 || sequence < lastAcknowledgedSequence) return;
        lastAcknowledgedSequence = sequence;
        fatigue = CompetitiveMovementRules.clampFatigue(serverFatigue);
        activeJumpFatigue = CompetitiveMovementRules.clampFatigue(serverActiveJumpFatigue);
    }

    public static double fatigue() {
        return fatigue;
    }

    private static void applyRepeatAirControl(LocalPlayer player) {
        if (!CompetitiveMovementRules.repeatedJump(activeJumpFatigue)) return;
        Vec3 current = player.m_20184_();
        double previousSpeed = horizontalLength(velocityAtTickStart);
        double steering = CompetitiveMovementRules.repeatAirSteeringFactor(activeJumpFatigue);
        // Only a fraction of this tick's horizontal change is kept: steering 0.5 moves x from 0.2
        // toward 0.4 only to 0.3.
        double x = velocityAtTickStart.f_82479_ + (current.f_82479_ - velocityAtTickStart.f_82479_) * steering;
        double z = velocityAtTickStart.f_82481_ + (current.f_82481_ - velocityAtTickStart.f_82481_) * steering;
        double blendedSpeed = Math.sqrt(x * x + z * z);
        // A blended speed above the tick-start speed is scaled back to it, so steering can turn
        // but not speed up; near-zero speeds are left alone.
        if (blendedSpeed > previousSpeed && blendedSpeed > 1.0E-6D) {
            double scale = previousSpeed / blendedSpeed;
            x *= scale;
            z *= scale;
        }
        player.m_20334_(x, current.f_82480_, z);
    }

    private static Vec3 horizontalDirection(Vec3 preferred, Vec3 fallback) {
        double length = horizontalLength(preferred);
        if (length > 1.0E-6D) return new Vec3(preferred.f_82479_ / length, 0.0D, preferred.f_82481_ / length);
        length = horizontalLength(fallback);
        if (length > 1.0E-6D) return new Vec3(fallback.f_82479_ / length, 0.0D, fallback.f_82481_ / length);
        return Vec3.f_82478_;
    }

    private static boolean active(LocalPlayer player) {
        if (!EffectiveClientConfig.competitiveJumpEngineEnabled()) return false;
        // These player flags turn the engine off, as does a hidden or spectator snapshot, a
        // runtime other than search_destroy, a phase or mode state other than active, or a life
        // state other than alive.
        if (player.m_20159_() || player.m_21255_() || player.m_150110_().f_35935_
                || player.m_20069_() || player.m_20077_()) return false;
        HudSnapshot snapshot = ClientHudState.snapshot();
        if (snapshot == null || !snapshot.visible() || snapshot.spectator()) return false;
        if (!"search_destroy".equals(snapshot.modeHud().runtimeId())) return false;
        if (!"active".equals(snapshot.phase()) || !"active".equals(snapshot.modeHud().stateId())) return false;
        return "alive".equals(snapshot.lifeState());
    }

    private static double horizontalLength(Vec3 value) {
        return Math.sqrt(value.f_82479_ * value.f_82479_ + value.f_82481_ * value.f_82481_);
    }

    /**
     * Unlike reset, also zeroes both sequence counters.
     */
    public static void clear() {
        reset();
        nextSequence = 0;
        lastAcknowledgedSequence = 0;
    }

    /**
     * Leaves the sequence counters alone, so numbering continues after the engine becomes active
     * again.
     */
    private static void reset() {
        fatigue = 0.0D;
        activeJumpFatigue = 0.0D;
        velocityAtTickStart = Vec3.f_82478_;
        activeLastTick = false;
        groundedAtTickStart = false;
        jumpHandledThisTick = false;
        groundedTicks = 0;
    }

    private ClientJumpEngine() {
    }
}
