package com.fenvanex.zero.mode.convoy.classrole;
import com.fenvanex.zero.equipment.InventoryPlacement;
import com.fenvanex.zero.integration.TaczLoadoutFactory;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.notification.PlayerNotificationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Holds per-player ability state. Every structure lookup here walks all lists in
 * engineerStructures, so a structure's match and dimension are filtered by its own fields, never
 * by its map key.
 */
public final class ConvoyAbilityManager {
    private final Map<UUID, DisguiseSnapshot> disguises = new HashMap<>();
    /**
     * A player with no entry is read as 100 wherever this class reads it, which is the cap, so
     * such a player never receives scrap.
     */
    private final Map<UUID, Integer> engineerParts = new HashMap<>();
    private final Map<UUID, List<PlacedEngineerStructure>> engineerStructures = new HashMap<>();

    private void syncTurretDispenser(ServerLevel level, PlacedEngineerStructure structure) {
        if (level == null || structure.type() != EngineerStructureType.TURRET) return;
        List<BlockPos> dispensers = structure.dispenserPositions();
        if (dispensers.isEmpty()) return;
        // Spread the turret's ammunition evenly over its dispensers, in stacks of at most 64.
        int total = structure.turretAmmo();
        // The first remainder dispensers get one extra, e.g. 10 ammo over 3 dispensers gives 4, 3
        // and 3.
        int basePerDispenser = total / dispensers.size();
        int remainder = total % dispensers.size();
        for (int dispenserIndex = 0; dispenserIndex < dispensers.size(); dispenserIndex++) {
            BlockEntity blockEntity = level.m_7702_(dispensers.get(dispenserIndex));
            // A position that no longer holds a dispenser is skipped, and its share is not moved
            // to the others.
            if (!(blockEntity instanceof DispenserBlockEntity inventory)) continue;
            inventory.m_6211_();
            // Placement starts at slot 0 and ends when this share or the slots run out. Anything
            // beyond slot count times 64 is not placed in the block.
            int remaining = basePerDispenser + (dispenserIndex < remainder ? 1 : 0);
            int slot = 0;
            while (slot < inventory.m_6643_() && remaining > 0) {
                int count = Math.min(64, remaining);
                inventory.m_6836_(slot, new ItemStack(Items.f_42412_, count));
                remaining -= count;
                slot++;
            }
            inventory.m_6596_();
        }
    }

