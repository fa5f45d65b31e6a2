package com.fenvanex.zero.mode.convoy.classrole;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.convoy.ConvoyPhase;
import com.fenvanex.zero.mode.convoy.ConvoySavedData;
import com.fenvanex.zero.mode.convoy.ConvoyState;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.notification.PlayerNotificationService;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Holds per-player ability state in maps keyed by player id, plus one shared boost, brake and
 * sabotage timer for the convoy object. The public entry points are synchronized, so all of this
 * state is read and changed under the manager's lock.
 */
public final class ConvoyAbilityManager {

    private static final UUID MEDIC_KNOCKBACK_MODIFIER_ID = UUID.fromString("3f5f5911-f0ea-4d63-819f-64666ea1c323");
    private static final UUID SCOUT_SPEED_MODIFIER_ID = UUID.fromString("5657035e-3f03-42b7-ac4d-6a5cf0e42be5");
    private static final UUID GUNNER_SPEED_MODIFIER_ID = UUID.fromString("d8b57ad6-5c3f-4c4e-8c51-b3480f0ca266");
    private static final UUID GUNNER_KNOCKBACK_MODIFIER_ID = UUID.fromString("da6cfec1-3f02-4ae7-b0e6-33e740642cb0");
    /**
     * Cooldowns are in game ticks, at 20 ticks per second: 240 is 12 s, 280 is 14 s and 480 is 24
     * s. OBJECT_DEBUFF_TICKS of 60 is the 3 seconds named in the sabotage messages.
     */
    private static final long DISGUISE_COOLDOWN_TICKS = 240L;
    private static final long HACK_COOLDOWN_TICKS = 280L;
    private static final long OBJECT_HACK_COOLDOWN_TICKS = 480L;
    private static final long OBJECT_DEBUFF_TICKS = 60L;

    /**
     * Cooldown keys start with the player id followed by "@". The prefix match in releasePlayer
     * depends on that format.
     */
    private final Map<String, Long> cooldownUntil = new HashMap<>();
    private final Map<UUID, Integer> medicCharge = new HashMap<>();
    private final Map<UUID, DownedAlly> downedAllies = new HashMap<>();
    private final Map<UUID, Long> lastMedicDamageTick = new HashMap<>();
    private final Map<UUID, Long> protectedUntil = new HashMap<>();
    private final Map<UUID, DisguiseSnapshot> disguises = new HashMap<>();
    private final Map<UUID, Long> revealBlockedUntil = new HashMap<>();
    private final Map<UUID, Set<UUID>> lastRevealPayload = new HashMap<>();
    private final Map<UUID, Long> lastDisguiseRevision = new HashMap<>();
    private final Map<AbilityPressKey, Long> pressedSince = new HashMap<>();
    private final Map<UUID, Integer> scoutMomentum = new HashMap<>();
    private final Map<UUID, Long> scoutAdrenalineUntil = new HashMap<>();
    private final Map<UUID, ScoutStealthPayload> lastScoutStealthPayload = new HashMap<>();
    private final Map<UUID, Long> assaultPushUntil = new HashMap<>();
    private final Map<UUID, Integer> assaultAffected = new HashMap<>();
    private final Map<UUID, DemolitionChargeType> demolitionChargeType = new HashMap<>();
    private final Map<UUID, Integer> gunnerStability = new HashMap<>();
    private final Map<UUID, Long> gunnerSuppressionUntil = new HashMap<>();
    private final Map<SuppressionKey, Long> gunnerSuppressionTargetUntil = new HashMap<>();
    private final Map<UUID, Integer> sniperFocus = new HashMap<>();
    private final Map<UUID, Long> sniperObservationUntil = new HashMap<>();
    private final Set<UUID> sniperAiming = new HashSet<>();
    private long boostUntil;
    private long brakeUntil;
    private long sabotageUntil;
    private MatchTeam boostTeam = MatchTeam.NONE;
    private MatchTeam brakeTeam = MatchTeam.NONE;
    private MatchTeam sabotageTeam = MatchTeam.NONE;

