package com.fenvanex.zero.mode.convoy.classrole;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.convoy.ConvoyFlowSavedData;
import com.fenvanex.zero.mode.convoy.ConvoyManager;
import com.fenvanex.zero.mode.convoy.ConvoySavedData;
import com.fenvanex.zero.mode.convoy.ConvoyState;
import com.fenvanex.zero.spawn.SpawnManager;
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
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Singleton holding per-player ability state keyed by UUID in plain HashMaps. The public entry
 * points are synchronized on the instance, so ticks and input handlers never interleave.
 */
public final class ConvoyAbilityManager {
    /**
     * Durations and cooldowns are in ticks. At 20 ticks per second, 120 is the 6 seconds named in
     * the message, 360 is 18 seconds, and 100 is the 5 seconds of stealth.
     */
    private static final int SCOUT_ADRENALINE_COST = 70;
    private static final long SCOUT_ADRENALINE_DURATION = 120L;
    private static final long SCOUT_ADRENALINE_COOLDOWN = 360L;
    private static final long SCOUT_STEALTH_DURATION = 100L;
    private static final long SCOUT_STEALTH_COOLDOWN = 360L;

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

    private record ScoutStealthPayload(Set<UUID> hidden, Set<UUID> ghost) {
        private ScoutStealthPayload {
            // Both sets become immutable copies, and null becomes empty. Later changes to the
            // source sets cannot alter a payload that was already stored.
            hidden = hidden == null ? Set.of() : Set.copyOf(hidden);
            ghost = ghost == null ? Set.of() : Set.copyOf(ghost);
        }
    }

    private record RevealKey(MatchTeam viewerTeam, UUID targetId) {}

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

    private record AbilityContext(MinecraftServer server, MatchSession session, MatchMember member, String problem) {
        static AbilityContext failure(String problem) { return new AbilityContext(null, null, null, problem); }

        /**
         * A context counts as valid only when problem is null or blank. Failure contexts carry no
         * server, session or member.
         */
        boolean valid() { return problem == null || problem.isBlank(); }
    }

    private record StructureHitKey(UUID playerId, UUID structureId) {}

    private record StructureBulletBudgetKey(UUID playerId, UUID structureId) {}

    private record StructureBulletBudget(long tick, int appliedDamage) {}

    private static final UUID MEDIC_KNOCKBACK_MODIFIER_ID = UUID.fromString("3f5f5911-f0ea-4d63-819f-64666ea1c323");
    private static final UUID SCOUT_SPEED_MODIFIER_ID = UUID.fromString("5657035e-3f03-42b7-ac4d-6a5cf0e42be5");
    private static final UUID GUNNER_SPEED_MODIFIER_ID = UUID.fromString("d8b57ad6-5c3f-4c4e-8c51-b3480f0ca266");
    private static final UUID GUNNER_KNOCKBACK_MODIFIER_ID = UUID.fromString("da6cfec1-3f02-4ae7-b0e6-33e740642cb0");
    private static final String LEGACY_SABOTEUR_CLOAK_TAG = "FenvanexZEROConvoyCloak";
    private static final String LEGACY_SABOTEUR_CLOAK_V2_TAG = "LozarisZEROConvoyCloakV2";
    private static final String TURRET_ARROW_TAG = "FenvanexZEROTurretArrow";
    private static final String TURRET_ARROW_TEAM_TAG = "FenvanexZEROTurretTeam";
    private static final String TURRET_ARROW_OWNER_TAG = "FenvanexZEROTurretOwner";
    private static final String TURRET_ARROW_STRUCTURE_TAG = "FenvanexZEROTurretStructure";
    private static final String TURRET_ARROW_LEVEL_TAG = "FenvanexZEROTurretLevel";
    private static final ConvoyAbilityManager INSTANCE = new ConvoyAbilityManager();