    private static float yawToward(Vec3 from, Vec3 to) {
        Vec3 delta = to.m_82546_(from);
        // Yaw 0 faces +Z, matching yawForDirection. A target straight along +X gives atan2(-1, 0)
        // = -90, the same as EAST.
        return (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
    }

    private static float yawForDirection(Direction direction) {
        return switch (EngineerStructureLayout.horizontal(direction)) {
            case SOUTH -> 0F;
            case WEST -> 90F;
            case NORTH -> 180F;
            case EAST -> -90F;
            // Anything that horizontal() does not map to one of the four sides faces as SOUTH.
            default -> 0F;
        };
    }

    /**
     * Runs three separate jobs each call: handing out ammo kits, feeding scrap to a mechanic on a
     * 200-tick timer, and feeding a turret on a 100-tick timer. A hacked station serves the
     * opposite team.
     */
    private void operateSupplyStation(
            MinecraftServer server,
            MatchSession session,
            ServerLevel level,
            PlacedEngineerStructure structure,
            long time
    ) {
        MatchTeam effectiveTeam = effectiveEngineerTeam(structure, time);
        Vec3 center = Vec3.m_82512_(structure.origin());
        if (structure.supplyAmmoKits() > 0) {
            for (MatchMember member : session.roster()) {
                if (member.role() != MatchRole.PARTICIPANT
                        || !member.connected()
                        || member.team() != effectiveTeam
                        || structure.supplied(member.playerId())) continue;
                ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
                if (player == null
                        || player.m_284548_() != level
                        || !player.m_6084_()
                        || player.m_5833_()
                        || player.m_20182_().m_82554_(center) > 5.5D) {
                    continue;
                }
                int ammo = giveStartingClassAmmoKit(server, player);
                // -1 means the kit did not fit. The player is told to free space, and no kit is
                // used and no mark is set, so they are served once there is room.
                if (ammo < 0) {
                    PlayerNotificationService.actionBar(
                            player,
                            "convoy_engineer_supply_full",
                            20,
                            35,
                            "§cСтанция снабжения §8• §fосвободите место в основном инвентаре"
                    );
                    continue;
                }
                // 0 means the class has no kit to give. The player is skipped silently and stays
                // unmarked.
                if (ammo <= 0) {
                    continue;
                }
                // Armor is repaired only after ammo was actually given, and only then is a kit
                // used.
                int repaired = repairArmor(player, 20);
                structure.consumeSupplyAmmoKit();
                structure.markSupplied(player.m_20148_());
                PlayerNotificationService.actionBar(
                        player,
                        "convoy_engineer_supply",
                        40,
                        45,
                        "§bСтанция снабжения §8• §fполный стартовый боезапас +" + ammo
                                + " §8• §fброня +" + repaired
                                + " §8• §7комплектов осталось " + structure.supplyAmmoKits()
                );
                level.m_8624_(
                        player,
                        ParticleTypes.f_123748_,
                        true,
                        player.m_20185_(),
                        player.m_20186_() + 0.9D,
                        player.m_20189_(),
                        7,
                        0.28D,
                        0.35D,
                        0.28D,
                        0.02D
                );
                // Stop once the last kit is gone, so one call never hands out more kits than the
                // station holds.
                if (structure.supplyAmmoKits() <= 0) break;
            }
        }
        if (time >= structure.nextSupplyScrapTick() && structure.supplyScrap() > 0) {
            ServerPlayer engineer = session.roster().stream()
                    .filter(member -> member.role() == MatchRole.PARTICIPANT
                            && member.connected()
                            && member.team() == effectiveTeam
                            && "mechanic".equals(selectedClassId(server, member.playerId())))
                    .map(member -> server.m_6846_().m_11259_(member.playerId()))
                    .filter(onlinePlayer -> onlinePlayer != null
                            && onlinePlayer.m_284548_() == level
                            && onlinePlayer.m_6084_()
                            && !onlinePlayer.m_5833_()
                            && onlinePlayer.m_20182_().m_82554_(center) <= 5.5D
                            && engineerParts.getOrDefault(onlinePlayer.m_20148_(), 100) < 100)
                    .min(Comparator.comparingDouble(onlinePlayer ->
                            onlinePlayer.m_20182_().m_82557_(center)))
                    .orElse(null);
            if (engineer != null) {
                int current = engineerParts.getOrDefault(engineer.m_20148_(), 100);
                // Capped by what fits under 100, e.g. 99 parts asks for only 1.
                int requested = Math.min(
                        2,
                        100 - current
                );
                int gained = structure.takeSupplyScrap(requested);
                if (gained > 0) {
                    engineerParts.put(engineer.m_20148_(), current + gained);
                    PlayerNotificationService.actionBar(
                            engineer,
                            "convoy_engineer_station_scrap",
                            20,
                            35,
                            "§6Металлолом ящика §8• §a+" + gained
                                    + " §8• §f" + (current + gained) + "/100"
                                    + " §8• §7в ящике " + structure.supplyScrap()
                    );
                }
            }
            // The timer is reset even when nobody was served, so scrap is checked at most once per
            // 200 ticks.
            structure.setNextSupplyScrapTick(
                    time + 200L
            );
        }
        if (time >= structure.nextTurretSupplyTick()) {
            if (structure.supplyArrowStock() > 0) {
                // Any turret of the same match, dimension and effective team that is not full and
                // sits within 5.5 of the station qualifies. The one with the least ammo is fed
                // first.
                PlacedEngineerStructure turret = engineerStructures.values().stream()
                        .flatMap(Collection::stream)
                        .filter(candidate -> candidate.type() == EngineerStructureType.TURRET)
                        .filter(candidate -> candidate.matchId().equals(structure.matchId()))
                        .filter(candidate -> candidate.dimension().equals(structure.dimension()))
                        .filter(candidate ->
                                effectiveEngineerTeam(candidate, time) == effectiveTeam)
                        .filter(candidate ->
                                candidate.turretAmmo() < candidate.turretAmmoCapacity())
                        .filter(candidate -> Vec3.m_82512_(candidate.origin())
                                .m_82554_(center) <= 5.5D)
                        .min(Comparator.comparingInt(PlacedEngineerStructure::turretAmmo))
                        .orElse(null);
                if (turret != null) {
                    // At most 2 per step, and never more than the turret has room for.
                    int requested = Math.min(
                            2,
                            turret.turretAmmoCapacity() - turret.turretAmmo()
                    );
                    int available = structure.takeSupplyArrows(requested);
                    int before = turret.turretAmmo();
                    int after = turret.addTurretAmmo(available);
                    // The dispensers are rebuilt and the effect shown only if the turret's ammo
                    // actually went up.
                    if (after > before) {
                        syncTurretDispenser(level, turret);
                        Vec3 turretCenter = turretMuzzle(level, turret);
                        level.m_8767_(
                                ParticleTypes.f_123748_,
                                turretCenter.f_82479_,
                                turretCenter.f_82480_,
                                turretCenter.f_82481_,
                                3,
                                0.18D,
                                0.18D,
                                0.18D,
                                0.02D
                        );
                    }
                }
            }
            // The timer is reset every time it fires, even with no stock or no turret, so turret
            // feeding runs at most once per 100 ticks.
            structure.setNextTurretSupplyTick(
                    time + 100L
            );
        }
    }

    private MatchTeam effectiveEngineerTeam(PlacedEngineerStructure structure, long time) {
        // While hacked, a structure counts as belonging to the opposite team for supply purposes.
        return structure.hacked(time) ? opposite(structure.team()) : structure.team();
    }

    /**
     * Lowers each armor piece's value by at most amount and never below zero, and returns the
     * total. With amount 20 and pieces at 5 and 30, it returns 5 + 20 = 25.
     */
    private int repairArmor(ServerPlayer player, int amount) {
        int repaired = 0;
        for (EquipmentSlot slot : List.of(
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            ItemStack stack = player.m_6844_(slot);
            if (stack.m_41619_() || !stack.m_41763_() || stack.m_41773_() <= 0) {
                continue;
            }
            int actual = Math.min(amount, stack.m_41773_());
            stack.m_41721_(stack.m_41773_() - actual);
            repaired += actual;
        }
        return repaired;
    }

    /**
     * Returns 0 when there is no server, player, class or ammo, -1 when the kit does not fit, and
     * otherwise the number of items given.
     */
    private int giveStartingClassAmmoKit(MinecraftServer server, ServerPlayer player) {
        if (player == null || server == null) return 0;
        ConvoyClassDefinition definition = ConvoyClassManager.get()
                .selected(server, player.m_20148_())
                .orElse(null);
        if (definition == null) return 0;
        // The kit holds the reserve ammunition of the class's primary and secondary weapons.
        ArrayList<ItemStack> ammunition = new ArrayList<>();
        if (definition.primaryWeapon().present() && definition.primaryWeapon().reserveAmmo() > 0) {
            ammunition.addAll(TaczLoadoutFactory.createReserveAmmo(
                    definition.primaryWeapon().gunId(),
                    definition.primaryWeapon().reserveAmmo()
            ));
        }
        if (definition.secondaryWeapon().present() && definition.secondaryWeapon().reserveAmmo() > 0) {
            ammunition.addAll(TaczLoadoutFactory.createReserveAmmo(
                    definition.secondaryWeapon().gunId(),
                    definition.secondaryWeapon().reserveAmmo()
            ));
        }
        ammunition.removeIf(ItemStack::m_41619_);
        if (ammunition.isEmpty()) return 0;
        List<InventoryPlacement.Request> requests = ammunition.stream()
                .map(stack -> new InventoryPlacement.Request(stack, -1, true, true))
                .toList();
        // Placement is checked for the whole kit first, so a normal call gives either everything
        // or nothing.
        if (!InventoryPlacement.canPlace(player.m_150109_(), requests)) {
            return -1;
        }
        int given = 0;
        for (ItemStack ammo : ammunition) {
            // The count is read before the stack is passed on, so the total reflects what was
            // requested for that stack.
            int count = ammo.m_41613_();
            // A failure here returns -1 after any earlier stacks were already added.
            if (!InventoryPlacement.addToStorage(player.m_150109_(), ammo)) return -1;
            given += count;
        }
        player.m_150109_().m_6596_();
        return given;
    }

    /**
     * The hacked, empty-turret and damage-stage effects are independent, so several can show at
     * once. Stages other than the three listed show nothing.
     */
    private void renderEngineerStatus(ServerLevel level, PlacedEngineerStructure structure, long time) {
        Vec3 center = engineerStatusPosition(structure).m_82520_(0.0D, -0.55D, 0.0D);
        if (structure.hacked(time)) {
            level.m_8767_(
                    ParticleTypes.f_123745_,
                    center.f_82479_, center.f_82480_, center.f_82481_,
                    2, 0.32D, 0.28D, 0.32D, 0.01D
            );
        }
        if (structure.type() == EngineerStructureType.TURRET && structure.turretAmmo() <= 0) {
            level.m_8767_(
                    ParticleTypes.f_123762_,
                    center.f_82479_, center.f_82480_, center.f_82481_,
                    2, 0.18D, 0.18D, 0.18D, 0.006D
            );
        }
        EngineerDamageVisualRules.Stage stage = EngineerDamageVisualRules.stage(
                structure.health(),
                structure.maximumHealth()
        );
        switch (stage) {
            case DAMAGED -> level.m_8767_(
                    ParticleTypes.f_123762_,
                    center.f_82479_, center.f_82480_, center.f_82481_,
                    2, 0.28D, 0.22D, 0.28D, 0.008D
            );
            case CRITICAL -> {
                level.m_8767_(
                        ParticleTypes.f_123777_,
                        center.f_82479_, center.f_82480_, center.f_82481_,
                        2, 0.26D, 0.25D, 0.26D, 0.01D
                );
                level.m_8767_(
                        ParticleTypes.f_175830_,
                        center.f_82479_, center.f_82480_ - 0.25D, center.f_82481_,
                        3, 0.38D, 0.30D, 0.38D, 0.025D
                );
                level.m_8767_(
                        ParticleTypes.f_123792_,
                        center.f_82479_, center.f_82480_ + 0.45D, center.f_82481_,
                        1, 0.03D, 0.03D, 0.03D, 0D
                );
            }
            case FAILING -> {
                level.m_8767_(
                        ParticleTypes.f_123778_,
                        center.f_82479_, center.f_82480_, center.f_82481_,
                        3, 0.30D, 0.35D, 0.30D, 0.012D
                );
                level.m_8767_(
                        ParticleTypes.f_175830_,
                        center.f_82479_, center.f_82480_ - 0.25D, center.f_82481_,
                        6, 0.45D, 0.38D, 0.45D, 0.035D
                );
                level.m_8767_(
                        ParticleTypes.f_123744_,
                        center.f_82479_, center.f_82480_ - 0.35D, center.f_82481_,
                        2, 0.35D, 0.18D, 0.35D, 0.015D
                );
                level.m_8767_(
                        ParticleTypes.f_123792_,
                        center.f_82479_, center.f_82480_ + 0.55D, center.f_82481_,
                        2, 0.08D, 0.08D, 0.08D, 0D
                );
            }
            default -> {
            }
        }
    }

    private void beam(ServerLevel level, Vec3 start, Vec3 end, SimpleParticleType particle) {
        Vec3 delta = end.m_82546_(start);
        // Eight points, from 1/8 of the way to the end itself. The start point gets no particle.
        for (int index = 1; index <= 8; index++) {
            Vec3 point = start.m_82549_(delta.m_82490_(index / 8.0D));
            level.m_8767_(
                    particle,
                    point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.015D, 0.015D, 0.015D, 0D
            );
        }
    }

    private boolean disguisedAsTeam(ServerPlayer player, MatchTeam team) {
        DisguiseSnapshot disguise = disguises.get(player.m_20148_());
        // A player without a disguise is never treated as disguised.
        return disguise != null && disguise.displayedTeam() == team;
    }

    private void damageEngineerStructuresFromCharge(
            MinecraftServer server,
            ServerPlayer attacker,
            MatchTeam attackerTeam,
            String dimension,
            Vec3 center,
            DemolitionChargeType type,
            Vec3 facing
    ) {
        Map<PlacedEngineerStructure, Integer> damageByStructure = new HashMap<>();
        for (List<PlacedEngineerStructure> owned : engineerStructures.values()) {
            for (PlacedEngineerStructure structure : owned) {
                // This uses the structure's own team, not its hacked team, so an attacker never
                // damages their own team's structures.
                if (structure.team() == attackerTeam || !structure.dimension().equals(dimension)) continue;
                Vec3 closest = structure.blocks()
                        .stream()
                        .map(block -> Vec3.m_82512_(block.position()))
                        .min(Comparator.comparingDouble(point -> point.m_82557_(center)))
                        .orElse(Vec3.m_82512_(structure.origin()));
                Vec3 delta = closest.m_82546_(center);
                double distance = delta.m_82553_();
                int damage;
                if (type == DemolitionChargeType.BREACH) {
                    // A charge right on top of a block counts as dead ahead, which also avoids
                    // dividing by a near-zero distance.
                    double dot = distance <= 0.01D
                            ? 1.0D
                            : facing.m_82526_(delta.m_82490_(1.0D / distance));
                    double reach = 8.0D;
                    // A breach charge works only within 8 blocks and inside the forward cone set
                    // by DEMOLITION_BREACH_MIN_DOT. Other charges work in every direction but only
                    // within 6.5 blocks.
                    if (distance > reach
                            || dot < ConvoyAbilityRules.DEMOLITION_BREACH_MIN_DOT) {
                        continue;
                    }
                    damage = EngineerStructureDamageRules.breachChargeDamage(distance, reach);
                } else {
                    double standardReach = 6.5D;
                    if (distance > standardReach) continue;
                    damage = EngineerStructureDamageRules.standardChargeDamage(
                            distance,
                            standardReach
                    );
                }
                // If a structure is seen more than once, the larger damage wins rather than adding
                // up.
                damageByStructure.merge(
                        structure,
                        damage,
                        (left, right) -> Math.max(left, right)
                );
            }
        }
        // Damage is applied only after the scan, because damageEngineerStructure can remove
        // structures while engineerStructures is being walked.
        for (Map.Entry<PlacedEngineerStructure, Integer> entry : damageByStructure.entrySet()) {
            damageEngineerStructure(
                    server,
                    entry.getKey(),
                    entry.getValue(),
                    attacker,
                    type == DemolitionChargeType.BREACH
                            ? "направленный заряд"
                            : "взрывной заряд"
            );
        }
    }

    private void damageEngineerStructure(
            MinecraftServer server,
            PlacedEngineerStructure structure,
            int amount,
            ServerPlayer attacker,
            String cause
    ) {
        if (server == null || structure == null || amount <= 0) return;
        int previousHealth = structure.health();
        int remaining = structure.damage(amount);
        // Credit is the health drop reported by damage(), floored at 0, so a hit that changes
        // nothing credits nothing.
        int appliedDamage = Math.max(0, previousHealth - remaining);
        if (attacker != null && appliedDamage > 0) {
            ConvoyClassManager.get().recordStructureDamage(attacker, appliedDamage);
        }
        ServerLevel level = level(server, structure.dimension());
        if (level != null) {
            level.m_8767_(
                    new BlockParticleOption(
                            ParticleTypes.f_123794_,
                            level.m_8055_(structure.origin())
                    ),
                    structure.origin().m_123341_() + 0.5D,
                    structure.origin().m_123342_() + 0.70D,
                    structure.origin().m_123343_() + 0.5D,
                    12,
                    0.55D, 0.45D, 0.55D, 0.08D
            );
            level.m_5594_(
                    null,
                    structure.origin(),
                    SoundEvents.f_12058_,
                    SoundSource.PLAYERS,
                    0.58F,
                    1.15F
            );
            Vec3 warning = engineerStatusPosition(structure).m_82520_(0.0D, -0.55D, 0.0D);
            level.m_8767_(
                    ParticleTypes.f_123762_,
                    warning.f_82479_, warning.f_82480_, warning.f_82481_,
                    7, 0.42D, 0.32D, 0.42D, 0.02D
            );
            level.m_8767_(
                    ParticleTypes.f_175830_,
                    warning.f_82479_, warning.f_82480_ - 0.2D, warning.f_82481_,
                    8, 0.48D, 0.38D, 0.48D, 0.04D
            );
            // The stage is taken from the health left after this hit, not the health before it.
            if (EngineerDamageVisualRules.stage(remaining, structure.maximumHealth())
                    == EngineerDamageVisualRules.Stage.FAILING) {
                level.m_8767_(
                        ParticleTypes.f_123792_,
                        warning.f_82479_, warning.f_82480_ + 0.55D, warning.f_82481_,
                        2, 0.08D, 0.08D, 0.08D, 0D
                );
            }
        }
        // The owner is looked up before removal, so they can still be told when the structure is
        // destroyed.
        ServerPlayer owner = server.m_6846_().m_11259_(structure.ownerId());
        if (remaining <= 0) {
            removeEngineerStructure(server, structure, false, cause);
            if (attacker != null) {
                PlayerNotificationService.actionBar(
                        attacker,
                        "convoy_engineer_destroyed_enemy",
                        40,
                        50,
                        "§cРазрушено: §f" + structureLabel(structure.type())
                );
            }
            if (owner != null) {
                PlayerNotificationService.actionBar(
                        owner,
                        "convoy_engineer_destroyed",
                        40,
                        60,
                        "§cВаше сооружение уничтожено: §f" + structureLabel(structure.type())
                );
            }
            // A destroyed structure gets only the destruction messages, not the damage ones.
            return;
        }
        if (attacker != null) {
            PlayerNotificationService.actionBar(
                    attacker,
                    "convoy_engineer_structure_damage",
                    20,
                    25,
                    "§6Сооружение §8• §f" + remaining + "/" + structure.maximumHealth()
            );
        }
        if (owner != null) {
            PlayerNotificationService.actionBar(
                    owner,
                    "convoy_engineer_structure_under_attack",
                    20,
                    30,
                    "§cСооружение атаковано §8• §f" + remaining + "/" + structure.maximumHealth()
            );
        }
    }

    private PlacedEngineerStructure structureAt(String dimension, BlockPos position) {
        if (dimension == null || position == null) return null;
        for (List<PlacedEngineerStructure> owned : engineerStructures.values()) {
            for (PlacedEngineerStructure structure : owned) {
                // The first match wins. Since the outer map is a HashMap, which structure is found
                // for overlapping ones is not fixed.
                if (structure.dimension().equals(dimension) && structure.contains(position)) {
                    return structure;
                }
            }
        }
        return null;
    }

}
