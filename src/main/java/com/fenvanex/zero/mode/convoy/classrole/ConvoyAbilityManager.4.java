package com.fenvanex.zero.mode.convoy.classrole;
import com.fenvanex.zero.map.item.FenvanexZeroItems;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.mode.convoy.ConvoySavedData;
import com.fenvanex.zero.mode.convoy.ConvoyState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Holds each mechanic's rotation, parts and built structures, keyed by player UUID. Every public
 * method is synchronized, so these plain HashMaps are only touched under this instance's lock.
 */
public final class ConvoyAbilityManager {
    private final Map<UUID, Integer> engineerRotation = new HashMap<>();
    private final Map<UUID, Integer> engineerParts = new HashMap<>();
    private final Map<UUID, List<PlacedEngineerStructure>> engineerStructures = new HashMap<>();

    /**
     * Either a usable context or a failure with a problem text. A failure has null server, session
     * and member, so check valid() before using them.
     */
    private record AbilityContext(
            MinecraftServer server,
            MatchSession session,
            MatchMember member,
            String problem
    ) {
        static AbilityContext failure(String problem) {
            return new AbilityContext(null, null, null, problem);
        }

        /**
         * A null or blank problem counts as success, so an empty string never fails a request.
         */
        boolean valid() {
            return problem == null || problem.isBlank();
        }
    }

    private record StructureBlock(BlockPos position, BlockState state) {
    }

    /**
     * One wrench click does one thing, in this order: dismantle, repair if damaged, upgrade below
     * level 3, reload a turret, else report status. A damaged structure is always repaired before
     * it can be upgraded.
     */
    public synchronized MatchActionResult handleEngineerWrench(ServerPlayer player, BlockPos clickedPos,
                                                               Direction clickedFace, boolean dismantle) {
        AbilityContext context = context(player, "mechanic");
        if (!context.valid()) {
            return MatchActionResult.failure(context.problem());
        }
        PlacedEngineerStructure existing = structureAt(dimension(player), clickedPos);
        if (existing != null) {
            if (dismantle) {
                return dismantleEngineerStructure(player, existing);
            }
            if (existing.health() < existing.maximumHealth()) {
                return repairEngineerStructure(player, context, existing);
            }
            if (existing.level() < 3) {
                return upgradeEngineerStructure(player, context, existing);
            }
            if (existing.type() == EngineerStructureType.TURRET) {
                return reloadEngineerTurret(player, context, existing);
            }
            return MatchActionResult.ok(structureStatus(existing));
        }
        // Dismantling with no structure at the clicked block fails rather than falling through to
        // building.
        if (dismantle) {
            return MatchActionResult.failure("Наведитесь на собственное сооружение");
        }
        return placeEngineerStructure(player, clickedPos, clickedFace);
    }

