package com.fenvanex.zero.mode.convoy.classrole;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.convoy.ConvoyManager;
import com.fenvanex.zero.notification.PlayerNotificationService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds per-player engineer parts, per player-and-structure hit cooldowns and per-tick bullet
 * damage budgets in plain maps. The public hit and check methods are synchronized on this
 * instance.
 */
public final class ConvoyAbilityManager {
    private final Map<UUID, Integer> engineerParts = new HashMap<>();
    /**
     * The value is the game tick until which more manual hits by this player on this structure are
     * ignored.
     */
    private final Map<StructureHitKey, Long> engineerHitCooldown = new HashMap<>();
    /**
     * An entry from an earlier tick counts as zero applied damage, so each new tick starts a fresh
     * budget.
     */
    private final Map<StructureBulletBudgetKey, StructureBulletBudget> engineerBulletDamageBudget = new HashMap<>();

    private record AbilityContext(MinecraftServer server, MatchSession session, MatchMember member, String problem) {
        static AbilityContext failure(String problem) { return new AbilityContext(null, null, null, problem); }
        /**
         * A blank problem counts as valid, the same as null.
         */
        boolean valid() { return problem == null || problem.isBlank(); }
    }

    private record StructureBlock(BlockPos position, BlockState state) {}
    private record StructureHitKey(UUID playerId, UUID structureId) {}

    private record StructureBulletBudgetKey(UUID playerId, UUID structureId) {}
    private record StructureBulletBudget(long tick, int appliedDamage) {}
    /**
     * The list depends only on the structure's type, level, origin and facing and on the target.
     * The comparator ends on coordinate tie-breakers, so two calls give the same order and a
     * stored step index points at the same part each time. Parts of the current shape that the
     * target drops are never steps; finishEngineerStructureVisual removes them.
     */
    private List<EngineerStructureLayout.WorldPart> engineerUpgradeSteps(PlacedEngineerStructure structure, List<EngineerStructureLayout.WorldPart> target) {
        // Шаги — блоки целевой формы, которые отличаются от текущей формы сооружения.
        Map<BlockPos, BlockState> currentStates = new HashMap<>();
        for (EngineerStructureLayout.WorldPart part : EngineerStructureLayout.world(structure.type(), structure.level(), structure.origin(), structure.facing())) currentStates.put(part.position(), part.state());
        ArrayList<EngineerStructureLayout.WorldPart> steps = new ArrayList<>();
        for (EngineerStructureLayout.WorldPart part : target) {
            // A step is any target position that the current shape lacks or holds with a different
            // state.
            BlockState current = currentStates.get(part.position()); if (current != null && current.equals(part.state())) continue;
            steps.add(part);
        }
        // Сначала нижние слои и опоры, затем координаты ближе к основанию.
        steps.sort(Comparator.comparingInt((EngineerStructureLayout.WorldPart part) -> part.position().m_123342_())
                .thenComparingInt(part -> part.foundation() ? 0 : 1)
                .thenComparingInt(part -> Math.abs(part.position().m_123341_() - structure.origin().m_123341_()) + Math.abs(part.position().m_123343_() - structure.origin().m_123343_()))
                .thenComparingInt(part -> part.position().m_123341_())
                .thenComparingInt(part -> part.position().m_123343_()));
        return List.copyOf(steps);
    }

    private String validateEngineerUpgradeLayout(ServerLevel level, PlacedEngineerStructure structure, List<EngineerStructureLayout.WorldPart> target) {
        // Пустая строка означает, что улучшенная форма помещается на месте.
        if (level == null || structure == null || target == null || target.isEmpty()) return "Шаблон улучшения недоступен";
        Set<BlockPos> oldPositions = new HashSet<>();
        for (StructureBlock block : structure.blocks()) oldPositions.add(block.position());
        Set<BlockPos> targetPositions = new HashSet<>();
        for (EngineerStructureLayout.WorldPart part : target) targetPositions.add(part.position());
        for (EngineerStructureLayout.WorldPart part : target) {
            // Пересечение с другим сооружением запрещено.
            PlacedEngineerStructure occupied = structureAt(structure.dimension(), part.position());
            // This is an identity check, so the structure's own blocks never count as an obstacle.
            if (occupied != null && occupied != structure) return "Улучшению мешает другое инженерное сооружение";
            // Positions the structure already holds skip the state check and may be overwritten.
            // Every new position must pass it.
            BlockState existing = level.m_8055_(part.position()); if (!oldPositions.contains(part.position()) && !existing.m_247087_()) return "Для улучшенной формы недостаточно свободного места";
            if (part.foundation()) {
                BlockPos support = part.position().m_7495_();
                // A foundation part needs the block below to be part of the new shape or to fail
                // the same free-space check.
                if (!targetPositions.contains(support) && level.m_8055_(support).m_247087_()) return "Расширенной конструкции не хватает опоры";
            }
            // This scans the 3×3×3 cube around every target part, 27 lookups per part. Rail-tagged
            // blocks that belong to the current structure are exempt.
            for (BlockPos scan : BlockPos.m_121940_(part.position().m_7918_(-1,-1,-1), part.position().m_7918_(1,1,1))) {
                if (!oldPositions.contains(scan) && level.m_8055_(scan).m_204336_(BlockTags.f_13034_)) return "Улучшение не может перекрывать рельсы";
            }
        }
        return "";
    }

