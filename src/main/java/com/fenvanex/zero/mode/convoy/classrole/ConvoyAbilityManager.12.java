package com.fenvanex.zero.mode.convoy.classrole;

import com.fenvanex.zero.combat.CombatManager;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.spawn.SpawnManager;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds per-server state for convoy class abilities. Every "until" value is a level game time in
 * ticks, and an effect counts as active only while that value is strictly greater than the current
 * time.
 */
public final class ConvoyAbilityManager {
    private final Map<String, Long> cooldownUntil = new HashMap<>();
    private final Map<UUID, DisguiseSnapshot> disguises = new HashMap<>();
    private final Map<UUID, Long> revealBlockedUntil = new HashMap<>();
    private final Map<RevealKey, Long> revealUntil = new HashMap<>();
    private final Map<UUID, Long> scoutStealthUntil = new HashMap<>();
    /**
     * Stores the last hidden/ghost sets sent to each viewer, so syncScoutStealth can skip
     * resending an identical payload. clearScoutStealth clears it together with the scout stealth
     * entries.
     */
    private final Map<UUID, ScoutStealthPayload> lastScoutStealthPayload = new HashMap<>();

    private record PlacedCharge(
            UUID matchId,
            UUID ownerId,
            MatchTeam team,
            String dimension,
            BlockPos position,
            DemolitionChargeType type,
            Direction facing
    ) {
    }

    private record ScoutStealthPayload(Set<UUID> hidden, Set<UUID> ghost) {
        /**
         * A null set becomes empty and both sets are copied as immutable, so equals compares
         * contents only. The duplicate check in syncScoutStealth relies on this.
         */
        private ScoutStealthPayload {
            hidden = hidden == null ? Set.of() : Set.copyOf(hidden);
            ghost = ghost == null ? Set.of() : Set.copyOf(ghost);
        }
    }