    public synchronized MatchActionResult placeEngineerStructure(ServerPlayer player, BlockPos clickedPos,
                                                                  Direction clickedFace) {
        AbilityContext context = context(player, "mechanic");
        if (!context.valid()) {
            return MatchActionResult.failure(context.problem());
        }
        // The origin is the block next to the clicked face, so the bottom face would build under
        // the surface.
        if (clickedPos == null || clickedFace == Direction.DOWN) {
            return MatchActionResult.failure("Выберите устойчивую поверхность");
        }
        // Cooldown, parts and limits are all checked before the world is touched, so any refusal
        // costs nothing.
        long time = player.m_284548_().m_46467_();
        long remaining = cooldownRemaining(player, "mechanic_build", time);
        if (remaining > 0L) {
            return MatchActionResult.failure("Строительный модуль готов через " + seconds(remaining) + " сек.");
        }
        EngineerStructureType type = selectedEngineerStructure(player.m_20148_());
        // The first use gives a player 100 parts, the same figure shown as the cap in messages.
        int parts = engineerParts.computeIfAbsent(player.m_20148_(), ignored -> 100);
        if (parts < type.cost()) {
            return MatchActionResult.failure("Недостаточно деталей: " + parts + "/" + type.cost());
        }
        List<PlacedEngineerStructure> owned = engineerStructures.computeIfAbsent(player.m_20148_(), ignored -> new ArrayList<>());
        // At most three structures per player across all types; the per-type limit is checked
        // after this.
        if (owned.size() >= 3) {
            return MatchActionResult.failure("Лимит активных сооружений: 3");
        }
        long sameType = owned.stream().filter(value -> value.type() == type).count();
        if (sameType >= type.perOwnerLimit()) {
            return MatchActionResult.failure("Лимит сооружения «" + structureLabel(type) + "»: " + type.perOwnerLimit());
        }
        BlockPos origin = clickedPos.m_121945_(clickedFace);
        // The distance is measured from the player's position to the centre of the origin block,
        // and more than 7.0 is refused.
        if (player.m_20182_().m_82554_(Vec3.m_82512_(origin)) > 7.0) {
            return MatchActionResult.failure("Точка установки слишком далеко");
        }
        // The stored rotation defaults to 0 and is applied to the direction the player faces.
        Direction facing = EngineerStructureLayout.rotate(
                player.m_6350_(),
                engineerRotation.getOrDefault(player.m_20148_(), 0)
        );
        List<EngineerStructureLayout.WorldPart> layout = EngineerStructureLayout.world(type, origin, facing);
        // The whole layout is validated before any block is set, so a rejected build leaves no
        // partial blocks.
        String invalid = validateEngineerPlacement(player, context, origin, layout);
        if (!invalid.isBlank()) {
            return MatchActionResult.failure(invalid);
        }
        ArrayList<StructureBlock> placed = new ArrayList<>();
        for (EngineerStructureLayout.WorldPart part : layout) {
            player.m_284548_().m_7731_(part.position(), part.state(), 3);
            placed.add(new StructureBlock(part.position(), part.state()));
        }
        // Parts are charged only after every block is placed.
        engineerParts.put(player.m_20148_(), parts - type.cost());
        // A new structure starts at full health, and time records the tick it was placed.
        PlacedEngineerStructure structure = new PlacedEngineerStructure(
                UUID.randomUUID(),
                context.session().id(),
                player.m_20148_(),
                context.member().team(),
                dimension(player),
                type,
                facing,
                origin,
                List.copyOf(placed),
                type.maximumHealth(),
                type.maximumHealth(),
                time
        );
        owned.add(structure);
        if (type == EngineerStructureType.TURRET) {
            syncTurretDispenser(player.m_284548_(), structure);
        }
        // 160 ticks of build cooldown is 8 seconds at the standard 20 ticks per second.
        setCooldown(player, "mechanic_build", time + 160L);
        player.m_36335_().m_41524_(FenvanexZeroItems.MECHANIC_WRENCH.get(), 12);
        player.m_284548_().m_5594_(null, origin, SoundEvents.f_11669_, SoundSource.PLAYERS, 0.62f, 1.25f);
        player.m_284548_().m_8767_(ParticleTypes.f_123797_, origin.m_123341_() + 0.5, origin.m_123342_() + 0.6,
                origin.m_123343_() + 0.5, 14, 0.65, 0.45, 0.65, 0.02);
        ConvoyClassManager.get().recordStructurePlaced(player);
        return MatchActionResult.ok("Построено: " + structureLabel(type) + " • детали " + (parts - type.cost()) + "/100");
    }

    private String validateEngineerPlacement(ServerPlayer player, AbilityContext context,
                                             BlockPos origin, List<EngineerStructureLayout.WorldPart> layout) {
        ConvoyState convoy = ConvoySavedData.get(context.server()).state().orElse(null);
        // The convoy distance rule applies only when a convoy object exists in this player's
        // dimension. Any origin closer than 4.5 blocks to its centre is refused.
        if (convoy != null && convoy.hasObject() && convoy.objectDimension().equals(dimension(player))) {
            Vec3 convoyCenter = new Vec3(
                    convoy.objectX() + 0.5,
                    convoy.objectY() + 0.5,
                    convoy.objectZ() + 0.5
            );
            if (convoyCenter.m_82554_(Vec3.m_82512_(origin)) < 4.5) {
                return "Нельзя строить на пути или вплотную к составу";
            }
        }
        if (nearProtectedSpawn(context.server(), context.session(), player, Vec3.m_82512_(origin))) {
            return "Нельзя строить рядом с защищённой точкой появления";
        }
        // Every part must pass the same checks. The first failing check returns its message and
        // the rest are skipped.
        for (EngineerStructureLayout.WorldPart part : layout) {
            BlockState existing = player.m_284548_().m_8055_(part.position());
            if (!existing.m_247087_()) {
                return "Часть сооружения пересекается с блоками";
            }
            // A foundation part is refused when the block below it passes the same test as a free
            // cell.
            if (part.foundation()
                    && player.m_284548_().m_8055_(part.position().m_7495_()).m_247087_()) {
                return "Для сооружения нужна сплошная опора";
            }
            // Scans the 3×3×3 cube of 27 positions around every part. Any block with this tag
            // rejects the build, so structures keep one block of space from it.
            for (BlockPos scan : BlockPos.m_121940_(
                    part.position().m_7918_(-1, -1, -1),
                    part.position().m_7918_(1, 1, 1))) {
                if (player.m_284548_().m_8055_(scan).m_204336_(BlockTags.f_13034_)) {
                    return "Нельзя перекрывать рельсы инженерными сооружениями";
                }
            }
            // Overlap is checked against structures of every owner in this dimension, not just the
            // builder's.
            if (structureAt(dimension(player), part.position()) != null) {
                return "Сооружения не могут пересекаться";
            }
        }
        // An empty string means the placement is valid; callers test with isBlank().
        return "";
    }