    private void finishEngineerStructureVisual(ServerLevel level, PlacedEngineerStructure structure, List<EngineerStructureLayout.WorldPart> target) {
        // Старые блоки вне новой формы убираются, только если их не заменили чем-то другим.
        Set<BlockPos> targetPositions = new HashSet<>(); for (EngineerStructureLayout.WorldPart part : target) targetPositions.add(part.position());
        // This walks a copy because the structure's block list is replaced at the end.
        for (StructureBlock old : List.copyOf(structure.blocks())) {
            if (targetPositions.contains(old.position())) continue;
            BlockState current = level.m_8055_(old.position()); if (current.m_60734_() != old.state().m_60734_() && !current.m_60713_(Blocks.f_50061_)) continue;
            BlockEntity removedBlockEntity = level.m_7702_(old.position()); if (removedBlockEntity instanceof DispenserBlockEntity dispenser) { dispenser.m_6211_(); dispenser.m_6596_(); }
            level.m_7731_(old.position(), Blocks.f_50016_.m_49966_(), 3);
        }
        List<StructureBlock> placed = new ArrayList<>();
        // Only differing positions are written, but every target part is recorded. The stored
        // block list therefore matches the target shape even where the world already matched.
        for (EngineerStructureLayout.WorldPart part : target) { if (!level.m_8055_(part.position()).equals(part.state())) { BlockEntity replacedBlockEntity = level.m_7702_(part.position()); if (replacedBlockEntity instanceof DispenserBlockEntity dispenser) { dispenser.m_6211_(); dispenser.m_6596_(); } level.m_7731_(part.position(), part.state(), 3); } placed.add(new StructureBlock(part.position(), part.state())); }
        structure.replaceBlocks(List.copyOf(placed));
    }

    /**
     * Upgrade details appear only below level 3, so level 3 is the last level. An assembly in
     * progress might read "сборка ур.2 3/10 • осталось N".
     */
    private String structureStatus(PlacedEngineerStructure structure) {
        if (structure == null) return "Сооружение не найдено";
        StringBuilder status = new StringBuilder(structureLabel(structure.type())).append(" • уровень ").append(structure.level()).append(" • HP ").append(structure.health()).append("/").append(structure.maximumHealth());
        if (structure.type() == EngineerStructureType.TURRET) status.append(" • стрелы ").append(structure.turretAmmo()).append("/").append(structure.turretAmmoCapacity());
        else if (structure.type() == EngineerStructureType.SUPPLY_STATION) status.append(" • комплекты ").append(structure.supplyAmmoKits()).append(" • металлолом ").append(structure.supplyScrap()).append(" • стрелы ").append(structure.supplyArrowStock());
        if (structure.level() < 3) {
            int nextLevel = structure.level() + 1;
            int totalCost = ConvoyAbilityRules.engineerUpgradeCost(structure.type().cost(), nextLevel);
            List<EngineerStructureLayout.WorldPart> target = EngineerStructureLayout.world(structure.type(), nextLevel, structure.origin(), structure.facing());
            int totalSteps = engineerUpgradeSteps(structure, target).size();
            if (structure.upgradingTo(nextLevel) && totalSteps > 0) {
                // The stored index can exceed the recomputed step count, so it is clamped to keep
                // "completed" at or below "total".
                int completed = Math.min(structure.upgradeStepIndex(), totalSteps);
                int remaining = ConvoyAbilityRules.engineerUpgradeRemainingCost(totalCost, totalSteps, completed);
                status.append(" • сборка ур.").append(nextLevel).append(" ").append(completed).append("/").append(totalSteps).append(" • осталось ").append(remaining);
            } else status.append(" • улучшение ").append(totalCost).append(" • блоков ").append(totalSteps);
        }
        return status.toString();
    }

