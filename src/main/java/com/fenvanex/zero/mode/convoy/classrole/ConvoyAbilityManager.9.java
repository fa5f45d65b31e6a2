package com.fenvanex.zero.mode.convoy.classrole;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.spawn.SpawnLifeState;
import com.fenvanex.zero.spawn.SpawnManager;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class ConvoyAbilityManager {

    /**
     * Placed charges per owning player. The cleaner scan walks every list, so it sees charges from
     * all owners and skips only those of its own team.
     */
    private final Map<UUID, List<PlacedCharge>> charges = new HashMap<>();
    private final Map<UUID, Integer> medicCharge = new HashMap<>();
    private final Map<UUID, DownedAlly> downedAllies = new HashMap<>();
    private final Map<UUID, Long> lastMedicDamageTick = new HashMap<>();
    private final Map<UUID, Integer> cleanerLastSaboteurs = new HashMap<>();
    private final Map<UUID, Integer> cleanerLastCharges = new HashMap<>();
    private final Map<UUID, Long> cleanerScanResultUntil = new HashMap<>();
    private final Map<UUID, Integer> cleanerLastDevices = new HashMap<>();

    /**
     * Checks run in a fixed order, so the player sees one reason at a time: no ally, cooldown,
     * charge below 60, hold under 50 ticks, damage during the hold, then the shared rule check.
     * Charge and cooldown change only after the spawn succeeds, so a failed revive costs nothing.
     */
    private MatchActionResult reviveAsMedic(ServerPlayer player, AbilityContext context,
                                            DownedAlly ally, int holdTicks, long gameTime) {
        if (ally == null) {
            return MatchActionResult.failure("Рядом нет павшего союзника для реанимации");
        }
        int charge = medicCharge.getOrDefault(player.m_20148_(), 0);
        long readyIn = cooldownRemaining(player, "medic_heal", gameTime);
        if (readyIn > 0L) {
            return MatchActionResult.failure("Реанимация готова через " + seconds(readyIn) + " сек.");
        }
        // Damage taken during the hold window interrupts the revive
        boolean hitSinceStart = lastMedicDamageTick.getOrDefault(player.m_20148_(), Long.MIN_VALUE)
            >= gameTime - Math.max(0, holdTicks);
        double distance = player.m_20182_().m_82554_(ally.position());
        int remainingTicks = safeTicks(Math.max(0L, ally.expiresAt() - gameTime));
        if (charge < 60) {
            return MatchActionResult.failure("Для реанимации нужно 60% медзаряда §8• §fсейчас " + charge + "%");
        }
        if (holdTicks < 50) {
            return MatchActionResult.failure("Удерживайте V 2.5 секунды для реанимации");
        }
        if (hitSinceStart) {
            return MatchActionResult.failure("Реанимация сорвана полученным уроном");
        }
        if (!ConvoyAbilityRules.medicCanRevive(charge, holdTicks, false, distance, remainingTicks)) {
            return MatchActionResult.failure("Сигнал павшего союзника недоступен");
        }
        ServerPlayer revived = context.server().m_6846_().m_11259_(ally.playerId());
        ServerLevel level = level(context.server(), ally.dimension());
        // An ally who is offline or whose dimension no longer resolves is dropped, so later
        // attempts do not keep finding them.
        if (revived == null || level == null) {
            downedAllies.remove(ally.playerId());
            return MatchActionResult.failure("Союзник больше недоступен для реанимации");
        }
        MatchActionResult spawnResult = SpawnManager.get().reviveParticipantAt(
            revived,
            level,
            ally.position(),
            ally.yaw(),
            ally.pitch(),
            0.4F,
            40
        );
        if (!spawnResult.success()) {
            // A refused respawn also drops the ally. The revive cannot be retried on this body.
            downedAllies.remove(ally.playerId());
            return spawnResult;
        }
        // 60 percent is spent per revive and the 160-tick cooldown starts (8 s at 20 ticks per
        // second). The notification below reads the updated charge.
        medicCharge.put(player.m_20148_(), Math.max(0, charge - 60));
        setCooldown(player, "medic_heal", gameTime + 160L);
        downedAllies.remove(ally.playerId());
        level.m_8767_(
            ParticleTypes.f_123767_,
            ally.position().f_82479_,
            ally.position().f_82480_ + 0.8D,
            ally.position().f_82481_,
            36,
            0.55D,
            0.9D,
            0.55D,
            0.08D
        );
        level.m_5594_(
            null,
            BlockPos.m_274561_(ally.position().f_82479_, ally.position().f_82480_, ally.position().f_82481_),
            SoundEvents.f_12513_,
            SoundSource.PLAYERS,
            0.8F,
            1.25F
        );
        PlayerNotificationService.actionBar(player, "convoy_medic_revive", 40, 70, "§aРеанимация успешна: §f"
            + ally.playerName() + " §8• §bмедзаряд " + medicCharge.get(player.m_20148_()) + "%");
        ConvoyClassManager.get().recordRevive(player);
        return MatchActionResult.ok("Союзник возвращён в бой");
    }
    /**
     * Removal goes through the iterator so the map can be pruned while it is walked.
     */
    private void tickDownedAllies(MinecraftServer server, MatchSession session, long gameTime) {
        Iterator<Map.Entry<UUID, DownedAlly>> iterator = downedAllies.entrySet().iterator();
        while (iterator.hasNext()) {
            DownedAlly ally = iterator.next().getValue();
            // Entries from another match or past their expiry are discarded here, in the same pass
            // as the other checks.
            if (!ally.matchId().equals(session.id()) || gameTime >= ally.expiresAt()) {
                iterator.remove();
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(ally.playerId());
            if (player == null) {
                iterator.remove();
                continue;
            }
            SpawnLifeState state = SpawnManager.get().state(server, ally.playerId())
                .map(value -> value.state()).orElse(SpawnLifeState.ALIVE);
            // After a 2-tick grace period, an ally whose spawn state is not WAITING is dropped. A
            // player with no spawn state counts as ALIVE and is dropped too.
            if (gameTime > ally.createdAt() + 2L && state != SpawnLifeState.WAITING) {
                iterator.remove();
            }
        }
        // Markers are sent only every fifth tick, and only after pruning, so no stale ally is
        // shown.
        if (gameTime % 5L != 0L || downedAllies.isEmpty()) {
            return;
        }
        for (DownedAlly ally : downedAllies.values()) {
            ServerLevel level = level(server, ally.dimension());
            if (level == null) {
                continue;
            }
            // Only connected participants on the ally's team, other than the ally, with the medic
            // class see the marker. It is sent to each such medic alone.
            for (MatchMember member : session.roster()) {
                if (member.role() == MatchRole.PARTICIPANT
                    && member.team() == ally.team()
                    && member.connected()
                    && !member.playerId().equals(ally.playerId())
                    && "medic".equals(selectedClassId(server, member.playerId()))) {
                    ServerPlayer medic = server.m_6846_().m_11259_(member.playerId());
                    // The medic must be alive, not a spectator, in the same level and at most 40
                    // blocks away. The test is written as not more than 40, so exactly 40
                    // qualifies.
                    if (medic != null && medic.m_284548_() == level && medic.m_6084_() && !medic.m_5833_()
                        && !(medic.m_20182_().m_82554_(ally.position()) > 40.0D)) {
                        level.m_8624_(
                            medic,
                            ParticleTypes.f_123750_,
                            true,
                            ally.position().f_82479_,
                            ally.position().f_82480_ + 0.55D,
                            ally.position().f_82481_,
                            1,
                            0.10D,
                            0.18D,
                            0.10D,
                            0.0D
                        );
                        level.m_8624_(
                            medic,
                            ParticleTypes.f_123810_,
                            true,
                            ally.position().f_82479_,
                            ally.position().f_82480_ + 0.15D,
                            ally.position().f_82481_,
                            2,
                            0.20D,
                            0.35D,
                            0.20D,
                            0.005D
                        );
                    }
                }
            }
        }
    }

    /**
     * Returns the closest qualifying ally within maxDistance, or null if any argument is null or
     * nobody qualifies.
     */
    private DownedAlly nearestDownedAlly(ServerPlayer medic, MatchSession session,
                                         MatchMember medicMember, double maxDistance, long gameTime) {
        if (medic == null || session == null || medicMember == null) {
            return null;
        }
        return downedAllies.values().stream()
            .filter(ally -> ally.matchId().equals(session.id()))
            .filter(ally -> ally.team() == medicMember.team())
            .filter(ally -> !ally.playerId().equals(medic.m_20148_()))
            .filter(ally -> ally.dimension().equals(dimension(medic)))
            .filter(ally -> ally.expiresAt() > gameTime)
            .filter(ally -> medic.m_20182_().m_82554_(ally.position()) <= maxDistance)
            .min(Comparator.comparingDouble(ally -> medic.m_20182_().m_82554_(ally.position())))
            .orElse(null);
    }

    /**
     * Records a body only in an active supported session, and only for a participant on a playable
     * team. A second death replaces the earlier entry for that player.
     */
    private void recordDownedAlly(MinecraftServer server, ServerPlayer player) {
        if (server == null || player == null) {
            return;
        }
        MatchSession session = MatchManager.get().session(server).orElse(null);
        MatchMember member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE
            || member == null || member.role() != MatchRole.PARTICIPANT || !member.team().playable()) {
            return;
        }
        long tick = player.m_284548_().m_46467_();
        // The body stays revivable for 160 ticks after death.
        downedAllies.put(player.m_20148_(), new DownedAlly(
            session.id(),
            player.m_20148_(),
            member.team(),
            player.m_36316_().getName(),
            dimension(player),
            player.m_20182_(),
            player.m_146908_(),
            player.m_146909_(),
            tick,
            tick + 160L
        ));
    }

    /**
     * Synchronized, because it reads and writes the shared maps.
     */
    public synchronized MatchActionResult scanAsCleaner(ServerPlayer player) {
        AbilityContext context = context(player, "cleaner");
        if (!context.valid()) {
            return MatchActionResult.failure(context.problem());
        }
        long tick = player.m_284548_().m_46467_();
        long readyIn = cooldownRemaining(player, "cleaner_scan", tick);
        if (readyIn > 0L) {
            return MatchActionResult.failure("Сканер готов через " + seconds(readyIn) + " сек.");
        }
        int saboteurs = 0;
        int detectedCharges = 0;
        int repairedDevices = 0;
        // Enemies count only if they are connected participants on another playable team, alive,
        // not spectating, in the same level and within 12 blocks.
        for (MatchMember member : context.session().roster()) {
            if (member.role() != MatchRole.PARTICIPANT
                || member.team() == context.member().team()
                || !member.team().playable()
                || !member.connected()) {
                continue;
            }
            ServerPlayer enemy = context.server().m_6846_().m_11259_(member.playerId());
            if (enemy == null
                || enemy.m_284548_() != player.m_284548_()
                || !enemy.m_6084_()
                || enemy.m_5833_()
                || player.m_20270_(enemy) > 12.0) {
                continue;
            }
            String enemyClass = selectedClassId(context.server(), enemy.m_20148_());
            // Disguised saboteurs and stealthed scouts both add to the same hidden-target count.
            if ("saboteur".equals(enemyClass) && isDisguised(enemy)) {
                breakDisguise(enemy, "§cСканер Зачистника раскрыл чужой облик", true, context.member().team(), 100);
                saboteurs++;
            } else if ("scout".equals(enemyClass) && isScoutStealthed(enemy)) {
                revealTarget(context.server(), context.session(), context.member().team(), enemy, tick + 100L, false);
                PlayerNotificationService.actionBar(enemy, "convoy_scout_revealed", 40, 45,
                    "§cСканер Зачистника обнаружил вас");
                saboteurs++;
            }
        }
        for (List<PlacedCharge> list : charges.values()) {
            for (PlacedCharge charge : list) {
                // Own-team charges and charges in other dimensions are ignored. Range is decided
                // by the rules class.
                if (charge.team() == context.member().team()
                    || !charge.dimension().equals(dimension(player))) {
                    continue;
                }
                Vec3 position = Vec3.m_82512_(charge.position());
                if (!ConvoyAbilityRules.cleanerDetects(player.m_20182_().m_82554_(position))) {
                    continue;
                }
                player.m_284548_().m_8624_(
                    player,
                    ParticleTypes.f_123797_,
                    true,
                    position.f_82479_,
                    position.f_82480_ + 0.2D,
                    position.f_82481_,
                    18,
                    0.25D,
                    0.25D,
                    0.25D,
                    0.02D
                );
                detectedCharges++;
            }
        }
        Vec3 eye = player.m_20182_();
        Vec3 look = player.m_20252_(1.0F).m_82541_();
        repairedDevices = cleanseHackedStructures(player, context.member().team(), eye, look, false, tick);
        // Results are kept for 100 ticks. The 240-tick cooldown starts even when nothing was
        // found.
        cleanerLastSaboteurs.put(player.m_20148_(), saboteurs);
        cleanerLastCharges.put(player.m_20148_(), detectedCharges);
        cleanerLastDevices.put(player.m_20148_(), repairedDevices);
        cleanerScanResultUntil.put(player.m_20148_(), tick + 100L);
        setCooldown(player, "cleaner_scan", tick + 240L);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_144231_, SoundSource.PLAYERS,
            0.8F, 1.35F);
        PlayerNotificationService.actionBar(player, "convoy_cleaner_scan", 40, 70,
            "§6Сканирование §8• §fскрытые цели: §e" + saboteurs + " §8• §fзаряды: §c" + detectedCharges
            + " §8• §fочищено устройств: §b" + repairedDevices);
        ConvoyClassManager.get().recordDetection(player, saboteurs, detectedCharges, repairedDevices);
        return MatchActionResult.ok("Сканирование завершено");
    }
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

    private record DownedAlly(
        UUID matchId,
        UUID playerId,
        MatchTeam team,
        String playerName,
        String dimension,
        Vec3 position,
        float yaw,
        float pitch,
        long createdAt,
        long expiresAt
    ) {
    }

    private record AbilityContext(
        MinecraftServer server,
        MatchSession session,
        MatchMember member,
        String problem
    ) {
        /**
         * A failure context carries only the message.
         */
        static AbilityContext failure(String problem) {
            return new AbilityContext(null, null, null, problem);
        }

        /**
         * A null or blank problem means the context is usable.
         */
        boolean valid() {
            return problem == null || problem.isBlank();
        }
    }

}
