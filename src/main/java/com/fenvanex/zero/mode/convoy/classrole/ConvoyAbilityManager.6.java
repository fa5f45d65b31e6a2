package com.fenvanex.zero.mode.convoy.classrole;

import com.fenvanex.zero.combat.CombatManager;
import com.fenvanex.zero.map.item.FenvanexZeroItems;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.convoy.ConvoyManager;
import com.fenvanex.zero.mode.convoy.ConvoyState;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.network.packet.EngineerStructureStatusPacket;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.spawn.SpawnManager;

import java.util.ArrayList;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps per-engineer parts (0 to 100, starting at 100), train-scrap timers and each engineer's
 * placed structures. The public entry points are synchronized on this instance.
 */
public final class ConvoyAbilityManager {
    private final Map<UUID, Integer> engineerParts = new HashMap<>();
    private final Map<UUID, Long> engineerNextTrainScrapTick = new HashMap<>();
    /** Реестр инженера — все его активные постройки. */
    private final Map<UUID, List<PlacedEngineerStructure>> engineerStructures = new HashMap<>();

    private record StructureBlock(BlockPos position, BlockState state) {}

    public synchronized void recordTurretArrowHit(LivingEntity victim, DamageSource source, float amount) {
        if (!(victim instanceof ServerPlayer target) || source == null || amount <= 0F
                || !(source.m_7640_() instanceof AbstractArrow arrow)
                || !arrow.getPersistentData().m_128471_("FenvanexZEROTurretArrow")
                || target.m_20194_() == null) return;
        // An absent level tag reads as 0. It is raised to 1 so untagged arrows use the level-1
        // rules.
        int turretLevel = Math.max(1, arrow.getPersistentData().m_128451_("FenvanexZEROTurretLevel"));
        int slowingTicks = ConvoyAbilityRules.engineerTurretSlownessTicks(turretLevel);
        if (slowingTicks > 0) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slowingTicks, 0, false, true, true));
        }
        // The owner tag is written only when the turret was not hacked and its owner was online at
        // firing. Without it the slowing effect still applies, but no hit is credited.
        if (!arrow.getPersistentData().m_128403_("FenvanexZEROTurretOwner")) return;
        ServerPlayer owner = target.m_20194_().m_6846_()
                .m_11259_(arrow.getPersistentData().m_128342_("FenvanexZEROTurretOwner"));
        // A turret never credits its owner for hitting the owner.
        if (owner != null && owner != target) {
            CombatManager.get().recordHit(owner, target, amount, false, "lozariszero:engineer_turret_arrow");
        }
    }

    public synchronized void onEngineerExplosion(ServerLevel level, List<BlockPos> affectedBlocks) {
        if (level == null || affectedBlocks == null || affectedBlocks.isEmpty() || level.m_7654_() == null) return;
        MatchSession session = MatchManager.get().session(level.m_7654_()).orElse(null);
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE || !abilityGameplayPhase(level.m_7654_(), session)
                || ConvoyManager.get().technicalPauseActive(level.m_7654_(), session)) {
            // Outside active, playable, unpaused play, structure blocks are only taken out of the
            // explosion list, so they survive without taking damage.
            affectedBlocks.removeIf(position -> structureAt(level.m_46472_().m_135782_().toString(), position) != null);
            return;
        }
        // A set, so a structure caught by several of the blasted blocks takes the 45 damage once,
        // not once per block.
        Set<PlacedEngineerStructure> affected = new HashSet<>();
        String dimension = level.m_46472_().m_135782_().toString();
        for (BlockPos position : List.copyOf(affectedBlocks)) {
            PlacedEngineerStructure structure = structureAt(dimension, position);
            if (structure != null) affected.add(structure);
        }
        for (PlacedEngineerStructure structure : affected) {
            damageEngineerStructure(level.m_7654_(), structure, 45, null, "внешний взрыв");
        }
        // Evaluated after the damage pass, so only structures still registered at that point keep
        // their blocks out of the explosion; a structure dropped from the registry by the damage
        // leaves its positions in the list.
        affectedBlocks.removeIf(position -> structureAt(dimension, position) != null);
    }

    private void tickEngineerTrainScrap(MinecraftServer server, MatchSession session, ConvoyState convoy, long time) {
        if (server == null || session == null || session.phase() != MatchPhase.ACTIVE || convoy == null || !convoy.hasObject())
            return;
        Vec3 trainCenter = new Vec3(convoy.objectX() + 0.5D, convoy.objectY() + 0.5D, convoy.objectZ() + 0.5D);
        String trainDimension = convoy.objectDimension();
        for (MatchMember member : session.roster()) {
            UUID playerId = member.playerId();
            if (member.role() != MatchRole.PARTICIPANT || !member.connected() || !"mechanic".equals(selectedClassId(server, playerId))) {
                engineerNextTrainScrapTick.remove(playerId);
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player == null || !player.m_6084_() || player.m_5833_()
                    || !dimension(player).equals(trainDimension) || player.m_20182_().m_82554_(trainCenter) > 8.0D) {
                // Leaving the 8-block radius, dying or spectating restarts the full 160-tick wait
                // instead of pausing it.
                engineerNextTrainScrapTick.put(playerId, time + 160L);
                continue;
            }
            // An engineer with no entry yet counts as holding the full 100 parts.
            int parts = engineerParts.computeIfAbsent(playerId, ignored -> 100);
            if (parts >= 100) {
                engineerNextTrainScrapTick.put(playerId, time + 160L);
                continue;
            }
            // The first eligible tick only starts the timer. A part is paid no earlier than 160
            // ticks later, about 8 seconds at 20 ticks per second.
            long next = engineerNextTrainScrapTick.computeIfAbsent(playerId,
                    ignored -> time + 160L);
            if (time < next) continue;
            // Always 1 here, because parts is below 100 at this point. Example: 99 parts gains 1
            // and reaches 100, after which line 114 stops further gains.
            int gained = Math.min(1, 100 - parts);
            engineerParts.put(playerId, parts + gained);
            engineerNextTrainScrapTick.put(playerId, time + 160L);
            PlayerNotificationService.actionBar(player, "convoy_engineer_train_scrap", 20, 35,
                    "§6Металлолом состава §8• §a+" + gained + " §8• §f" + (parts + gained) + "/100");
        }
    }

    // Периодический тик построек: визуальный статус и автоматика турелей/станций.
    private void tickEngineerStructures(MinecraftServer server, MatchSession session, long time) {
        // With no structures, the sync still runs, so mechanics receive empty lists and stale
        // labels clear.
        if (engineerStructures.isEmpty()) {
            if (time % 10L == 0L) syncEngineerStructureStatus(server, session, time);
            return;
        }
        // Lost structures are collected and removed only after the loop, so the registry lists are
        // not changed while they are being iterated.
        ArrayList<PlacedEngineerStructure> invalid = new ArrayList<>();
        for (List<PlacedEngineerStructure> owned : engineerStructures.values()) {
            for (PlacedEngineerStructure structure : owned) {
                // A structure left over from another match id counts as lost.
                if (!structure.matchId().equals(session.id())) { invalid.add(structure); continue; }
                ServerLevel level = level(server, structure.dimension());
                if (level == null || !structure.hasCore(level)) { invalid.add(structure); continue; }
                if (time % 20L == 0L) renderEngineerStatus(level, structure, time);
                if (structure.type() == EngineerStructureType.TURRET) {
                    operateEngineerTurret(server, session, level, structure, time);
                } else if (structure.type() == EngineerStructureType.SUPPLY_STATION && time % 20L == 0L) {
                    operateSupplyStation(server, session, level, structure, time);
                }
            }
        }
        if (time % 5L == 0L) renderEngineerInspection(server, session, time);
        for (PlacedEngineerStructure structure : invalid) {
            removeEngineerStructure(server, structure, true, "потеряно");
        }
        if (time % 10L == 0L) syncEngineerStructureStatus(server, session, time);
    }

    private void syncEngineerStructureStatus(MinecraftServer server, MatchSession session, long time) {
        for (MatchMember member : session.roster()) {
            if (!member.connected()) continue;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) continue;
            // Non-mechanics, dead players and spectators get an empty list, which clears any
            // labels they were shown before.
            if (member.role() != MatchRole.PARTICIPANT || !"mechanic".equals(selectedClassId(server, member.playerId()))
                    || !player.m_6084_() || player.m_5833_()) {
                FenvanexZeroNetwork.sendEngineerStructureStatus(player, List.of());
                continue;
            }
            String playerDimension = dimension(player);
            ArrayList<EngineerStructureStatusPacket.Entry> entries = new ArrayList<>();
            for (List<PlacedEngineerStructure> owned : engineerStructures.values()) {
                for (PlacedEngineerStructure structure : owned) {
                    if (!structure.matchId().equals(session.id()) || structure.team() != member.team()
                            || !structure.dimension().equals(playerDimension)) continue;
                    Vec3 label = engineerStatusPosition(structure);
                    // Статусы передаются только для построек в радиусе 64 блоков.
                    if (player.m_20182_().m_82557_(label) > 64D * 64D) continue;
                    entries.add(new EngineerStructureStatusPacket.Entry(structure.id(), structure.type().id(),
                            structure.level(), structure.health(), structure.maximumHealth(),
                            label.f_82479_, label.f_82480_, label.f_82481_, structure.hacked(time)));
                }
            }
            // Entries go out nearest first, using squared distance from the player.
            entries.sort(Comparator.comparingDouble(entry -> player.m_20182_()
                    .m_82557_(new Vec3(entry.x(), entry.y(), entry.z()))));
            FenvanexZeroNetwork.sendEngineerStructureStatus(player, entries);
        }
    }

    private Vec3 engineerStatusPosition(PlacedEngineerStructure structure) {
        // A null structure gives the zero vector. A structure with no recorded blocks puts its
        // label 1.4 above the centre of its origin block.
        if (structure == null || structure.blocks().isEmpty()) return structure == null ? Vec3.f_82478_ : Vec3.m_82512_(structure.origin()).m_82520_(0D, 1.4D, 0D);
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (StructureBlock block : structure.blocks()) {
            BlockPos position = block.position();
            minX = Math.min(minX, position.m_123341_()); minZ = Math.min(minZ, position.m_123343_());
            maxX = Math.max(maxX, position.m_123341_()); maxY = Math.max(maxY, position.m_123342_()); maxZ = Math.max(maxZ, position.m_123343_());
        }
        // Centres the label over the block footprint and places it 1.35 above the top block.
        // Example: blocks at x 10 to 12 give (10 + 12 + 1) * 0.5 = 11.5.
        return new Vec3((minX + maxX + 1) * 0.5D, maxY + 1.35D, (minZ + maxZ + 1) * 0.5D);
    }

    private void renderEngineerInspection(MinecraftServer server, MatchSession session, long time) {
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT || !member.connected()
                    || !"mechanic".equals(selectedClassId(server, member.playerId()))) continue;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null || !player.m_6084_() || player.m_5833_()) continue;
            boolean wrench = player.m_21205_().m_150930_(FenvanexZeroItems.MECHANIC_WRENCH.get())
                    || player.m_21206_().m_150930_(FenvanexZeroItems.MECHANIC_WRENCH.get());
            if (!wrench) continue;
            Vec3 eye = player.m_146892_();
            // Inspection reaches 7 blocks from the eyes. It stops at colliding blocks and passes
            // through fluids.
            Vec3 end = eye.m_82549_(player.m_20252_(1F).m_82490_(7D));
            BlockHitResult hit = player.m_284548_().m_45547_(new ClipContext(eye, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.m_6662_() != HitResult.Type.BLOCK) continue;
            PlacedEngineerStructure structure = structureAt(dimension(player), hit.m_82425_());
            if (structure == null) continue;
            // Gold when the structure currently fights for the viewer's team, red otherwise. A
            // hacked structure shows red to its owner's team.
            String prefix = effectiveEngineerTeam(structure, time) == member.team() ? "§6" : "§c";
            int parts = engineerParts.computeIfAbsent(player.m_20148_(), ignored -> 100);
            PlayerNotificationService.actionBar(player, "convoy_engineer_inspection", 40, 12,
                    prefix + structureStatus(structure) + " §8• §eдетали " + parts + "/100");
        }
    }

    // Турель наводится на ближайшего видимого противника в зоне действия и стреляет стрелами.
    private void operateEngineerTurret(MinecraftServer server, MatchSession session, ServerLevel level,
                                       PlacedEngineerStructure structure, long time) {
        // Until activation the turret only shows particles every 5 ticks. It neither aims nor
        // fires.
        if (time < structure.activatedAt()) {
            if (time % 5L == 0L) {
                Vec3 center = Vec3.m_82512_(structure.origin()).m_82520_(0D, 1.55D, 0D);
                level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_, center.f_82481_,
                        3, 0.22D, 0.35D, 0.22D, 0.02D);
            }
            return;
        }
        // While hacked, the turret fights for the opposite team and treats its owner's team as
        // enemies.
        MatchTeam effectiveTeam = structure.hacked(time) ? opposite(structure.team()) : structure.team();
        ServerPlayer target = engineerTurretTarget(server, session, level, structure, effectiveTeam);
        // With no target, the head swings back to the structure's placed facing.
        float desiredYaw = target == null ? yawForDirection(structure.facing())
                : yawToward(turretMuzzle(level, structure), target.m_20191_().m_82399_());
        // The head turns gradually. Firing waits until the yaw is aligned with the target and the
        // action cooldown has passed.
        structure.setTurretYaw(ConvoyAbilityRules.approachTurretYaw(structure.turretYaw(), desiredYaw));
        updateTurretHead(level, structure);
        if (target == null || !ConvoyAbilityRules.turretAligned(structure.turretYaw(), desiredYaw)
                || time < structure.nextActionTick()) return;
        if (structure.turretAmmo() <= 0) {
            // Нет боеприпасов: холостой щелчок и повтор через секунду.
            structure.setNextActionTick(time + 20L);
            level.m_5594_(null, structure.origin(), SoundEvents.f_11797_, SoundSource.PLAYERS, 0.4F, 0.85F);
            Vec3 muzzle = turretMuzzle(level, structure);
            level.m_8767_(ParticleTypes.f_123762_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                    2, 0.08D, 0.08D, 0.08D, 0.005D);
            return;
        }
        fireEngineerTurretArrow(server, level, structure, target, effectiveTeam, time);
        structure.setNextActionTick(time + ConvoyAbilityRules.engineerTurretFireInterval(structure.level()));
    }

    private ServerPlayer engineerTurretTarget(MinecraftServer server, MatchSession session, ServerLevel level,
                                              PlacedEngineerStructure structure, MatchTeam effectiveTeam) {
        Vec3 muzzle = turretMuzzle(level, structure);
        // A locked target is kept while it stays valid, even if someone closer appears. Only then
        // is the nearest valid enemy chosen, measured from the body centre to the muzzle.
        UUID lockedId = structure.turretTargetId();
        if (lockedId != null) {
            ServerPlayer locked = server.m_6846_().m_11259_(lockedId);
            if (validTurretTarget(session, level, locked, muzzle, effectiveTeam, structure)) return locked;
            structure.setTurretTargetId(null);
        }
        ServerPlayer target = session.roster().stream()
                .filter(member -> member.role() == MatchRole.PARTICIPANT && member.connected()
                        && member.team().playable() && member.team() != effectiveTeam)
                .map(member -> server.m_6846_().m_11259_(member.playerId()))
                .filter(player -> validTurretTarget(session, level, player, muzzle, effectiveTeam, structure))
                .min(Comparator.comparingDouble(player ->
                        player.m_20191_().m_82399_().m_82557_(muzzle)))
                .orElse(null);
        structure.setTurretTargetId(target == null ? null : target.m_20148_());
        return target;
    }

    private boolean validTurretTarget(MatchSession session, ServerLevel level, ServerPlayer player,
                                      Vec3 muzzle, MatchTeam effectiveTeam, PlacedEngineerStructure structure) {
        // Range is compared as true distance, not squared. Players who are spawn-protected,
        // disguised as the turret's effective team, or out of line of sight are skipped.
        if (player == null || player.m_284548_() != level || !player.m_6084_() || player.m_5833_()
                || SpawnManager.get().damageBlocked(player)
                || player.m_20191_().m_82399_().m_82554_(muzzle)
                > ConvoyAbilityRules.engineerTurretRange(structure.level())
                || disguisedAsTeam(player, effectiveTeam)
                || !visibleFromPoint(level, player, muzzle, player.m_20191_().m_82399_())) return false;
        MatchMember member = session.member(player.m_20148_()).orElse(null);
        // Only participants of a playable team other than the turret's effective team qualify.
        return member != null && member.role() == MatchRole.PARTICIPANT && member.team().playable()
                && member.team() != effectiveTeam;
    }

    private void fireEngineerTurretArrow(MinecraftServer server, ServerLevel level,
                                         PlacedEngineerStructure structure, ServerPlayer target,
                                         MatchTeam effectiveTeam, long time) {
        Vec3 muzzle = turretMuzzle(level, structure);
        // Leads the target by a quarter of its current movement per tick.
        Vec3 aim = target.m_20191_().m_82399_().m_82549_(target.m_20184_().m_82490_(0.25D));
        Vec3 direction = aim.m_82546_(muzzle).m_82541_();
        Arrow arrow = new Arrow(level, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
        boolean hacked = structure.hacked(time);
        // Hacked shots have no owner, so they carry no owner tag and credit no one.
        ServerPlayer owner = hacked ? null : server.m_6846_().m_11259_(structure.ownerId());
        if (owner != null) arrow.m_5602_(owner);
        arrow.m_36781_(ConvoyAbilityRules.engineerTurretDamage(structure.level()));
        arrow.m_36762_(false);
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        // These tags let recordTurretArrowHit recognise the arrow, scale its slowing by level and
        // credit the owner.
        arrow.getPersistentData().m_128379_("FenvanexZEROTurretArrow", true);
        arrow.getPersistentData().m_128359_("FenvanexZEROTurretTeam", effectiveTeam.commandName());
        arrow.getPersistentData().m_128362_("FenvanexZEROTurretStructure", structure.id());
        arrow.getPersistentData().m_128405_("FenvanexZEROTurretLevel", structure.level());
        if (owner != null) arrow.getPersistentData().m_128362_("FenvanexZEROTurretOwner", owner.m_20148_());
        arrow.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.6F, 2F);
        level.m_7967_(arrow);
        structure.consumeTurretAmmo();
        // Advancing the barrel can change the active dispenser, which moves the muzzle for the
        // next shot. The dispenser state is synced right after.
        structure.advanceTurretBarrel();
        syncTurretDispenser(level, structure);
        level.m_5594_(null, structure.origin(), SoundEvents.f_11798_, SoundSource.PLAYERS, 0.62F, hacked ? 0.78F : 1.2F);
        level.m_8767_(hacked ? ParticleTypes.f_123745_ : ParticleTypes.f_123797_, muzzle.f_82479_, muzzle.f_82480_,
                muzzle.f_82481_, 4, 0.08D, 0.08D, 0.08D, 0.02D);
    }

    private Vec3 turretMuzzle(ServerLevel level, PlacedEngineerStructure structure) {
        BlockPos dispenser = structure.activeDispenserPosition();
        // The yaw is snapped to a horizontal direction, so the muzzle offset always points along
        // one of four sides.
        Direction facing = Direction.m_122364_(structure.turretYaw());
        // With no active dispenser, the muzzle sits 2.45 above the origin centre and 0.55 out
        // along the facing.
        if (dispenser == null) {
            return Vec3.m_82512_(structure.origin()).m_82520_(0D, 2.45D, 0D)
                    .m_82549_(Vec3.m_82528_(facing.m_122436_()).m_82490_(0.55D));
        }
        return Vec3.m_82512_(dispenser).m_82549_(Vec3.m_82528_(facing.m_122436_()).m_82490_(0.62D));
    }

    private void updateTurretHead(ServerLevel level, PlacedEngineerStructure structure) {
        Direction facing = Direction.m_122364_(structure.turretYaw());
        boolean changed = false;
        for (BlockPos dispenser : structure.dispenserPositions()) {
            BlockState state = level.m_8055_(dispenser);
            // Only dispenser blocks whose facing differs are rewritten. Flag 2 sends the change to
            // clients without neighbour updates.
            if (state.m_60713_(Blocks.f_50061_) && state.m_61138_(DispenserBlock.f_52659_)
                    && state.m_61143_(DispenserBlock.f_52659_) != facing) {
                level.m_7731_(dispenser, state.m_61124_(DispenserBlock.f_52659_, facing), 2);
                changed = true;
            }
        }
        // Synced only when at least one dispenser turned, so a still head causes no extra syncs.
        if (changed) syncTurretDispenser(level, structure);
    }

}
