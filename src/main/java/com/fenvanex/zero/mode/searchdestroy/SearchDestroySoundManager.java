/*
 * Turns the movement and gunshots of living Search and Destroy participants into radar reveals for
 * enemy teams that can hear them. Each tick call compares every living participant with the
 * MotionState stored on the previous call, and from that detects jumps, landings and sustained
 * sprinting. gunshot handles a single shot. Both paths go through emit, which finds the enemy
 * teams with a living listener in range, shrinks the range when a listener's line of sight is
 * blocked, and asks SearchDestroyRadarManager to reveal the source to each such team. The only
 * state is the motion map, which is cleared whenever the match or the round is not ACTIVE.
 */
package com.fenvanex.zero.mode.searchdestroy;

import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.round.RoundManager;
import com.fenvanex.zero.mode.round.RoundPhase;
import com.fenvanex.zero.mode.round.RoundState;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class SearchDestroySoundManager {
    /**
     * Single shared instance. Every public method is synchronized on it, and that is what guards
     * the motion map.
     */
    private static final SearchDestroySoundManager INSTANCE = new SearchDestroySoundManager();

    /**
     * Movement memory from the previous tick call, keyed by player UUID. It holds entries only for
     * players who passed the filters in tick.
     */
    private final Map<UUID, MotionState> motion = new HashMap<>();

    public static SearchDestroySoundManager get() {
        return INSTANCE;
    }

    /**
     * Drops all motion memory, so each player's next tick call only records a baseline.
     */
    public synchronized void initialize() {
        motion.clear();
    }

    public synchronized void clear() {
        motion.clear();
    }

    public synchronized void tick(MinecraftServer server, MatchSession session) {
        RoundState round = RoundManager.get().state(server).orElse(null);
        // When the mode is unsupported, or the match or round is not ACTIVE, all memory is
        // forgotten so that the next active round starts fresh.
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE
                || round == null || round.phase() != RoundPhase.ACTIVE) {
            motion.clear();
            return;
        }
        long now = server.m_129783_().m_46467_();
        // Collects every player updated during this call. Afterwards, entries for players who
        // died, left the roster or were skipped are removed, so a returning player starts again
        // from a baseline.
        Set<UUID> tracked = new LinkedHashSet<>();
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT || !round.alive().contains(member.playerId())) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null || player.m_5833_()) {
                continue;
            }
            tracked.add(member.playerId());
            updateMotion(server, session, round, player, now);
        }
        motion.keySet().removeIf(uuid -> !tracked.contains(uuid));
    }

    /**
     * Ignored unless the shooter is alive in an active round of a supported mode. Suppression
     * picks between two configured radii. The Surface argument has no effect, because
     * effectiveRadius ignores surface for GUNSHOT.
     */
    public synchronized void gunshot(ServerPlayer shooter, ItemStack gun, String gunId) {
        if (shooter == null || shooter.m_20194_() == null) {
            return;
        }
        MinecraftServer server = shooter.m_20194_();
        MatchSession session = MatchManager.get().session(server).orElse(null);
        RoundState round = RoundManager.get().state(server).orElse(null);
        if (!activeSource(session, round, shooter)) {
            return;
        }
        // Empty text when the stack is null or has no tag, so suppression then rests on the gun id
        // alone.
        String nbt = gun == null || !gun.m_41782_() || gun.m_41783_() == null ? "" : gun.m_41783_().toString();
        boolean suppressed = SoundIntelRules.looksSuppressed(gunId, nbt);
        double radius = suppressed
                ? FenvanexZeroConfig.SOUND_SUPPRESSED_GUNSHOT_RADIUS.get()
                : FenvanexZeroConfig.SOUND_GUNSHOT_RADIUS.get();
        emit(server, session, round, shooter, SoundIntelRules.NoiseType.GUNSHOT,
                SoundIntelRules.Surface.DEFAULT, radius, FenvanexZeroConfig.BOMB_RADAR_SHOT_REVEAL_TICKS.get());
    }

    /**
     * Emits at most one of jump or landing, plus possibly one sprint noise, and then stores the
     * new state for the next call.
     */
    private void updateMotion(MinecraftServer server,
                              MatchSession session,
                              RoundState round,
                              ServerPlayer player,
                              long now) {
        boolean grounded = player.m_20096_();
        Vec3 delta = player.m_20184_();
        MotionState previous = motion.get(player.m_20148_());
        // First sight only records a baseline with lastStepTick set to now. No sound is made, and
        // the first sprint noise waits at least one footstep interval.
        if (previous == null) {
            motion.put(player.m_20148_(), new MotionState(grounded, player.m_20186_(), 0, now));
            return;
        }

        SoundIntelRules.Surface surface = surface(player);
        // A jump needs a grounded-to-airborne change with an f_82480_ delta above 0.04. Stepping
        // off a ledge fails this check, but it still produces a landing later.
        if (previous.grounded() && !grounded && delta.f_82480_ > 0.04) {
            emit(server, session, round, player, SoundIntelRules.NoiseType.JUMP, surface,
                    FenvanexZeroConfig.SOUND_JUMP_RADIUS.get(), 8);
        } else if (!previous.grounded() && grounded) {
            // Fall height is the airborne peak minus the current height, and the radius grows by
            // fall/12 up to +80%. For example, a 6 block fall gives 1.5x, and any fall from 9.6
            // blocks up gives 1.8x.
            double fall = Math.max(0.0, previous.airbornePeakY() - player.m_20186_());
            double radius = FenvanexZeroConfig.SOUND_LANDING_RADIUS.get() * (1.0 + Math.min(0.80, fall / 12.0));
            emit(server, session, round, player, SoundIntelRules.NoiseType.LANDING, surface, radius, 10);
        }

        // Sprinting needs grounded true, m_20142_ true, m_6047_ false, and the squared sum of the
        // other two delta components above 0.0025, which means their combined magnitude is above
        // 0.05.
        boolean sprinting = grounded
                && player.m_20142_()
                && !player.m_6047_()
                && (delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_) > 0.0025;
        // Counts consecutive sprinting calls. Any non-sprinting call resets it to 0.
        int sprintTicks = sprinting ? previous.sprintTicks() + 1 : 0;
        long lastStep = previous.lastStepTick();
        int grace = FenvanexZeroConfig.BOMB_RADAR_SPRINT_GRACE_TICKS.get();
        int interval = FenvanexZeroConfig.SOUND_FOOTSTEP_INTERVAL_TICKS.get();
        // Example: with grace 10 and interval 8, the first noise comes on the 10th consecutive
        // sprinting call if 8 ticks have passed since lastStep, and then at most once every 8
        // ticks. lastStep survives non-sprinting calls, so the interval also spans breaks in the
        // sprint.
        if (sprinting && sprintTicks >= grace && now - lastStep >= interval) {
            emit(server, session, round, player, SoundIntelRules.NoiseType.SPRINT, surface,
                    FenvanexZeroConfig.SOUND_SPRINT_RADIUS.get(), 8);
            lastStep = now;
        }
        // On the ground the peak resets to the current height. In the air it keeps the highest
        // height seen, which the landing branch reads.
        double peak = grounded ? player.m_20186_() : Math.max(previous.airbornePeakY(), player.m_20186_());
        motion.put(player.m_20148_(), new MotionState(grounded, peak, sprintTicks, lastStep));
    }

    /**
     * Recipient teams are collected in a set, so each team is revealed once per noise however many
     * of its members hear it. exactTicks goes to the radar unchanged.
     */
    private void emit(MinecraftServer server,
                      MatchSession session,
                      RoundState round,
                      ServerPlayer source,
                      SoundIntelRules.NoiseType type,
                      SoundIntelRules.Surface surface,
                      double baseRadius,
                      int exactTicks) {
        MatchMember sourceMember = session.member(source.m_20148_()).orElse(null);
        // Sources missing from the session or on a non-playable team make no noise.
        if (sourceMember == null || !sourceMember.team().playable()) {
            return;
        }
        double radius = SoundIntelRules.effectiveRadius(baseRadius, type, surface);
        Set<MatchTeam> recipients = new LinkedHashSet<>();
        for (MatchMember candidate : session.roster()) {
            // Only living participants of other playable teams can hear.
            if (candidate.role() != MatchRole.PARTICIPANT
                    || !candidate.team().playable()
                    || candidate.team() == sourceMember.team()
                    || !round.alive().contains(candidate.playerId())) {
                continue;
            }
            ServerPlayer listener = server.m_6846_().m_11259_(candidate.playerId());
            // Listeners in another level are skipped, as are those for whom m_5833_ is true.
            if (listener == null || listener.m_5833_() || listener.m_9236_() != source.m_9236_()) {
                continue;
            }
            double distance = Math.sqrt(listener.m_20280_(source));
            boolean occluded = occluded(listener, source);
            if (SoundIntelRules.audible(distance, radius, occluded,
                    FenvanexZeroConfig.SOUND_OCCLUSION_MULTIPLIER.get())) {
                recipients.add(candidate.team());
            }
        }
        for (MatchTeam recipient : recipients) {
            SearchDestroyRadarManager.get().revealForTeam(source, recipient, exactTicks);
        }
    }

    /**
     * Casts a block-collider ray, ignoring fluids, from listener to source. Different levels count
     * as blocked. A block hit counts only when m_82557_ from the hit point to the target exceeds
     * 1.0, so a block struck right at the source does not block.
     */
    private boolean occluded(ServerPlayer listener, ServerPlayer source) {
        ServerLevel level = listener.m_284548_();
        if (source.m_9236_() != level) {
            return true;
        }
        Vec3 target = source.m_146892_();
        HitResult result = level.m_45547_(new ClipContext(
                listener.m_146892_(),
                target,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                listener
        ));
        return result.m_6662_() != HitResult.Type.MISS
                && result.m_82450_().m_82557_(target) > 1.0;
    }

    /**
     * Classifies the block below the player's position. A non-empty fluid state there means WATER,
     * and an unregistered block gives an empty id and so DEFAULT.
     */
    private SoundIntelRules.Surface surface(ServerPlayer player) {
        BlockPos below = player.m_20183_().m_7495_();
        BlockState state = player.m_9236_().m_8055_(below);
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return SoundIntelRules.classifySurface(id == null ? "" : id.toString(), !state.m_60819_().m_76178_());
    }

    private boolean activeSource(MatchSession session, RoundState round, ServerPlayer source) {
        return supports(session)
                && session.phase() == MatchPhase.ACTIVE
                && round != null
                && round.phase() == RoundPhase.ACTIVE
                && round.alive().contains(source.m_20148_())
                && !source.m_5833_();
    }

    /**
     * The mode matches when its id is search_destroy or its type is one of four aliases, compared
     * in lower case. A null session or mode is unsupported.
     */
    private boolean supports(MatchSession session) {
        if (session == null || session.mode() == null) {
            return false;
        }
        String id = session.mode().id() == null ? "" : session.mode().id().toLowerCase(Locale.ROOT);
        String type = session.mode().type() == null ? "" : session.mode().type().toLowerCase(Locale.ROOT);
        return id.equals("search_destroy")
                || type.equals("search_destroy")
                || type.equals("search_and_destroy")
                || type.equals("snd")
                || type.equals("bomb");
    }

    private SearchDestroySoundManager() {
    }

    /**
     * grounded and airbornePeakY feed jump and landing detection. lastStepTick is the game time of
     * the last sprint noise, or of first tracking.
     */
    private record MotionState(boolean grounded, double airbornePeakY, int sprintTicks, long lastStepTick) {
    }
}