    private final Map<UUID, Vec3> lastAbilityPosition = new HashMap<>();
    private final Map<UUID, EngineerStructureType> engineerSelection = new HashMap<>();
    private final Map<UUID, Integer> engineerRotation = new HashMap<>();
    private final Map<UUID, Integer> engineerParts = new HashMap<>();
    private final Map<UUID, Long> engineerNextTrainScrapTick = new HashMap<>();
    private final Map<StructureHitKey, Long> engineerHitCooldown = new HashMap<>();
    private final Map<StructureBulletBudgetKey, StructureBulletBudget> engineerBulletDamageBudget = new HashMap<>();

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

    private record AbilityContext(
            MinecraftServer server,
            MatchSession session,
            MatchMember member,
            String problem
    ) {
        /**
         * A failed context carries only the message, and its server, session and member are null.
         * Callers must check valid() before using them.
         */
        static AbilityContext failure(String problem) {
            return new AbilityContext(null, null, null, problem);
        }

        /**
         * Both a null and a blank problem count as success.
         */
        boolean valid() {
            return problem == null || problem.isBlank();
        }
    }

    /**
     * Also drops the player's cooldowns, which onPlayerDisconnected keeps. So a plain disconnect
     * and rejoin does not reset them.
     */
    public synchronized void releasePlayer(MinecraftServer server, UUID playerId) {
        onPlayerEliminated(server, playerId);
        clearEngineerStructures(server, playerId);
        engineerParts.remove(playerId);
        engineerNextTrainScrapTick.remove(playerId);
        engineerRotation.remove(playerId);
        engineerSelection.remove(playerId);
        downedAllies.remove(playerId);
        lastMedicDamageTick.remove(playerId);
        cooldownUntil.keySet().removeIf(key -> key.startsWith(playerId + "@"));
        revealBlockedUntil.remove(playerId);
        lastRevealPayload.remove(playerId);
        lastDisguiseRevision.remove(playerId);
        lastScoutStealthPayload.remove(playerId);
        pressedSince.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    public synchronized void onPlayerConnected(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Forgetting the last payloads sent to this player keeps the next sync from being skipped
        // as unchanged on the new client.
        lastRevealPayload.remove(player.m_20148_());
        lastDisguiseRevision.remove(player.m_20148_());
        lastScoutStealthPayload.remove(player.m_20148_());
        // Empty lists clear any stealth markers the client may still show.
        FenvanexZeroNetwork.sendConvoyScoutStealth(player, List.of(), List.of());
        // При входе удаляем устаревшие данные скрытия из NBT и сбрасываем сигнал скрытия на клиенте.
        player.getPersistentData().m_128473_("FenvanexZEROConvoyCloak");
        player.getPersistentData().m_128473_("LozarisZEROConvoyCloakV2");
        // Removes the role attribute modifiers by their fixed ids. A player who left while boosted
        // then rejoins with base knockback and speed.
        AttributeInstance knockback = player.m_21051_(Attributes.f_22278_);
        if (knockback != null) {
            knockback.m_22120_(MEDIC_KNOCKBACK_MODIFIER_ID);
            knockback.m_22120_(GUNNER_KNOCKBACK_MODIFIER_ID);
        }
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22120_(SCOUT_SPEED_MODIFIER_ID);
            speed.m_22120_(GUNNER_SPEED_MODIFIER_ID);
        }
    }

