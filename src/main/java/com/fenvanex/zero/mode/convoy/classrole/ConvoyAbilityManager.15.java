package com.fenvanex.zero.mode.convoy.classrole;
import com.fenvanex.zero.integration.TaczLoadoutFactory;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.convoy.ConvoyControlState;
import com.fenvanex.zero.mode.convoy.ConvoyDriveCommand;
import com.fenvanex.zero.mode.convoy.ConvoyRules;
import com.fenvanex.zero.mode.convoy.ConvoyState;
import com.fenvanex.zero.network.packet.ConvoyDisguisePacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class ConvoyAbilityManager {
    /**
     * Fixed ids let the brace modifiers be found and removed by id later.
     */
    private static final UUID GUNNER_SPEED_MODIFIER_ID = UUID.fromString("d8b57ad6-5c3f-4c4e-8c51-b3480f0ca266");
    private static final UUID GUNNER_KNOCKBACK_MODIFIER_ID = UUID.fromString("da6cfec1-3f02-4ae7-b0e6-33e740642cb0");

    private final Map<String, Long> cooldownUntil = new HashMap<>();
    private final Map<UUID, Integer> scoutMomentum = new HashMap<>();
    private final Map<UUID, Long> scoutAdrenalineUntil = new HashMap<>();
    private final Map<UUID, Long> assaultPushUntil = new HashMap<>();
    private final Map<UUID, Integer> assaultAffected = new HashMap<>();
    private final Map<UUID, DemolitionChargeType> demolitionChargeType = new HashMap<>();
    private final Map<UUID, Integer> gunnerStability = new HashMap<>();
    private final Set<UUID> gunnerBraced = new HashSet<>();
    private final Map<UUID, Long> gunnerSuppressionUntil = new HashMap<>();
    private final Map<SuppressionKey, Long> gunnerSuppressionTargetUntil = new HashMap<>();
    private final Map<UUID, Integer> sniperFocus = new HashMap<>();
    private final Map<UUID, Long> sniperObservationUntil = new HashMap<>();
    private final Set<UUID> sniperAiming = new HashSet<>();
    private final Map<UUID, Vec3> lastAbilityPosition = new HashMap<>();

    public record ControlEffect(
            ConvoyControlState state,
            int speedMilli,
            ConvoyDriveCommand command
    ) {}

    private static Vec3 directionVector(Direction direction) {
        // A null direction falls back to UP, and the result is a unit vector.
        Direction safe = direction == null ? Direction.UP : direction;
        return new Vec3(safe.m_122429_(), safe.m_122430_(), safe.m_122431_()).m_82541_();
    }

    private static String demolitionTypeLabel(DemolitionChargeType type) {
        return type == DemolitionChargeType.BREACH ? "направленный заряд" : "осколочный заряд";
    }

    private void disableGunnerBrace(ServerPlayer player, boolean voluntary) {
        if (player == null) {
            return;
        }
        // The brace counts as active only if it was recorded. Modifiers are still removed either
        // way, so calling this again does no harm. The sound plays only for a voluntary release of
        // an active brace.
        boolean active = gunnerBraced.remove(player.m_20148_());
        gunnerSuppressionUntil.remove(player.m_20148_());
        // Drops every suppression entry this gunner made, whatever the target.
        gunnerSuppressionTargetUntil.keySet().removeIf(key -> key.gunnerId().equals(player.m_20148_()));
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22120_(GUNNER_SPEED_MODIFIER_ID);
        }
        AttributeInstance knockback = player.m_21051_(Attributes.f_22278_);
        if (knockback != null) {
            knockback.m_22120_(GUNNER_KNOCKBACK_MODIFIER_ID);
        }
        if (active && voluntary) {
            player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12012_, SoundSource.PLAYERS, 0.65F, 0.95F);
        }
    }

    /**
     * Per-player cleanup runs before the maps are cleared. It only reaches players online now.
     * Cooldowns in cooldownUntil are not cleared here.
     */
    private void clearIdentityAbilities(MinecraftServer server) {
        clearScoutStealth(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            removeScoutSpeed(player);
            disableGunnerBrace(player, false);
        }
        scoutMomentum.clear();
        scoutAdrenalineUntil.clear();
        assaultPushUntil.clear();
        assaultAffected.clear();
        demolitionChargeType.clear();
        gunnerStability.clear();
        gunnerBraced.clear();
        gunnerSuppressionUntil.clear();
        gunnerSuppressionTargetUntil.clear();
        sniperFocus.clear();
        sniperObservationUntil.clear();
        sniperAiming.clear();
        lastAbilityPosition.clear();
    }

    private boolean holdingClassPrimary(MinecraftServer server, ServerPlayer player, String classId) {
        // Checks the selected class id before loading the definition. classId must not be null.
        if (server == null || player == null || !classId.equals(selectedClassId(server, player.m_20148_()))) {
            return false;
        }
        ConvoyClassDefinition definition = ConvoyClassManager.get().selected(server, player.m_20148_()).orElse(null);
        if (definition == null) {
            return false;
        }
        ResourceLocation carried = TaczLoadoutFactory.gunId(player.m_21205_());
        // Both gun ids are trimmed and lowercased before comparing. A held item with no gun id
        // never matches.
        return carried != null && normalizeGunId(definition.primaryWeapon().gunId()).equals(normalizeGunId(carried.toString()));
    }

    private int nearbyLivingAllies(MinecraftServer server, MatchSession session, MatchMember member, ServerPlayer player) {
        int count = 0;
        for (MatchMember candidate : session.roster()) {
            // Counts only connected participants on the member's team. The player themselves is
            // counted when listed in the roster, since their distance is 0.
            if (candidate.role() != MatchRole.PARTICIPANT || candidate.team() != member.team() || !candidate.connected()) {
                continue;
            }
            ServerPlayer ally = server.m_6846_().m_11259_(candidate.playerId());
            // The same-level check comes before the distance check. The radius is 10 blocks.
            if (ally != null
                    && ally.m_284548_() == player.m_284548_()
                    && ally.m_6084_()
                    && !ally.m_5833_()
                    && player.m_20270_(ally) <= 10.0D) {
                count++;
            }
        }
        return count;
    }

    private int livingTeamSize(MinecraftServer server, MatchSession session, MatchMember member) {
        int count = 0;
        for (MatchMember candidate : session.roster()) {
            if (candidate.role() != MatchRole.PARTICIPANT || candidate.team() != member.team() || !candidate.connected()) {
                continue;
            }
            ServerPlayer ally = server.m_6846_().m_11259_(candidate.playerId());
            if (ally != null && ally.m_6084_() && !ally.m_5833_()) {
                count++;
            }
        }
        // Never below 1, so callers can divide by the team size.
        return Math.max(1, count);
    }

    private long cooldownRemaining(ServerPlayer player, String ability, long time) {
        // A missing cooldown reads as 0, so an ability never used is ready at once.
        return Math.max(0L, cooldownUntil.getOrDefault(key(player.m_20148_(), ability), 0L) - time);
    }

    private void setCooldown(ServerPlayer player, String ability, long until) {
        cooldownUntil.put(key(player.m_20148_(), ability), until);
    }

    /**
     * Cooldown keys look like "<uuid>@<ability>", so one player's abilities do not collide.
     */
    private String key(UUID playerId, String ability) {
        return playerId + "@" + ability;
    }

    private boolean nearObject(ServerPlayer player, ConvoyState state) {
        // Different dimensions return false before any distance is measured.
        if (!dimension(player).equals(state.objectDimension())) {
            return false;
        }
        // Measures from the block centre and allows 2 blocks beyond the control radius.
        Vec3 center = new Vec3(state.objectX() + 0.5D, state.objectY() + 0.5D, state.objectZ() + 0.5D);
        return player.m_20182_().m_82554_(center) <= state.controlRadius() + 2.0D;
    }

    private String dimension(ServerPlayer player) {
        return player.m_9236_().m_46472_().m_135782_().toString();
    }

    /**
     * Returns null when no loaded level has this dimension id.
     */
    private ServerLevel level(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(dimension)) {
                return level;
            }
        }
        return null;
    }

    /**
     * Null becomes "", so comparisons never fail on a missing id.
     */
    private static String normalizeGunId(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean supports(MatchSession session) {
        return session != null && ConvoyRules.supports(session.mode());
    }

    /**
     * Rounds ticks up to whole seconds and never returns less than 1. For example, 21 ticks gives
     * (21 + 19) / 20 = 2, and 0 or negative ticks give 1. That keeps countdowns from showing "0 s"
     * while time remains.
     */
    private static long seconds(long ticks) {
        return Math.max(1L, (ticks + 19L) / 20L);
    }

    private record ScoutStealthPayload(Set<UUID> hidden, Set<UUID> ghost) {
        private ScoutStealthPayload {
            // Null sets become empty, and both sets are stored as unmodifiable copies.
            hidden = hidden == null ? Set.of() : Set.copyOf(hidden);
            ghost = ghost == null ? Set.of() : Set.copyOf(ghost);
        }
    }

    private record RevealKey(MatchTeam viewerTeam, UUID targetId) {}

    private record DisguiseSnapshot(
            UUID sourceId,
            String sourceName,
            MatchTeam displayedTeam,
            ItemStack mainHand,
            ItemStack offHand,
            ItemStack head,
            ItemStack chest,
            ItemStack legs,
            ItemStack feet
    ) {
        static DisguiseSnapshot capture(ServerPlayer source, MatchTeam displayedTeam) {
            return new DisguiseSnapshot(
                    source.m_20148_(),
                    source.m_36316_().getName(),
                    displayedTeam,
                    source.m_21205_().m_41777_(),
                    source.m_21206_().m_41777_(),
                    source.m_6844_(EquipmentSlot.HEAD).m_41777_(),
                    source.m_6844_(EquipmentSlot.CHEST).m_41777_(),
                    source.m_6844_(EquipmentSlot.LEGS).m_41777_(),
                    source.m_6844_(EquipmentSlot.FEET).m_41777_()
            );
        }

        ConvoyDisguisePacket.Entry toPacket(UUID targetId) {
            // The team is sent as a byte: 1 for RED, 2 for BLUE, 0 for anything else. The packet
            // reader must use the same mapping.
            byte team = displayedTeam == MatchTeam.RED ? (byte) 1 : displayedTeam == MatchTeam.BLUE ? (byte) 2 : (byte) 0;
            return new ConvoyDisguisePacket.Entry(targetId, sourceId, sourceName, team, mainHand, offHand, head, chest, legs, feet);
        }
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
    ) {}

    private record AbilityPressKey(UUID playerId, ConvoyAbilityChannel channel) {}

    private record AbilityContext(
            MinecraftServer server,
            MatchSession session,
            MatchMember member,
            String problem
    ) {
        static AbilityContext failure(String problem) {
            return new AbilityContext(null, null, null, problem);
        }

        boolean valid() {
            // A blank problem counts as valid, the same as a null one.
            return problem == null || problem.isBlank();
        }
    }

    private static final class PlacedEngineerStructure {
        private final UUID id;
        private final UUID matchId;
        private final UUID ownerId;
        private final MatchTeam team;
        private final String dimension;
        private final EngineerStructureType type;
        private final Direction facing;
        private final BlockPos origin;
        private List<StructureBlock> blocks;
        private int maximumHealth;
        private final Set<UUID> suppliedPlayers = new HashSet<>();
        private int health;
        private int level = 1;
        private int investedParts;
        private int upgradeTargetLevel;
        private int upgradeStepIndex;
        private int supplyAmmoKits;
        private int supplyScrap;
        private int supplyArrowStock;
        private long nextSupplyScrapTick;
        private long hackedUntil;
        private long nextActionTick;
        private long nextTurretSupplyTick;
        private final long activatedAt;
        private int turretAmmo;
        private float turretYaw;
        private UUID turretTargetId;
        private int turretBarrelIndex;

        private PlacedEngineerStructure(
                UUID id,
                UUID matchId,
                UUID ownerId,
                MatchTeam team,
                String dimension,
                EngineerStructureType type,
                Direction facing,
                BlockPos origin,
                List<StructureBlock> blocks,
                int health,
                int maximumHealth,
                long placedAt
        ) {
            this.id = id;
            this.matchId = matchId;
            this.ownerId = ownerId;
            this.team = team;
            this.dimension = dimension;
            this.type = type;
            this.facing = facing;
            this.origin = origin;
            this.blocks = blocks;
            // Maximum health is at least 1, and starting health is clamped into [1, maximum], so a
            // new structure never starts destroyed.
            this.maximumHealth = Math.max(1, maximumHealth);
            this.health = Math.max(1, Math.min(this.maximumHealth, health));
            this.investedParts = type.cost();
            this.supplyAmmoKits = type == EngineerStructureType.SUPPLY_STATION ? 4 : 0;
            this.supplyScrap = type == EngineerStructureType.SUPPLY_STATION ? 30 : 0;
            this.supplyArrowStock = type == EngineerStructureType.SUPPLY_STATION ? 48 : 0;
            this.nextSupplyScrapTick = placedAt + 200L;
            this.turretAmmo = type == EngineerStructureType.TURRET ? ConvoyAbilityRules.engineerTurretCapacity(level) : 0;
            this.turretYaw = yawForDirection(facing);
            // A turret only acts 30 ticks after placement; other structures are active at once.
            // The first supply-scrap tick comes 200 ticks after placement and the first
            // turret-supply tick 100 ticks after.
            this.activatedAt = placedAt + (type == EngineerStructureType.TURRET ? 30L : 0L);
            this.nextActionTick = this.activatedAt;
            this.nextTurretSupplyTick = placedAt + 100L;
        }

        UUID id() { return id; }
        UUID matchId() { return matchId; }
        UUID ownerId() { return ownerId; }
        MatchTeam team() { return team; }
        String dimension() { return dimension; }
        EngineerStructureType type() { return type; }
        Direction facing() { return facing; }
        BlockPos origin() { return origin; }
        List<StructureBlock> blocks() { return blocks; }
        /**
         * Stores an unmodifiable copy; null becomes an empty list, so blocks() never returns null
         * after this call.
         */
        void replaceBlocks(List<StructureBlock> value) { blocks = value == null ? List.of() : List.copyOf(value); }
        int health() { return health; }
        int maximumHealth() { return maximumHealth; }
        int level() { return level; }
        int investedParts() { return investedParts; }
        void addInvestment(int amount) { investedParts += Math.max(0, amount); }
        /**
         * True only when this exact target is pending and lies above the current level.
         */
        boolean upgradingTo(int targetLevel) { return upgradeTargetLevel == targetLevel && targetLevel > level; }
        int upgradeStepIndex() { return upgradeStepIndex; }
        void beginUpgrade(int targetLevel) {
            if (upgradingTo(targetLevel)) {
                return;
            }
            // The target is clamped between level + 1 and 3. For example, level 1 with a target of
            // 5 becomes 3. Calling again with the same pending target keeps step progress instead
            // of restarting it.
            upgradeTargetLevel = Math.max(level + 1, Math.min(3, targetLevel));
            upgradeStepIndex = 0;
        }
        void advanceUpgradeStep() { upgradeStepIndex++; }
        /**
         * Replaces a block in place when the position matches, so the order is kept and a replaced
         * core stays at index 0. A new position is appended.
         */
        void upsertBlock(StructureBlock value) {
            if (value == null) {
                return;
            }
            ArrayList<StructureBlock> updated = new ArrayList<>(blocks.size() + 1);
            boolean replaced = false;
            for (StructureBlock block : blocks) {
                if (block.position().equals(value.position())) {
                    updated.add(value);
                    replaced = true;
                } else {
                    updated.add(block);
                }
            }
            if (!replaced) {
                updated.add(value);
            }
            blocks = List.copyOf(updated);
        }
        int supplyAmmoKits() { return supplyAmmoKits; }
        int supplyScrap() { return supplyScrap; }
        int supplyArrowStock() { return supplyArrowStock; }
        long nextSupplyScrapTick() { return nextSupplyScrapTick; }
        void setNextSupplyScrapTick(long value) { nextSupplyScrapTick = value; }
        boolean supplied(UUID playerId) { return suppliedPlayers.contains(playerId); }
        void markSupplied(UUID playerId) {
            if (playerId != null) {
                suppliedPlayers.add(playerId);
            }
        }
        /**
         * Never goes below 0 and returns the kits left, not the kits taken.
         */
        int consumeSupplyAmmoKit() {
            if (supplyAmmoKits > 0) {
                supplyAmmoKits--;
            }
            return supplyAmmoKits;
        }
        int takeSupplyScrap(int amount) {
            // A negative request takes nothing. Returns the amount actually taken, which may be
            // less than requested when stock is low.
            int taken = Math.min(supplyScrap, Math.max(0, amount));
            supplyScrap -= taken;
            return taken;
        }
        int takeSupplyArrows(int amount) {
            int taken = Math.min(supplyArrowStock, Math.max(0, amount));
            supplyArrowStock -= taken;
            return taken;
        }
        long nextActionTick() { return nextActionTick; }
        void setNextActionTick(long value) { nextActionTick = value; }
        long activatedAt() { return activatedAt; }
        long nextTurretSupplyTick() { return nextTurretSupplyTick; }
        void setNextTurretSupplyTick(long value) { nextTurretSupplyTick = value; }
        int turretAmmo() { return turretAmmo; }
        int turretAmmoCapacity() { return ConvoyAbilityRules.engineerTurretCapacity(level); }
        int addTurretAmmo(int amount) {
            turretAmmo = ConvoyAbilityRules.turretAmmoAfterReload(turretAmmo, amount, turretAmmoCapacity());
            return turretAmmo;
        }
        int consumeTurretAmmo() {
            if (turretAmmo > 0) {
                turretAmmo--;
            }
            return turretAmmo;
        }
        float turretYaw() { return turretYaw; }
        void setTurretYaw(float value) { turretYaw = value; }
        UUID turretTargetId() { return turretTargetId; }
        void setTurretTargetId(UUID value) { turretTargetId = value; }
        List<BlockPos> dispenserPositions() {
            ArrayList<BlockPos> result = new ArrayList<>();
            for (StructureBlock block : blocks) {
                if (block.state().m_60713_(Blocks.f_50061_)) {
                    result.add(block.position());
                }
            }
            // Sorts by x, then y, then z, so barrel order does not depend on the order of the
            // block list.
            result.sort(Comparator.comparingInt(BlockPos::m_123341_).thenComparingInt(BlockPos::m_123342_).thenComparingInt(BlockPos::m_123343_));
            return List.copyOf(result);
        }
        BlockPos activeDispenserPosition() {
            List<BlockPos> dispensers = dispenserPositions();
            if (dispensers.isEmpty()) {
                return null;
            }
            // floorMod keeps a stale barrel index valid after dispensers are lost. For example,
            // index 2 with 2 dispensers left picks the first one.
            return dispensers.get(Math.floorMod(turretBarrelIndex, dispensers.size()));
        }
        void advanceTurretBarrel() {
            // Cycles through no more barrels than both the dispensers present and the level's
            // barrel count allow, with at least 1. For example, 3 dispensers at a level allowing 2
            // cycles indices 0 and 1, and no dispensers keeps the index at 0.
            int barrels = Math.max(1, Math.min(dispenserPositions().size(), ConvoyAbilityRules.engineerTurretBarrelCount(level)));
            turretBarrelIndex = Math.floorMod(turretBarrelIndex + 1, barrels);
        }
        void resetTurretBarrel() { turretBarrelIndex = 0; }
        boolean hacked(long time) { return hackedUntil > time; }
        void setHackedUntil(long value) {
            hackedUntil = Math.max(0L, value);
            // A hack drops the current turret target so it must be picked again afterwards.
            turretTargetId = null;
        }
        void completeUpgrade() {
            if (level >= 3) {
                return;
            }
            // Current health rises by the increase in maximum health and is capped at the new
            // maximum. For example, a maximum going from 100 to 150 with health at 40 gives 90.
            int oldMaximum = maximumHealth;
            // A pending upgrade to the next level is used when one exists; otherwise the level
            // simply goes up by one. The level never passes 3.
            int completedLevel = upgradingTo(level + 1) ? upgradeTargetLevel : level + 1;
            level = Math.min(3, completedLevel);
            upgradeTargetLevel = 0;
            upgradeStepIndex = 0;
            maximumHealth = ConvoyAbilityRules.engineerMaximumHealth(type.maximumHealth(), level);
            health = Math.min(maximumHealth, health + (maximumHealth - oldMaximum));
            if (type == EngineerStructureType.TURRET) {
                // A turret upgrade grants 8 extra rounds, capped at the new capacity.
                turretAmmo = Math.min(turretAmmoCapacity(), turretAmmo + 8);
            } else if (type == EngineerStructureType.SUPPLY_STATION) {
                supplyAmmoKits += ConvoyAbilityRules.supplyAmmoKitsAddedByUpgrade(level);
                supplyScrap += ConvoyAbilityRules.supplyScrapAddedByUpgrade(level);
                supplyArrowStock += ConvoyAbilityRules.supplyArrowsAddedByUpgrade(level);
                // A finished supply upgrade lets every player draw from the station again.
                suppliedPlayers.clear();
            }
        }
        boolean contains(BlockPos position) {
            return blocks.stream().anyMatch(block -> block.position().equals(position));
        }
        boolean hasCore(ServerLevel level) {
            if (level == null || blocks.isEmpty()) {
                return false;
            }
            // The first block is treated as the core. Only its block type is compared with the
            // world, not its full state, and an empty list counts as having no core.
            StructureBlock core = blocks.get(0);
            return level.m_8055_(core.position()).m_60713_(core.state().m_60734_());
        }
        int damage(int amount) {
            // Health floors at 0, and a negative amount causes no damage.
            health = Math.max(0, health - Math.max(0, amount));
            return health;
        }
        /**
         * Returns the health actually restored, which is 0 at full health.
         */
        int repair(int amount) {
            int before = health;
            health = Math.min(maximumHealth, health + Math.max(0, amount));
            return health - before;
        }
    }

    private record StructureBlock(
            BlockPos position,
            BlockState state
    ) {}

    private record StructureHitKey(UUID playerId, UUID structureId) {}

    private record StructureBulletBudgetKey(UUID playerId, UUID structureId) {}

    private record StructureBulletBudget(long tick, int appliedDamage) {}

    private record PlacedCharge(
            UUID matchId,
            UUID ownerId,
            MatchTeam team,
            String dimension,
            BlockPos position,
            DemolitionChargeType type,
            Direction facing
    ) {}

    private record SuppressionKey(UUID gunnerId, UUID targetId) {}

    private ConvoyAbilityManager() {}
}