    /**
     * Damages, pushes and records hits on living entities around a placed charge, then damages
     * engineer structures. A null charge type is treated as BLAST.
     */
    private void explodeCharge(
            ServerLevel level,
            ServerPlayer owner,
            MatchSession session,
            MatchMember ownerMember,
            PlacedCharge charge
    ) {
        Vec3 center = Vec3.m_82512_(charge.position());
        DemolitionChargeType type = charge.type() == null ? DemolitionChargeType.BLAST : charge.type();
        level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        if (type == DemolitionChargeType.BREACH) {
            Vec3 direction = directionVector(charge.facing());
            // For a breach charge, seven puffs are placed along the facing direction at 0.75
            // spacing, so the trail reaches 5.25 blocks from the center.
            for (int step = 1; step <= 7; step++) {
                Vec3 particle = center.m_82549_(direction.m_82490_(step * 0.75));
                level.m_8767_(ParticleTypes.f_123797_, particle.f_82479_, particle.f_82480_, particle.f_82481_, 5, 0.35, 0.35, 0.35, 0.04);
            }
        }
        level.m_6263_(
                null,
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                SoundEvents.f_11913_,
                SoundSource.PLAYERS,
                type == DemolitionChargeType.BREACH ? 1.45F : 1.25F,
                type == DemolitionChargeType.BREACH ? 1.15F : 0.92F
        );
        double radius = type == DemolitionChargeType.BREACH ? 7.0 : 4.5;
        Vec3 facing = directionVector(charge.facing());
        // The query box is a cube of side 2 * radius, so entities in its corners can be farther
        // away than the radius. Their knockback force is clamped to zero below.
        AABB area = new AABB(center, center).m_82400_(radius);
        for (LivingEntity target : level.m_45976_(LivingEntity.class, area)) {
            // Skips the owner, dead entities, and players who are not enemies or whose damage is
            // blocked by SpawnManager. Non-player living entities get no team check.
            if (target == owner || !target.m_6084_() || target instanceof ServerPlayer other && (!enemy(session, ownerMember, other) || SpawnManager.get().damageBlocked(other))) {
                continue;
            }
            Vec3 targetCenter = target.m_20191_().m_82399_();
            Vec3 delta = targetCenter.m_82546_(center);
            double distance = delta.m_82553_();
            // The dot value is the cosine between the facing direction and the direction to the
            // target. A target within 0.01 of the center is treated as straight ahead, so the code
            // never divides by a near-zero distance.
            double dot = distance <= 0.01 ? 1.0 : facing.m_82526_(delta.m_82490_(1.0 / distance));
            float damage = type == DemolitionChargeType.BREACH
                    ? ConvoyAbilityRules.demolitionBreachDamage(distance, dot)
                    : ConvoyAbilityRules.demolitionDamage(distance);
            // When damage is zero or the hit is rejected, the target gets no hit record and no
            // knockback.
            if (damage <= 0.0F || !target.m_6469_(level.m_269111_().m_269075_(owner), damage)) {
                continue;
            }
            CombatManager.get().recordHit(owner, target, damage, false, type == DemolitionChargeType.BREACH ? "lozariszero:breach_charge" : "lozariszero:demolition_charge");
            // A breach charge pushes along its facing direction, a blast pushes away from the
            // center. The 0.25 length floor keeps a tiny delta from producing a huge push.
            Vec3 push = type == DemolitionChargeType.BREACH ? facing : delta;
            double length = Math.max(0.25, push.m_82553_());
            // Example for a blast at distance 2.25 with radius 4.5: force = 0.5 * 0.85 = 0.425,
            // and the upward push is 0.18 + 0.136 = 0.316.
            double force = Math.max(0.0, 1.0 - distance / radius) * (type == DemolitionChargeType.BREACH ? 1.1 : 0.85);
            target.m_5997_(push.f_82479_ / length * force, 0.18 + force * 0.32, push.f_82481_ / length * force);
        }
        // Structures are damaged even when no entity was hit. The dimension is passed as its id
        // string.
        damageEngineerStructuresFromCharge(
                owner.m_20194_(),
                owner,
                ownerMember.team(),
                level.m_46472_().m_135782_().toString(),
                center,
                type,
                facing
        );
    }

    private boolean enemy(MatchSession session, MatchMember ownerMember, ServerPlayer other) {
        MatchMember target = session.member(other.m_20148_()).orElse(null);
        // An enemy must be a session participant, both teams must be playable, and the teams must
        // differ. Players who are not session members are never enemies.
        return target != null && target.role() == MatchRole.PARTICIPANT && ownerMember.team().playable() && target.team().playable() && ownerMember.team() != target.team();
    }

    /**
     * A block hit within 0.75 of the end point still counts as visible, so a target standing
     * against a block is not hidden by it.
     */
    private boolean visibleFromPoint(ServerLevel level, Entity source, Vec3 start, Vec3 end) {
        HitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82554_(end) <= 0.75;
    }

    /**
     * Picks the connected, living teammate in the same level within range and a cone of dot >=
     * 0.72 (about 44 degrees), with line of sight. Returns null if none qualifies.
     */
    private ServerPlayer aimedAlly(MinecraftServer server, MatchSession session, MatchMember member, ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_();
        Vec3 view = player.m_20252_(1.0F).m_82541_();
        ServerPlayer best = null;
        double bestScore = Double.MAX_VALUE;
        for (MatchMember candidate : session.roster()) {
            if (candidate.playerId().equals(player.m_20148_()) || candidate.role() != MatchRole.PARTICIPANT || candidate.team() != member.team() || !candidate.connected()) {
                continue;
            }
            ServerPlayer other = server.m_6846_().m_11259_(candidate.playerId());
            if (other == null || other.m_5833_() || !other.m_6084_() || other.m_9236_() != player.m_9236_()) {
                continue;
            }
            Vec3 target = other.m_146892_().m_82546_(eye);
            double distance = target.m_82553_();
            if (distance > range || distance < 0.01) {
                continue;
            }
            double dot = view.m_82526_(target.m_82490_(1.0 / distance));
            if (dot < 0.72 || !player.m_142582_(other)) {
                continue;
            }
            // Lower scores win. Example: an ally at 6 blocks with dot 0.9 scores 6.8, which beats
            // an ally at 5 blocks with dot 0.75, who scores 7.0.
            double score = distance + (1.0 - dot) * 8.0;
            if (score < bestScore) {
                bestScore = score;
                best = other;
            }
        }
        return best;
    }

