/*
 * Runs the bomb objective for Search & Destroy sessions: hands one bomb to an attacker, tracks it
 * as carried, dropped, planted, defused or exploded, and ends the round on a defuse or explosion.
 * All persistent bomb state lives in BombSavedData and per-player counters in BombStatsSavedData;
 * every transition saves a new immutable BombState there. The server drives it through the
 * lifecycle hooks (initialize, sessionCreated, matchStarting, prepareRound, roundActivated, tick,
 * roundFinished) and the connection and pickup hooks. Within tick, reconcile repairs inventory and
 * world copies so one bomb exists, while the planting and defusing loops advance by TICK_INTERVAL
 * per processed call. A single in-memory detonation effect plays the explosion animation over
 * several ticks.
 */
package com.fenvanex.zero.bomb;

import com.fenvanex.zero.arena.ArenaRuntime;
import com.fenvanex.zero.arena.ArenaRuntimeRegistry;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.economy.RoundEconomyManager;
import com.fenvanex.zero.equipment.RoundEquipmentManager;
import com.fenvanex.zero.integration.LrTacticalBridge;
import com.fenvanex.zero.map.item.FenvanexZeroItems;
import com.fenvanex.zero.map.marker.MapMarkerType;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.round.RoundManager;
import com.fenvanex.zero.mode.round.RoundPhase;
import com.fenvanex.zero.mode.round.RoundState;
import com.fenvanex.zero.mode.runtime.ModeElimination;
import com.fenvanex.zero.mode.runtime.ModePlayerMetrics;
import com.fenvanex.zero.mode.searchdestroy.SearchDestroyTimingRules;
import com.fenvanex.zero.notification.PlayerNotificationService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Process-wide singleton. Every public instance method is synchronized on it, so the hooks, admin
 * commands and the tick loop never interleave their reads and writes of saved state or of ticker
 * and detonationEffect.
 */
public final class BombManager {
    /**
     * Boolean marker written into a bomb stack's tag by createBomb and into a planted display's
     * persistent data by configurePlantedDisplay; isBomb and removeAllBombEntities recognise bombs
     * by it.
     */
    public static final String BOMB_TAG = "FenvanexZeroBombObjective";
    private static final String BOMB_DISPLAY_POSE_TAG = "FenvanexZeroBombDisplayPose";
    /**
     * Planted displays carry this number in persistent data; ensurePlantedEntity discards any
     * display tagged with a different value and spawns a new one, so changing the pose layout
     * means raising this value.
     */
    private static final int BOMB_DISPLAY_POSE_VERSION = 3;
    public static final String BOMB_ROUND_TAG = "FenvanexZeroBombRound";
    public static final String BOMB_CARRIER_TAG = "FenvanexZeroBombCarrier";
    public static final String BOMB_DISPLAY_MATCH_TAG = "FenvanexZeroBombDisplayMatch";
    public static final String EQUIPMENT_TYPE = "bomb_objective";

    private static final BombManager INSTANCE = new BombManager();
    /**
     * Number of tick calls per processed step. Planting and defusing progress and the fuse all
     * move by this amount per step, so they stay in tick units when tick runs once per server
     * tick.
     */
    private static final int TICK_INTERVAL = 2;

    /**
     * Counts tick calls since the last processed step; reset to 0 on initialize and whenever it
     * reaches TICK_INTERVAL.
     */
    private int ticker;
    /**
     * The single running explosion animation, or null. A new explosion replaces any animation
     * still playing.
     */
    private DetonationEffect detonationEffect;

    public static BombManager get() {
        return INSTANCE;
    }

    /**
     * Resets the in-memory counters first, then either wipes all bomb data and every bomb entity
     * in every level (unsupported mode) or keeps the saved state for the current session.
     */
    public synchronized void initialize(MinecraftServer server, MatchSession session) {
        ticker = 0;
        detonationEffect = null;
        if (!supports(session)) {
            BombSavedData.get(server).clear();
            removeAllBombEntities(server, null);
            return;
        }
        BombStatsSavedData.get(server).ensure(session.id());
        BombState state = BombSavedData.get(server).ensure(session.id(), now());
        // An interaction or armed fuse is not resumed here: any PLANTING, PLANTED or DEFUSING
        // state is rolled back to unassigned at its reset position.
        if (state.status() == BombStatus.PLANTING
                || state.status() == BombStatus.PLANTED
                || state.status() == BombStatus.DEFUSING) {
            BombSavedData.get(server).set(state.unassigned(state.resetPosition(), now()));
        }
        // Passing a null round makes reconcile strip the bomb from every inventory, because no
        // member counts as an alive attacker without a round.
        reconcile(server, session, null);
    }

    /**
     * Records a fresh state for a new session; detonationEffect is cleared even when the mode has
     * no bomb.
     */
    public synchronized void sessionCreated(MinecraftServer server, MatchSession session) {
        detonationEffect = null;
        if (!supports(session)) {
            return;
        }
        BombSavedData.get(server).set(BombState.fresh(session.id(), now()));
        BombStatsSavedData.get(server).ensure(session.id());
    }