    public synchronized void onPlayerDisconnected(ServerPlayer player) {
        // Without a server, charges, structures and protection cannot be cleaned up, so nothing is
        // done at all.
        if (player == null || player.m_20194_() == null) {
            return;
        }
        UUID playerId = player.m_20148_();
        clearCharges(player.m_20194_(), playerId);
        clearEngineerStructures(player.m_20194_(), playerId);
        engineerParts.remove(playerId);
        engineerNextTrainScrapTick.remove(playerId);
        engineerRotation.remove(playerId);
        engineerSelection.remove(playerId);
        downedAllies.remove(playerId);
        medicCharge.remove(playerId);
        lastMedicDamageTick.remove(playerId);
        removeProtection(player.m_20194_(), playerId);
        // Disguise, stealth, speed and brace are undone while the player object is still at hand.
        // The plain map entries are dropped afterwards.
        clearDisguise(player, false);
        breakScoutStealth(player, "");
        removeScoutSpeed(player);
        disableGunnerBrace(player, false);
        scoutMomentum.remove(playerId);
        scoutAdrenalineUntil.remove(playerId);
        assaultPushUntil.remove(playerId);
        assaultAffected.remove(playerId);
        demolitionChargeType.remove(playerId);
        gunnerStability.remove(playerId);
        gunnerSuppressionUntil.remove(playerId);
        // Suppression entries are removed whether this player was the gunner or the target.
        gunnerSuppressionTargetUntil.keySet().removeIf(key -> key.gunnerId().equals(playerId) || key.targetId().equals(playerId));
        sniperFocus.remove(playerId);
        sniperObservationUntil.remove(playerId);
        sniperAiming.remove(playerId);
        clearCleanerScanResult(playerId);
        lastAbilityPosition.remove(playerId);
        // Reveals aimed at this player are dropped as well as the player's own reveal state.
        removeRevealsForTarget(playerId);
        lastRevealPayload.remove(playerId);
        lastDisguiseRevision.remove(playerId);
        lastScoutStealthPayload.remove(playerId);
        pressedSince.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    public synchronized void resetSection(MinecraftServer server) {
        clearCharges(server);
        clearEngineerStructures(server);
        boostUntil = 0L;
        brakeUntil = 0L;
        sabotageUntil = 0L;
        boostTeam = MatchTeam.NONE;
        brakeTeam = MatchTeam.NONE;
        sabotageTeam = MatchTeam.NONE;
        // Iterates over a copy because removeProtection may remove entries from protectedUntil
        // during the loop.
        for (UUID playerId : List.copyOf(protectedUntil.keySet())) {
            removeProtection(server, playerId);
        }
        clearDisguises(server);
        clearReveals(server);
        medicCharge.clear();
        downedAllies.clear();
        lastMedicDamageTick.clear();
        clearCleanerScanResults();
        clearIdentityAbilities(server);
        engineerSelection.clear();
        engineerRotation.clear();
        engineerParts.clear();
        engineerNextTrainScrapTick.clear();
        // The mechanic refill must come after engineerParts.clear() above. Without a session,
        // every player starts the section with no parts.
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (session != null) {
            for (MatchMember member : session.roster()) {
                if ("mechanic".equals(selectedClassId(server, member.playerId()))) {
                    engineerParts.put(member.playerId(), 100);
                }
            }
        }
        engineerHitCooldown.clear();
        engineerBulletDamageBudget.clear();
        pressedSince.clear();
    }

    public synchronized void finishMatch(MinecraftServer server) {
        clearRuntime(server);
    }

    /**
     * Checks run in order: cooldown, the reveal lock, an aimed live enemy within 12 blocks, then a
     * playable team for the target. The cooldown is set only when the copy succeeds.
     */
    private MatchActionResult stealIdentity(ServerPlayer player, AbilityContext context) {
        long time = player.m_284548_().m_46467_();
        long remaining = cooldownRemaining(player, "saboteur_disguise", time);
        if (remaining > 0L) {
            return MatchActionResult.failure("Кража облика готова через " + seconds(remaining) + " сек.");
        }
        if (revealBlockedUntil.getOrDefault(player.m_20148_(), 0L) > time) {
            return MatchActionResult.failure("Вы раскрыты и пока не можете украсть новый облик");
        }
        ServerPlayer target = aimedEnemy(context.server(), context.session(), context.member(), player, 12.0);
        if (target == null) {
            return MatchActionResult.failure("Наведитесь на живого врага в пределах 12 блоков");
        }
        MatchMember targetMember = context.session().member(target.m_20148_()).orElse(null);
        if (targetMember == null || !targetMember.team().playable()) {
            return MatchActionResult.failure("Личность цели недоступна");
        }
        DisguiseSnapshot snapshot = DisguiseSnapshot.capture(target, targetMember.team());
        disguises.put(player.m_20148_(), snapshot);
        setCooldown(player, "saboteur_disguise", time + DISGUISE_COOLDOWN_TICKS);
        // The revision is bumped before syncing so that syncDisguises sends the new appearance.
        markDisguiseChanged();
        syncDisguises(context.server(), context.session());
        player.m_284548_().m_8767_(ParticleTypes.f_123789_, player.m_20185_(), player.m_20186_() + 0.9,
                player.m_20189_(), 22, 0.35, 0.55, 0.35, 0.03);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12052_, SoundSource.PLAYERS,
                0.65F, 1.2F);
        PlayerNotificationService.actionBar(
                player,
                "convoy_saboteur_disguise",
                40,
                70,
                "§5Украден облик: §f" + snapshot.sourceName() + " §8• §7маскировку сбросят попадание или сканер"
        );
        return MatchActionResult.ok("Облик " + snapshot.sourceName() + " скопирован");
    }