    private MatchActionResult repairEngineerStructure(ServerPlayer player, AbilityContext context,
                                                       PlacedEngineerStructure structure) {
        if (structure.team() != context.member().team()) {
            return MatchActionResult.failure("Вражеское сооружение нельзя ремонтировать");
        }
        if (structure.health() >= structure.maximumHealth()) {
            return MatchActionResult.failure("Сооружение уже полностью исправно");
        }
        // Repair costs 8 parts and asks for 35 points. The amount from repair() is the one
        // reported, recorded and shown.
        int parts = engineerParts.computeIfAbsent(player.m_20148_(), ignored -> 100);
        if (parts < 8) {
            return MatchActionResult.failure("Для ремонта нужно 8 деталей");
        }
        int restored = structure.repair(35);
        ConvoyClassManager.get().recordRepair(player, restored);
        engineerParts.put(player.m_20148_(), parts - 8);
        player.m_284548_().m_5594_(null, structure.origin(), SoundEvents.f_11671_, SoundSource.PLAYERS, 0.48f, 1.65f);
        player.m_284548_().m_8767_(ParticleTypes.f_175828_, structure.origin().m_123341_() + 0.5,
                structure.origin().m_123342_() + 0.8, structure.origin().m_123343_() + 0.5,
                10, 0.45, 0.45, 0.45, 0.03);
        return MatchActionResult.ok("Ремонт: +" + restored + " прочности • " + structure.health()
                + "/" + structure.maximumHealth());
    }

