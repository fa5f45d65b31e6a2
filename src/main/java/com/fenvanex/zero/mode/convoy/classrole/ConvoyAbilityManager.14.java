package com.fenvanex.zero.mode.convoy.classrole;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.convoy.ConvoyManager;
import com.fenvanex.zero.mode.convoy.ConvoyPhase;
import com.fenvanex.zero.mode.convoy.ConvoySavedData;
import com.fenvanex.zero.mode.convoy.ConvoyState;
import com.fenvanex.zero.spawn.SpawnLifeState;
import com.fenvanex.zero.spawn.SpawnManager;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ConvoyAbilityManager {
    private static final UUID MEDIC_KNOCKBACK_MODIFIER_ID = UUID.fromString(
            "3f5f5911-f0ea-4d63-819f-64666ea1c323"
    );
    private static final UUID SCOUT_SPEED_MODIFIER_ID = UUID.fromString(
            "5657035e-3f03-42b7-ac4d-6a5cf0e42be5"
    );
    private static final UUID GUNNER_SPEED_MODIFIER_ID = UUID.fromString(
            "d8b57ad6-5c3f-4c4e-8c51-b3480f0ca266"
    );
    private static final UUID GUNNER_KNOCKBACK_MODIFIER_ID = UUID.fromString(
            "da6cfec1-3f02-4ae7-b0e6-33e740642cb0"
    );
    /**
     * Charges are keyed by owner id; the placement rule caps each list at two.
     */
    private final Map<UUID, List<PlacedCharge>> charges = new HashMap<>();
    private final Map<String, Long> cooldownUntil = new HashMap<>();
    private final Map<UUID, Integer> medicCharge = new HashMap<>();
    private final Map<UUID, DownedAlly> downedAllies = new HashMap<>();
    private final Map<UUID, Long> lastMedicDamageTick = new HashMap<>();
    private final Map<UUID, Long> protectedUntil = new HashMap<>();
    private final Map<AbilityPressKey, Long> pressedSince = new HashMap<>();
    private final Map<UUID, Integer> cleanerLastSaboteurs = new HashMap<>();
    private final Map<UUID, Integer> cleanerLastCharges = new HashMap<>();
    private final Map<UUID, Long> cleanerScanResultUntil = new HashMap<>();
    private final Map<UUID, EngineerStructureType> engineerSelection = new HashMap<>();
    private final Map<UUID, Integer> engineerRotation = new HashMap<>();
    private final Map<UUID, Integer> engineerParts = new HashMap<>();
    private final Map<UUID, Long> engineerNextTrainScrapTick = new HashMap<>();
    private final Map<StructureHitKey, Long> engineerHitCooldown = new HashMap<>();
    private final Map<StructureBulletBudgetKey, StructureBulletBudget> engineerBulletDamageBudget = new HashMap<>();
    private final Map<UUID, Integer> cleanerLastDevices = new HashMap<>();
    /**
     * Id of the match whose runtime state is held here; it is null when no supported match is
     * running.
     */
    private UUID activeMatchId;
    private int observedCheckpoint = Integer.MIN_VALUE;
    private int observedHalf = Integer.MIN_VALUE;
    private long boostUntil;
    private long brakeUntil;
    private long sabotageUntil;
    private MatchTeam boostTeam = MatchTeam.NONE;
    private MatchTeam brakeTeam = MatchTeam.NONE;
    private MatchTeam sabotageTeam = MatchTeam.NONE;

    private record PlacedCharge(
            UUID matchId, UUID ownerId, MatchTeam team, String dimension,
            BlockPos position, DemolitionChargeType type, Direction facing) {}

    private record AbilityContext(
            MinecraftServer server, MatchSession session, MatchMember member,
            String problem) {
        static AbilityContext failure(String problem) {
            return new AbilityContext(null, null, null, problem);
        }

        /**
         * A blank problem counts as success; the successful context is built with "".
         */
        boolean valid() {
            return problem == null || problem.isBlank();
        }
    }

    private boolean abilityParticipant(ServerPlayer player) {
        MinecraftServer server = player == null ? null : player.m_20194_();
        MatchSession session = server == null
                ? null
                : MatchManager.get().session(server).orElse(null);
        MatchMember member = session == null || player == null
                ? null
                : session.member(player.m_20148_()).orElse(null);
        // Same checks as context(), but as a plain yes/no with no failure message.
        return supports(session) && session.phase() == MatchPhase.ACTIVE
                && member != null && member.role() == MatchRole.PARTICIPANT
                && player.m_6084_() && !player.m_5833_()
                && abilityGameplayPhase(server, session)
                && !ConvoyManager.get().technicalPauseActive(server, session);
    }

    private boolean abilityGameplayPhase(
            MinecraftServer server, MatchSession session) {
        if (server == null || session == null) return false;
        // Saved convoy state from a different match is treated as ERROR, so abilities stay off
        // until the state matches this session.
        ConvoyPhase phase = ConvoySavedData.get(server).state()
                .filter(value -> value.matchId().equals(session.id()))
                .map(ConvoyState::phase)
                .orElse(ConvoyPhase.ERROR);
        return phase == ConvoyPhase.ACTIVE
                || phase == ConvoyPhase.CHECKPOINT_PAUSE
                || phase == ConvoyPhase.OVERTIME;
    }

    private boolean canPlaceDemolitionCharge(
            ServerPlayer player, MatchSession session, MatchMember member) {
        if (player == null || session == null || member == null) return false;
        List<PlacedCharge> owned = charges.getOrDefault(
                player.m_20148_(), List.of());
        // Each owner may keep at most two charges at once.
        if (owned.size() >= 2) return false;
        HitResult hit = player.m_19907_(6D, 1F, false);
        if (!(hit instanceof BlockHitResult block)
                || hit.m_6662_() != HitResult.Type.BLOCK) {
            return false;
        }
        // The charge goes in the air block on the face that was hit, not in the block itself.
        BlockPos position = block.m_82425_().m_121945_(block.m_82434_());
        Vec3 center = Vec3.m_82512_(position);
        // Two charges from the same owner must be at least 1.5 blocks apart, centre to centre, in
        // the same dimension. Side-by-side blocks (1.0) and diagonal neighbours (about 1.41) are
        // refused; a gap of one block (2.0) is allowed.
        if (owned.stream().anyMatch(charge ->
                charge.dimension().equals(dimension(player))
                        && Vec3.m_82512_(charge.position()).m_82554_(center)
                        < 1.5D)) {
            return false;
        }
        return !nearProtectedSpawn(player.m_20194_(), session, player, center);
    }

    private int saboteurHackTargetKind(
            ServerPlayer player, MatchSession session, MatchMember member) {
        // 0 means there is no target; it is also returned when any argument is null.
        if (player == null || session == null || member == null) return 0;
        boolean hostileStructure = nearestHackableEnemyStructure(
                player, member.team(), 5.5D) != null;
        boolean hostileCharge = nearestEnemyCharge(
                player, member.team(), 8D) != null;
        ConvoyState state = ConvoySavedData.get(player.m_20194_()).state()
                .orElse(null);
        // Convoy hardware counts only in the ACTIVE phase, not in CHECKPOINT_PAUSE or OVERTIME,
        // even though abilities work in those phases.
        boolean convoyHardware = state != null
                && state.phase() == ConvoyPhase.ACTIVE
                && state.hasObject()
                && nearObject(player, state);
        // Enemy structures take priority over charges and convoy hardware.
        if (hostileStructure) return 3;
        return ConvoySpecialistHudRules.saboteurHackTargetKind(
                hostileCharge, convoyHardware);
    }

    private void cleanupCleanerScanResults(long time) {
        // Iterates over a copy of the keys, because clearCleanerScanResult removes entries from
        // this map. A result expires once the time reaches its until value. A missing value is
        // read as 0.
        for (UUID playerId : List.copyOf(cleanerScanResultUntil.keySet())) {
            if (cleanerScanResultUntil.getOrDefault(playerId, 0L) <= time) {
                clearCleanerScanResult(playerId);
            }
        }
    }

    private void clearCleanerScanResult(UUID playerId) {
        cleanerLastSaboteurs.remove(playerId);
        cleanerLastCharges.remove(playerId);
        cleanerLastDevices.remove(playerId);
        cleanerScanResultUntil.remove(playerId);
    }

    private void clearCleanerScanResults() {
        cleanerLastSaboteurs.clear();
        cleanerLastCharges.clear();
        cleanerLastDevices.clear();
        cleanerScanResultUntil.clear();
    }

    private String primaryCooldownKey(String classId) {
        return switch (classId) {
            case "scout" -> "scout_adrenaline";
            case "assault" -> "assault_push";
            case "gunner" -> "gunner_toggle";
            case "mechanic" -> "mechanic";
            case "medic" -> "medic_heal";
            case "cleaner" -> "cleaner_scan";
            case "saboteur" -> "saboteur_disguise";
            case "sniper" -> "sniper_observation";
            // An unknown class gets an empty key, and its total is 0 as well.
            default -> "";
        };
    }

    private String alternateCooldownKey(String classId) {
        return switch (classId) {
            case "scout" -> "scout_stealth";
            case "assault" -> "assault_flash";
            case "cleaner" -> "cleaner_focus";
            case "gunner" -> "gunner_suppression";
            case "saboteur" -> "saboteur_hack";
            // Only these five classes have an alternate ability; every other class gets an empty
            // key.
            default -> "";
        };
    }

    private int primaryCooldownTotal(String classId) {
        return switch (classId) {
            case "scout" -> 360;
            case "assault" -> 600;
            case "gunner" -> 20;
            case "mechanic" -> 700;
            case "medic" -> 50;
            case "cleaner" -> 240;
            case "saboteur" -> 240;
            case "sniper" -> 480;
            default -> 0;
        };
    }

    private int alternateCooldownTotal(String classId) {
        return switch (classId) {
            case "scout" -> 360;
            case "assault" -> 480;
            case "cleaner" -> 160;
            case "gunner" -> 300;
            case "saboteur" -> 480;
            default -> 0;
        };
    }

    private int safeTicks(long value) {
        // Clamps a long into int range. For example, -5 becomes 0, and 3,000,000,000 becomes
        // Integer.MAX_VALUE.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, value));
    }

    private PlacedCharge nearestEnemyCharge(
            ServerPlayer player, MatchTeam team, double radius) {
        PlacedCharge best = null;
        // Starting from the radius means nothing beyond it is returned. Because the comparison is
        // <=, a charge exactly on the radius qualifies, and on a tie the charge seen later wins.
        double bestDistance = radius;
        for (List<PlacedCharge> owned : charges.values()) {
            for (PlacedCharge charge : owned) {
                // Charges of the player's own team, and charges in another dimension, are never
                // targets.
                if (charge.team() == team
                        || !charge.dimension().equals(dimension(player))) {
                    continue;
                }
                double distance = player.m_20182_().m_82554_(
                        Vec3.m_82512_(charge.position()));
                if (distance <= bestDistance) {
                    bestDistance = distance;
                    best = charge;
                }
            }
        }
        return best;
    }

    private UUID serverChargeOwner(PlacedCharge charge) {
        return charge == null ? null : charge.ownerId();
    }

    private void removeCharge(UUID ownerId, PlacedCharge charge) {
        if (ownerId == null || charge == null) return;
        List<PlacedCharge> owned = charges.get(ownerId);
        if (owned == null) return;
        owned.remove(charge);
        // Owners with no charges left are taken out of the map, so the map never holds empty
        // lists. Removal matches by record equality.
        if (owned.isEmpty()) charges.remove(ownerId);
    }

    private boolean nearProtectedSpawn(
            MinecraftServer server, MatchSession session,
            ServerPlayer player, Vec3 center) {
        // Checks every participant in the roster, of either team, who is in the same level as the
        // placing player. A player with no spawn record counts as ALIVE, so they never block
        // placement.
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT) continue;
            ServerPlayer teammate = server.m_6846_().m_11259_(
                    member.playerId());
            if (teammate == null
                    || teammate.m_9236_() != player.m_9236_()) continue;
            SpawnLifeState life = SpawnManager.get().state(
                    server, teammate.m_20148_())
                    .map(value -> value.state()).orElse(SpawnLifeState.ALIVE);
            // Only a PROTECTED player closer than 8 blocks to the target centre blocks the
            // placement.
            if (life == SpawnLifeState.PROTECTED
                    && teammate.m_20182_().m_82554_(center) < 8D) {
                return true;
            }
        }
        return false;
    }

    private AbilityContext context(
            ServerPlayer player, String requiredClass) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return AbilityContext.failure("Сервер недоступен");
        }
        MatchSession session = MatchManager.get().session(server).orElse(null);
        MatchMember member = session == null ? null
                : session.member(player.m_20148_()).orElse(null);
        if (!supports(session)
                || session.phase() != MatchPhase.ACTIVE
                || member == null
                || member.role() != MatchRole.PARTICIPANT
                || player.m_5833_()
                || !player.m_6084_()
                || !abilityGameplayPhase(server, session)) {
            return AbilityContext.failure(
                    "Способность доступна только живому участнику активного Convoy");
        }
        if (ConvoyManager.get().technicalPauseActive(server, session)) {
            return AbilityContext.failure(
                    "Convoy находится на технической паузе");
        }
        String selected = selectedClassId(server, player.m_20148_());
        if (!requiredClass.equals(selected)) {
            return AbilityContext.failure(
                    "Этот инструмент принадлежит другой роли");
        }
        return new AbilityContext(server, session, member, "");
    }

    private String selectedClassId(MinecraftServer server, UUID playerId) {
        return ConvoyClassManager.get().selected(server, playerId)
                .map(ConvoyClassDefinition::id).orElse("");
    }

    private void applyProtection(ServerPlayer target, long until) {
        AttributeInstance knockback = target.m_21051_(
                Attributes.f_22278_);
        if (knockback != null) {
            // The old modifier is removed first because an attribute will not accept a second
            // modifier with the same id. Removing it first lets a repeated pulse simply move the
            // expiry.
            knockback.m_22120_(MEDIC_KNOCKBACK_MODIFIER_ID);
            knockback.m_22118_(new AttributeModifier(
                    MEDIC_KNOCKBACK_MODIFIER_ID,
                    "FenvanexZERO Medic pulse", 1D,
                    AttributeModifier.Operation.ADDITION));
        }
        protectedUntil.put(target.m_20148_(), until);
    }

    private void cleanupProtection(MinecraftServer server, long time) {
        Iterator<Map.Entry<UUID, Long>> iterator =
                protectedUntil.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            // An entry is kept while time is before its until value. At or after that value it is
            // dropped, even if the player is offline.
            if (time < entry.getValue()) continue;
            ServerPlayer target = server.m_6846_().m_11259_(entry.getKey());
            if (target != null) {
                AttributeInstance knockback = target.m_21051_(
                        Attributes.f_22278_);
                if (knockback != null) {
                    knockback.m_22120_(MEDIC_KNOCKBACK_MODIFIER_ID);
                }
            }
            // Removal goes through the iterator so the map can shrink while it is being walked.
            iterator.remove();
        }
    }

    private void removeProtection(MinecraftServer server, UUID playerId) {
        // The entry is dropped even when the player is offline and their modifier cannot be
        // reached.
        protectedUntil.remove(playerId);
        ServerPlayer target = server.m_6846_().m_11259_(playerId);
        if (target == null) return;
        AttributeInstance knockback = target.m_21051_(
                Attributes.f_22278_);
        if (knockback != null) knockback.m_22120_(MEDIC_KNOCKBACK_MODIFIER_ID);
    }

    private void renderCharges(MinecraftServer server) {
        for (List<PlacedCharge> owned : charges.values()) {
            for (PlacedCharge charge : owned) {
                ServerLevel level = level(server, charge.dimension());
                // Charges whose chunk is not loaded are skipped, so drawing them never loads a
                // chunk.
                if (level == null || !level.m_46805_(charge.position())) continue;
                Vec3 center = Vec3.m_82512_(charge.position());
                level.m_8767_(
                        charge.type() == DemolitionChargeType.BREACH
                                ? ParticleTypes.f_123797_ : ParticleTypes.f_175830_,
                        center.f_82479_, center.f_82480_, center.f_82481_, 1,
                        0.08D, 0.08D, 0.08D, 0.005D);
                level.m_8767_(
                        ParticleTypes.f_123762_, center.f_82479_, center.f_82480_ + 0.1D,
                        center.f_82481_, 1, 0.04D, 0.04D, 0.04D, 0D);
            }
        }
    }

    private void clearCharges(MinecraftServer server) {
        if (charges.isEmpty()) return;
        for (List<PlacedCharge> owned : charges.values()) {
            for (PlacedCharge charge : owned) {
                // Every charge shows a removal puff before the whole map is cleared.
                markChargeRemoved(server, charge);
            }
        }
        charges.clear();
    }

    private void clearCharges(MinecraftServer server, UUID playerId) {
        List<PlacedCharge> removed = charges.remove(playerId);
        if (removed != null) {
            removed.forEach(charge -> markChargeRemoved(server, charge));
        }
    }

    private void markChargeRemoved(MinecraftServer server, PlacedCharge charge) {
        ServerLevel level = level(server, charge.dimension());
        if (level == null) return;
        Vec3 center = Vec3.m_82512_(charge.position());
        level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_, center.f_82481_,
                4, 0.15D, 0.15D, 0.15D, 0.01D);
    }

    private void reconcileMatch(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        UUID next = supports(session) ? session.id() : null;
        // A change of match id clears all runtime state, and so does switching to or from an
        // unsupported session (null).
        if (Objects.equals(activeMatchId, next)) return;
        clearRuntime(server);
        // This must come after clearRuntime(), because clearRuntime() resets activeMatchId to
        // null.
        activeMatchId = next;
    }

    private void clearRuntime(MinecraftServer server) {
        clearCharges(server);
        clearEngineerStructures(server);
        // Iterates over a copy because removeProtection() removes entries from protectedUntil.
        for (UUID playerId : List.copyOf(protectedUntil.keySet())) {
            removeProtection(server, playerId);
        }
        clearDisguises(server);
        clearReveals(server);
        cooldownUntil.clear();
        medicCharge.clear();
        downedAllies.clear();
        lastMedicDamageTick.clear();
        clearCleanerScanResults();
        clearIdentityAbilities(server);
        engineerSelection.clear();
        engineerRotation.clear();
        engineerParts.clear();
        engineerNextTrainScrapTick.clear();
        engineerHitCooldown.clear();
        engineerBulletDamageBudget.clear();
        pressedSince.clear();
        boostUntil = 0L;
        brakeUntil = 0L;
        sabotageUntil = 0L;
        boostTeam = MatchTeam.NONE;
        brakeTeam = MatchTeam.NONE;
        sabotageTeam = MatchTeam.NONE;
        activeMatchId = null;
        // MIN_VALUE is the "nothing observed yet" value for the checkpoint and half trackers.
        observedCheckpoint = Integer.MIN_VALUE;
        observedHalf = Integer.MIN_VALUE;
    }

    private void ensureScoutSpeed(ServerPlayer player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        // Does nothing if the modifier is already present, since the same id cannot be added
        // twice. Multiplying the total by 0.18 makes speed 1.18 times the base.
        if (speed == null
                || speed.m_22111_(SCOUT_SPEED_MODIFIER_ID) != null) {
            return;
        }
        speed.m_22118_(new AttributeModifier(
                SCOUT_SPEED_MODIFIER_ID,
                "FenvanexZERO Scout adrenaline", 0.18D,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private void removeScoutSpeed(ServerPlayer player) {
        if (player == null) return;
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22120_(SCOUT_SPEED_MODIFIER_ID);
    }

    private void ensureGunnerBrace(ServerPlayer player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        // A total of -0.70 leaves 30% of movement speed while braced. Each modifier is added only
        // when it is missing, so calling this every tick is harmless.
        if (speed != null
                && speed.m_22111_(GUNNER_SPEED_MODIFIER_ID) == null) {
            speed.m_22118_(new AttributeModifier(
                    GUNNER_SPEED_MODIFIER_ID,
                    "FenvanexZERO Gunner brace", -0.70D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        AttributeInstance knockback = player.m_21051_(
                Attributes.f_22278_);
        if (knockback != null
                && knockback.m_22111_(GUNNER_KNOCKBACK_MODIFIER_ID) == null) {
            knockback.m_22118_(new AttributeModifier(
                    GUNNER_KNOCKBACK_MODIFIER_ID,
                    "FenvanexZERO Gunner brace", 1D,
                    AttributeModifier.Operation.ADDITION));
        }
    }

}
