package com.fenvanex.zero.mode.convoy.classrole;
import com.fenvanex.zero.map.item.FenvanexZeroItems;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.convoy.ConvoyControlState;
import com.fenvanex.zero.mode.convoy.ConvoyDriveCommand;
import com.fenvanex.zero.mode.convoy.ConvoyPhase;
import com.fenvanex.zero.mode.convoy.ConvoySavedData;
import com.fenvanex.zero.mode.convoy.ConvoyState;
import com.fenvanex.zero.notification.PlayerNotificationService;

import java.util.ArrayList;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ConvoyAbilityManager {

    /**
     * One placed charge. It keeps the match, owner team and dimension so detonation can check them
     * later.
     */
    private record PlacedCharge(UUID matchId, UUID ownerId, MatchTeam team, String dimension, BlockPos position,
            DemolitionChargeType type, Direction facing) {
    }

    private record AbilityContext(MinecraftServer server, MatchSession session, MatchMember member, String problem) {
        static AbilityContext failure(String problem) {
            return new AbilityContext(null, null, null, problem);
        }

        boolean valid() {
            // A null or blank problem means the context is usable.
            return problem == null || problem.isBlank();
        }
    }

    /**
     * Charges are keyed by owner UUID. placeCharge keeps each owner's list at two or fewer.
     */
    private final Map<UUID, List<PlacedCharge>> charges = new HashMap<>();
    private final Map<UUID, Long> lastMedicDamageTick = new HashMap<>();
    private final Map<UUID, DemolitionChargeType> demolitionChargeType = new HashMap<>();
    private final Map<UUID, Integer> gunnerStability = new HashMap<>();
    private final Set<UUID> gunnerBraced = new HashSet<>();
    private final Map<UUID, Integer> sniperFocus = new HashMap<>();
    private final Map<UUID, Long> sniperObservationUntil = new HashMap<>();
    private final Set<UUID> sniperAiming = new HashSet<>();
    private final Map<UUID, EngineerStructureType> engineerSelection = new HashMap<>();
    private final Map<UUID, Integer> engineerRotation = new HashMap<>();
    /**
     * The boost and brake end times are world game ticks, compared against the level's game time.
     */
    private long boostUntil;
    private long brakeUntil;
    private MatchTeam boostTeam = MatchTeam.NONE;
    private MatchTeam brakeTeam = MatchTeam.NONE;

    private void tickGunner(ServerPlayer player, long tick, double movement) {
        UUID id = player.m_20148_();
        boolean planted = player.m_20096_() && player.m_6047_() && movement <= 0.035D
                && holdingClassPrimary(player.m_20194_(), player, "gunner");
        // A brace broken on this tick counts as unbraced below, so stability takes the unbraced
        // path and is only recomputed on even ticks.
        boolean wasBraced = gunnerBraced.contains(id);
        if (wasBraced && !planted) {
            disableGunnerBrace(player, false);
            wasBraced = false;
            PlayerNotificationService.actionBar(player, "convoy_gunner_brace_broken", 20, 35,
                    "§eУпор снят движением или сменой оружия");
        }
        // Без упора устойчивость пересчитывается через тик
        if (!wasBraced && tick % 2L != 0L) {
            return;
        }
        int current = gunnerStability.getOrDefault(id, 0);
        int next = ConvoyAbilityRules.gunnerStabilityAfterTick(current, wasBraced, planted);
        gunnerStability.put(id, next);
        if (wasBraced) {
            // The brace is re-applied every braced tick. It is then dropped if stability has
            // fallen to zero or below.
            ensureGunnerBrace(player);
            if (next <= 0) {
                disableGunnerBrace(player, false);
                PlayerNotificationService.actionBar(player, "convoy_gunner_brace_empty", 40, 45,
                        "§eУстойчивость исчерпана");
            }
        }
    }

    private void tickSniper(ServerPlayer player, long tick, double movement) {
        UUID id = player.m_20148_();
        long observationUntil = sniperObservationUntil.getOrDefault(id, 0L);
        // Focus is frozen while an observation window is still open, and otherwise updated only on
        // even ticks.
        if (observationUntil > tick || tick % 2L != 0L) {
            return;
        }
        // The movement limit here is tighter than the gunner's 0.035.
        boolean planted = player.m_20096_() && movement <= 0.025D && sniperAiming.contains(id)
                && holdingClassPrimary(player.m_20194_(), player, "sniper");
        int current = sniperFocus.getOrDefault(id, 0);
        sniperFocus.put(id, ConvoyAbilityRules.sniperFocusAfterTick(current, planted, false));
    }

    public synchronized void onPlayerHurt(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        // Любой урон мгновенно снимает невидимость разведчика
        breakScoutStealth(player, "§cПолучение урона сняло невидимость");
        String role = selectedClassId(player.m_20194_(), player.m_20148_());
        if ("medic".equals(role)) {
            // Only medics record the game time of the damage.
            lastMedicDamageTick.put(player.m_20148_(), player.m_284548_().m_46467_());
        }
    }
    public synchronized void onPlayerAction(ServerPlayer player, String action) {
        if (player == null || player.m_20194_() == null) return;
        // Actions matter only while the scout is stealthed. A null or blank action text falls back
        // to a generic word.
        if (!isScoutStealthed(player)) return;
        String msg = action == null || action.isBlank() ? "действие" : action;
        breakScoutStealth(player, "§e" + msg + " сняло невидимость");
    }

    public synchronized float modifyIncomingDamage(ServerPlayer player, float amount) {
        if (player == null) {
            return amount;
        }
        // Incoming damage is changed only while the gunner is braced. A null player gets the
        // amount back unchanged.
        return ConvoyAbilityRules.gunnerDamage(amount, gunnerBraced.contains(player.m_20148_()));
    }

    private MatchActionResult placeChargeFromAim(ServerPlayer player) {
        HitResult hit = player.m_19907_(6.0D, 1.0F, false);
        // A miss can still come back as a BlockHitResult, so the hit type is checked too.
        if (!(hit instanceof BlockHitResult block) || hit.m_6662_() != HitResult.Type.BLOCK) {
            return MatchActionResult.failure("Наведитесь на поверхность в пределах 6 блоков");
        }
        // The charge goes into the block next to the hit face, not the hit block itself, and that
        // face is stored as its facing.
        return placeCharge(player, block.m_82425_().m_121945_(block.m_82434_()), block.m_82434_());
    }

    public synchronized MatchActionResult placeCharge(ServerPlayer player, BlockPos position) {
        // Without a player, the facing defaults to UP. Otherwise the player's own facing is used.
        return placeCharge(player, position, player == null ? Direction.UP : player.m_6350_());
    }
    public synchronized MatchActionResult placeCharge(ServerPlayer player, BlockPos position, Direction facing) {
        AbilityContext context = context(player, "demolitionist");
        if (!context.valid()) {
            return MatchActionResult.failure(context.problem());
        }
        // The list is created even if placement fails below. The cap of 2 counts every stored
        // charge of this owner, whatever match or dimension it was placed in.
        List<PlacedCharge> owned = charges.computeIfAbsent(player.m_20148_(), key -> new ArrayList<>());
        if (owned.size() >= 2) {
            return MatchActionResult.failure("Уже установлено максимум зарядов: 2");
        }
        Vec3 center = Vec3.m_82512_(position);
        // Only charges in the same dimension count. Centers closer than 1.5 blocks are rejected: a
        // face neighbour is 1.0 away and a diagonal in one plane is about 1.41, so both fail,
        // while two blocks apart (2.0) passes.
        boolean tooClose = owned.stream().anyMatch(charge -> charge.dimension().equals(dimension(player))
                && Vec3.m_82512_(charge.position()).m_82554_(center) < 1.5D);
        if (tooClose) {
            return MatchActionResult.failure("Заряды нельзя ставить вплотную друг к другу");
        }
        if (nearProtectedSpawn(context.server(), context.session(), player, center)) {
            return MatchActionResult.failure("Нельзя ставить заряд рядом с активной точкой появления");
        }
        DemolitionChargeType type = demolitionChargeType.getOrDefault(player.m_20148_(), DemolitionChargeType.BLAST);
        // A null facing is stored as UP, so placed charges never hold a null direction.
        Direction safeFacing = facing == null ? Direction.UP : facing;
        owned.add(new PlacedCharge(context.session().id(), player.m_20148_(), context.member().team(),
                dimension(player), position, type, safeFacing));
        player.m_284548_().m_8767_(
                type == DemolitionChargeType.BREACH ? ParticleTypes.f_123797_ : ParticleTypes.f_175830_,
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                12,
                0.18D,
                0.18D,
                0.18D,
                0.02D);
        player.m_284548_().m_5594_(
                null,
                position,
                SoundEvents.f_12522_,
                SoundSource.PLAYERS,
                0.8F,
                type == DemolitionChargeType.BREACH ? 1.25F : 0.8F);
        PlayerNotificationService.actionBar(player, "convoy_charge_placed", 40, 55,
                "§6Установлен " + demolitionTypeLabel(type) + " §8• §f" + owned.size()
                        + "/2 §8• §7удерживайте V для подрыва");
        return MatchActionResult.ok("Установлен " + demolitionTypeLabel(type));
    }

    private MatchActionResult switchDemolitionCharge(ServerPlayer player) {
        AbilityContext context = context(player, "demolitionist");
        if (!context.valid()) {
            return MatchActionResult.failure(context.problem());
        }
        DemolitionChargeType next = demolitionChargeType.getOrDefault(
                        player.m_20148_(), DemolitionChargeType.BLAST)
                .next();
        demolitionChargeType.put(player.m_20148_(), next);
        player.m_284548_().m_5594_(
                null,
                player.m_20183_(),
                SoundEvents.f_12490_.get(),
                SoundSource.PLAYERS,
                0.55F,
                next == DemolitionChargeType.BREACH ? 1.35F : 0.85F);
        return MatchActionResult.ok("Выбран " + demolitionTypeLabel(next));
    }

    public synchronized MatchActionResult detonateCharges(ServerPlayer player) {
        AbilityContext context = context(player, "demolitionist");
        if (!context.valid()) {
            return MatchActionResult.failure(context.problem());
        }
        // The whole list is removed first, so each charge fires at most once. Charges from another
        // match or from a dimension with no loaded level are skipped and still thrown away.
        List<PlacedCharge> owned = charges.remove(player.m_20148_());
        if (owned == null || owned.isEmpty()) {
            return MatchActionResult.failure("Нет установленных зарядов");
        }
        int detonated = 0;
        for (PlacedCharge charge : owned) {
            if (!charge.matchId().equals(context.session().id())) {
                continue;
            }
            ServerLevel level = level(context.server(), charge.dimension());
            if (level == null) {
                continue;
            }
            explodeCharge(level, player, context.session(), context.member(), charge);
            detonated++;
        }
        PlayerNotificationService.actionBar(player, "convoy_charge_detonated", 40, 50,
                "§cПодорвано зарядов: §f" + detonated);
        // With nothing detonated, the player still gets the zero-count action bar before the
        // failure is returned.
        return detonated > 0
                ? MatchActionResult.ok("Заряды подорваны: " + detonated)
                : MatchActionResult.failure("Установленные заряды недоступны");
    }

    public synchronized MatchActionResult activateMechanic(ServerPlayer player) {
        AbilityContext context = context(player, "mechanic");
        if (!context.valid()) {
            return MatchActionResult.failure(context.problem());
        }
        ConvoyState state = ConvoySavedData.get(context.server()).state().orElse(null);
        if (state == null || state.phase() != ConvoyPhase.ACTIVE || !state.hasObject()) {
            return MatchActionResult.failure("Состав сейчас недоступен для обслуживания");
        }
        if (!nearObject(player, state)) {
            return MatchActionResult.failure("Подойдите ближе к управляющей части состава");
        }
        long now = player.m_284548_().m_46467_();
        long left = cooldownRemaining(player, "mechanic", now);
        if (left > 0L) {
            return MatchActionResult.failure("Инструмент перезаряжается: " + seconds(left) + " сек.");
        }
        if (context.member().team() == state.escortTeam()) {
            // Сопровождение сначала снимает активный тормоз защиты, иначе включает форсаж
            if (now < brakeUntil && brakeTeam == state.defenseTeam()) {
                // Boost and brake each have one timer and one team field for the whole manager. A
                // new activation overwrites the previous one.
                brakeUntil = 0L;
                brakeTeam = MatchTeam.NONE;
                setCooldown(player, "mechanic", now + 400L);
                player.m_36335_().m_41524_(FenvanexZeroItems.MECHANIC_WRENCH.get(), 400);
                MatchManager.get().announceImportant(context.server(), context.session(),
                        "§9Инженер сопровождения снял аварийный тормоз");
                return MatchActionResult.ok("Аварийный тормоз снят");
            }
            // Boost lasts 160 ticks and needs no defenders in the zone and an ESCORTED control
            // state.
            if (state.defensePlayersInZone() <= 0 && state.controlState() == ConvoyControlState.ESCORTED) {
                boostUntil = now + 160L;
                boostTeam = context.member().team();
                setCooldown(player, "mechanic", now + 700L);
                player.m_36335_().m_41524_(FenvanexZeroItems.MECHANIC_WRENCH.get(), 700);
                MatchManager.get().announceImportant(context.server(), context.session(),
                        "§bФорсаж двигателя активирован §8• §fскорость состава +15%");
                return MatchActionResult.ok("Форсаж двигателя активирован");
            }
            return MatchActionResult.failure("Форсаж доступен только при чистой зоне сопровождения");
        }
        if (context.member().team() == state.defenseTeam()) {
            // The brake is refused only when the drive command is not FORWARD and speed is under
            // 0.01. A FORWARD command can be braked even while the convoy is standing still.
            if (!(state.driveCommand() != ConvoyDriveCommand.FORWARD && Math.abs(state.actualSpeed()) < 0.01D)) {
                brakeUntil = now + 80L;
                brakeTeam = context.member().team();
                setCooldown(player, "mechanic", now + 700L);
                player.m_36335_().m_41524_(FenvanexZeroItems.MECHANIC_WRENCH.get(), 700);
                MatchManager.get().announceImportant(context.server(), context.session(),
                        "§cАварийный тормоз активирован §8• §fсостав временно остановлен");
                return MatchActionResult.ok("Аварийный тормоз активирован");
            }
            return MatchActionResult.failure("Состав уже остановлен");
        }
        return MatchActionResult.failure("Командная роль Convoy не определена");
    }

    public synchronized void selectEngineerStructure(ServerPlayer player,
            EngineerStructureType structure) {
        if (player == null) {
            return;
        }
        // A null structure choice falls back to BARRICADE, the same default the getter returns.
        EngineerStructureType selected = structure == null ? EngineerStructureType.BARRICADE : structure;
        engineerSelection.put(player.m_20148_(), selected);
        PlayerNotificationService.actionBar(player, "convoy_engineer_selection", 40, 50,
                "§6Инженер §8• §f" + structureLabel(selected) + " §8• §e" + selected.cost()
                        + " деталей");
    }
    public synchronized void setEngineerRotation(ServerPlayer player, int quarterTurns) {
        if (player == null) return;
        // floorMod keeps the rotation in 0..3 even for negative input: -1 becomes 3 and 5 becomes
        // 1.
        engineerRotation.put(player.m_20148_(), Math.floorMod(quarterTurns, 4));
    }

    public synchronized EngineerStructureType selectedEngineerStructure(UUID playerId) {
        // With a null id, or no choice recorded, the answer is BARRICADE.
        if (playerId == null) return EngineerStructureType.BARRICADE;
        return engineerSelection.getOrDefault(playerId, EngineerStructureType.BARRICADE);
    }

}