    private final Map<UUID, List<PlacedCharge>> charges = new HashMap<>();
    private final Map<String, Long> cooldownUntil = new HashMap<>();
    private final Map<UUID, Integer> medicCharge = new HashMap<>();
    private final Map<UUID, DownedAlly> downedAllies = new HashMap<>();
    private final Map<UUID, Long> lastMedicDamageTick = new HashMap<>();
    private final Map<UUID, Long> protectedUntil = new HashMap<>();
    private final Map<UUID, DisguiseSnapshot> disguises = new HashMap<>();
    private final Map<UUID, Long> revealBlockedUntil = new HashMap<>();
    private final Map<RevealKey, Long> revealUntil = new HashMap<>();
    private final Map<UUID, Set<UUID>> lastRevealPayload = new HashMap<>();
    private final Map<UUID, Long> lastDisguiseRevision = new HashMap<>();
    private long disguiseRevision = 1L;
    private final Map<AbilityPressKey, Long> pressedSince = new HashMap<>();
    private final Map<UUID, Integer> scoutMomentum = new HashMap<>();
    private final Map<UUID, Long> scoutAdrenalineUntil = new HashMap<>();
    private final Map<UUID, Long> scoutStealthUntil = new HashMap<>();
    private final Map<UUID, ScoutStealthPayload> lastScoutStealthPayload = new HashMap<>();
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
    private final Map<UUID, Integer> cleanerLastSaboteurs = new HashMap<>();
    private final Map<UUID, Integer> cleanerLastCharges = new HashMap<>();
    private final Map<UUID, Long> cleanerScanResultUntil = new HashMap<>();
    private final Map<UUID, Vec3> lastAbilityPosition = new HashMap<>();
    private final Map<UUID, EngineerStructureType> engineerSelection = new HashMap<>();
    private final Map<UUID, Integer> engineerRotation = new HashMap<>();
    private final Map<UUID, Integer> engineerParts = new HashMap<>();
    private final Map<UUID, Long> engineerNextTrainScrapTick = new HashMap<>();
    private final Map<UUID, List<PlacedEngineerStructure>> engineerStructures = new HashMap<>();
    private final Map<StructureHitKey, Long> engineerHitCooldown = new HashMap<>();
    private final Map<StructureBulletBudgetKey, StructureBulletBudget> engineerBulletDamageBudget = new HashMap<>();
    private final Map<UUID, Integer> cleanerLastDevices = new HashMap<>();
    private UUID activeMatchId;
    /**
     * Last checkpoint index and half seen by tick. A change between ticks triggers the charge
     * clear and section reset.
     */
    private int observedCheckpoint = Integer.MIN_VALUE;
    private int observedHalf = Integer.MIN_VALUE;
    private long boostUntil;
    private long brakeUntil;
    private long sabotageUntil;
    private MatchTeam boostTeam = MatchTeam.NONE;
    private MatchTeam brakeTeam = MatchTeam.NONE;
    private MatchTeam sabotageTeam = MatchTeam.NONE;

    public static ConvoyAbilityManager get() { return INSTANCE; }

    public synchronized void initialize(MinecraftServer server) { reconcileMatch(server); }