    /**
     * Upgrades are built one block per click. Progress is kept on the structure, so each click
     * charges only the cost of its own step.
     */
    private MatchActionResult upgradeEngineerStructure(ServerPlayer player, AbilityContext context,
                                                        PlacedEngineerStructure structure) {
        long time = player.m_284548_().m_46467_();
        // Ownership is judged by the team in effect at the current tick, which can differ from the
        // team stored at placement.
        if (effectiveEngineerTeam(structure, time) != context.member().team()) {
            return MatchActionResult.failure("Вражеское сооружение нельзя улучшать");
        }
        int nextLevel = structure.level() + 1;
        if (nextLevel > 3) {
            return MatchActionResult.ok(structureStatus(structure));
        }
        List<EngineerStructureLayout.WorldPart> upgradedLayout =
                EngineerStructureLayout.world(structure.type(), nextLevel, structure.origin(), structure.facing());
        // The full next-level layout is validated before any step, so the first block is never
        // placed into a layout that cannot finish.
        String blocked = validateEngineerUpgradeLayout(player.m_284548_(), structure, upgradedLayout);
        if (!blocked.isBlank()) {
            return MatchActionResult.failure(blocked);
        }
        List<EngineerStructureLayout.WorldPart> steps = engineerUpgradeSteps(structure, upgradedLayout);
        if (steps.isEmpty()) {
            return MatchActionResult.failure("Шаблон следующего уровня не содержит визуальных изменений");
        }
        // Starting only when not already upgrading to this level lets later clicks resume the same
        // upgrade instead of restarting it.
        if (!structure.upgradingTo(nextLevel)) {
            structure.beginUpgrade(nextLevel);
        }
        // The index is clamped to the last step, so a stored index past the current step list
        // cannot go out of bounds.
        int stepIndex = Math.min(structure.upgradeStepIndex(), steps.size() - 1);
        int totalCost = ConvoyAbilityRules.engineerUpgradeCost(structure.type().cost(), nextLevel);
        int stepCost = ConvoyAbilityRules.engineerUpgradeStepCost(totalCost, steps.size(), stepIndex);
        int parts = engineerParts.computeIfAbsent(player.m_20148_(), ignored -> 100);
        // A shortfall is refused before the world or the structure changes.
        if (parts < stepCost) {
            return MatchActionResult.failure("Для следующего блока улучшения нужно " + stepCost
                    + " деталей • доступно " + parts);
        }

        EngineerStructureLayout.WorldPart step = steps.get(stepIndex);
        BlockEntity replacedBlockEntity = player.m_284548_().m_7702_(step.position());
        if (replacedBlockEntity instanceof DispenserBlockEntity dispenser) {
            dispenser.m_6211_();
            dispenser.m_6596_();
        }
        player.m_284548_().m_7731_(step.position(), step.state(), 3);
        // Upsert keeps one entry per position when a step replaces an existing block.
        structure.upsertBlock(new StructureBlock(step.position(), step.state()));
        structure.advanceUpgradeStep();
        ConvoyClassManager.get().recordUpgradeStep(player);
        structure.addInvestment(stepCost);
        int remainingParts = parts - stepCost;
        engineerParts.put(player.m_20148_(), remainingParts);
        player.m_36335_().m_41524_(FenvanexZeroItems.MECHANIC_WRENCH.get(), 4);
        // Pitch rises 0.025 per step and stops rising at step 10. For example, step 4 gives 1.35 +
        // 0.1 = 1.45.
        player.m_284548_().m_5594_(null, step.position(), SoundEvents.f_11671_, SoundSource.PLAYERS,
                0.48f, 1.35f + Math.min(0.25f, stepIndex * 0.025f));
        player.m_284548_().m_8767_(ParticleTypes.f_175830_,
                step.position().m_123341_() + 0.5,
                step.position().m_123342_() + 0.5,
                step.position().m_123343_() + 0.5,
                7, 0.22, 0.22, 0.22, 0.025);
        player.m_284548_().m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, step.state()),
                step.position().m_123341_() + 0.5,
                step.position().m_123342_() + 0.5,
                step.position().m_123343_() + 0.5,
                8, 0.28, 0.28, 0.28, 0.05);
        if (structure.type() == EngineerStructureType.TURRET) {
            updateTurretHead(player.m_284548_(), structure);
            syncTurretDispenser(player.m_284548_(), structure);
        }

        // The index has already advanced, so the upgrade is finished once it reaches the number of
        // steps.
        int completed = structure.upgradeStepIndex();
        if (completed >= steps.size()) {
            // The old maximum is read before completeUpgrade() so the message can show the health
            // gained.
            int oldMaximum = structure.maximumHealth();
            finishEngineerStructureVisual(player.m_284548_(), structure, upgradedLayout);
            structure.completeUpgrade();
            // The turret barrel is reset after the level changes, then the head and dispenser are
            // synced to the new level.
            if (structure.type() == EngineerStructureType.TURRET) {
                structure.resetTurretBarrel();
                updateTurretHead(player.m_284548_(), structure);
                syncTurretDispenser(player.m_284548_(), structure);
            }
            player.m_284548_().m_5594_(null, structure.origin(), SoundEvents.f_11669_, SoundSource.PLAYERS,
                    0.82f, 1.05f + nextLevel * 0.14f);
            for (StructureBlock block : structure.blocks()) {
                player.m_284548_().m_8767_(ParticleTypes.f_175830_,
                        block.position().m_123341_() + 0.5,
                        block.position().m_123342_() + 0.5,
                        block.position().m_123343_() + 0.5,
                        2, 0.22, 0.22, 0.22, 0.025);
            }
            return MatchActionResult.ok("Сборка завершена • уровень " + structure.level()
                    + " активирован • HP +" + (structure.maximumHealth() - oldMaximum)
                    + " • детали " + remainingParts + "/100");
        }
        int remainingCost = ConvoyAbilityRules.engineerUpgradeRemainingCost(totalCost, steps.size(), completed);
        return MatchActionResult.ok("Сборка уровня " + nextLevel + " • блок " + completed + "/" + steps.size()
                + " • списано " + stepCost + " • осталось вложить " + remainingCost
                + " • детали " + remainingParts + "/100");
    }

}