    /**
     * Same as aimedAlly, but the cone is tighter (dot >= 0.82, about 35 degrees), the angle
     * penalty is heavier, and the candidate's team must be playable.
     */
    private ServerPlayer aimedEnemy(MinecraftServer server, MatchSession session, MatchMember member, ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_();
        Vec3 view = player.m_20252_(1.0F).m_82541_();
        ServerPlayer best = null;
        double bestScore = Double.MAX_VALUE;
        for (MatchMember candidate : session.roster()) {
            if (candidate.playerId().equals(player.m_20148_()) || candidate.role() != MatchRole.PARTICIPANT || candidate.team() == member.team() || !candidate.team().playable() || !candidate.connected()) {
                continue;
            }
            ServerPlayer other = server.m_6846_().m_11259_(candidate.playerId());
            if (other == null || other.m_5833_() || !other.m_6084_() || other.m_9236_() != player.m_9236_()) {
                continue;
            }
            Vec3 target = other.m_146892_().m_82546_(eye);
            double distance = target.m_82553_();
            if (distance > range || distance < 0.01) {
                continue;
            }
            double dot = view.m_82526_(target.m_82490_(1.0 / distance));
            if (dot < 0.82 || !player.m_142582_(other)) {
                continue;
            }
            double score = distance + (1.0 - dot) * 10.0;
            if (score < bestScore) {
                bestScore = score;
                best = other;
            }
        }
        return best;
    }

    /**
     * Drops stealth entries that expired or whose scout is no longer a live, connected participant
     * with the scout class. It iterates over a copy because entries are removed during the loop,
     * and sends one sync afterwards only if something was removed.
     */
    private void tickScoutStealth(MinecraftServer server, MatchSession session, long time) {
        boolean changed = false;
        for (UUID playerId : List.copyOf(scoutStealthUntil.keySet())) {
            ServerPlayer scout = server.m_6846_().m_11259_(playerId);
            MatchMember member = session.member(playerId).orElse(null);
            long until = scoutStealthUntil.getOrDefault(playerId, 0L);
            if (until > time
                    && scout != null
                    && member != null
                    && member.role() == MatchRole.PARTICIPANT
                    && member.connected()
                    && member.team().playable()
                    && scout.m_6084_()
                    && !scout.m_5833_()
                    && "scout".equals(selectedClassId(server, playerId))) {
                continue;
            }
            scoutStealthUntil.remove(playerId);
            changed = true;
            if (scout != null && until > 0L) {
                scout.m_284548_().m_8767_(
                        ParticleTypes.f_123759_,
                        scout.m_20185_(),
                        scout.m_20186_() + 0.9,
                        scout.m_20189_(),
                        10,
                        0.25,
                        0.4,
                        0.25,
                        0.02
                );
            }
        }
        if (changed) {
            syncScoutStealth(server, session, time);
        }
    }

    private boolean isScoutStealthed(ServerPlayer player) {
        return player != null && scoutStealthUntil.getOrDefault(player.m_20148_(), 0L) > player.m_284548_().m_46467_();
    }