    public synchronized void tick(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        // Without a supported session all runtime state is cleared, and nothing else runs this
        // tick.
        if (!supports(session)) {
            clearRuntime(server);
            return;
        }
        // The match is reconciled before convoy state is read, so the rest of the tick sees the
        // current match.
        reconcileMatch(server);
        ConvoyState convoy = ConvoySavedData.get(server).state().orElse(null);
        // With no convoy state the checkpoint reads as -1, so the convoy state appearing or
        // disappearing also counts as a checkpoint change.
        int checkpoint = convoy == null ? -1 : convoy.lockedCheckpointIndex();
        int half = ConvoyFlowSavedData.get(server).state().map(state -> state.half()).orElse(1);
        // Integer.MIN_VALUE means nothing has been observed yet, so the first tick only records
        // values and never clears charges or resets the section.
        if (observedCheckpoint != Integer.MIN_VALUE && checkpoint != observedCheckpoint) {
            clearCharges(server);
            advanceEngineerCheckpoint(server, session);
        }
        if (observedHalf != Integer.MIN_VALUE && half != observedHalf) {
            resetSection(server);
        }
        // The observed values update only after both comparisons, so each change triggers its
        // reset exactly once.
        observedCheckpoint = checkpoint;
        observedHalf = half;
        long time = server.m_129783_().m_46467_();
        boolean technicalPause = ConvoyManager.get().technicalPauseActive(server, session);
        // Outside active gameplay or during a technical pause, pending presses and sniper aim are
        // dropped. Scout stealth still ticks, and stealth, HUD and structure status keep syncing
        // so clients stay current.
        if (session.phase() != MatchPhase.ACTIVE || !abilityGameplayPhase(server, session) || technicalPause) {
            pressedSince.clear();
            sniperAiming.clear();
            tickScoutStealth(server, session, time);
            if (time % 5L == 0L) {
                syncScoutStealth(server, session, time);
                syncAbilityHud(server, session, time);
            }
            if (time % 10L == 0L) syncEngineerStructureStatus(server, session, time);
            return;
        }
        cleanupProtection(server, time);
        cleanupReveals(time);
        cleanupCleanerScanResults(time);
        // Expiry uses <=, so an entry whose end time equals the current tick is already gone.
        gunnerSuppressionUntil.entrySet().removeIf(entry -> entry.getValue() <= time);
        gunnerSuppressionTargetUntil.entrySet().removeIf(entry -> entry.getValue() <= time);
        tickDownedAllies(server, session, time);
        tickIdentityAbilities(server, session, time);
        tickScoutStealth(server, session, time);
        tickDisguises(server, session, time);
        tickEngineerTrainScrap(server, session, convoy, time);
        tickEngineerStructures(server, session, time);
        engineerHitCooldown.entrySet().removeIf(entry -> entry.getValue() <= time);
        // A bullet damage budget lives only for the tick it was recorded in, so the damage cap
        // applies per tick.
        engineerBulletDamageBudget.entrySet().removeIf(entry -> entry.getValue().tick() < time);
        if (time % 10L == 0L) {
            renderCharges(server);
            passiveCleanerDetection(server, session, time);
        }
        if (time % 2L == 0L) syncReveals(server, session, time);
        if (time % 5L == 0L) {
            syncDisguises(server, session);
            syncScoutStealth(server, session, time);
            syncAbilityHud(server, session, time);
        }
        // Presses held longer than 200 ticks are forgotten, which matches the cap on heldTicks. A
        // release after that is ignored, not dispatched.
        pressedSince.entrySet().removeIf(entry -> time - entry.getValue() > 200L);
        // Each timed team effect falls back to NONE once its end tick is reached.
        if (time >= boostUntil) boostTeam = MatchTeam.NONE;
        if (time >= brakeUntil) brakeTeam = MatchTeam.NONE;
        if (time >= sabotageUntil) sabotageTeam = MatchTeam.NONE;
    }

    /**
     * Запоминает момент нажатия и выполняет действие роли при отпускании,
     * передавая длительность удержания (не более 200 тиков).
     */
    public synchronized void handleInput(ServerPlayer player, ConvoyAbilityChannel channel, boolean pressed) {
        if (player == null || channel == null) return;
        long time = player.m_284548_().m_46467_();
        AbilityPressKey key = new AbilityPressKey(player.m_20148_(), channel);
        if (pressed) {
            // Participation is checked on press only. The release path dispatches whatever press
            // was recorded.
            if (!abilityParticipant(player)) {
                sendAbilityState(player, "Способность доступна только живому участнику активного Convoy", false);
                return;
            }
            // putIfAbsent keeps the first press time, so repeated press packets during one hold do
            // not restart the count.
            pressedSince.putIfAbsent(key, time);
            sendAbilityState(player, "", true);
            return;
        }
        Long started = pressedSince.remove(key);
        // A release with no recorded press does nothing. This covers presses dropped by the stale
        // sweep, presses cleared outside active play, and presses refused for non-participants.
        if (started == null) return;
        // Hold length is clamped to 0..200 ticks. For example, a press at tick 1000 and a release
        // at tick 1015 gives 15, which is held because it is 12 or more. A release 250 ticks later
        // gives 200.
        int heldTicks = (int) Math.max(0L, Math.min(200L, time - started));
        MatchActionResult result = dispatchInput(player, channel, heldTicks);
        // The ability is recorded whether or not it succeeded, and spawn protection is released
        // only on success.
        ConvoyClassManager.get().recordAbility(player, result.success());
        if (result.success()) {
            // Успешное применение способности снимает защиту спавна.
            SpawnManager.get().releaseProtectionOnAction(player, "способность");
        }
        sendAbilityState(player, result.message(), result.success());
    }