    private MatchActionResult reloadEngineerTurret(ServerPlayer player, AbilityContext context, PlacedEngineerStructure structure) {
        long time = player.m_284548_().m_46467_();
        // This compares against the effective team at the current game time, not structure.team().
        if (effectiveEngineerTeam(structure, time) != context.member().team()) return MatchActionResult.failure("Вражескую турель нельзя перезаряжать");
        // A full turret returns success without spending parts.
        if (structure.turretAmmo() >= structure.turretAmmoCapacity()) return MatchActionResult.ok("Турель: " + structure.turretAmmo() + "/" + structure.turretAmmoCapacity() + " стрел • прочность " + structure.health() + "/" + structure.maximumHealth());
        // A player with no entry starts at 100 parts, and that value is stored.
        int parts = engineerParts.computeIfAbsent(player.m_20148_(), ignored -> 100);
        if (parts < 5) return MatchActionResult.failure("Для перезарядки нужно 5 деталей");
        // The cost is a flat 5 parts for up to 8 arrows. If the call moves ammo from 20 to 24, the
        // message shows +4 and the parts still drop by 5.
        int before = structure.turretAmmo(); int after = structure.addTurretAmmo(8); int loaded = after - before;
        if (loaded <= 0) return MatchActionResult.failure("Турель уже полностью заряжена");
        engineerParts.put(player.m_20148_(), parts - 5); syncTurretDispenser(player.m_284548_(), structure);
        player.m_284548_().m_5594_(null, structure.origin(), SoundEvents.f_11671_, SoundSource.PLAYERS, 0.65F, 1.35F);
        player.m_284548_().m_8767_(ParticleTypes.f_123797_, structure.origin().m_123341_()+0.5, structure.origin().m_123342_()+2.35, structure.origin().m_123343_()+0.5, 8, 0.25, 0.2, 0.25, 0.02);
        return MatchActionResult.ok("Турель перезаряжена: +" + loaded + " стрел • " + after + "/" + structure.turretAmmoCapacity() + " • детали " + (parts - 5) + "/100");
    }

    private MatchActionResult dismantleEngineerStructure(ServerPlayer player, PlacedEngineerStructure structure) {
        if (!structure.ownerId().equals(player.m_20148_())) return MatchActionResult.failure("Разбирать можно только собственные сооружения");
        // The refund is 60% of invested parts, rounded down: 27 gives 16. The structure is removed
        // before the refund is added.
        int refund = structure.investedParts() * 60 / 100; removeEngineerStructure(player.m_20194_(), structure, false, "разобрано");
        // The total is capped at 100, so any refund above the cap is lost.
        int parts = Math.min(100, engineerParts.getOrDefault(player.m_20148_(), 0) + refund); engineerParts.put(player.m_20148_(), parts);
        return MatchActionResult.ok("Сооружение разобрано • возвращено " + refund + " деталей • " + parts + "/100");
    }