    /**
     * Starts a match from scratch: removes this match's bomb entities and inventory copies, writes
     * a fresh state, and wipes the stats of every player before re-creating the session entry.
     */
    public synchronized void matchStarting(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return;
        }
        detonationEffect = null;
        removeAllBombEntities(server, session.id());
        removeBombsFromRoster(server, session);
        BombSavedData.get(server).set(BombState.fresh(session.id(), now()));
        BombStatsSavedData.get(server).clear();
        BombStatsSavedData.get(server).ensure(session.id());
    }

    /**
     * Hands the bomb out at round start. Checks run in order (mode, C4 available, round number
     * above 0, exactly one A and one B site) and each failure returns before anything is changed.
     * Then all old bomb copies are removed and a carrier is chosen among connected, alive,
     * participating attackers.
     */
    public synchronized MatchActionResult prepareRound(
            MinecraftServer server,
            MatchSession session,
            RoundState round
    ) {
        if (!supports(session)) {
            return MatchActionResult.ok("Bomb objective is not required");
        }
        if (!LrTacticalBridge.c4Available()) {
            return MatchActionResult.failure("Для Search & Destroy требуется LRTactical 0.4.1 с C4");
        }
        if (round == null || round.roundNumber() <= 0) {
            return MatchActionResult.failure("BOMB-1 не получил корректный номер раунда");
        }
        List<BombSiteDefinition> sites = sites(server, session);
        if (!hasRequiredSites(sites)) {
            return MatchActionResult.failure(
                    "Не готовы площадки A/B. Используйте /lz mark bomb a 4 3 и /lz mark bomb b 4 3"
            );
        }

        removeAllBombEntities(server, session.id());
        removeBombsFromRoster(server, session);
        BombState previous = BombSavedData.get(server).ensure(session.id(), now());
        List<UUID> candidates = attackingCandidates(server, session, round);
        // The seed is the high 64 bits of the session id XORed with the round number, so the same
        // session and round give the same seed; the previous carrier is passed in as well.
        UUID carrier = BombCarrierRules.choose(
                candidates,
                previous.lastCarrierId(),
                session.id().getMostSignificantBits() ^ round.roundNumber()
        );
        // With no candidate the state still moves to the new round, anchored at the arena centre,
        // so later reconciles for this round find a matching round number.
        if (carrier == null) {
            BombSavedData.get(server).set(previous.forRound(
                    round.roundNumber(), arenaCenter(server, session), now()
            ));
            return MatchActionResult.failure("Нет подключённого живого игрока атакующей стороны для выдачи бомбы");
        }

        // The carrier is looked up by UUID; a null result returns failure without writing any
        // state.
        ServerPlayer player = server.m_6846_().m_11259_(carrier);
        if (player == null) {
            return MatchActionResult.failure("Носитель бомбы недоступен");
        }
        // The carrier's current position becomes the round's reset position, used later when a
        // bomb must be returned.
        Vec3 reset = player.m_20182_();
        BombState base = previous.forRound(round.roundNumber(), reset, now());
        // giveBomb fails only when slot 4 and the first 36 slots are all occupied; the round state
        // is then saved without a carrier.
        if (!giveBomb(player, session, round.roundNumber())) {
            BombSavedData.get(server).set(base);
            return MatchActionResult.failure("Инвентарь носителя переполнен, бомба не выдана");
        }
        BombSavedData.get(server).set(base.carried(carrier, player.m_20182_(), now()));
        PlayerNotificationService.actionBar(
                player,
                "bomb_carrier",
                100,
                100,
                "§c§lБОМБА У ВАС §8• §fДоставьте её на A или B"
        );
        notifyAttackers(server, session, round, "§eБомба у игрока §f"
                + player.m_36316_().getName());
        return MatchActionResult.ok("Бомба выдана " + player.m_36316_().getName());
    }

    /**
     * Runs one reconcile for the round as it becomes active.
     */
    public synchronized void roundActivated(
            MinecraftServer server,
            MatchSession session,
            RoundState round
    ) {
        if (!supports(session)) {
            return;
        }
        reconcile(server, session, round);
    }

    /**
     * Clears every bomb entity and inventory copy of this match and saves the state as unassigned
     * at its reset position, ready for the next prepareRound.
     */
    public synchronized void roundFinished(
            MinecraftServer server,
            MatchSession session,
            RoundState round
    ) {
        if (!supports(session)) {
            return;
        }
        removeAllBombEntities(server, session.id());
        removeBombsFromRoster(server, session);
        BombState state = BombSavedData.get(server).ensure(session.id(), now());
        BombSavedData.get(server).set(state.unassigned(state.resetPosition(), now()));
    }

    /**
     * Per-tick driver. The detonation animation advances on every call, even outside a round or in
     * another mode, so it can finish after the round ends.
     */
    public synchronized void tick(MinecraftServer server, MatchSession session, RoundState round) {
        tickDetonationEffect(server);
        if (!supports(session)
                || session.phase() != MatchPhase.ACTIVE
                || round == null) {
            return;
        }
        if (round.phase() != RoundPhase.PREPARING && round.phase() != RoundPhase.ACTIVE) {
            return;
        }
        // Runs on every call in PREPARING or ACTIVE, before the TICK_INTERVAL gate, so any bomb
        // stack in a roster inventory is passed through restoreObjectiveC4 each tick.
        restoreObjectiveC4ForRoster(server, session);
        ticker++;
        if (ticker < TICK_INTERVAL) {
            return;
        }
        ticker = 0;

        // During preparation only inventory and world copies are reconciled; planting cannot start
        // until the round is ACTIVE.
        if (round.phase() == RoundPhase.PREPARING) {
            reconcile(server, session, round);
            return;
        }

        BombState state = BombSavedData.get(server).ensure(session.id(), now());
        // A state left from an earlier round is ignored until prepareRound moves it to the current
        // round.
        if (state.roundNumber() != round.roundNumber()) {
            return;
        }
        // Each status has its own step. DEFUSED and EXPLODED are final for the round and do
        // nothing.
        switch (state.status()) {
            case PLANTING -> tickPlanting(server, session, round, state);
            case PLANTED -> tickPlanted(server, session, round, state);
            case DEFUSING -> tickDefusing(server, session, round, state);
            case DEFUSED, EXPLODED -> {
            }
            // Any other status first reconciles, then reads the state again, because reconcile may
            // have saved a carried or dropped state that tryStartPlant needs.
            default -> {
                reconcile(server, session, round);
                tryStartPlant(server, session, round, BombSavedData.get(server).ensure(session.id(), now()));
            }
        }
    }

    /**
     * Handles a member joining or leaving. On join, extra bomb stacks beyond the first are removed
     * and reconcile decides who keeps the bomb.
     */
    public synchronized void connectionChanged(
            MinecraftServer server,
            MatchSession session,
            MatchMember member,
            boolean connected,
            RoundState round
    ) {
        if (!supports(session) || member == null) {
            return;
        }
        if (connected) {
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player != null) {
                removeDuplicateBombs(player, session.id());
            }
            reconcile(server, session, round);
            return;
        }
        // On leave, a defuse by this member is cancelled back to planted with the current fuse, so
        // the timer keeps running.
        BombState state = BombSavedData.get(server).ensure(session.id(), now());
        if (!connected
                && member.playerId().equals(state.actorId())
                && state.status() == BombStatus.DEFUSING) {
            BombSavedData.get(server).set(state.resumePlanted(state.fuseTicks(), now()));
        }
        // Only the carrier's departure moves the bomb; other departures end here.
        if (!member.playerId().equals(state.carrierId())) {
            return;
        }
        ServerPlayer disconnected = server.m_6846_().m_11259_(member.playerId());
        // If the carrier lookup returns null, the last saved bomb position is used as the drop
        // point and a new bomb stack is built; otherwise one bomb stack is taken out of the
        // carrier's inventory.
        Vec3 drop = disconnected == null ? state.position() : disconnected.m_20182_();
        ItemStack stack = disconnected == null
                ? createBomb(session.id(), state.roundNumber(), member.playerId())
                : removeOneBomb(disconnected, session.id());
        // An empty stack means the carrier held no bomb; a new one stamped with the carrier id is
        // dropped instead, so the round never loses its bomb.
        if (stack.m_41619_()) {
            stack = createBomb(session.id(), state.roundNumber(), member.playerId());
        }
        // safeResetPosition moves the drop to the arena centre if it lies outside the arena bounds
        // grown by 8 blocks.
        ItemEntity entity = spawnBomb(
                server,
                session,
                stack,
                safeResetPosition(server, session, drop)
        );
        // If spawning failed, the state is still marked dropped, with a null entity id and the
        // intended drop point.
        BombSavedData.get(server).set(state.dropped(
                entity == null ? null : entity.m_20148_(),
                entity == null ? drop : entity.m_20182_(),
                now()
        ));
        notifyAttackers(server, session, round,
                "§cНоситель отключился. Бомба выпала");
    }

    /**
     * Removal from the match is handled exactly like a disconnect.
     */
    public synchronized void memberRemoved(
            MinecraftServer server,
            MatchSession session,
            MatchMember member,
            RoundState round
    ) {
        connectionChanged(server, session, member, false, round);
    }

    /**
     * Pickup filter. Non-bomb stacks are always allowed. A bomb may be picked up only if it
     * belongs to the current bomb session, no bomb is armed, and the player is an alive
     * participating attacker passing the m_5833_ check during PREPARING or ACTIVE.
     */
    public synchronized boolean canPickup(ServerPlayer player, ItemStack stack) {
        if (!isBomb(stack)) {
            return true;
        }
        // Without a server nothing can be checked, so bomb pickup is refused.
        if (player.m_20194_() == null) {
            return false;
        }
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        RoundState round = RoundManager.get().state(player.m_20194_()).orElse(null);
        if (!supports(session) || round == null || !belongsToMatch(stack, session.id())) {
            return false;
        }
        BombState state = BombSavedData.get(player.m_20194_()).state().orElse(null);
        // While a bomb is armed no bomb stack can be picked up, including stray copies.
        if (state != null && state.armed()) {
            return false;
        }
        MatchMember member = session.member(player.m_20148_()).orElse(null);
        return member != null
                && member.role() == MatchRole.PARTICIPANT
                && member.team() == round.attackers()
                && round.alive().contains(player.m_20148_())
                && !player.m_5833_()
                && (round.phase() == RoundPhase.PREPARING || round.phase() == RoundPhase.ACTIVE);
    }

    /**
     * Applied to every bomb item entity, including those spawned by spawnBomb, before they are
     * added to the world.
     */
    public synchronized void itemEntityCreated(ItemEntity entity) {
        if (entity == null || !isBomb(entity.m_32055_())) {
            return;
        }
        protectBombEntity(entity);
        entity.m_32060_();
    }

    /**
     * Login cleanup. If no bomb session is active, or the saved state belongs to another match,
     * every bomb stack of any match is removed from the player.
     */
    public synchronized void playerConnected(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        BombState state = BombSavedData.get(player.m_20194_()).state().orElse(null);
        if (!supports(session) || state == null || !state.matchId().equals(session.id())) {
            removeAnyBombs(player);
            return;
        }
        // Only the carrier recorded in a CARRIED state may keep one stack; everyone else loses all
        // of this match's bombs before reconcile runs.
        boolean expectedCarrier = state.status() == BombStatus.CARRIED
                && player.m_20148_().equals(state.carrierId());
        if (expectedCarrier) {
            removeExtraBombs(player, session.id(), 1);
        } else {
            removeAllBombs(player, session.id());
        }
        reconcile(player.m_20194_(), session,
                RoundManager.get().state(player.m_20194_()).orElse(null));
    }

    /**
     * Admin give. The target only needs to be on the attacking team; alive and connection checks
     * are not applied.
     */
    public synchronized MatchActionResult forceGive(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        MatchSession session = server == null ? null : MatchManager.get().session(server).orElse(null);
        RoundState round = server == null ? null : RoundManager.get().state(server).orElse(null);
        if (!supports(session) || round == null) {
            return MatchActionResult.failure("BOMB-1 не активен");
        }
        MatchMember member = session.member(player.m_20148_()).orElse(null);
        if (member == null || member.team() != round.attackers()) {
            return MatchActionResult.failure("Бомбу можно выдать только атакующему");
        }
        // All existing copies are removed before giving, so exactly one bomb exists afterwards; if
        // the inventory is full, no bomb remains anywhere and failure is returned.
        removeAllBombEntities(server, session.id());
        removeBombsFromRoster(server, session);
        if (!giveBomb(player, session, round.roundNumber())) {
            return MatchActionResult.failure("Не удалось поместить бомбу в инвентарь");
        }
        BombState state = BombSavedData.get(server).ensure(session.id(), now());
        BombSavedData.get(server).set(state.carried(player.m_20148_(), player.m_20182_(), now()));
        return MatchActionResult.ok("Бомба выдана " + player.m_36316_().getName());
    }

    /**
     * Admin drop of the current carrier's bomb at their position, or at the last saved position if
     * the carrier lookup returns null.
     */
    public synchronized MatchActionResult forceDrop(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("BOMB-1 не активен");
        }
        BombState state = BombSavedData.get(server).ensure(session.id(), now());
        if (state.carrierId() == null) {
            return MatchActionResult.failure("Сейчас нет носителя бомбы");
        }
        ServerPlayer player = server.m_6846_().m_11259_(state.carrierId());
        Vec3 drop = player == null ? state.position() : player.m_20182_();
        ItemStack stack = player == null
                ? ItemStack.f_41583_
                : removeOneBomb(player, session.id());
        // An offline carrier yields an empty stack, which is replaced by a fresh bomb stamped with
        // the recorded carrier.
        if (stack.m_41619_()) {
            stack = createBomb(session.id(), state.roundNumber(), state.carrierId());
        }
        ItemEntity entity = spawnBomb(
                server, session, stack, safeResetPosition(server, session, drop)
        );
        // The state is only updated when the dropped entity was created.
        if (entity == null) {
            return MatchActionResult.failure("Не удалось создать выпавшую бомбу");
        }
        BombSavedData.get(server).set(state.dropped(entity.m_20148_(), entity.m_20182_(), now()));
        return MatchActionResult.ok("Бомба выброшена");
    }

    /**
     * Admin reset: removes every copy and places a fresh unstamped bomb at the saved reset
     * position, or at the arena centre when that position is outside the safe area.
     */
    public synchronized MatchActionResult forceReset(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        if (!supports(session)) {
            return MatchActionResult.failure("BOMB-1 не активен");
        }
        BombState state = BombSavedData.get(server).ensure(session.id(), now());
        removeAllBombEntities(server, session.id());
        removeBombsFromRoster(server, session);
        ItemEntity entity = spawnBomb(
                server,
                session,
                createBomb(session.id(), state.roundNumber(), null),
                safeResetPosition(server, session, state.resetPosition())
        );
        if (entity == null) {
            return MatchActionResult.failure("Не удалось вернуть бомбу");
        }
        BombSavedData.get(server).set(state.dropped(entity.m_20148_(), entity.m_20182_(), now()));
        return MatchActionResult.ok("Бомба возвращена на безопасную позицию");
    }

    /**
     * Admin plant on a named site during an ACTIVE round. The bomb skips the carrier entirely: all
     * copies are removed and a planted display appears at the site floor.
     */
    public synchronized MatchActionResult forcePlant(MinecraftServer server, String rawSiteId) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        RoundState round = RoundManager.get().state(server).orElse(null);
        if (!supports(session) || round == null || round.phase() != RoundPhase.ACTIVE) {
            return MatchActionResult.failure("Активный раунд Search & Destroy не найден");
        }
        // The raw id is normalised by BombSiteDefinition before matching against site ids such as
        // "a" and "b".
        String siteId = BombSiteDefinition.normalizeSite(rawSiteId);
        BombSiteDefinition site = site(server, session, siteId).orElse(null);
        if (site == null) {
            return MatchActionResult.failure("Площадка не найдена: " + rawSiteId);
        }
        // Without a resolvable arena level, the site centre is used unchanged instead of the floor
        // below it.
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        ServerLevel level = arena == null ? null : server.m_129880_(arena.dimension());
        Vec3 plantPosition = level == null
                ? site.center()
                : resolveSiteFloor(level, site.center());
        removeAllBombEntities(server, session.id());
        removeBombsFromRoster(server, session);
        Display.ItemDisplay entity = spawnPlantedDisplay(
                server,
                session,
                createBomb(session.id(), round.roundNumber(), null),
                plantPosition,
                0.0F
        );
        if (entity == null) {
            return MatchActionResult.failure("Не удалось создать установленную бомбу");
        }
        // The state goes through planting with no actor and one required tick, then straight to
        // planted with no planter, so stats and the planting economy reward are not applied.
        BombState base = BombSavedData.get(server).ensure(session.id(), now())
                .planting(null, site.siteId(), plantPosition, 1, now());
        // The fuse length comes from config through SearchDestroyTimingRules, as in a normal
        // plant.
        BombState planted = base.planted(
                entity.m_20148_(),
                entity.m_20182_(),
                null,
                SearchDestroyTimingRules.resolveFuseTicks(FenvanexZeroConfig.BOMB_FUSE_TICKS.get()),
                now()
        );
        BombSavedData.get(server).set(planted);
        PlayerNotificationService.matchTitleForTeam(
                server,
                session,
                round.attackers(),
                "§c§lБОМБА УСТАНОВЛЕНА",
                "§fПлощадка " + site.shortLabel(),
                2,
                30,
                6
        );
        PlayerNotificationService.matchTitleForTeam(
                server,
                session,
                round.defenders(),
                "§c§lБОМБА УСТАНОВЛЕНА",
                "",
                2,
                30,
                6
        );
        return MatchActionResult.ok(
                "Бомба принудительно установлена на " + site.shortLabel()
        );
    }

    /**
     * Admin defuse: requires an armed bomb, records it as defused with no defuser, removes the
     * display and ends the round in favour of the defenders.
     */
    public synchronized MatchActionResult forceDefuse(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        RoundState round = RoundManager.get().state(server).orElse(null);
        BombState state = BombSavedData.get(server).state().orElse(null);
        if (!supports(session) || round == null || state == null || !state.armed()) {
            return MatchActionResult.failure("Установленная бомба не найдена");
        }
        // The defused state is saved before the round is ended, so eliminationMayFinish already
        // returns false by the time the round manager reacts.
        BombSavedData.get(server).set(state.defused(null, now()));
        discardPlantedEntity(server, session, state);
        RoundManager.get().forceEndRound(
                server, round.defenders(), "bomb_defused_admin"
        );
        return MatchActionResult.ok("Бомба принудительно обезврежена");
    }

    /**
     * Admin detonation of an armed bomb, using the same explode path as an expired fuse.
     */
    public synchronized MatchActionResult forceExplode(MinecraftServer server) {
        MatchSession session = MatchManager.get().session(server).orElse(null);
        RoundState round = RoundManager.get().state(server).orElse(null);
        BombState state = BombSavedData.get(server).state().orElse(null);
        if (!supports(session) || round == null || state == null || !state.armed()) {
            return MatchActionResult.failure("Установленная бомба не найдена");
        }
        explode(server, session, round, state);
        return MatchActionResult.ok("Бомба принудительно взорвана");
    }

    /**
     * Readiness check for the map: mode, C4 availability, exactly one site with id "a" and one
     * with id "b", then the defuse kit registration, reported in that order.
     */
    public synchronized MatchActionResult check(MinecraftServer server, MatchSession session) {
        if (!supports(session)) {
            return MatchActionResult.failure("Текущий режим не использует бомбу");
        }
        if (!LrTacticalBridge.c4Available()) {
            return MatchActionResult.failure("Не найдена C4 из LRTactical 0.4.1");
        }
        List<BombSiteDefinition> sites = sites(server, session);
        // Counts sites per id, so two "a" sites fail with the same message as none.
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        sites.forEach(site -> counts.merge(site.siteId(), 1, Integer::sum));
        List<String> errors = new ArrayList<>();
        if (counts.getOrDefault("a", 0) != 1) {
            errors.add("площадка A: требуется ровно одна");
        }
        if (counts.getOrDefault("b", 0) != 1) {
            errors.add("площадка B: требуется ровно одна");
        }
        if (!errors.isEmpty()) {
            return MatchActionResult.failure(String.join("; ", errors));
        }
        if (!FenvanexZeroItems.DEFUSE_KIT.isPresent()) {
            return MatchActionResult.failure("Предмет lozariszero:defuse_kit не зарегистрирован");
        }
        return MatchActionResult.ok(
                "BOMB-POLISH готов: C4 LRTactical, A/B, установка, таймер, комплект сапёра, "
                        + "обезвреживание и взрыв"
        );
    }

    /**
     * Raw saved state, whichever match it belongs to.
     */
    public synchronized Optional<BombState> state(MinecraftServer server) {
        return BombSavedData.get(server).state();
    }

    /**
     * Bomb sites are read from the arena's OBJECTIVE markers; markers that BombSiteDefinition.from
     * rejects are dropped. Sorting by id puts "a" before "b", which is also the order siteAt uses
     * when sites overlap.
     */
    public synchronized List<BombSiteDefinition> sites(MinecraftServer server, MatchSession session) {
        ArenaRuntime arena = session == null
                ? null
                : ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        if (arena == null) {
            return List.of();
        }
        return arena.markers(MapMarkerType.OBJECTIVE).stream()
                .map(BombSiteDefinition::from)
                .flatMap(Optional::stream)
                .sorted(Comparator.comparing(BombSiteDefinition::siteId))
                .toList();
    }

    /**
     * Full teardown: forgets the animation, removes bomb entities (those of any match when no
     * session exists), strips roster inventories when a session exists, and clears both saved-data
     * stores.
     */
    public synchronized void clear(MinecraftServer server) {
        detonationEffect = null;
        MatchSession session = MatchManager.get().session(server).orElse(null);
        removeAllBombEntities(server, session == null ? null : session.id());
        if (session != null) {
            removeBombsFromRoster(server, session);
        }
        BombSavedData.get(server).clear();
        BombStatsSavedData.get(server).clear();
    }

    /**
     * A stack counts as a bomb if it is the dedicated bomb item or if its tag holds BOMB_TAG true,
     * as createBomb sets on C4 stacks from LrTacticalBridge. Null and empty stacks are not bombs.
     */
    public static boolean isBomb(ItemStack stack) {
        return stack != null && !stack.m_41619_()
                && (stack.m_150930_(FenvanexZeroItems.BOMB_OBJECTIVE.get())
                || stack.m_41782_() && stack.m_41783_() != null
                && stack.m_41783_().m_128471_(BOMB_TAG));
    }

    /**
     * Adds the round-equipment match check, so bombs from another match do not count as this
     * match's.
     */
    public static boolean belongsToMatch(ItemStack stack, UUID matchId) {
        return isBomb(stack)
                && RoundEquipmentManager.belongsToMatch(stack, matchId);
    }

    /**
     * True only for a supported session whose saved state has the same match id and reports armed.
     */
    public synchronized boolean armed(MinecraftServer server, MatchSession session) {
        BombState state = server == null
                ? null
                : BombSavedData.get(server).state().orElse(null);
        return supports(session)
                && state != null
                && state.matchId().equals(session.id())
                && state.armed();
    }

    /**
     * Lets the round manager ask whether an elimination may end the round. After a defuse or
     * explosion it always answers false, since the bomb outcome ends the round itself.
     */
    public synchronized boolean eliminationMayFinish(
            MinecraftServer server,
            MatchSession session,
            RoundState round,
            MatchTeam proposedWinner
    ) {
        BombState state = server == null
                ? null
                : BombSavedData.get(server).state().orElse(null);
        if (state != null
                && (state.status() == BombStatus.DEFUSED
                || state.status() == BombStatus.EXPLODED)) {
            return false;
        }
        // With no armed bomb, eliminations may finish the round freely.
        if (!armed(server, session)) {
            return true;
        }
        // With an armed bomb the decision goes to BombInteractionRules with the proposed winner
        // and the attacking team.
        return BombInteractionRules.eliminationMayFinish(
                true, proposedWinner, round.attackers()
        );
    }

    /**
     * Reports only whether a bomb is armed when the round clock runs out; the caller decides what
     * that means.
     */
    public synchronized boolean roundTimeExpired(
            MinecraftServer server,
            MatchSession session
    ) {
        return armed(server, session);
    }

    /**
     * Scans every inventory slot for the defuse kit item; returns false if the item is not
     * registered.
     */
    public synchronized boolean hasDefuseKit(ServerPlayer player) {
        if (player == null || !FenvanexZeroItems.DEFUSE_KIT.isPresent()) {
            return false;
        }
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (player.m_150109_().m_8020_(slot)
                    .m_150930_(FenvanexZeroItems.DEFUSE_KIT.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts bomb stats to the mode-neutral metrics record; a player without stats gets a fresh
     * zero record. A constant 0 fills the second field.
     */
    public synchronized ModePlayerMetrics metrics(MinecraftServer server, UUID playerId) {
        BombPlayerStats stats = BombStatsSavedData.get(server).get(playerId)
                .orElseGet(() -> BombPlayerStats.fresh(playerId, now()));
        return new ModePlayerMetrics(
                stats.plants(), 0, stats.defuses(), stats.interactionTicks(),
                stats.objectiveKills(), stats.cancelledPlants()
        );
    }

    /**
     * Picks the match member with the highest positive contribution score. Ties go to the
     * case-insensitively smaller last known name, and "?" stands in for a missing name. Players
     * who left the session are ignored.
     */
    public synchronized Optional<Mvp> mvp(MinecraftServer server, MatchSession session) {
        return BombStatsSavedData.get(server).players().stream()
                .filter(stats -> session.member(stats.playerId()).isPresent())
                .filter(stats -> stats.contributionScore() > 0)
                .sorted(Comparator.comparingInt(BombPlayerStats::contributionScore)
                        .reversed()
                        .thenComparing(
                                stats -> session.member(stats.playerId())
                                        .map(MatchMember::lastKnownName)
                                        .orElse("?"),
                                String.CASE_INSENSITIVE_ORDER
                        ))
                .map(stats -> new Mvp(
                        stats.playerId(),
                        session.member(stats.playerId())
                                .map(MatchMember::lastKnownName)
                                .orElse("?")
                ))
                .findFirst();
    }

    /**
     * Credits an objective kill to the killer of an enemy when the killer is found online and is
     * near the bomb action.
     */
    public synchronized void recordElimination(
            MinecraftServer server,
            MatchSession session,
            ModeElimination elimination
    ) {
        if (elimination == null
                || !elimination.enemyKill()
                || elimination.killerId() == null) {
            return;
        }
        ServerPlayer killer = server.m_6846_()
                .m_11259_(elimination.killerId());
        if (killer == null) {
            return;
        }
        BombState state = BombSavedData.get(server).state().orElse(null);
        // Near an armed bomb means within 10 blocks in 3D, since the squared distance is compared
        // with 100.
        boolean nearOperation = state != null
                && state.armed()
                && killer.m_20182_().m_82557_(state.position()) <= 100.0D;
        if (!nearOperation) {
            // Otherwise the kill counts if the killer is horizontally within a site's radius plus
            // 3 of its centre. Example: radius 4 gives 7, so dx 5 and dz 4 (25 + 16 = 41, not
            // above 49) qualify.
            nearOperation = sites(server, session).stream().anyMatch(site -> {
                double radius = site.radius() + 3.0D;
                double dx = killer.m_20185_() - site.center().f_82479_;
                double dz = killer.m_20189_() - site.center().f_82481_;
                return dx * dx + dz * dz <= radius * radius;
            });
        }
        if (nearOperation) {
            updateStats(server, elimination.killerId(), stats -> stats.addObjectiveKill(now()));
        }
    }

    // ---- Planting --------------------------------------------------------

    private void tryStartPlant(
            MinecraftServer server,
            MatchSession session,
            RoundState round,
            BombState state
    ) {
        // Starts a plant only from a CARRIED state with a known carrier who is online, passes the
        // m_6117_ check and returns this match's bomb from m_21211_. Each later check that fails
        // shows its own hint and leaves the state unchanged.
        if (state.status() != BombStatus.CARRIED || state.carrierId() == null) {
            return;
        }
        ServerPlayer player = server.m_6846_().m_11259_(state.carrierId());
        if (player == null
                || !player.m_6117_()
                || !belongsToMatch(player.m_21211_(), session.id())) {
            return;
        }
        BombSiteDefinition site = siteAt(server, session, player.m_20182_()).orElse(null);
        if (site == null) {
            PlayerNotificationService.actionBar(
                    player,
                    "bomb_plant_site_required",
                    20,
                    25,
                    "§eУстановку можно начать только на площадке A или B"
            );
            return;
        }
        // The same stance rule as the stable flag in tickPlanting: m_20096_ must hold and m_20142_
        // must not.
        if (!player.m_20096_() || player.m_20142_()) {
            PlayerNotificationService.actionBar(
                    player,
                    "bomb_plant_stable_stance",
                    20,
                    25,
                    "§eОстановитесь и встаньте на землю для установки"
            );
            return;
        }
        Vec3 plantTarget = resolvePlantTarget(player, site);
        if (plantTarget == null) {
            PlayerNotificationService.actionBar(
                    player,
                    "bomb_plant_surface_required",
                    20,
                    25,
                    "§eНаведитесь на пол или низкую горизонтальную поверхность"
            );
            return;
        }
        // Required ticks combine the config value with the site's own plantTicks through
        // BombInteractionRules.
        int required = BombInteractionRules.plantTicks(
                FenvanexZeroConfig.BOMB_PLANT_TICKS.get(), site.plantTicks()
        );
        // The planting state stores the surface target as the bomb position and the player's
        // current position as the interaction origin, against which tickPlanting measures
        // movement; the player's yaw is kept for the planted display.
        BombSavedData.get(server).set(state.planting(
                player.m_20148_(), site.siteId(), plantTarget, player.m_20182_(),
                required, player.m_146908_(), now()
        ));
        notifyAttackers(server, session, round,
                "§e" + player.m_36316_().getName()
                        + " устанавливает бомбу на §f" + site.shortLabel());
        ServerLevel level = player.m_284548_();
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12215_.m_203334_(),
                SoundSource.BLOCKS, 0.8F, 0.75F);
    }

    /**
     * One planting step. Builds the flags that decide whether the interaction continues (using the
     * stored item, inside the site, alive attacker, not damaged, stable stance, displacement from
     * the origin), cancels if BombInteractionRules rejects them, otherwise adds TICK_INTERVAL of
     * progress.
     */
    private void tickPlanting(
            MinecraftServer server,
            MatchSession session,
            RoundState round,
            BombState state
    ) {
        ServerPlayer player = state.actorId() == null
                ? null
                : server.m_6846_().m_11259_(state.actorId());
        BombSiteDefinition site = site(server, session, state.siteId()).orElse(null);
        boolean valid = player != null
                && player.m_6117_()
                && belongsToMatch(player.m_21211_(), session.id());
        boolean alive = player != null
                && round.alive().contains(player.m_20148_())
                && memberTeam(session, player.m_20148_()) == round.attackers()
                && !player.m_5833_();
        boolean inSite = player != null && site != null && site.contains(player.m_20182_());
        // damaged is true whenever the player's f_20916_ counter is above 0, so any such tick
        // while planting can stop the plant.
        boolean damaged = player != null && player.f_20916_ > 0;
        boolean stable = player != null && player.m_20096_() && !player.m_20142_();
        // A missing player gets an infinite displacement, so the movement tolerance check alone
        // would reject it.
        double displacementSquared = player == null
                ? Double.MAX_VALUE
                : player.m_20182_().m_82557_(state.interactionOrigin());
        if (!BombInteractionRules.interactionContinues(valid, inSite, alive, damaged, stable, displacementSquared,
                FenvanexZeroConfig.BOMB_INTERACTION_MOVE_TOLERANCE.get())) {
            cancelPlant(server, session, round, state, player);
            return;
        }

        // Progress is capped at the required ticks. Example: required 60 takes 30 processed steps
        // of 2 (2, 4 … 60), and the plant completes on the last one.
        int tick = Math.min(state.interactionRequiredTicks(), state.interactionTicks() + TICK_INTERVAL);
        BombState updated = state.plantingProgress(state.position(), tick, now());
        BombSavedData.get(server).set(updated);
        // Every continued step adds TICK_INTERVAL interaction ticks to the planter's stats.
        updateStats(server, player.m_20148_(), stats -> stats.addInteractionTicks(TICK_INTERVAL, now()));

        // With progress in steps of 2, tick % 20 < 2 is true at 20, 40, 60 …, giving about one
        // sound per second. Pitch rises from 0.85 at no progress to 1.35 at 1000 permille.
        if (tick % 20 < TICK_INTERVAL) {
            player.m_284548_().m_5594_(
                    null,
                    player.m_20183_(),
                    SoundEvents.f_12215_.m_203334_(),
                    SoundSource.BLOCKS,
                    0.65F,
                    0.85F + updated.progressPermille() / 2000.0F
            );
        }

        if (tick >= updated.interactionRequiredTicks()) {
            completePlant(server, session, round, updated, player);
        }
    }

    /**
     * Aborts a plant: counts it as cancelled only after at least 20 ticks of progress, returns the
     * state to carried by the original carrier at the player's position, and passes the player's
     * inventory bombs through the C4 restore after the m_5810_ call.
     */
    private void cancelPlant(
            MinecraftServer server,
            MatchSession session,
            RoundState round,
            BombState state,
            ServerPlayer player
    ) {
        if (state.interactionTicks() >= 20 && state.actorId() != null) {
            updateStats(server, state.actorId(), stats -> stats.addCancelledPlant(now()));
        }
        Vec3 reset = player == null ? state.position() : player.m_20182_();
        BombSavedData.get(server).set(state.carried(state.carrierId(), reset, now()));
        if (player != null) {
            player.m_5810_();
            restoreObjectiveC4ForPlayer(player);
            PlayerNotificationService.actionBar(
                    player,
                    "bomb_plant_cancelled",
                    60,
                    35,
                    "§cУстановка прервана"
            );
        }
        notifyAttackers(server, session, round, "§7Установка бомбы прервана");
    }

    /**
     * Finishes a plant: takes one bomb stack from the planter, places it as the planted display at
     * the stored target and yaw, starts the fuse, then credits stats and the team reward and shows
     * titles. If no stack is found or the display cannot spawn, the plant is cancelled instead.
     */
    private void completePlant(
            MinecraftServer server,
            MatchSession session,
            RoundState round,
            BombState state,
            ServerPlayer player
    ) {
        // Предмет ещё используется: сначала нейтрализуем выпуск C4 в LRTactical,
        // затем принудительно прекращаем использование.
        LrTacticalBridge.neutralizeObjectiveC4Release(player.m_21211_());
        ItemStack bomb = removeOneBomb(player, session.id());
        if (bomb.m_41619_()) {
            cancelPlant(server, session, round, state, player);
            return;
        }
        // The removed copy is passed through restoreObjectiveC4 before being rendered in the
        // display.
        LrTacticalBridge.restoreObjectiveC4(bomb);
        player.m_5810_();

        Vec3 plantPosition = state.position();
        Display.ItemDisplay entity = spawnPlantedDisplay(
                server,
                session,
                bomb,
                plantPosition,
                state.plantedYaw()
        );
        // A failed display spawn gives the planter a freshly made bomb and reverts to carried, so
        // the bomb is not lost.
        if (entity == null) {
            giveBomb(player, session, round.roundNumber());
            cancelPlant(server, session, round, state, player);
            return;
        }
        // Fuse length comes from config through SearchDestroyTimingRules, the same source beep
        // uses for its pitch ratio.
        int fuse = SearchDestroyTimingRules.resolveFuseTicks(FenvanexZeroConfig.BOMB_FUSE_TICKS.get());
        BombState planted = state.planted(
                entity.m_20148_(), entity.m_20182_(), player.m_20148_(), fuse, now()
        );
        BombSavedData.get(server).set(planted);
        updateStats(server, player.m_20148_(), stats -> stats.addPlant(now()));
        RoundEconomyManager.get().creditObjectiveTeam(
                server,
                session,
                round.attackers(),
                FenvanexZeroConfig.BOMB_PLANT_TEAM_REWARD.get(),
                "установка бомбы"
        );
        PlayerNotificationService.matchTitleForTeam(
                server,
                session,
                round.attackers(),
                "§c§lБОМБА УСТАНОВЛЕНА",
                "§fПлощадка " + planted.siteId().toUpperCase(Locale.ROOT),
                4,
                35,
                8
        );
        PlayerNotificationService.matchTitleForTeam(
                server,
                session,
                round.defenders(),
                "§c§lБОМБА УСТАНОВЛЕНА",
                "",
                4,
                35,
                8
        );
        player.m_284548_().m_5594_(null, entity.m_20183_(),
                SoundEvents.f_11736_, SoundSource.BLOCKS, 1.0F, 1.2F);
    }

    // ---- Planted bomb and defusing ---------------------------------------

    private void tickPlanted(
            MinecraftServer server,
            MatchSession session,
            RoundState round,
            BombState state
    ) {
        // Keeps the planted display in place, counts the fuse down by TICK_INTERVAL and saves it
        // before anything else, so the timer advances even when no defender acts.
        BombState current = ensurePlantedEntity(server, session, state);
        int nextFuse = Math.max(0, current.fuseTicks() - TICK_INTERVAL);
        BombSavedData.get(server).set(current.resumePlanted(nextFuse, now()));
        beep(server, session, current, nextFuse);

        // Explosion wins as soon as the fuse reaches 0; no defuse can start on that step.
        if (nextFuse <= 0) {
            explode(server, session, round, current);
            return;
        }

        // Only the nearest alive defender within the defuse radius may start; everyone else is
        // ignored on this step.
        ServerPlayer defender = closestDefender(server, session, round, current.position());
        if (defender == null) {
            return;
        }
        // Starting needs both the m_6144_ check and lookingAt; otherwise the defender only gets a
        // hint.
        boolean shifting = defender.m_6144_();
        boolean facing = lookingAt(defender, current.position());
        if (!shifting || !facing) {
            PlayerNotificationService.actionBar(
                    defender,
                    "bomb_defuse_hint",
                    20,
                    25,
                    "§eСмотрите на бомбу и удерживайте §fShift §eдля обезвреживания"
            );
            return;
        }

        boolean hasKit = hasDefuseKit(defender);
        // Required ticks depend on whether the defender has a kit anywhere in the inventory, using
        // separate config values for each case.
        int required = BombInteractionRules.defuseTicks(
                hasKit,
                FenvanexZeroConfig.BOMB_DEFUSE_TICKS.get(),
                FenvanexZeroConfig.BOMB_DEFUSE_KIT_TICKS.get()
        );
        // The defuse state is built on top of the already decremented fuse and records the
        // defender's position as the origin for movement checks.
        BombSavedData.get(server).set(current.resumePlanted(nextFuse, now()).defusing(
                defender.m_20148_(), defender.m_20182_(), required, now()
        ));
        PlayerNotificationService.actionBar(
                defender,
                "bomb_defuse_started",
                80,
                35,
                hasKit
                        ? "§aОбезвреживание §8• §fкомплект сапёра"
                        : "§eОбезвреживание §8• §7без комплекта"
        );
    }

    /**
     * One defusing step. The fuse keeps running while the defuse progresses, and an explosion is
     * checked first. Example: with 2 fuse ticks left, nextFuse is 0 and the bomb explodes even if
     * the defuse would have finished on this step.
     */
    private void tickDefusing(
            MinecraftServer server,
            MatchSession session,
            RoundState round,
            BombState state
    ) {
        BombState current = ensurePlantedEntity(server, session, state);
        int nextFuse = Math.max(0, current.fuseTicks() - TICK_INTERVAL);
        if (nextFuse <= 0) {
            explode(server, session, round, current);
            return;
        }
        ServerPlayer defender = current.actorId() == null
                ? null
                : server.m_6846_().m_11259_(current.actorId());
        // valid needs the m_6144_ check and lookingAt; inRange compares the squared distance with
        // the squared defuse radius.
        boolean valid = defender != null
                && defender.m_6144_()
                && lookingAt(defender, current.position());
        boolean alive = defender != null
                && round.alive().contains(defender.m_20148_())
                && memberTeam(session, defender.m_20148_()) == round.defenders()
                && !defender.m_5833_();
        boolean inRange = defender != null
                && defender.m_20182_().m_82557_(current.position())
                <= square(FenvanexZeroConfig.BOMB_DEFUSE_RADIUS.get());
        boolean damaged = defender != null && defender.f_20916_ > 0;
        double displacementSquared = defender == null
                ? Double.MAX_VALUE
                : defender.m_20182_().m_82557_(current.interactionOrigin());
        // Unlike planting, no stance flag is passed; movement is limited only by the displacement
        // tolerance from the origin.
        if (!BombInteractionRules.interactionContinues(valid, inRange, alive, damaged, displacementSquared,
                FenvanexZeroConfig.BOMB_INTERACTION_MOVE_TOLERANCE.get())) {
            // A failed check drops back to planted with the current fuse, so the countdown is
            // kept.
            BombSavedData.get(server).set(current.resumePlanted(nextFuse, now()));
            if (defender != null) {
                PlayerNotificationService.actionBar(
                        defender,
                        "bomb_defuse_cancelled",
                        60,
                        35,
                        "§cОбезвреживание прервано"
                );
            }
            return;
        }

        // Progress is capped at the required ticks and saved together with the new fuse value in
        // one state update.
        int tick = Math.min(current.interactionRequiredTicks(), current.interactionTicks() + TICK_INTERVAL);
        current = current.defusingProgress(tick, nextFuse, now());
        BombSavedData.get(server).set(current);
        updateStats(server, defender.m_20148_(), stats -> stats.addInteractionTicks(TICK_INTERVAL, now()));
        // Same once-per-second sound rule as planting, with pitch rising from 1.1 toward about
        // 1.66 at full progress.
        if (tick % 20 < TICK_INTERVAL) {
            defender.m_284548_().m_5594_(
                    null,
                    defender.m_20183_(),
                    SoundEvents.f_12216_.m_203334_(),
                    SoundSource.BLOCKS,
                    0.55F,
                    1.1F + current.progressPermille() / 1800.0F
            );
        }
        // On completion the round ends; otherwise the fuse beep plays as in tickPlanted.
        if (tick >= current.interactionRequiredTicks()) {
            completeDefuse(server, session, round, current, defender);
        } else {
            beep(server, session, current, nextFuse);
        }
    }

    /**
     * Saves the defused state before removing the display, so plantedEntity still finds it through
     * the stored entity id; then credits the defuser and team, shows the title to everyone and
     * ends the round for the defenders.
     */
    private void completeDefuse(
            MinecraftServer server,
            MatchSession session,
            RoundState round,
            BombState state,
            ServerPlayer defender
    ) {
        BombState defused = state.defused(defender.m_20148_(), now());
        BombSavedData.get(server).set(defused);
        discardPlantedEntity(server, session, defused);
        updateStats(server, defender.m_20148_(), stats -> stats.addDefuse(now()));
        RoundEconomyManager.get().creditObjectiveTeam(
                server,
                session,
                round.defenders(),
                FenvanexZeroConfig.BOMB_DEFUSE_TEAM_REWARD.get(),
                "обезвреживание бомбы"
        );
        PlayerNotificationService.matchTitle(
                server,
                session,
                "§9§lБОМБА ОБЕЗВРЕЖЕНА",
                "§f" + defender.m_36316_().getName(),
                4,
                40,
                8
        );
        defender.m_284548_().m_5594_(null, defender.m_20183_(),
                SoundEvents.f_11738_, SoundSource.BLOCKS, 1.0F, 1.25F);
        RoundManager.get().forceEndRound(
                server, round.defenders(), "bomb_defused"
        );
    }

    /**
     * Saves EXPLODED first, then removes the display, runs the animation and blast only if the
     * arena level resolves, shows the title and ends the round for the attackers.
     */
    private void explode(
            MinecraftServer server,
            MatchSession session,
            RoundState round,
            BombState state
    ) {
        BombState exploded = state.exploded(now());
        BombSavedData.get(server).set(exploded);
        discardPlantedEntity(server, session, exploded);
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        ServerLevel level = arena == null ? null : server.m_129880_(arena.dimension());
        if (level != null) {
            beginDetonation(level, session.id(), exploded.position());
            applyDetonationConsequences(server, level, round, exploded.position());
        }
        PlayerNotificationService.matchTitle(
                server,
                session,
                "§c§lБОМБА ВЗОРВАЛАСЬ",
                "§fПлощадка " + exploded.siteId().toUpperCase(Locale.ROOT),
                2,
                45,
                10
        );
        RoundManager.get().forceEndRound(
                server, round.attackers(), "bomb_exploded"
        );
    }

    /**
     * Основной взрыв рисуется сразу, последующие фазы анимации проигрываются по тикам
     * в измерении, где взорвалась бомба.
     */
    private void beginDetonation(ServerLevel level, UUID matchId, Vec3 position) {
        // The animation record starts at age 1; the primary burst has already been drawn at age 0.
        renderPrimaryDetonation(level, position);
        detonationEffect = new DetonationEffect(
                matchId, level.m_46472_(), position, 1
        );
    }

    /**
     * Advances the animation by one age tick per call and renders whatever beats
     * BombDetonationTimeline lists for that age. It stops once age exceeds DURATION_TICKS or the
     * dimension can no longer be resolved.
     */
    private void tickDetonationEffect(MinecraftServer server) {
        DetonationEffect effect = detonationEffect;
        if (effect == null) {
            return;
        }
        if (effect.ageTicks() > BombDetonationTimeline.DURATION_TICKS) {
            detonationEffect = null;
            return;
        }
        ServerLevel level = server.m_129880_(effect.dimension());
        if (level == null) {
            detonationEffect = null;
            return;
        }
        for (BombDetonationTimeline.Beat beat : BombDetonationTimeline.beatsAt(effect.ageTicks())) {
            renderDetonationBeat(level, effect.position(), beat);
        }
        detonationEffect = effect.next();
    }

    /**
     * Draws the immediate burst with particles centred 0.55 blocks above the bomb, plus two sounds
     * at the bomb's own height with volume 8.0 so they carry far.
     */
    private void renderPrimaryDetonation(ServerLevel level, Vec3 position) {
        double x = position.f_82479_;
        double y = position.f_82480_ + 0.55D;
        double z = position.f_82481_;
        level.m_8767_(
                ParticleTypes.f_123747_, x, y, z, 8,
                0.20D, 0.20D, 0.20D, 0.02D
        );
        level.m_8767_(
                ParticleTypes.f_123812_, x, y, z, 3,
                0.45D, 0.35D, 0.45D, 0.0D
        );
        level.m_8767_(
                ParticleTypes.f_123759_, x, y, z, 90,
                3.00D, 1.40D, 3.00D, 0.18D
        );
        level.m_8767_(
                ParticleTypes.f_123744_, x, y + 0.4D, z, 110,
                2.50D, 1.80D, 2.50D, 0.11D
        );
        level.m_8767_(
                ParticleTypes.f_175830_, x, y, z, 65,
                3.20D, 1.60D, 3.20D, 0.28D
        );
        level.m_6263_(
                null, x, position.f_82480_, z,
                SoundEvents.f_11913_, SoundSource.BLOCKS,
                8.0F, 0.68F
        );
        level.m_6263_(
                null, x, position.f_82480_, z,
                SoundEvents.f_12090_, SoundSource.WEATHER,
                8.0F, 0.78F
        );
    }

    /**
     * Renders one timeline beat; each beat uses its own particle mix and height above the bomb's
     * base raised by 0.65. Beats not listed render nothing.
     */
    private void renderDetonationBeat(
            ServerLevel level,
            Vec3 position,
            BombDetonationTimeline.Beat beat
    ) {
        double x = position.f_82479_;
        double y = position.f_82480_ + 0.65D;
        double z = position.f_82481_;
        switch (beat) {
            case SECONDARY_BLAST -> {
                level.m_8767_(
                        ParticleTypes.f_123813_, x, y, z, 22,
                        3.70D, 1.25D, 3.70D, 0.08D
                );
                level.m_8767_(
                        ParticleTypes.f_123796_, x, y, z, 85,
                        4.50D, 0.55D, 4.50D, 0.13D
                );
                level.m_6263_(
                        null, x, position.f_82480_, z,
                        SoundEvents.f_11913_, SoundSource.BLOCKS,
                        6.0F, 0.55F
                );
            }
            case FIREBALL -> {
                level.m_8767_(
                        ParticleTypes.f_123812_, x, y + 0.8D, z, 1,
                        1.30D, 0.70D, 1.30D, 0.0D
                );
                level.m_8767_(
                        ParticleTypes.f_123744_, x, y + 1.1D, z, 80,
                        2.00D, 2.40D, 2.00D, 0.08D
                );
                level.m_6263_(
                        null, x, position.f_82480_, z,
                        SoundEvents.f_11892_, SoundSource.BLOCKS,
                        5.5F, 0.72F
                );
            }
            case SMOKE_COLUMN -> {
                level.m_8767_(
                        ParticleTypes.f_123778_, x, y + 1.6D, z, 34,
                        2.20D, 2.60D, 2.20D, 0.055D
                );
                level.m_8767_(
                        ParticleTypes.f_123755_, x, y + 1.0D, z, 42,
                        2.80D, 2.10D, 2.80D, 0.045D
                );
            }
            case AFTERGLOW -> {
                level.m_8767_(
                        ParticleTypes.f_123783_, x, y + 1.2D, z, 75,
                        4.20D, 2.50D, 4.20D, 0.018D
                );
                level.m_8767_(
                        ParticleTypes.f_123762_, x, y + 1.8D, z, 35,
                        2.00D, 2.20D, 2.00D, 0.035D
                );
            }
            default -> {
            }
        }
    }

    /**
     * Applies the blast to alive players in the explosion's level. Inside the lethal radius the
     * lethal branch runs and no push follows. Between the lethal and effect radii players not
     * passing m_5833_ are pushed away from the origin.
     */
    private void applyDetonationConsequences(
            MinecraftServer server,
            ServerLevel level,
            RoundState round,
            Vec3 origin
    ) {
        double lethalRadius = Math.max(
                0.0D, FenvanexZeroConfig.BOMB_EXPLOSION_RADIUS.get()
        );
        double lethalRadiusSquared = lethalRadius * lethalRadius;
        // The effect radius is 2.25 times the lethal radius, kept between 24 and 64. Example:
        // lethal 8 gives 18, raised to 24; lethal 20 gives 45; lethal 30 gives 67.5, capped at 64.
        double effectRadius = Math.min(64.0D, Math.max(24.0D, lethalRadius * 2.25D));
        double effectRadiusSquared = effectRadius * effectRadius;
        // A copy is iterated, so the loop is unaffected if the alive set changes while a player is
        // handled.
        for (UUID playerId : List.copyOf(round.alive())) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player == null || player.m_284548_() != level) {
                continue;
            }
            double squared = player.m_20182_().m_82557_(origin);
            if (squared <= lethalRadiusSquared) {
                player.m_6074_();
                continue;
            }
            if (player.m_5833_() || squared > effectRadiusSquared) {
                continue;
            }
            Vec3 direction = player.m_20182_().m_82546_(origin);
            // Distance is floored at 0.001 so the push strength stays finite.
            double distance = Math.max(0.001D, Math.sqrt(squared));
            // Strength falls linearly from 1.6 at the origin to 0.35 at the effect radius.
            // Example: effect 24 and distance 12 give 0.35 + 1.25 × 0.5 = 0.975, plus a fixed 0.28
            // upward.
            double power = 0.35D + 1.25D * (1.0D - distance / effectRadius);
            Vec3 push = direction.m_82541_()
                    .m_82490_(power)
                    .m_82520_(0.0D, 0.28D, 0.0D);
            player.m_20256_(player.m_20184_().m_82549_(push));
            // f_19864_ is set so the changed velocity goes out with the player's next update.
            player.f_19864_ = true;
        }
    }

    /**
     * Immutable snapshot of a running animation; next returns a copy one tick older instead of
     * mutating.
     */
    private record DetonationEffect(
            UUID matchId,
            ResourceKey<Level> dimension,
            Vec3 position,
            int ageTicks
    ) {
        private DetonationEffect next() {
            return new DetonationEffect(matchId, dimension, position, ageTicks + 1);
        }
    }

    /**
     * Makes sure the planted display exists and matches the stored position and yaw. A display
     * with an outdated pose version is discarded and replaced, and a missing display is respawned
     * from a new bomb stamped with the planter.
     */
    private BombState ensurePlantedEntity(
            MinecraftServer server,
            MatchSession session,
            BombState state
    ) {
        Display.ItemDisplay entity = plantedEntity(server, session, state);
        if (entity != null
                && entity.getPersistentData().m_128451_(BOMB_DISPLAY_POSE_TAG)
                != BOMB_DISPLAY_POSE_VERSION) {
            // Удаляем устаревшую позу и заменяем её новым ItemDisplay.
            entity.m_146870_();
            entity = null;
        }
        // An existing display is re-pinned to the stored position and reconfigured on every call.
        if (entity != null) {
            entity.m_6021_(state.position().f_82479_, state.position().f_82480_, state.position().f_82481_);
            configurePlantedDisplay(entity, state.plantedYaw());
            return state;
        }
        Display.ItemDisplay replacement = spawnPlantedDisplay(
                server,
                session,
                createBomb(session.id(), state.roundNumber(), state.planterId()),
                state.position(),
                state.plantedYaw()
        );
        // If respawning fails the state is returned unchanged and the next step tries again.
        if (replacement == null) {
            return state;
        }
        // A DEFUSING state is copied field by field with only the entity id and position swapped,
        // so defuse progress and the origin survive; otherwise planted keeps planter and fuse.
        BombState updated = state.status() == BombStatus.DEFUSING
                ? new BombState(
                state.matchId(), state.roundNumber(), state.status(),
                state.carrierId(), state.lastCarrierId(), replacement.m_20148_(),
                replacement.m_20182_(), state.resetPosition(), state.siteId(),
                state.actorId(), state.planterId(), state.defuserId(),
                state.interactionTicks(), state.interactionRequiredTicks(),
                state.fuseTicks(), state.interactionOrigin(), state.plantedYaw(),
                now()
        )
                : state.planted(replacement.m_20148_(), replacement.m_20182_(),
                state.planterId(), state.fuseTicks(), now());
        BombSavedData.get(server).set(updated);
        return updated;
    }

    /**
     * Sets the display flags and yaw with zero pitch, and marks it with BOMB_TAG so
     * removeAllBombEntities can find it.
     */
    private void configurePlantedDisplay(Display.ItemDisplay entity, float yaw) {
        entity.m_20331_(true);
        entity.m_20242_(true);
        entity.m_146922_(yaw);
        entity.m_146926_(0.0F);
        entity.getPersistentData().m_128379_(BOMB_TAG, true);
    }

    /**
     * Resolves the display through the state's droppedEntityId, which also holds the planted
     * display's id. Only an ItemDisplay in the arena dimension tagged with this match counts;
     * anything else gives null.
     */
    private Display.ItemDisplay plantedEntity(
            MinecraftServer server,
            MatchSession session,
            BombState state
    ) {
        if (state.droppedEntityId() == null) {
            return null;
        }
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        ServerLevel level = arena == null ? null : server.m_129880_(arena.dimension());
        Entity entity = level == null ? null : level.m_8791_(state.droppedEntityId());
        return entity instanceof Display.ItemDisplay display
                && displayBelongsToMatch(display, session.id())
                ? display
                : null;
    }

    /**
     * Removes the planted display if it can still be resolved; a missing one is ignored.
     */
    private void discardPlantedEntity(
            MinecraftServer server,
            MatchSession session,
            BombState state
    ) {
        Display.ItemDisplay entity = plantedEntity(server, session, state);
        if (entity != null) {
            entity.m_146870_();
        }
    }

    /**
     * Plays the fuse beep when fuseTicks % interval < 2. The interval is 20 above 300 fuse ticks,
     * 10 from 300 down to 101 and 5 at 100 or less. Example with even fuses: 100, 96, 90, 86 …
     * each beep. Pitch rises from 0.9 at full fuse to 1.8 at zero.
     */
    private void beep(
            MinecraftServer server,
            MatchSession session,
            BombState state,
            int fuseTicks
    ) {
        int interval = fuseTicks <= 100 ? 5 : fuseTicks <= 300 ? 10 : 20;
        if (fuseTicks % interval >= TICK_INTERVAL) {
            return;
        }
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        ServerLevel level = arena == null ? null : server.m_129880_(arena.dimension());
        if (level == null) {
            return;
        }
        float ratio = 1.0F - Math.min(
                1.0F,
                (float) fuseTicks / SearchDestroyTimingRules.resolveFuseTicks(
                        FenvanexZeroConfig.BOMB_FUSE_TICKS.get()
                )
        );
        level.m_6263_(
                null,
                state.position().f_82479_,
                state.position().f_82480_,
                state.position().f_82481_,
                SoundEvents.f_12215_.m_203334_(),
                SoundSource.BLOCKS,
                0.9F,
                0.9F + ratio * 0.9F
        );
        level.m_8767_(
                ParticleTypes.f_175830_,
                state.position().f_82479_,
                state.position().f_82480_ + 0.35D,
                state.position().f_82481_,
                2,
                0.12D,
                0.08D,
                0.12D,
                0.01D
        );
    }

    /**
     * Returns the alive defender nearest the bomb within the defuse radius, skipping those whose
     * m_5833_ check holds. Strict less-than means an equal distance keeps the earlier player in
     * alive order.
     */
    private ServerPlayer closestDefender(
            MinecraftServer server,
            MatchSession session,
            RoundState round,
            Vec3 position
    ) {
        double radiusSquared = square(FenvanexZeroConfig.BOMB_DEFUSE_RADIUS.get());
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (UUID playerId : round.alive()) {
            if (memberTeam(session, playerId) != round.defenders()) {
                continue;
            }
            ServerPlayer candidate = server.m_6846_().m_11259_(playerId);
            if (candidate == null || candidate.m_5833_()) {
                continue;
            }
            double distance = candidate.m_20182_().m_82557_(position);
            if (distance <= radiusSquared && distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * First site, in id order, that contains the position.
     */
    private Optional<BombSiteDefinition> siteAt(
            MinecraftServer server,
            MatchSession session,
            Vec3 position
    ) {
        return sites(server, session).stream()
                .filter(site -> site.contains(position))
                .findFirst();
    }

    /**
     * Finds where a plant would rest. First a 3-block pick from the player: a hit on a block's
     * upward face gives the hit point 0.035 above, if inside the site. Otherwise it searches 0 to
     * 3 blocks below the feet for a support that passes the m_60783_ test upward with a block
     * above whose shape passes m_83281_.
     */
    private Vec3 resolvePlantTarget(
            ServerPlayer player,
            BombSiteDefinition site
    ) {
        HitResult hit = player.m_19907_(3.0D, 0.0F, false);
        if (hit instanceof BlockHitResult blockHit
                && hit.m_6662_() == HitResult.Type.BLOCK
                && blockHit.m_82434_() == Direction.UP) {
            Vec3 target = blockHit.m_82450_().m_82520_(0.0D, 0.035D, 0.0D);
            if (site.contains(target)) {
                return target;
            }
        }
        // Starting 0.05 below the feet makes the search begin in the block the player stands on.
        BlockPos start = BlockPos.m_274561_(
                player.m_20185_(), player.m_20186_() - 0.05D, player.m_20189_()
        );
        for (int depth = 0; depth <= 3; depth++) {
            BlockPos support = start.m_6625_(depth);
            BlockState supportState = player.m_284548_().m_8055_(support);
            if (!supportState.m_60783_(
                    player.m_284548_(), support, Direction.UP
            )) {
                continue;
            }
            BlockPos above = support.m_7494_();
            BlockState aboveState = player.m_284548_().m_8055_(above);
            if (!aboveState.m_60812_(
                    player.m_284548_(), above
            ).m_83281_()) {
                continue;
            }
            // The target sits 0.035 above the top of the support. Example: support at y 64 gives y
            // 65.035 at the player's x and z.
            Vec3 target = new Vec3(
                    player.m_20185_(),
                    support.m_123342_() + 1.035D,
                    player.m_20189_()
            );
            if (site.contains(target)) {
                return target;
            }
        }
        // Null means no usable surface inside the site; tryStartPlant then shows its surface hint.
        return null;
    }

    /**
     * Same support test as the fallback search in resolvePlantTarget, but from a given point down
     * 0 to 6 blocks; the point itself is returned when no support is found.
     */
    private Vec3 resolveSiteFloor(ServerLevel level, Vec3 fallback) {
        BlockPos start = BlockPos.m_274561_(fallback.f_82479_, fallback.f_82480_, fallback.f_82481_);
        for (int depth = 0; depth <= 6; depth++) {
            BlockPos support = start.m_6625_(depth);
            BlockState supportState = level.m_8055_(support);
            if (!supportState.m_60783_(level, support, Direction.UP)) {
                continue;
            }
            BlockPos above = support.m_7494_();
            BlockState aboveState = level.m_8055_(above);
            if (aboveState.m_60812_(level, above).m_83281_()) {
                return new Vec3(
                        fallback.f_82479_,
                        support.m_123342_() + 1.035D,
                        fallback.f_82481_
                );
            }
        }
        return fallback;
    }

    /**
     * Exact, case-sensitive match on the stored site id.
     */
    private Optional<BombSiteDefinition> site(
            MinecraftServer server,
            MatchSession session,
            String siteId
    ) {
        return sites(server, session).stream()
                .filter(site -> site.siteId().equals(siteId))
                .findFirst();
    }

    /**
     * Non-members map to MatchTeam.NONE, which never equals the attacking or defending team.
     */
    private MatchTeam memberTeam(MatchSession session, UUID playerId) {
        return session.member(playerId)
                .map(MatchMember::team)
                .orElse(MatchTeam.NONE);
    }

    /**
     * Aims at 0.25 above the target, measured from the m_146892_ position. A vector shorter than
     * 0.01 counts as looking. Otherwise the dot product of the m_20154_ vector with the unit
     * direction must be at least 0.62, about 52 degrees if both are unit vectors.
     */
    private boolean lookingAt(ServerPlayer player, Vec3 target) {
        if (player == null || target == null) {
            return false;
        }
        Vec3 to = target.m_82520_(0.0D, 0.25D, 0.0D).m_82546_(player.m_146892_());
        if (to.m_82556_() < 0.0001D) {
            return true;
        }
        return player.m_20154_().m_82526_(to.m_82541_()) >= 0.62D;
    }

    /**
     * Read, apply, write for one player's stats; a player without a record starts from a fresh
     * one. A null id or update does nothing.
     */
    private void updateStats(
            MinecraftServer server,
            UUID playerId,
            Function<BombPlayerStats, BombPlayerStats> update
    ) {
        if (playerId == null || update == null) {
            return;
        }
        BombStatsSavedData data = BombStatsSavedData.get(server);
        BombPlayerStats current = data.get(playerId)
                .orElseGet(() -> BombPlayerStats.fresh(playerId, now()));
        data.put(update.apply(current));
    }

    /**
     * Negative radii are clamped to 0, so a negative config value only matches the exact position.
     */
    private double square(double value) {
        double safe = Math.max(0.0D, value);
        return safe * safe;
    }

    /**
     * Makes exactly one bomb exist for the current round. Inventory copies are checked first: the
     * first valid carrier wins, and otherwise the first world copy. Only when neither exists is a
     * new bomb spawned. A state from another round, or a missing arena or level, skips everything.
     */
    private void reconcile(MinecraftServer server, MatchSession session, RoundState round) {
        BombState state = BombSavedData.get(server).ensure(session.id(), now());
        if (round != null && state.roundNumber() != round.roundNumber()) {
            return;
        }
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        if (arena == null) {
            return;
        }
        ServerLevel level = server.m_129880_(arena.dimension());
        if (level == null) {
            return;
        }
        List<ServerPlayer> carriers = new ArrayList<>();
        boolean returned = false;
        for (MatchMember member : session.roster()) {
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null || countBombs(player, session.id()) <= 0) {
                continue;
            }
            // Only alive members of the attacking team may hold the bomb; everyone else loses
            // every copy.
            boolean attacker = round != null
                    && member.team() == round.attackers()
                    && round.alive().contains(member.playerId());
            if (!attacker) {
                removeAllBombs(player, session.id());
                continue;
            }
            // A carrier in another level or outside the safe area loses the bomb. At most one
            // replacement is spawned at the reset position per call, tracked by returned.
            boolean insideArena = player.m_284548_() == level
                    && !outsideSafeArena(arena, player.m_20182_());
            if (!insideArena) {
                removeAllBombs(player, session.id());
                if (!returned) {
                    Vec3 reset = safeResetPosition(server, session, state.resetPosition());
                    spawnBomb(server, session,
                            createBomb(session.id(), state.roundNumber(), null), reset);
                    returned = true;
                    notifyAttackers(server, session, round,
                            "§eНоситель покинул арену. Бомба возвращена");
                }
                continue;
            }
            carriers.add(player);
            // A valid carrier keeps just one stack.
            removeExtraBombs(player, session.id(), 1);
        }

        // World copies are searched in the arena bounds grown by 16 blocks and protected before
        // any decision is made.
        List<ItemEntity> world = level.m_6443_(
                ItemEntity.class,
                arenaBounds(arena).m_82400_(16.0D),
                entity -> belongsToMatch(entity.m_32055_(), session.id())
        );
        world.forEach(this::protectBombEntity);

        // Carrier order follows the roster, so the earliest valid holder keeps the bomb. Other
        // holders are stripped and every world copy is discarded.
        if (!carriers.isEmpty()) {
            ServerPlayer carrier = carriers.get(0);
            for (int index = 1; index < carriers.size(); index++) {
                removeAllBombs(carriers.get(index), session.id());
            }
            world.forEach(Entity::m_146870_);
            BombSavedData.get(server).set(state.carried(
                    carrier.m_20148_(), carrier.m_20182_(), now()
            ));
            return;
        }

        // The first world copy is kept and the rest discarded; if it lies outside the safe area it
        // is moved to the reset position with zero velocity before being recorded as dropped.
        if (!world.isEmpty()) {
            ItemEntity drop = world.get(0);
            for (int index = 1; index < world.size(); index++) {
                world.get(index).m_146870_();
            }
            if (outsideSafeArena(arena, drop.m_20182_())) {
                Vec3 reset = safeResetPosition(server, session, state.resetPosition());
                drop.m_6021_(reset.f_82479_, reset.f_82480_, reset.f_82481_);
                drop.m_20256_(Vec3.f_82478_);
                drop.m_32060_();
            }
            BombSavedData.get(server).set(state.dropped(
                    drop.m_20148_(), drop.m_20182_(), now()
            ));
            return;
        }

        // A bomb is created from nothing only while the round is PREPARING or ACTIVE and no bomb
        // is armed. With a null round, reconcile only strips bombs and never spawns one.
        if (round != null
                && !state.armed()
                && (round.phase() == RoundPhase.PREPARING || round.phase() == RoundPhase.ACTIVE)) {
            Vec3 reset = safeResetPosition(server, session, state.resetPosition());
            ItemEntity drop = spawnBomb(
                    server,
                    session,
                    createBomb(session.id(), state.roundNumber(), null),
                    reset
            );
            if (drop != null) {
                BombSavedData.get(server).set(state.dropped(
                        drop.m_20148_(), drop.m_20182_(), now()
                ));
                notifyAttackers(server, session, round,
                        "§eБомба возвращена на безопасную позицию");
            }
        }
    }

    // ---- Inventory and entity helpers ------------------------------------

    private boolean giveBomb(ServerPlayer player, MatchSession session, int roundNumber) {
        // Tries slot 4 first, then the first empty slot among the first 36 (or fewer if the
        // container is smaller). Returns false with nothing changed when all are occupied.
        ItemStack stack = createBomb(session.id(), roundNumber, player.m_20148_());
        int preferred = 4;
        if (player.m_150109_().m_8020_(preferred).m_41619_()) {
            player.m_150109_().m_6836_(preferred, stack);
            syncInventory(player);
            return true;
        }
        int main = Math.min(36, player.m_150109_().m_6643_());
        for (int slot = 0; slot < main; slot++) {
            if (player.m_150109_().m_8020_(slot).m_41619_()) {
                player.m_150109_().m_6836_(slot, stack);
                syncInventory(player);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a bomb stack: LRTactical C4 when the bridge returns one, otherwise the dedicated bomb
     * item. It is marked as a round item of the match, tagged with BOMB_TAG, the round number
     * (negative clamped to 0) and, if given, the carrier id.
     */
    private ItemStack createBomb(UUID matchId, int roundNumber, UUID carrierId) {
        ItemStack stack = LrTacticalBridge.createObjectiveC4();
        if (stack.m_41619_()) {
            stack = new ItemStack(FenvanexZeroItems.BOMB_OBJECTIVE.get());
        }
        RoundEquipmentManager.get().markRoundItem(
                stack, matchId, EQUIPMENT_TYPE, "bomb", 4, true
        );
        stack.m_41784_().m_128379_(BOMB_TAG, true);
        stack.m_41784_().m_128405_(BOMB_ROUND_TAG, Math.max(0, roundNumber));
        if (carrierId != null) {
            stack.m_41784_().m_128362_(BOMB_CARRIER_TAG, carrierId);
        }
        return stack;
    }

    /**
     * Default spawn raises the bomb 0.20 blocks above the requested position.
     */
    private ItemEntity spawnBomb(
            MinecraftServer server,
            MatchSession session,
            ItemStack stack,
            Vec3 position
    ) {
        return spawnBomb(server, session, stack, position, 0.20D);
    }

    /**
     * Builds the planted ItemDisplay from NBT: the bomb stack as item, the pose's item context,
     * fixed billboard, no interpolation or shadow and the pose transformation. It tags the display
     * with the match id and pose version. Returns null if the arena, level or entity is missing or
     * the level refuses the entity.
     */
    private Display.ItemDisplay spawnPlantedDisplay(
            MinecraftServer server,
            MatchSession session,
            ItemStack stack,
            Vec3 position,
            float yaw
    ) {
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        if (arena == null) {
            return null;
        }
        ServerLevel level = server.m_129880_(arena.dimension());
        if (level == null) {
            return null;
        }
        Display.ItemDisplay entity = EntityType.f_268643_.m_20615_(level);
        if (entity == null) {
            return null;
        }
        BombDisplayPose.Pose pose = BombDisplayPose.planted();
        CompoundTag displayData = new CompoundTag();
        displayData.m_128365_("item", stack.m_41739_(new CompoundTag()));
        displayData.m_128359_(
                "item_display",
                pose.itemContext()
        );
        displayData.m_128359_("billboard", "fixed");
        displayData.m_128405_("interpolation_duration", 0);
        displayData.m_128350_("shadow_radius", 0F);
        displayData.m_128365_("transformation", plantedDisplayTransformation());
        entity.m_20258_(displayData);
        // Позиция и метки задаются после загрузки данных, чтобы загрузка их не сбросила.
        entity.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        configurePlantedDisplay(entity, yaw);
        entity.getPersistentData().m_128362_(BOMB_DISPLAY_MATCH_TAG, session.id());
        entity.getPersistentData().m_128405_(
                BOMB_DISPLAY_POSE_TAG,
                BOMB_DISPLAY_POSE_VERSION
        );
        return level.m_7967_(entity) ? entity : null;
    }

    /**
     * Builds the display transformation: lift along Y, the pose quaternion as left rotation in x,
     * y, z, w order, uniform scale, and the identity quaternion (0, 0, 0, 1) as right rotation.
     */
    private CompoundTag plantedDisplayTransformation() {
        BombDisplayPose.Pose pose = BombDisplayPose.planted();
        CompoundTag data = new CompoundTag();
        data.m_128365_("translation",
                floatList(0F, pose.lift(), 0F)
        );
        data.m_128365_("left_rotation",
                floatList(
                        pose.rotationX(),
                        pose.rotationY(),
                        pose.rotationZ(),
                        pose.rotationW()
                )
        );
        data.m_128365_("scale",
                floatList(
                        pose.scale(),
                        pose.scale(),
                        pose.scale()
                )
        );
        data.m_128365_("right_rotation", floatList(0F, 0F, 0F, 1F));
        return data;
    }

    /**
     * Wraps each value in a FloatTag, keeping argument order.
     */
    private ListTag floatList(float... values) {
        ListTag tag = new ListTag();
        for (float value : values) {
            tag.add(FloatTag.m_128566_(value));
        }
        return tag;
    }

    /**
     * Creates the item entity in the arena level, applies the bomb protection, then adds it.
     * Returns null only when the arena or level is missing.
     */
    private ItemEntity spawnBomb(
            MinecraftServer server,
            MatchSession session,
            ItemStack stack,
            Vec3 position,
            double yOffset
    ) {
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        if (arena == null) {
            return null;
        }
        ServerLevel level = server.m_129880_(arena.dimension());
        if (level == null) {
            return null;
        }
        ItemEntity entity = new ItemEntity(
                level,
                position.f_82479_,
                position.f_82480_ + yOffset,
                position.f_82481_,
                stack
        );
        itemEntityCreated(entity);
        level.m_7967_(entity);
        return entity;
    }

    /**
     * Covers every roster member found online, whatever team.
     */
    private void restoreObjectiveC4ForRoster(MinecraftServer server, MatchSession session) {
        for (MatchMember member : session.roster()) {
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player != null) {
                restoreObjectiveC4ForPlayer(player);
            }
        }
    }

    /**
     * Passes every bomb stack through the C4 restore; the inventory is synced only if at least one
     * reported a change.
     */
    private void restoreObjectiveC4ForPlayer(ServerPlayer player) {
        boolean changed = false;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (isBomb(stack) && LrTacticalBridge.restoreObjectiveC4(stack)) {
                changed = true;
            }
        }
        if (changed) {
            syncInventory(player);
        }
    }

    /**
     * Collects alive players who are online, marked connected, participating and on the attacking
     * team, and who fail the m_5833_ check; order follows round.alive.
     */
    private List<UUID> attackingCandidates(
            MinecraftServer server,
            MatchSession session,
            RoundState round
    ) {
        List<UUID> result = new ArrayList<>();
        for (UUID playerId : round.alive()) {
            MatchMember member = session.member(playerId).orElse(null);
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (member != null
                    && player != null
                    && member.connected()
                    && member.role() == MatchRole.PARTICIPANT
                    && member.team() == round.attackers()
                    && !player.m_5833_()) {
                result.add(playerId);
            }
        }
        return result;
    }

    /**
     * Sends an action-bar status to connected attackers found online; without a round nothing is
     * sent.
     */
    private void notifyAttackers(
            MinecraftServer server,
            MatchSession session,
            RoundState round,
            String message
    ) {
        if (round == null) {
            return;
        }
        for (MatchMember member : session.roster()) {
            if (member.connected() && member.team() == round.attackers()) {
                ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
                if (player != null) {
                    PlayerNotificationService.actionBar(
                            player, "bomb_team_status", 80, 80, message
                    );
                }
            }
        }
    }

    /**
     * Strips this match's bombs from every roster member found online; bombs of other matches
     * stay.
     */
    private void removeBombsFromRoster(MinecraftServer server, MatchSession session) {
        for (MatchMember member : session.roster()) {
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player != null) {
                removeAllBombs(player, session.id());
            }
        }
    }

    /**
     * Clears the first matching slot and returns a copy of its stack, or the empty stack when none
     * matches.
     */
    private ItemStack removeOneBomb(ServerPlayer player, UUID matchId) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (belongsToMatch(stack, matchId)) {
                ItemStack copy = stack.m_41777_();
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                syncInventory(player);
                return copy;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Clears every matching slot and returns the total item count removed, syncing only if
     * something changed.
     */
    private int removeAllBombs(ServerPlayer player, UUID matchId) {
        int removed = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (belongsToMatch(stack, matchId)) {
                removed += stack.m_41613_();
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
        }
        if (removed > 0) {
            syncInventory(player);
        }
        return removed;
    }

    private void removeDuplicateBombs(ServerPlayer player, UUID matchId) {
        removeExtraBombs(player, matchId, 1);
    }

    /**
     * Keeps the first keep matching stacks in slot order and clears the rest. Stacks are counted,
     * not items, so one stack of several bombs survives as is.
     */
    private void removeExtraBombs(ServerPlayer player, UUID matchId, int keep) {
        int found = 0;
        boolean changed = false;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!belongsToMatch(stack, matchId)) {
                continue;
            }
            found++;
            if (found > keep) {
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                changed = true;
            }
        }
        if (changed) {
            syncInventory(player);
        }
    }

    /**
     * Counts matching stacks, not items.
     */
    private int countBombs(ServerPlayer player, UUID matchId) {
        int result = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (belongsToMatch(
                    player.m_150109_().m_8020_(slot), matchId
            )) {
                result++;
            }
        }
        return result;
    }

    /**
     * Scans every entity in every level. Item entities are matched by isBomb and displays by
     * BOMB_TAG; a null match id removes bombs of every match, otherwise only this match's.
     */
    private void removeAllBombEntities(MinecraftServer server, UUID matchId) {
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof ItemEntity item && isBomb(item.m_32055_())) {
                    if (matchId == null || belongsToMatch(item.m_32055_(), matchId)) {
                        item.m_146870_();
                    }
                } else if (entity instanceof Display.ItemDisplay display
                        && display.getPersistentData().m_128471_(BOMB_TAG)
                        && (matchId == null
                        || displayBelongsToMatch(display, matchId))) {
                    display.m_146870_();
                }
            }
        }
    }

    /**
     * A display belongs to a match only if it carries both BOMB_TAG and the match id tag with an
     * equal UUID; null inputs give false.
     */
    private boolean displayBelongsToMatch(
            Display.ItemDisplay display,
            UUID matchId
    ) {
        if (display == null || matchId == null) {
            return false;
        }
        CompoundTag data = display.getPersistentData();
        return data.m_128471_(BOMB_TAG)
                && data.m_128403_(BOMB_DISPLAY_MATCH_TAG)
                && matchId.equals(data.m_128342_(BOMB_DISPLAY_MATCH_TAG));
    }

    /**
     * Null requests become the world origin. Without an arena the position is returned as is;
     * otherwise positions outside the safe area are replaced by the arena centre.
     */
    private Vec3 safeResetPosition(
            MinecraftServer server,
            MatchSession session,
            Vec3 requested
    ) {
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        if (arena == null) {
            return requested == null ? Vec3.f_82478_ : requested;
        }
        Vec3 value = requested == null ? Vec3.f_82478_ : requested;
        if (!outsideSafeArena(arena, value)) {
            return value;
        }
        return arenaCenter(server, session);
    }

    /**
     * Centre of the inclusive block bounds, one block above the floor. Example: x from 0 to 9
     * gives (0 + 9 + 1) / 2 = 5.0. Without an arena the world origin is returned.
     */
    private Vec3 arenaCenter(MinecraftServer server, MatchSession session) {
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        if (arena == null) {
            return Vec3.f_82478_;
        }
        return new Vec3(
                (arena.bounds().min().m_123341_() + arena.bounds().max().m_123341_() + 1) / 2.0D,
                arena.bounds().min().m_123342_() + 1.0D,
                (arena.bounds().min().m_123343_() + arena.bounds().max().m_123343_() + 1) / 2.0D
        );
    }

    /**
     * A position is unsafe when it is more than 8 blocks below the arena floor or fails the
     * m_82390_ test against the bounds grown with m_82400_(8.0).
     */
    private boolean outsideSafeArena(ArenaRuntime arena, Vec3 position) {
        return position.f_82480_ < arena.bounds().min().m_123342_() - 8.0D
                || !arenaBounds(arena).m_82400_(8.0D).m_82390_(position);
    }

    /**
     * Adds 1 to each maximum so the box covers the last block of the inclusive block bounds.
     */
    private AABB arenaBounds(ArenaRuntime arena) {
        return new AABB(
                arena.bounds().min().m_123341_(),
                arena.bounds().min().m_123342_(),
                arena.bounds().min().m_123343_(),
                arena.bounds().max().m_123341_() + 1.0D,
                arena.bounds().max().m_123342_() + 1.0D,
                arena.bounds().max().m_123343_() + 1.0D
        );
    }

    /**
     * Requires exactly one site with id "a" and exactly one with id "b"; other ids are ignored.
     */
    private boolean hasRequiredSites(List<BombSiteDefinition> sites) {
        return sites.stream()
                .filter(site -> "a".equals(site.siteId()))
                .count() == 1L
                && sites.stream()
                .filter(site -> "b".equals(site.siteId()))
                .count() == 1L;
    }

    /**
     * Non-bomb entities are left untouched; bombs get the m_149678_ call and the m_20331_(true)
     * flag.
     */
    private void protectBombEntity(ItemEntity entity) {
        if (entity == null || !isBomb(entity.m_32055_())) {
            return;
        }
        entity.m_149678_();
        entity.m_20331_(true);
    }

    /**
     * Unlike removeAllBombs, removes bomb stacks of any match and returns the item count removed.
     */
    private int removeAnyBombs(ServerPlayer player) {
        int removed = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (isBomb(stack)) {
                removed += stack.m_41613_();
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
        }
        if (removed > 0) {
            syncInventory(player);
        }
        return removed;
    }

    /**
     * Marks the inventory changed and broadcasts both menus so the client sees slot edits made
     * directly through the container.
     */
    private void syncInventory(ServerPlayer player) {
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
    }

    /**
     * The bomb runs when the mode id is "search_destroy" or its type is one of the listed aliases,
     * compared trimmed and lower-cased. A null session or mode disables it.
     */
    private boolean supports(MatchSession session) {
        if (session == null || session.mode() == null) {
            return false;
        }
        String id = normalize(session.mode().id());
        String type = normalize(session.mode().type());
        return "search_destroy".equals(id)
                || "search_destroy".equals(type)
                || "search_and_destroy".equals(type)
                || "snd".equals(type)
                || "bomb".equals(type);
    }

    private String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Wall-clock milliseconds, stamped on every saved state and stats update.
     */
    private long now() {
        return Instant.now().toEpochMilli();
    }

    private BombManager() {
    }

    /**
     * Result of mvp: the winner's id and last known name, or "?" when unknown.
     */
    public record Mvp(UUID playerId, String name) {
    }
}