    /**
     * Does nothing unless an entry was actually removed, so calling it on a player who is not
     * stealthed plays no effects and sends nothing. The message is optional.
     */
    private void breakScoutStealth(ServerPlayer player, String message) {
        if (player == null || scoutStealthUntil.remove(player.m_20148_()) == null) {
            return;
        }
        player.m_284548_().m_8767_(
                ParticleTypes.f_123759_,
                player.m_20185_(),
                player.m_20186_() + 0.9,
                player.m_20189_(),
                14,
                0.3,
                0.45,
                0.3,
                0.025
        );
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.45F, 0.75F);
        if (message != null && !message.isBlank()) {
            PlayerNotificationService.actionBar(player, "convoy_scout_stealth_break", 40, 45, message);
        }
        MinecraftServer server = player.m_20194_();
        MatchSession session = server == null ? null : MatchManager.get().session(server).orElse(null);
        if (server != null && session != null) {
            syncScoutStealth(server, session, player.m_284548_().m_46467_());
        }
    }

    /**
     * Sends empty lists to every viewer who was sent a payload, so their clients stop hiding
     * scouts. It then forgets those payloads so the next sync sends in full. Viewers who are
     * offline get nothing.
     */
    private void clearScoutStealth(MinecraftServer server) {
        scoutStealthUntil.clear();
        for (UUID viewerId : List.copyOf(lastScoutStealthPayload.keySet())) {
            ServerPlayer viewer = server.m_6846_().m_11259_(viewerId);
            if (viewer != null) {
                FenvanexZeroNetwork.sendConvoyScoutStealth(viewer, List.of(), List.of());
            }
        }
        lastScoutStealthPayload.clear();
    }

    /**
     * Builds the hidden and ghost sets for each connected viewer. Viewers who are not live
     * participants on a playable team get empty sets, so they see every scout. Entries that have
     * expired but are not yet removed are still passed, with the active flag false.
     */
    private void syncScoutStealth(MinecraftServer server, MatchSession session, long time) {
        if (server == null || session == null) {
            return;
        }
        for (MatchMember viewerMember : session.roster()) {
            if (!viewerMember.connected()) {
                continue;
            }
            ServerPlayer viewer = server.m_6846_().m_11259_(viewerMember.playerId());
            if (viewer == null) {
                continue;
            }
            Set<UUID> hidden = new HashSet<>();
            Set<UUID> ghost = new HashSet<>();
            boolean viewerParticipant = viewerMember.role() == MatchRole.PARTICIPANT
                    && viewerMember.team().playable()
                    && viewer.m_6084_()
                    && !viewer.m_5833_();
            if (viewerParticipant) {
                for (Map.Entry<UUID, Long> entry : scoutStealthUntil.entrySet()) {
                    MatchMember targetMember = session.member(entry.getKey()).orElse(null);
                    ServerPlayer target = server.m_6846_().m_11259_(entry.getKey());
                    boolean targetParticipant = targetMember != null
                            && target != null
                            && targetMember.role() == MatchRole.PARTICIPANT
                            && targetMember.connected()
                            && targetMember.team().playable()
                            && target.m_6084_()
                            && !target.m_5833_();
                    boolean samePlayer = entry.getKey().equals(viewer.m_20148_());
                    boolean sameTeam = targetMember != null && targetMember.team() == viewerMember.team();
                    // Reveals are keyed by the viewer's team, so a reveal applies to every member
                    // of that team.
                    boolean revealedToViewer = revealUntil.getOrDefault(new RevealKey(viewerMember.team(), entry.getKey()), 0L) > time;
                    ConvoyScoutStealthRules.ViewerState state = ConvoyScoutStealthRules.viewerState(
                            entry.getValue() > time,
                            viewerParticipant,
                            targetParticipant,
                            samePlayer,
                            sameTeam,
                            revealedToViewer
                    );
                    if (state == ConvoyScoutStealthRules.ViewerState.HIDDEN) {
                        hidden.add(entry.getKey());
                    } else if (state == ConvoyScoutStealthRules.ViewerState.GHOST) {
                        ghost.add(entry.getKey());
                    }
                }
            }
            ScoutStealthPayload desired = new ScoutStealthPayload(Set.copyOf(hidden), Set.copyOf(ghost));
            ScoutStealthPayload previous = lastScoutStealthPayload.get(viewer.m_20148_());
            if (desired.equals(previous)) {
                continue;
            }
            // Sorting by string gives a stable order on the wire for the same set.
            List<UUID> orderedHidden = hidden.stream().sorted(Comparator.comparing(UUID::toString)).toList();
            List<UUID> orderedGhost = ghost.stream().sorted(Comparator.comparing(UUID::toString)).toList();
            FenvanexZeroNetwork.sendConvoyScoutStealth(viewer, orderedHidden, orderedGhost);
            lastScoutStealthPayload.put(viewer.m_20148_(), desired);
        }
    }

    /**
     * When the saboteur is offline, only the map entry is removed, with no effects or sync. When
     * the source of the stolen look has left, the disguise breaks with no lockout and no reveal,
     * because revealTicks is 0.
     */
    private void tickDisguises(MinecraftServer server, MatchSession session, long time) {
        for (UUID playerId : List.copyOf(disguises.keySet())) {
            ServerPlayer saboteur = server.m_6846_().m_11259_(playerId);
            MatchMember member = session.member(playerId).orElse(null);
            if (saboteur == null || member == null || member.role() != MatchRole.PARTICIPANT || !member.connected() || !member.team().playable() || !saboteur.m_6084_() || saboteur.m_5833_() || !"saboteur".equals(selectedClassId(server, playerId))) {
                if (saboteur != null) {
                    clearDisguise(saboteur, false);
                } else {
                    if (disguises.remove(playerId) != null) {
                        markDisguiseChanged();
                    }
                }
                continue;
            }
            DisguiseSnapshot snapshot = disguises.get(playerId);
            if (snapshot != null && server.m_6846_().m_11259_(snapshot.sourceId()) == null) {
                breakDisguise(saboteur, "§cИгрок, чей облик был украден, покинул сервер", false, null, 0);
                continue;
            }
        }
    }

    /**
     * For disguised saboteurs, the first qualifying enemy cleaner within 4.5 blocks and with line
     * of sight only gets a hint. For stealthed scouts, the scout is revealed to that cleaner's
     * team for 60 ticks and a detection is recorded. Each loop breaks after the first cleaner, so
     * there is at most one hint or detection per target per call.
     */
    private void passiveCleanerDetection(MinecraftServer server, MatchSession session, long time) {
        for (UUID saboteurId : List.copyOf(disguises.keySet())) {
            ServerPlayer saboteur = server.m_6846_().m_11259_(saboteurId);
            MatchMember targetMember = session.member(saboteurId).orElse(null);
            if (saboteur == null || targetMember == null || !targetMember.team().playable()) {
                continue;
            }
            for (MatchMember candidate : session.roster()) {
                if (candidate.role() != MatchRole.PARTICIPANT || candidate.team() == targetMember.team() || !candidate.connected() || !"cleaner".equals(selectedClassId(server, candidate.playerId()))) {
                    continue;
                }
                ServerPlayer cleaner = server.m_6846_().m_11259_(candidate.playerId());
                if (cleaner == null || !cleaner.m_6084_() || cleaner.m_5833_() || cleaner.m_284548_() != saboteur.m_284548_() || cleaner.m_20270_(saboteur) > 4.5 || !cleaner.m_142582_(saboteur)) {
                    continue;
                }
                PlayerNotificationService.actionBar(cleaner, "convoy_cleaner_passive", 20, 35, "§6Сканер фиксирует подозрительную сигнатуру рядом §8• §7нажмите V");
                break;
            }
        }
        for (UUID scoutId : List.copyOf(scoutStealthUntil.keySet())) {
            ServerPlayer scout = server.m_6846_().m_11259_(scoutId);
            MatchMember targetMember = session.member(scoutId).orElse(null);
            if (scout == null || targetMember == null || !targetMember.team().playable() || !isScoutStealthed(scout)) {
                continue;
            }
            for (MatchMember candidate : session.roster()) {
                if (candidate.role() != MatchRole.PARTICIPANT || candidate.team() == targetMember.team() || !candidate.connected() || !"cleaner".equals(selectedClassId(server, candidate.playerId()))) {
                    continue;
                }
                ServerPlayer cleaner = server.m_6846_().m_11259_(candidate.playerId());
                if (cleaner == null || !cleaner.m_6084_() || cleaner.m_5833_() || cleaner.m_284548_() != scout.m_284548_() || cleaner.m_20270_(scout) > 4.5 || !cleaner.m_142582_(scout)) {
                    continue;
                }
                revealTarget(server, session, candidate.team(), scout, time + 60L, false);
                ConvoyClassManager.get().recordDetection(cleaner, 1, 0, 0);
                PlayerNotificationService.actionBar(cleaner, "convoy_cleaner_passive_scout", 40, 45, "§6Скрытая цель обнаружена");
                break;
            }
        }
    }

    /**
     * Returns early unless the player is disguised. The lockout is 240 ticks; merging with max
     * means it never shortens an existing block or cooldown.
     */
    private void breakDisguise(ServerPlayer player, String message, boolean applyLockout, MatchTeam revealTeam, int revealTicks) {
        if (player == null || !isDisguised(player)) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        MatchSession session = server == null ? null : MatchManager.get().session(server).orElse(null);
        MatchMember member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        clearDisguise(player, false);
        long time = player.m_284548_().m_46467_();
        if (applyLockout) {
            long until = time + 240L;
            revealBlockedUntil.merge(player.m_20148_(), until, Math::max);
            cooldownUntil.merge(key(player.m_20148_(), "saboteur_disguise"), until, Math::max);
        }
        MatchTeam viewers = revealTeam;
        // Without a playable revealTeam, the viewers become the other team of RED/BLUE. Any team
        // other than RED maps to RED.
        if ((viewers == null || !viewers.playable()) && member != null && member.team().playable()) {
            viewers = member.team() == MatchTeam.RED ? MatchTeam.BLUE : MatchTeam.RED;
        }
        // A reveal happens only when revealTicks is positive.
        if (server != null && session != null && viewers != null && viewers.playable() && revealTicks > 0) {
            revealTarget(server, session, viewers, player, time + revealTicks, false);
        }
        PlayerNotificationService.actionBar(player, "convoy_saboteur_exposed", 40, 55, message);
    }

    /**
     * Effects and the sync run only if an entry existed. Only a voluntary clear shows the reset
     * message.
     */
    private void clearDisguise(ServerPlayer player, boolean voluntary) {
        if (player != null && disguises.remove(player.m_20148_()) != null) {
            markDisguiseChanged();
            player.m_284548_().m_8767_(ParticleTypes.f_123759_, player.m_20185_(), player.m_20186_() + 0.9, player.m_20189_(), 12, 0.3, 0.45, 0.3, 0.02);
            MinecraftServer server = player.m_20194_();
            MatchSession session = server == null ? null : MatchManager.get().session(server).orElse(null);
            if (server != null && session != null) {
                syncDisguises(server, session);
            }
            if (voluntary) {
                PlayerNotificationService.actionBar(player, "convoy_saboteur_disguise_clear", 40, 40, "§7Украденный облик сброшен");
            }
        }
    }

    private void clearDisguises(MinecraftServer server) {
        // The early return avoids marking a change and syncing when there is nothing to clear.
        if (disguises.isEmpty()) {
            return;
        }
        disguises.clear();
        markDisguiseChanged();
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session != null) {
            syncDisguises(server, session);
        }
    }

    private boolean isDisguised(ServerPlayer player) {
        return player != null && disguises.containsKey(player.m_20148_());
    }

    /**
     * Reveals are per viewing team and target, so the same target can be revealed to several teams
     * with separate expiry times.
     */
    private record RevealKey(MatchTeam viewerTeam, UUID targetId) {
    }

}