    /**
     * Отмечает прицеливание Снайпера только у участника с ролью sniper
     * и основным оружием класса в руке.
     */
    public synchronized void handleSniperAim(ServerPlayer player, boolean aiming) {
        if (player == null || player.m_20194_() == null) return;
        UUID playerId = player.m_20148_();
        // Any failed condition, including releasing aim, removes the player from the aiming set.
        if (!aiming || !abilityParticipant(player)
                || !"sniper".equals(selectedClassId(player.m_20194_(), playerId))
                || !holdingClassPrimary(player.m_20194_(), player, "sniper")) {
            sniperAiming.remove(playerId);
            return;
        }
        sniperAiming.add(playerId);
    }

    private MatchActionResult dispatchInput(ServerPlayer player, ConvoyAbilityChannel channel, int heldTicks) {
        MinecraftServer server = player.m_20194_();
        // Without a server the class id is empty, so the switch falls to the default failure.
        String classId = server == null ? "" : selectedClassId(server, player.m_20148_());
        // Twelve ticks separates a tap from a hold. Only the saboteur and the demolitionist
        // branches use it.
        boolean held = heldTicks >= 12;
        return switch (classId) {
            case "scout" -> channel == ConvoyAbilityChannel.PRIMARY
                    ? activateScout(player)
                    : activateScoutStealth(player);
            case "medic" -> useMedic(player, channel, heldTicks);
            case "assault" -> channel == ConvoyAbilityChannel.PRIMARY
                    ? activateAssault(player)
                    : throwAssaultFlash(player);
            // The alternate channel or a long hold on primary both select the second device mode.
            case "saboteur" -> useSaboteurDevice(player, channel == ConvoyAbilityChannel.ALTERNATE || held);
            case "cleaner" -> channel == ConvoyAbilityChannel.PRIMARY
                    ? scanAsCleaner(player)
                    : focusedScanAsCleaner(player);
            case "mechanic" -> channel == ConvoyAbilityChannel.PRIMARY
                    ? activateMechanic(player)
                    : MatchActionResult.ok("Меню построек Инженера открыто");
            // Alternate switches the charge type. On primary, a long hold detonates and a tap
            // places a charge.
            case "demolitionist" -> channel == ConvoyAbilityChannel.ALTERNATE
                    ? switchDemolitionCharge(player)
                    : held ? detonateCharges(player) : placeChargeFromAim(player);
            case "gunner" -> channel == ConvoyAbilityChannel.PRIMARY
                    ? toggleGunnerBrace(player)
                    : activateGunnerSuppression(player);
            case "sniper" -> channel == ConvoyAbilityChannel.PRIMARY
                    ? activateSniperObservation(player)
                    : MatchActionResult.failure("У Снайпера нет альтернативного действия");
            default -> MatchActionResult.failure("Активная способность роли не определена");
        };
    }

