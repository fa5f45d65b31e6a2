/*
 * Holds match participants in place during locked stages by remembering an anchor position per
 * player and pulling them back to it each tick. MatchMovementRules and a convoy technical pause
 * together decide whether to lock. The events class calls tick on every player tick and unlock on
 * logout, and clear empties all anchors.
 */
package com.fenvanex.zero.match;

import com.fenvanex.zero.mode.convoy.ConvoyManager;
import com.fenvanex.zero.mode.round.RoundPhase;
import com.fenvanex.zero.mode.round.RoundSavedData;
import com.fenvanex.zero.mode.round.RoundState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class MatchMovementLockManager {
    /**
     * Static map keyed by player id and shared by tick, unlock and clear.
     */
    private static final Map<UUID, LockAnchor> ANCHORS = new HashMap<>();

    public static void tick(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return;
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        java.util.Optional<com.fenvanex.zero.match.MatchMember> member = session == null
                ? java.util.Optional.empty()
                : session.member(player.m_20148_());
        // Anyone without a connected participant entry in the current session is released.
        if (session == null || !member.isPresent()
                || member.get().role() != com.fenvanex.zero.match.MatchRole.PARTICIPANT
                || !member.get().connected()) {
            unlock(player.m_20148_());
            return;
        }

        // Round state only counts when it belongs to this session's match id. Otherwise roundPhase
        // stays null, which the rules treat as locking during an active round-based match.
        RoundState round = session.mode().roundBased()
                ? RoundSavedData.get(player.m_20194_()).state()
                .filter(value -> value.matchId().equals(session.id()))
                .orElse(null)
                : null;
        RoundPhase roundPhase = round == null ? null : round.phase();
        // A technical pause locks non-spectators even when the phase rules would not.
        boolean technicalPause = !player.m_5833_()
                && ConvoyManager.get().technicalPauseActive(player.m_20194_(), session);
        if (!technicalPause && !MatchMovementRules.shouldLock(session.phase(), session.mode().roundBased(), roundPhase, player.m_5833_())) {
            unlock(player.m_20148_());
            return;
        }

        // The stage key changes whenever the match phase, round phase or pause flag changes, so
        // each new stage captures a fresh anchor. For example, a countdown with no round gives
        // id:countdown:none.
        String stage = session.id() + ":" + session.phase().commandName() + ":"
                + (roundPhase == null ? "none" : roundPhase.id())
                + (technicalPause ? ":convoy-recovery" : "");
        ResourceKey<Level> dimension = player.m_9236_().m_46472_();
        LockAnchor anchor = ANCHORS.get(player.m_20148_());
        if (anchor == null || !anchor.stage().equals(stage) || !anchor.dimension().equals(dimension)) {
            anchor = new LockAnchor(stage, dimension, player.m_20182_());
            ANCHORS.put(player.m_20148_(), anchor);
        }

        // Zero every axis, including vertical motion from an in-progress fall.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        // Drift under the small squared-distance threshold is tolerated, so the player is not sent
        // back on every tick.
        if (player.m_20182_().m_82557_(anchor.position()) > 0.0001D) {
            Vec3 position = anchor.position();
            player.f_8906_.m_9780_(position.f_82479_, position.f_82480_, position.f_82481_,
                    player.m_146908_(), player.m_146909_(), RelativeMovement.f_263774_);
        }
    }

    public static void unlock(UUID playerId) {
        if (playerId != null) ANCHORS.remove(playerId);
    }

    public static void clear() {
        ANCHORS.clear();
    }

    private record LockAnchor(String stage, ResourceKey<Level> dimension, Vec3 position) {}

    private MatchMovementLockManager() {}
}