    /**
     * Returns false only for null input or a position outside any structure. True means the hit
     * landed on a structure, even when it dealt no damage. Scout stealth breaks before the phase
     * checks, so any hit on a structure ends it.
     */
    public synchronized boolean onEngineerStructureHit(ServerPlayer attacker, BlockPos position) {
        if (attacker == null || attacker.m_20194_() == null || position == null) return false;
        PlacedEngineerStructure structure = structureAt(dimension(attacker), position); if (structure == null) return false;
        breakScoutStealth(attacker, "§eАтака сняла невидимость"); MatchSession session = MatchManager.get().session(attacker.m_20194_()).orElse(null); MatchMember member = session == null ? null : session.member(attacker.m_20148_()).orElse(null);
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE || !abilityGameplayPhase(attacker.m_20194_(), session) || member == null || member.role() != MatchRole.PARTICIPANT) return true;
        if (ConvoyManager.get().technicalPauseActive(attacker.m_20194_(), session)) return true;
        if (member.team() == structure.team()) { PlayerNotificationService.actionBar(attacker, "convoy_engineer_friendly_structure", 20, 30, "§7Союзное сооружение защищено"); return true; }
        long time = attacker.m_284548_().m_46467_(); StructureHitKey key = new StructureHitKey(attacker.m_20148_(), structure.id());
        // A hit at tick 100 blocks further hits until tick 106. Tick 106 itself passes because the
        // check is strict.
        if (engineerHitCooldown.getOrDefault(key, 0L) > time) return true; engineerHitCooldown.put(key, time + 6L);
        damageEngineerStructure(attacker.m_20194_(), structure, 12, attacker, "ручная атака");
        return true;
    }

    /** Урон пулями ограничен бюджетом на игрока и сооружение в пределах одного тика. */
    public synchronized boolean onEngineerStructureBulletHit(ServerPlayer attacker, ServerLevel level, BlockPos position, double rawProjectileDamage) {
        // The level must be the attacker's own level. Non-positive damage is treated as not a
        // structure hit.
        if (attacker == null || level == null || position == null || attacker.m_20194_() == null || attacker.m_284548_() != level || rawProjectileDamage <= 0.0) return false;
        PlacedEngineerStructure structure = structureAt(level.m_46472_().m_135782_().toString(), position); if (structure == null) return false;
        MatchSession session = MatchManager.get().session(attacker.m_20194_()).orElse(null); MatchMember member = session == null ? null : session.member(attacker.m_20148_()).orElse(null);
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE || !abilityGameplayPhase(attacker.m_20194_(), session) || member == null || member.role() != MatchRole.PARTICIPANT || !member.team().playable() || attacker.m_5833_() || !attacker.m_6084_()) return true;
        if (ConvoyManager.get().technicalPauseActive(attacker.m_20194_(), session)) return true;
        if (member.team() == structure.team()) return true;
        long time = level.m_46467_(); StructureBulletBudgetKey key = new StructureBulletBudgetKey(attacker.m_20148_(), structure.id());
        // Damage from several bullets in the same tick adds up. A different tick starts again from
        // zero.
        StructureBulletBudget current = engineerBulletDamageBudget.get(key); int alreadyApplied = current == null || current.tick() != time ? 0 : current.appliedDamage();
        int damage = EngineerStructureDamageRules.bulletDamageWithinBudget(rawProjectileDamage, alreadyApplied);
        // Zero means this tick's budget for this player and structure is already spent.
        if (damage <= 0) return true;
        // The budget is recorded before the damage is applied.
        engineerBulletDamageBudget.put(key, new StructureBulletBudget(time, alreadyApplied + damage));
        damageEngineerStructure(attacker.m_20194_(), structure, damage, attacker, "огонь из оружия");
        return true;
    }

    /** Проверяет, принадлежит ли блок инженерному сооружению. */
    public synchronized boolean isEngineerStructureBlock(ServerLevel level, BlockPos position) {
        return level != null && position != null && structureAt(level.m_46472_().m_135782_().toString(), position) != null;
    }

    /** Отменяет урон от стрел турели всем, кроме участников чужой команды во время игры. */
    public synchronized boolean shouldCancelTurretArrowDamage(LivingEntity victim, DamageSource source) {
        // Damage from anything but a tagged turret arrow is left alone.
        if (victim == null || source == null || !(source.m_7640_() instanceof AbstractArrow arrow) || !arrow.getPersistentData().m_128471_("FenvanexZEROTurretArrow")) return false;
        // Damage to non-player victims is always cancelled.
        if (!(victim instanceof ServerPlayer player) || player.m_20194_() == null) { arrow.m_146870_(); return true; }
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null); MatchMember member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        // A missing or unknown team tag becomes NONE.
        MatchTeam projectileTeam = MatchTeam.fromCommandName(arrow.getPersistentData().m_128461_("FenvanexZEROTurretTeam")).orElse(MatchTeam.NONE);
        if (!supports(session) || session.phase() != MatchPhase.ACTIVE || !abilityGameplayPhase(player.m_20194_(), session) || ConvoyManager.get().technicalPauseActive(player.m_20194_(), session)) { arrow.m_146870_(); return true; }
        // Only a playable participant of a team other than the arrow's team takes damage.
        if (member != null && member.role() == MatchRole.PARTICIPANT && member.team().playable() && member.team() != projectileTeam) return false;
        arrow.m_146870_(); return true;
    }

}