    private MatchActionResult activateScout(ServerPlayer player) {
        AbilityContext context = context(player, "scout");
        if (!context.valid()) return MatchActionResult.failure(context.problem());
        long time = player.m_284548_().m_46467_();
        // The active timer is checked before the cooldown, so a player still under adrenaline sees
        // the remaining active time rather than the cooldown.
        long activeRemaining = Math.max(0L, scoutAdrenalineUntil.getOrDefault(player.m_20148_(), 0L) - time);
        if (activeRemaining > 0L) {
            return MatchActionResult.failure("Адреналин уже активен ещё " + seconds(activeRemaining) + " сек.");
        }
        long cooldown = cooldownRemaining(player, "scout_adrenaline", time);
        if (cooldown > 0L) {
            return MatchActionResult.failure("Адреналин готов через " + seconds(cooldown) + " сек.");
        }
        int momentum = scoutMomentum.getOrDefault(player.m_20148_(), 0);
        // The cost must be fully available. For example, momentum 85 leaves 15 after activation,
        // while 69 is refused and nothing changes.
        if (momentum < SCOUT_ADRENALINE_COST) {
            return MatchActionResult.failure("Нужно набрать импульс: " + momentum + "/70");
        }
        // Momentum, duration and cooldown are written only after every check has passed, so a
        // refused activation leaves all three untouched.
        scoutMomentum.put(player.m_20148_(), momentum - SCOUT_ADRENALINE_COST);
        scoutAdrenalineUntil.put(player.m_20148_(), time + SCOUT_ADRENALINE_DURATION);
        setCooldown(player, "scout_adrenaline", time + SCOUT_ADRENALINE_COOLDOWN);
        ensureScoutSpeed(player);
        // Снимает только замедление, остальные эффекты остаются.
        player.m_21195_(MobEffects.f_19597_);
        player.m_284548_().m_8767_(
                ParticleTypes.f_175830_,
                player.m_20185_(),
                player.m_20186_() + 0.8D,
                player.m_20189_(),
                18,
                0.35D,
                0.45D,
                0.35D,
                0.06D
        );
        player.m_284548_().m_5594_(
                null,
                player.m_20183_(),
                SoundEvents.f_11739_,
                SoundSource.PLAYERS,
                0.75F,
                1.55F
        );
        return MatchActionResult.ok("Адреналин активирован на 6 секунд");
    }

    /**
     * Включает невидимость разведчика, если набрано не меньше 50% импульса.
     */
    private MatchActionResult activateScoutStealth(ServerPlayer player) {
        AbilityContext context = context(player, "scout");
        if (!context.valid()) return MatchActionResult.failure(context.problem());
        long time = player.m_284548_().m_46467_();
        long activeRemaining = Math.max(0L, scoutStealthUntil.getOrDefault(player.m_20148_(), 0L) - time);
        if (activeRemaining > 0L) {
            return MatchActionResult.failure("Невидимость уже активна ещё " + seconds(activeRemaining) + " сек.");
        }
        long remaining = cooldownRemaining(player, "scout_stealth", time);
        if (remaining > 0L) return MatchActionResult.failure("Невидимость готова через " + seconds(remaining) + " сек.");
        int momentum = scoutMomentum.getOrDefault(player.m_20148_(), 0);
        // Stealth needs at least 50 momentum. The remainder is decided by ConvoyScoutStealthRules
        // rather than by subtraction here.
        if (momentum < 50) {
            return MatchActionResult.failure("Для невидимости нужно 50% импульса: сейчас " + momentum + "%");
        }
        scoutMomentum.put(player.m_20148_(), ConvoyScoutStealthRules.momentumAfterActivation(momentum));
        scoutStealthUntil.put(player.m_20148_(), time + SCOUT_STEALTH_DURATION);
        setCooldown(player, "scout_stealth", time + SCOUT_STEALTH_COOLDOWN);
        player.m_284548_().m_8767_(
                ParticleTypes.f_123759_,
                player.m_20185_(),
                player.m_20186_() + 0.9D,
                player.m_20189_(),
                18,
                0.35D,
                0.5D,
                0.35D,
                0.03D
        );
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.55F, 1.45F);
        // Syncing right away shows stealth without waiting for the next five-tick sync.
        syncScoutStealth(context.server(), context.session(), time);
        return MatchActionResult.ok("Полная невидимость активна на 5 секунд");
    }

}