    /**
     * Tries targets in priority order: an enemy structure within 5.5 blocks, then an enemy charge
     * within 8 blocks, then the convoy object. An attempt that finds nothing sets no cooldown.
     */
    private MatchActionResult hackAsSaboteur(ServerPlayer player, AbilityContext context) {
        long time = player.m_284548_().m_46467_();
        long remaining = cooldownRemaining(player, "saboteur_hack", time);
        if (remaining > 0L) {
            return MatchActionResult.failure("Взломщик готов через " + seconds(remaining) + " сек.");
        }
        PlacedEngineerStructure structure = nearestHackableEnemyStructure(player, context.member().team(), 5.5);
        if (structure != null) {
            // 200 ticks is the 10 seconds shown to both players.
            structure.setHackedUntil(time + 200L);
            setCooldown(player, "saboteur_hack", time + HACK_COOLDOWN_TICKS);
            ServerPlayer owner = context.server().m_6846_().m_11259_(structure.ownerId());
            if (owner != null) {
                PlayerNotificationService.actionBar(
                        owner,
                        "convoy_engineer_hacked",
                        40,
                        70,
                        "§5Сооружение взломано: §f" + structureLabel(structure.type()) + " §8• §710 секунд"
                );
            }
            player.m_284548_().m_5594_(null, structure.origin(), SoundEvents.f_11738_, SoundSource.PLAYERS,
                    0.72F, 1.7F);
            return MatchActionResult.ok("Взломано: " + structureLabel(structure.type())
                    + " • система переметнулась на 10 секунд");
        }
        PlacedCharge charge = nearestEnemyCharge(player, context.member().team(), 8.0);
        if (charge != null) {
            // The charge is removed from its owner's records before the removal is announced to
            // the server.
            removeCharge(serverChargeOwner(charge), charge);
            markChargeRemoved(context.server(), charge);
            setCooldown(player, "saboteur_hack", time + HACK_COOLDOWN_TICKS);
            PlayerNotificationService.actionBar(
                    player,
                    "convoy_saboteur_disarm",
                    40,
                    60,
                    "§aВражеский заряд обезврежен"
            );
            return MatchActionResult.ok("Вражеский заряд обезврежен");
        }
        ConvoyState state = ConvoySavedData.get(context.server()).state().orElse(null);
        // Object sabotage needs an active phase, a present object, and the player standing near
        // it.
        if (state == null || state.phase() != ConvoyPhase.ACTIVE || !state.hasObject() || !nearObject(player, state)) {
            return MatchActionResult.failure("Наведитесь на устройство рядом или подойдите к управляющей части состава");
        }
        String message;
        // A defender first cancels a running escort boost, and an escort first cancels a running
        // defense brake. Only when neither applies is a fresh 3 s sabotage started for the
        // hacker's team.
        if (context.member().team() == state.defenseTeam() && time < boostUntil && boostTeam == state.escortTeam()) {
            boostUntil = 0L;
            boostTeam = MatchTeam.NONE;
            message = "Форсаж Escort отключён";
        } else if (context.member().team() == state.escortTeam() && time < brakeUntil
                && brakeTeam == state.defenseTeam()) {
            brakeUntil = 0L;
            brakeTeam = MatchTeam.NONE;
            message = "Аварийный тормоз Defense взломан";
        } else {
            sabotageUntil = time + OBJECT_DEBUFF_TICKS;
            sabotageTeam = context.member().team();
            message = context.member().team() == state.defenseTeam()
                    ? "Привод Escort заглушён на 3 секунды"
                    : "Откат Defense заглушён на 3 секунды";
        }
        // Any object hack costs the longer 24 s cooldown, even when it only cancels a boost or
        // brake.
        setCooldown(player, "saboteur_hack", time + OBJECT_HACK_COOLDOWN_TICKS);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11738_,
                SoundSource.PLAYERS, 0.8F, 1.4F);
        PlayerNotificationService.actionBar(
                player,
                "convoy_saboteur_hack",
                40,
                60,
                "§dВзлом: §f" + message
        );
        MatchManager.get().announceImportant(context.server(), context.session(),
                "§5Диверсант вмешался в работу состава");
        return MatchActionResult.ok(message);
    }

}
