/*
 * Places match players in the arena and tracks each player's spawn life state (alive, protected,
 * waiting to respawn, spectating) in SpawnSavedData, keyed by player id and tagged with the match
 * id. Match, round and convoy flow call in at fixed moments: validateForStart and prepareForStart
 * before play, onMatchActive when combat begins, handleLethalDamage and reviveParticipantAt around
 * deaths, tick once per server tick to count down respawn and protection timers, and finishMatch
 * or releasePlayer to hand players back with their saved game mode. Every marker spawn goes
 * through spawnParticipant, which takes team-compatible markers from compatibleMarkers, scores
 * them in selectCandidate, then teleports, equips and records the player. Joins and restarts go
 * through recoverConnectedPlayer, which rebuilds the right placement from saved data and round or
 * convoy state. Every public instance method is synchronized on the single instance, which also
 * owns the in-memory marker reuse clock.
 */
package com.fenvanex.zero.spawn;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.arena.ArenaRecord;
import com.fenvanex.zero.arena.ArenaRuntime;
import com.fenvanex.zero.arena.ArenaRuntimeRegistry;
import com.fenvanex.zero.arena.ArenaSavedData;
import com.fenvanex.zero.arena.ArenaWaitingPoint;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.equipment.ModeEquipmentManager;
import com.fenvanex.zero.map.marker.MapMarker;
import com.fenvanex.zero.map.marker.MapMarkerType;
import com.fenvanex.zero.map.marker.ResolvedMapMarker;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.convoy.ConvoyManager;
import com.fenvanex.zero.mode.convoy.ConvoyPhase;
import com.fenvanex.zero.mode.convoy.ConvoyReconnectRules;
import com.fenvanex.zero.mode.convoy.ConvoyRules;
import com.fenvanex.zero.mode.convoy.ConvoyState;
import com.fenvanex.zero.mode.round.RoundManager;
import com.fenvanex.zero.mode.round.RoundPhase;
import com.fenvanex.zero.mode.round.RoundState;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.objective.ObjectiveManager;
import com.fenvanex.zero.objective.ObjectiveZonePhase;
import com.fenvanex.zero.objective.ObjectiveZoneView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Single shared instance: the private constructor at the end means get() is the only way in, so
 * every caller shares the reuse clock and the marker map.
 */
public final class SpawnManager {
    private static final SpawnManager INSTANCE = new SpawnManager();

    /**
     * Player size used when no real player is at hand, as during start validation, to test marker
     * clearance; isPositionSafe raises anything below 0.4 wide or 1.0 high to those minimums.
     */
    private static final double GENERIC_PLAYER_WIDTH = 0.6D;
    private static final double GENERIC_PLAYER_HEIGHT = 1.8D;

    /**
     * Tick at which each marker was last used for a spawn, keyed by markerKey so equal marker ids
     * in different arenas stay separate. Held only in memory and emptied by initialize, so marker
     * reuse tracking starts fresh after a restart.
     */
    private final Map<String, Long> lastMarkerUse = new HashMap<>();
    /**
     * Counts calls to tick; it is the clock for lastMarkerUse and the ticks-since-use score, not
     * wall time.
     */
    private long tickCounter;

    public static SpawnManager get() {
        return INSTANCE;
    }

    /**
     * Resets the reuse clock, then either clears all saved spawn states when no match session
     * exists, or keeps the states of the current match and re-places the roster members who are
     * already online.
     */
    public synchronized void initialize(MinecraftServer server) {
        tickCounter = 0L;
        lastMarkerUse.clear();

        Optional<MatchSession> optionalSession = MatchManager.get().session(server);
        SpawnSavedData data = SpawnSavedData.get(server);
        if (optionalSession.isEmpty()) {
            data.clear();
            return;
        }

        MatchSession session = optionalSession.get();
        data.retainMatch(session.id());

        // Keep protection/respawn timers through server restart. Only players currently
        // online are recovered here.
        for (MatchMember member : session.roster()) {
            // Members with no online player object are skipped here; playerConnected runs the same
            // recovery when they join.
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) continue;
            recoverConnectedPlayer(server, session, member, player);
        }
    }

    /**
     * Nothing to release here: saved states live in SpawnSavedData and the in-memory fields are
     * reset by initialize.
     */
    public synchronized void shutdown(MinecraftServer server) {
    }

    /**
     * Collects blocking errors and advisory warnings without moving anyone. The first two checks
     * return early because every later marker and floor check needs the arena runtime and its
     * level.
     */
    public synchronized SpawnValidation validateForStart(MinecraftServer server, MatchSession session) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        Optional<ArenaRuntime> optionalRuntime = ArenaRuntimeRegistry.get(session.arenaId());
        if (optionalRuntime.isEmpty()) {
            errors.add("Arena runtime is not prepared");
            return SpawnValidation.failure(errors, warnings);
        }
        ArenaRuntime runtime = optionalRuntime.get();
        ServerLevel level = server.m_129880_(runtime.dimension());
        if (level == null) {
            errors.add("Arena dimension is unavailable: " + runtime.dimension().m_135782_());
            return SpawnValidation.failure(errors, warnings);
        }

        // Convoy only checks stage 0 escort and defense markers, which is the stage
        // compatibleMarkers asks for when no convoy state exists yet.
        if (ConvoyRules.supports(session.mode())) {
            boolean hasEscort = hasConvoyRoleMarkers(runtime, session, "escort", 0);
            boolean hasDefense = hasConvoyRoleMarkers(runtime, session, "defense", 0);
            if (!hasEscort) errors.add("Нет стартовых точек сопровождения Convoy. Добавьте /lz mark convoy escort 0");
            if (!hasDefense) errors.add("Нет стартовых точек обороны Convoy. Добавьте /lz mark convoy defense 0");
        } else if (session.mode().teamCount() >= 2) {
            // A team is only checked when it has members, so a roster with players on one side
            // needs markers only for that side.
            if (session.teamCount(MatchTeam.RED) > 0
                    && compatibleMarkers(server, session, runtime, MatchTeam.RED).isEmpty()) {
                errors.add(session.mode().roundBased()
                        ? "No attacker spawn markers. Add them with /lz edit " + session.mapId() + " and /lz mark attackers"
                        : "No red spawn markers. Add them with /lz edit " + session.mapId() + " and /lz mark red");
            }
            if (session.teamCount(MatchTeam.BLUE) > 0
                    && compatibleMarkers(server, session, runtime, MatchTeam.BLUE).isEmpty()) {
                errors.add(session.mode().roundBased()
                        ? "No defender spawn markers. Add them with /lz edit " + session.mapId() + " and /lz mark defenders"
                        : "No blue spawn markers. Add them with /lz edit " + session.mapId() + " and /lz mark blue");
            }
            // The team checks above can already pass on plain red/blue variants, so round modes
            // separately warn when either attacker or defender role variants are missing;
            // compatibleMarkers then falls back to red/blue variants for that side.
            if (session.mode().roundBased()) {
                boolean attackerMarkers = runtime.markers(MapMarkerType.PLAYER_SPAWN).stream()
                        .filter(resolved -> markerEnabledForMode(resolved.marker(), session.mode().id()))
                        .anyMatch(resolved -> roundRoleVariant(resolved.marker().variant(), true));
                boolean defenderMarkers = runtime.markers(MapMarkerType.PLAYER_SPAWN).stream()
                        .filter(resolved -> markerEnabledForMode(resolved.marker(), session.mode().id()))
                        .anyMatch(resolved -> roundRoleVariant(resolved.marker().variant(), false));
                if (!attackerMarkers || !defenderMarkers) {
                    warnings.add("Round mode is using legacy red/blue spawn fallback; add /lz mark attackers and /lz mark defenders");
                }
            }
        } else if (session.participantCount() > 0
                && compatibleMarkers(server, session, runtime, MatchTeam.NONE).isEmpty()) {
            errors.add("No FFA/default spawn markers. Add them with /lz mark ffa");
        }

        // Counts enabled spawn markers that fail the clearance and floor test at the generic
        // player size, with null as the entity since no player exists yet. It only warns, because
        // spawnParticipant can still place a player on a marker that is not physically safe and
        // flags it in the notice.
        long unsafe = runtime.markers(MapMarkerType.PLAYER_SPAWN).stream()
                .filter(resolved -> markerEnabledForMode(resolved.marker(), session.mode().id()))
                .filter(resolved -> !isPositionSafe(
                        level, resolved.position(), GENERIC_PLAYER_WIDTH, GENERIC_PLAYER_HEIGHT, null))
                .count();
        if (unsafe > 0L) {
            warnings.add(unsafe + " spawn marker(s) are obstructed or have no solid floor");
        }
        // A missing spectator marker is only a warning because teleportSpectator falls back to the
        // arena waiting point.
        boolean hasSpectator = runtime.markers(MapMarkerType.SPECTATOR).stream()
                .anyMatch(resolved -> markerEnabledForMode(resolved.marker(), session.mode().id()));
        if (!hasSpectator) {
            warnings.add("No spectator marker; arena waiting point will be used as fallback");
        }
        return errors.isEmpty() ? SpawnValidation.ok(warnings) : SpawnValidation.failure(errors, warnings);
    }

    /**
     * Validates, logs each warning, then rebuilds saved state from scratch and places each online
     * roster member as spectator or participant. Participants get no spawn protection here;
     * onMatchActive grants it when the match goes active.
     */
    public synchronized MatchActionResult prepareForStart(MinecraftServer server, MatchSession session) {
        SpawnValidation validation = validateForStart(server, session);
        if (!validation.valid()) {
            return MatchActionResult.failure(String.join("; ", validation.errors()));
        }
        validation.warnings().forEach(warning -> FenvanexZero.LOGGER.warn(
                "Spawn validation for match {}: {}", MatchManager.shortId(session.id()), warning));

        SpawnSavedData data = SpawnSavedData.get(server);
        // Clearing first means no state from an earlier attempt or match mixes into the new
        // roster.
        data.clear();
        for (MatchMember member : session.roster()) {
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) continue;
            // The game mode before the match is captured here and kept in the state so restoreAll
            // and releasePlayer can give it back.
            String previousMode = currentGameModeName(player);
            // A member counts as spectator by role or by team.
            if (member.role() == MatchRole.SPECTATOR || member.team() == MatchTeam.SPECTATOR) {
                teleportSpectator(server, session, player);
                data.put(new PlayerSpawnState(player.m_20148_(), session.id(), SpawnLifeState.SPECTATING,
                        0, previousMode, "spectator", now()));
            } else {
                // Passing false writes the state as ALIVE with 0 protection ticks.
                MatchActionResult result = spawnParticipant(server, session, member, player, previousMode, false);
                if (!result.success()) {
                    // A failed spawnParticipant never writes a state, and data was cleared above,
                    // so this player's mode is restored directly; restoreAll then restores
                    // everyone with a stored state and clears the data, without teleporting anyone
                    // back.
                    restoreGameMode(player, previousMode);
                    restoreAll(server, session, false);
                    return result;
                }
            }
        }
        return MatchActionResult.ok("Spawn points prepared");
    }

    /**
     * Switches every online participant to survival and starts protection from the configured tick
     * count, clamped to at least 0. A participant with no saved state gets a fresh one so tick has
     * a countdown to run.
     */
    public synchronized void onMatchActive(MinecraftServer server, MatchSession session) {
        SpawnSavedData data = SpawnSavedData.get(server);
        int protectionTicks = Math.max(0, FenvanexZeroConfig.SPAWN_PROTECTION_TICKS.get());
        for (MatchMember member : session.roster()) {
            if (member.role() != MatchRole.PARTICIPANT || member.team() == MatchTeam.SPECTATOR) continue;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) continue;

            PlayerSpawnState state = data.get(member.playerId()).orElseGet(() -> new PlayerSpawnState(
                    member.playerId(), session.id(), SpawnLifeState.ALIVE, 0,
                    currentGameModeName(player), "", now()));
            // With 0 protection ticks players go straight to ALIVE; otherwise they are PROTECTED
            // for that many ticks, e.g. 100 ticks shown as 5.0 seconds.
            SpawnLifeState lifeState = protectionTicks > 0 ? SpawnLifeState.PROTECTED : SpawnLifeState.ALIVE;
            // The marker id from the earlier spawn is kept.
            data.put(state.withState(lifeState, protectionTicks, state.markerId(), now()));
            player.m_143403_(GameType.SURVIVAL);
            if (protectionTicks > 0) {
                PlayerNotificationService.actionBar(player, "spawn_protection", 20, 30,
                        "§aЗащита после появления: §f" + formatSeconds(protectionTicks));
            }
        }
    }

    /**
     * Turns a lethal hit on an active participant into an elimination: equipment and round
     * tracking are told, vitals are refilled, the player moves to the spectator point, and the
     * state becomes WAITING with a delay in respawn modes or SPECTATING otherwise. Returns false
     * when there is no server, no ACTIVE match or the player is not a participant.
     */
    public synchronized boolean handleLethalDamage(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return false;
        Optional<MatchSession> optionalSession = MatchManager.get().session(server);
        if (optionalSession.isEmpty() || optionalSession.get().phase() != MatchPhase.ACTIVE) return false;

        MatchSession session = optionalSession.get();
        Optional<MatchMember> optionalMember = session.member(player.m_20148_());
        if (optionalMember.isEmpty() || optionalMember.get().role() != MatchRole.PARTICIPANT) return false;

        SpawnSavedData data = SpawnSavedData.get(server);
        // A participant without a saved state is treated as ALIVE, so the elimination still goes
        // ahead.
        PlayerSpawnState previous = data.get(player.m_20148_()).orElseGet(() -> new PlayerSpawnState(
                player.m_20148_(), session.id(), SpawnLifeState.ALIVE, 0,
                currentGameModeName(player), "", now()));
        // Players already waiting or spectating, or whose saved state belongs to another match,
        // get true with no further effect, so repeated lethal hits cannot eliminate a player
        // twice.
        if (!previous.matchId().equals(session.id())
                || previous.state() == SpawnLifeState.WAITING
                || previous.state() == SpawnLifeState.SPECTATING) {
            return true;
        }

        ModeEquipmentManager.get().onPlayerEliminated(player);
        // Only round modes report the elimination to RoundManager.
        if (session.mode().roundBased()) {
            RoundManager.get().elimination(server, session, player.m_20148_());
        }
        // Vitals are refilled before the move to the spectator point.
        healAndStabilize(player);
        teleportSpectator(server, session, player);
        if (session.mode().respawnEnabled()) {
            // Convoy takes the delay per team from ConvoyManager; other modes use the configured
            // delay clamped to 0. A delay of 0 still waits one tick, since only tick performs the
            // respawn.
            int delay = ConvoyRules.supports(session.mode())
                    ? ConvoyManager.get().respawnDelayTicks(server, session, optionalMember.get().team())
                    : Math.max(0, FenvanexZeroConfig.RESPAWN_DELAY_TICKS.get());
            // The marker id becomes spectator while waiting; tick counts the delay down and
            // respawns the player when it reaches 0.
            data.put(previous.withState(SpawnLifeState.WAITING, delay, "spectator", now()));
            PlayerNotificationService.actionBar(player, "respawn_wait", 60, 60,
                    "§eВы погибли. Возрождение через §f" + formatSeconds(delay));
        } else {
            data.put(previous.withState(SpawnLifeState.SPECTATING, 0, "spectator", now()));
            PlayerNotificationService.actionBar(player, "round_eliminated", 60, 80,
                    "§7Вы выбыли до конца раунда");
        }
        return true;
    }

    /**
     * Convoy-only revive of a WAITING ally at a requested spot: finds a nearby safe position,
     * teleports, refills, equips, then sets health to the given fraction and writes a fresh state
     * with optional protection.
     */
    public synchronized MatchActionResult reviveParticipantAt(
            ServerPlayer player,
            ServerLevel level,
            Vec3 requestedPosition,
            float yaw,
            float pitch,
            float healthFraction,
            int protectionTicks) {
        if (player == null || level == null || requestedPosition == null) {
            return MatchActionResult.failure("Revive target is unavailable");
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) return MatchActionResult.failure("Server is unavailable");
        Optional<MatchSession> optionalSession = MatchManager.get().session(server);
        if (optionalSession.isEmpty()
                || optionalSession.get().phase() != MatchPhase.ACTIVE
                || !ConvoyRules.supports(optionalSession.get().mode())) {
            return MatchActionResult.failure("Convoy is not active");
        }
        MatchSession session = optionalSession.get();
        Optional<MatchMember> optionalMember = session.member(player.m_20148_());
        if (optionalMember.isEmpty()
                || optionalMember.get().role() != MatchRole.PARTICIPANT) {
            return MatchActionResult.failure("Revive target is not an active participant");
        }
        SpawnSavedData data = SpawnSavedData.get(server);
        // Only WAITING counts as revivable; ALIVE, PROTECTED, SPECTATING, a missing state or one
        // from another match all give the already-returned failure.
        PlayerSpawnState previous = data.get(player.m_20148_()).orElse(null);
        if (previous == null
                || !previous.matchId().equals(session.id())
                || previous.state() != SpawnLifeState.WAITING) {
            return MatchActionResult.failure("The ally has already returned to battle");
        }
        // The requested point is only a starting place; nearestSafeRevivePosition may shift it up
        // to two blocks sideways or one block up.
        Vec3 safe = nearestSafeRevivePosition(level, requestedPosition, player)
                .orElse(null);
        if (safe == null) {
            return MatchActionResult.failure("No safe place remains at the death beacon");
        }

        // Survival is set and vitals refilled before equipping, matching the order in
        // spawnParticipant.
        teleport(player, level, safe, yaw, pitch);
        player.m_143403_(GameType.SURVIVAL);
        healAndStabilize(player);
        MatchActionResult loadoutResult = ModeEquipmentManager.get()
                .applyOnSpawn(server, session, optionalMember.get(), player);
        // If equipping fails the player goes back to the spectator point and no state is written,
        // so saved data still shows WAITING and tick keeps counting the respawn down.
        if (!loadoutResult.success()) {
            teleportSpectator(server, session, player);
            return loadoutResult;
        }
        // The fraction is clamped to 0.05..1 and the health to at least 1: with max health 20, 0.3
        // gives 6, while 0.01 becomes 0.05 and gives 1.
        float fraction = Math.max(0.05F, Math.min(1.0F, healthFraction));
        player.m_21153_(Math.max(1.0F, player.m_21233_() * fraction));
        int safeProtection = Math.max(0, protectionTicks);
        SpawnLifeState state = safeProtection > 0
                ? SpawnLifeState.PROTECTED
                : SpawnLifeState.ALIVE;
        // The previous game mode is carried over from the WAITING state so the match end still
        // restores the pre-match mode.
        data.put(new PlayerSpawnState(
                player.m_20148_(),
                session.id(),
                state,
                safeProtection,
                previous.previousGameMode(),
                "medic_revive",
                now()));
        PlayerNotificationService.actionBar(
                player,
                "medic_revived",
                60,
                70,
                "§aМедик вернул вас в бой §8• §fздоровье "
                        + Math.round(fraction * 100.0F) + "%");
        return MatchActionResult.ok(player.m_36316_().getName() + " revived by Medic");
    }

    /**
     * Ends spawn protection early in convoy matches when the player acts; the action text only
     * appears in the notice. Returns true only when a PROTECTED state of this match was switched
     * to ALIVE.
     */
    public synchronized boolean releaseProtectionOnAction(ServerPlayer player, String action) {
        if (player == null || player.m_20194_() == null) return false;
        MinecraftServer server = player.m_20194_();
        Optional<MatchSession> optionalSession = MatchManager.get().session(server);
        if (optionalSession.isEmpty()
                || optionalSession.get().phase() != MatchPhase.ACTIVE
                || !ConvoyRules.supports(optionalSession.get().mode())) {
            return false;
        }
        MatchSession session = optionalSession.get();
        Optional<PlayerSpawnState> optionalState = SpawnSavedData.get(server)
                .get(player.m_20148_());
        if (optionalState.isEmpty()
                || !optionalState.get().matchId().equals(session.id())
                || optionalState.get().state() != SpawnLifeState.PROTECTED) {
            return false;
        }
        PlayerSpawnState current = optionalState.get();
        SpawnSavedData.get(server).put(current.withState(
                SpawnLifeState.ALIVE, 0, current.markerId(), now()));
        PlayerNotificationService.actionBar(player, "spawn_protection_action", 20, 25,
                "§7Защита снята: §f" + (action == null || action.isBlank()
                        ? "действие" : action));
        return true;
    }

    /**
     * Decides whether damage to a match member is cancelled, checking whole-match conditions first
     * and the player's own state last. Non-members and players without a server are never
     * protected here.
     */
    public synchronized boolean damageBlocked(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return false;
        Optional<MatchSession> optionalSession = MatchManager.get().session(server);
        if (optionalSession.isEmpty()) return false;
        MatchSession session = optionalSession.get();
        if (session.member(player.m_20148_()).isEmpty()) return false;
        // A convoy technical pause blocks damage for every member, whatever the phase or state.
        if (ConvoyManager.get().technicalPauseActive(server, session)) {
            return true;
        }
        // Round modes block damage whenever RoundManager reports combat as not active.
        if (session.mode().roundBased()
                && !RoundManager.get().combatActive(server, session)) {
            return true;
        }
        // These phases block damage outright; the remaining phases fall through to the per-player
        // state check.
        if (session.phase() == MatchPhase.COUNTDOWN || session.phase() == MatchPhase.PAUSED
                || session.phase() == MatchPhase.FINISHED || session.phase() == MatchPhase.RESULTS
                || session.phase() == MatchPhase.ERROR) {
            return true;
        }
        // At this point only PROTECTED, WAITING and SPECTATING states of this match are immune;
        // ALIVE, a missing state or a state from another match take damage.
        PlayerSpawnState state = SpawnSavedData.get(server).get(player.m_20148_()).orElse(null);
        return state != null && state.matchId().equals(session.id())
                && (state.state() == SpawnLifeState.PROTECTED
                || state.state() == SpawnLifeState.WAITING
                || state.state() == SpawnLifeState.SPECTATING);
    }

    /**
     * Advances the reuse clock on every call and keeps saved data in step with the current match;
     * then, only in ACTIVE phase and while convoy does not hold the match timer, counts WAITING
     * and PROTECTED states down by one tick each.
     */
    public synchronized void tick(MinecraftServer server) {
        tickCounter++;
        Optional<MatchSession> optionalSession = MatchManager.get().session(server);
        SpawnSavedData data = SpawnSavedData.get(server);
        if (optionalSession.isEmpty()) {
            // The emptiness check avoids calling clear on every tick when nothing is stored.
            if (!data.states().isEmpty()) data.clear();
            return;
        }

        MatchSession session = optionalSession.get();
        data.retainMatch(session.id());
        // Outside ACTIVE every countdown stays frozen at its current value.
        if (session.phase() != MatchPhase.ACTIVE) return;
        // While convoy holds the match timer the countdowns freeze too, so no respawn or
        // protection time passes during that hold.
        if (ConvoyRules.supports(session.mode())
                && ConvoyManager.get().holdsMatchTimer(server, session)) {
            return;
        }

        // Iterates over a copy because spawnParticipant and the put calls below replace entries in
        // data during the loop.
        for (PlayerSpawnState state : List.copyOf(data.states())) {
            ServerPlayer player = server.m_6846_().m_11259_(state.playerId());
            if (state.state() == SpawnLifeState.WAITING) {
                // Notices fire on whole seconds: a 100-tick delay shows at 80, 60, 40 and 20
                // remaining, then the respawn text at 0; the starting value itself is never shown
                // because the decrement comes first.
                int remaining = Math.max(0, state.ticksRemaining() - 1);
                if (player != null && (remaining == 0 || remaining % 20 == 0)) {
                    PlayerNotificationService.actionBar(player, "respawn_countdown", 40, 30,
                            remaining == 0 ? "§aВозрождение" : "§eВозрождение через §f" + formatSeconds(remaining));
                }
                // At 0 a connected participant is spawned with protection, and spawnParticipant
                // writes the new state over this WAITING one.
                if (remaining == 0) {
                    Optional<MatchMember> optionalMember = session.member(state.playerId());
                    if (player != null && optionalMember.isPresent()
                            && optionalMember.get().role() == MatchRole.PARTICIPANT) {
                        MatchActionResult result = spawnParticipant(server, session, optionalMember.get(),
                                player, state.previousGameMode(), true);
                        // Re-arming with 20 ticks makes the next attempt come one second later.
                        if (!result.success()) {
                            // Keep waiting and try again on the next second.
                            data.put(state.withTicks(20, now()));
                            PlayerNotificationService.actionBar(player, "respawn_error", 100, 60,
                                    "§c" + result.message() + ". Повтор через 1 секунду");
                        }
                    } else {
                        // An offline player or a member who is no longer a participant stays
                        // WAITING at 0 and reaches this branch again on every tick until the state
                        // changes.
                        data.put(state.withTicks(0, now()));
                    }
                } else {
                    data.put(state.withTicks(remaining, now()));
                }
            } else if (state.state() == SpawnLifeState.PROTECTED) {
                // Protection counts down the same way and turns into ALIVE at 0, keeping the
                // marker id.
                int remaining = Math.max(0, state.ticksRemaining() - 1);
                if (remaining == 0) {
                    data.put(state.withState(SpawnLifeState.ALIVE, 0, state.markerId(), now()));
                    if (player != null) {
                        PlayerNotificationService.actionBar(player, "spawn_protection", 20, 25,
                                "§7Защита после появления завершена");
                    }
                } else {
                    data.put(state.withTicks(remaining, now()));
                    // The remaining protection is shown once per second.
                    if (player != null && remaining % 20 == 0) {
                        PlayerNotificationService.actionBar(player, "spawn_protection", 20, 25,
                                "§aЗащита: §f" + formatSeconds(remaining));
                    }
                }
            }
        }
    }

    /**
     * Handles players joining while a match session exists; only roster members are handled,
     * through the same recovery used by initialize.
     */
    public synchronized void playerConnected(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        Optional<MatchSession> optionalSession = MatchManager.get().session(server);
        if (optionalSession.isEmpty()) return;
        Optional<MatchMember> optionalMember = optionalSession.get().member(player.m_20148_());
        if (optionalMember.isEmpty()) return;
        recoverConnectedPlayer(server, optionalSession.get(), optionalMember.get(), player);
    }

    /**
     * Re-places one player after their role or team changed. Nothing happens in WAITING phase;
     * during a round RESTORING phase the whole connected roster is put into restore spectating
     * instead of handling just this player.
     */
    public synchronized void assignmentChanged(
            MinecraftServer server,
            MatchSession session,
            MatchMember member,
            ServerPlayer player) {
        if (session.phase() == MatchPhase.WAITING) return;
        if (session.mode().roundBased() && RoundManager.get().state(server)
                .filter(round -> round.matchId().equals(session.id()))
                .map(round -> round.phase() == RoundPhase.RESTORING)
                .orElse(false)) {
            beginRoundRestoreSpectating(server, session);
            return;
        }
        SpawnSavedData data = SpawnSavedData.get(server);
        PlayerSpawnState previous = data.get(player.m_20148_()).orElse(null);
        // A saved game mode wins over the current one, because by now the current mode may already
        // be the survival or spectator mode set by this class.
        String previousGameMode = previous == null
                ? currentGameModeName(player)
                : previous.previousGameMode();
        if (member.role() == MatchRole.SPECTATOR || member.team() == MatchTeam.SPECTATOR) {
            teleportSpectator(server, session, player);
            data.put(new PlayerSpawnState(player.m_20148_(), session.id(), SpawnLifeState.SPECTATING,
                    0, previousGameMode, "spectator", now()));
        } else {
            // Protection is only granted when the match is already ACTIVE; in earlier phases
            // onMatchActive grants it.
            spawnParticipant(server, session, member, player, previousGameMode,
                    session.phase() == MatchPhase.ACTIVE);
        }
    }

    /**
     * Re-spawns every connected roster member for a new round without protection and sends
     * spectators to the spectator point. Stops at the first failed spawn and returns that result;
     * players handled before it keep their new placement.
     */
    public synchronized MatchActionResult prepareRound(MinecraftServer server, MatchSession session) {
        if (session == null || !session.mode().roundBased()) {
            return MatchActionResult.failure("Current match is not round based");
        }
        SpawnSavedData data = SpawnSavedData.get(server);
        for (MatchMember member : session.roster()) {
            // Disconnected members are skipped even if an online player object exists.
            if (!member.connected()) continue;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) continue;
            PlayerSpawnState previous = data.get(member.playerId()).orElse(null);
            String previousMode = previous == null
                    ? currentGameModeName(player)
                    : previous.previousGameMode();
            player.m_9213_(player);
            if (member.role() == MatchRole.SPECTATOR || member.team() == MatchTeam.SPECTATOR) {
                teleportSpectator(server, session, player);
                data.put(new PlayerSpawnState(
                        player.m_20148_(),
                        session.id(),
                        SpawnLifeState.SPECTATING,
                        0,
                        previousMode,
                        "spectator",
                        now()));
                continue;
            }
            MatchActionResult result = spawnParticipant(
                    server, session, member, player, previousMode, false);
            if (!result.success()) return result;
        }
        return MatchActionResult.ok("Round roster spawned");
    }

    /**
     * Puts every connected roster member, participants included, into spectator mode at one shared
     * viewpoint: the first enabled spectator marker by id, or a point above the arena centre.
     */
    public synchronized void beginRoundRestoreSpectating(
            MinecraftServer server,
            MatchSession session) {
        Optional<ArenaRuntime> optionalRuntime = ArenaRuntimeRegistry.get(session.arenaId());
        if (optionalRuntime.isEmpty()) return;
        ArenaRuntime runtime = optionalRuntime.get();
        ServerLevel level = server.m_129880_(runtime.dimension());
        if (level == null) return;

        Optional<ResolvedMapMarker> optionalSpectator = runtime.markers(MapMarkerType.SPECTATOR).stream()
                .filter(marker -> markerEnabledForMode(marker.marker(), session.mode().id()))
                .sorted(Comparator.comparing(marker -> marker.marker().id()))
                .findFirst();
        final Vec3 position;
        final float yaw;
        final float pitch;
        if (optionalSpectator.isPresent()) {
            ResolvedMapMarker marker = optionalSpectator.get();
            position = marker.position();
            yaw = marker.yaw();
            pitch = marker.pitch();
        } else {
            // The +1 turns inclusive block bounds into the middle of the covered area: min x 0 and
            // max x 31 give (0 + 31 + 1) / 2 = 16.0, the edge between the two middle blocks.
            double centerX = (runtime.bounds().min().m_123341_() + runtime.bounds().max().m_123341_() + 1.0D) / 2.0D;
            // Six blocks above the arena top, but no higher than two below the height limit the
            // level reports.
            double height = Math.min(level.m_151558_() - 2.0D, runtime.bounds().max().m_123342_() + 6.0D);
            double centerZ = (runtime.bounds().min().m_123343_() + runtime.bounds().max().m_123343_() + 1.0D) / 2.0D;
            position = new Vec3(centerX, height, centerZ);
            yaw = 0.0F;
            // A fixed 35 degree pitch tilts the view downwards over the arena.
            pitch = 35.0F;
        }
        SpawnSavedData data = SpawnSavedData.get(server);
        for (MatchMember member : session.roster()) {
            if (!member.connected()) continue;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) continue;
            PlayerSpawnState previous = data.get(player.m_20148_()).orElse(null);
            String previousGameMode = previous == null
                    ? currentGameModeName(player)
                    : previous.previousGameMode();
            player.m_9213_(player);
            player.m_143403_(GameType.SPECTATOR);
            healAndStabilize(player);
            teleport(player, level, position, yaw, pitch);
            // The stored marker id is the chosen spectator marker's id, or restore_overview for
            // the computed point.
            data.put(new PlayerSpawnState(
                    player.m_20148_(),
                    session.id(),
                    SpawnLifeState.SPECTATING,
                    0,
                    previousGameMode,
                    optionalSpectator.isPresent() ? optionalSpectator.get().marker().id() : "restore_overview",
                    now()));
            PlayerNotificationService.actionBar(
                    player,
                    "round_restore_spectator",
                    40,
                    60,
                    "§eРежим наблюдателя §8• §7карта восстанавливается");
        }
    }

    /**
     * Moves every connected roster member, participants included, to the spectator point for the
     * side switch and records them as SPECTATING with marker id convoy_halftime; startConvoyHalf
     * spawns them again.
     */
    public synchronized void beginConvoyHalftime(
            MinecraftServer server,
            MatchSession session) {
        SpawnSavedData data = SpawnSavedData.get(server);
        for (MatchMember member : session.roster()) {
            if (!member.connected()) continue;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) continue;
            PlayerSpawnState previous = data.get(player.m_20148_()).orElse(null);
            String previousGameMode = previous == null
                    ? currentGameModeName(player)
                    : previous.previousGameMode();
            player.m_9213_(player);
            teleportSpectator(server, session, player);
            data.put(new PlayerSpawnState(
                    player.m_20148_(),
                    session.id(),
                    SpawnLifeState.SPECTATING,
                    0,
                    previousGameMode,
                    "convoy_halftime",
                    now()));
            PlayerNotificationService.actionBar(
                    player,
                    "convoy_halftime",
                    40,
                    80,
                    "§eСмена сторон §8• §7состав возвращается на старт");
        }
    }

    /**
     * Spawns the connected roster for a convoy half with protection, which spawnParticipant fixes
     * at 60 ticks in convoy. Like prepareRound it stops at the first failed spawn and returns it.
     */
    public synchronized MatchActionResult startConvoyHalf(
            MinecraftServer server,
            MatchSession session) {
        SpawnSavedData data = SpawnSavedData.get(server);
        for (MatchMember member : session.roster()) {
            if (!member.connected()) continue;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            if (player == null) continue;
            PlayerSpawnState previous = data.get(player.m_20148_()).orElse(null);
            String previousGameMode = previous == null
                    ? currentGameModeName(player)
                    : previous.previousGameMode();
            player.m_9213_(player);
            if (member.role() == MatchRole.SPECTATOR
                    || member.team() == MatchTeam.SPECTATOR) {
                teleportSpectator(server, session, player);
                data.put(new PlayerSpawnState(
                        player.m_20148_(),
                        session.id(),
                        SpawnLifeState.SPECTATING,
                        0,
                        previousGameMode,
                        "spectator",
                        now()));
                continue;
            }
            MatchActionResult result = spawnParticipant(
                    server, session, member, player, previousGameMode, true);
            if (!result.success()) return result;
        }
        return MatchActionResult.ok("Convoy half roster spawned");
    }

    /**
     * Manually places one member. Only role SPECTATOR goes to the spectator point; a member on the
     * SPECTATOR team with another role is passed to spawnParticipant with that team.
     */
    public synchronized MatchActionResult forceSpawn(MinecraftServer server, ServerPlayer player) {
        Optional<MatchSession> optionalSession = MatchManager.get().session(server);
        if (optionalSession.isEmpty()) return MatchActionResult.failure("Матчевая сессия не создана");
        MatchSession session = optionalSession.get();
        Optional<MatchMember> optionalMember = session.member(player.m_20148_());
        if (optionalMember.isEmpty()) return MatchActionResult.failure("Игрок не состоит в матче");
        MatchMember member = optionalMember.get();
        if (member.role() == MatchRole.SPECTATOR) {
            teleportSpectator(server, session, player);
            return MatchActionResult.ok("Наблюдатель перемещён на spectator-маркер");
        }
        SpawnSavedData data = SpawnSavedData.get(server);
        PlayerSpawnState state = data.get(player.m_20148_()).orElse(null);
        String previousGameMode = state == null ? currentGameModeName(player) : state.previousGameMode();
        // Protection is only granted when the match is ACTIVE.
        return spawnParticipant(server, session, member, player, previousGameMode,
                session.phase() == MatchPhase.ACTIVE);
    }

    /**
     * Drops one player's spawn state. If the player is online and had a state, their stored game
     * mode and vitals come back, and they go to the waiting point when asked and a session still
     * exists. The state is removed even when the player is offline, so this class no longer holds
     * their stored mode.
     */
    public synchronized void releasePlayer(
            MinecraftServer server,
            UUID playerId,
            boolean teleportToWaiting) {
        PlayerSpawnState state = SpawnSavedData.get(server).get(playerId).orElse(null);
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        Optional<MatchSession> optionalSession = MatchManager.get().session(server);
        if (player != null && state != null) {
            restoreGameMode(player, state.previousGameMode());
            healAndStabilize(player);
            if (teleportToWaiting && optionalSession.isPresent()) {
                teleportWaiting(server, optionalSession.get(), player);
            }
        }
        SpawnSavedData.get(server).remove(playerId);
    }

    /**
     * Restores every online roster member that has a saved state, sends all online members to the
     * waiting point and clears all saved states.
     */
    public synchronized void finishMatch(MinecraftServer server, MatchSession session) {
        restoreAll(server, session, true);
    }

    public synchronized Optional<PlayerSpawnState> state(MinecraftServer server, UUID playerId) {
        return SpawnSavedData.get(server).get(playerId);
    }

    /**
     * Counts enabled markers per side for display. Convoy counts every stage of each role by
     * variant prefix; other modes count through compatibleMarkers, so red and blue follow the same
     * round attacker or defender choice used for spawning.
     */
    public synchronized List<String> markerSummary(MinecraftServer server, MatchSession session) {
        ArenaRuntime runtime = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        if (runtime == null) return List.of("Arena runtime is unavailable");
        if (ConvoyRules.supports(session.mode())) {
            long escort = runtime.markers(MapMarkerType.PLAYER_SPAWN).stream()
                    .filter(marker -> markerEnabledForMode(marker.marker(), session.mode().id()))
                    .map(marker -> marker.marker().variant().toLowerCase(Locale.ROOT))
                    .filter(variant -> variant.startsWith("convoy_escort")).count();
            long defense = runtime.markers(MapMarkerType.PLAYER_SPAWN).stream()
                    .filter(marker -> markerEnabledForMode(marker.marker(), session.mode().id()))
                    .map(marker -> marker.marker().variant().toLowerCase(Locale.ROOT))
                    .filter(variant -> variant.startsWith("convoy_defense")).count();
            long spectators = runtime.markers(MapMarkerType.SPECTATOR).stream()
                    .filter(marker -> markerEnabledForMode(marker.marker(), session.mode().id())).count();
            return List.of(
                    "convoy_escort=" + escort,
                    "convoy_defense=" + defense,
                    "spectator=" + spectators);
        }
        return List.of(
                "red=" + compatibleMarkers(server, session, runtime, MatchTeam.RED).size(),
                "blue=" + compatibleMarkers(server, session, runtime, MatchTeam.BLUE).size(),
                "ffa=" + compatibleMarkers(server, session, runtime, MatchTeam.NONE).size(),
                "spectator=" + runtime.markers(MapMarkerType.SPECTATOR).stream()
                        .filter(marker -> markerEnabledForMode(marker.marker(), session.mode().id()))
                        .count());
    }

    /**
     * Decides where a returning member goes, trying cases in order and stopping at the first that
     * applies: spectator members, convoy halftime or next-wave queue, round restore, round
     * elimination, round preparation, an existing state for this match, and last a fresh spawn in
     * countdown, active or paused phases. A player matching none of these is left where they are.
     */
    private void recoverConnectedPlayer(
            MinecraftServer server, MatchSession session, MatchMember member, ServerPlayer player) {
        PlayerSpawnState state = SpawnSavedData.get(server).get(player.m_20148_()).orElse(null);
        if (member.role() == MatchRole.SPECTATOR || member.team() == MatchTeam.SPECTATOR) {
            teleportSpectator(server, session, player);
            // An existing state is kept so its stored game mode survives; only a missing one is
            // created.
            if (state == null) {
                SpawnSavedData.get(server).put(new PlayerSpawnState(player.m_20148_(), session.id(),
                        SpawnLifeState.SPECTATING, 0, currentGameModeName(player), "spectator", now()));
            }
            return;
        }
        if (ConvoyRules.supports(session.mode())
                && session.phase() == MatchPhase.ACTIVE) {
            // A missing convoy state counts as ERROR for the reconnect rules.
            ConvoyPhase convoyPhase = ConvoyManager.get().state(server)
                    .map(convoy -> convoy.phase())
                    .orElse(ConvoyPhase.ERROR);
            SpawnLifeState lifeState = state == null ? null : state.state();
            if (ConvoyReconnectRules.keepSpectating(session.phase(), convoyPhase)) {
                teleportSpectator(server, session, player);
                String previousGameMode = state == null
                        ? currentGameModeName(player)
                        : state.previousGameMode();
                SpawnSavedData.get(server).put(new PlayerSpawnState(
                        player.m_20148_(),
                        session.id(),
                        SpawnLifeState.SPECTATING,
                        0,
                        previousGameMode,
                        "convoy_halftime",
                        now()));
                PlayerNotificationService.actionBar(
                        player,
                        "convoy_reconnect_halftime",
                        40,
                        60,
                        "§eСмена сторон §8• §7вы вернётесь в начале второй половины");
                return;
            }
            if (ConvoyReconnectRules.queueForNextWave(
                    session.phase(), convoyPhase, lifeState)) {
                // The returning player waits one convoy respawn delay for their team, stored as
                // WAITING, and tick spawns them when it runs out.
                int delay = ConvoyManager.get().respawnDelayTicks(
                        server, session, member.team());
                String previousGameMode = state == null
                        ? currentGameModeName(player)
                        : state.previousGameMode();
                healAndStabilize(player);
                teleportSpectator(server, session, player);
                SpawnSavedData.get(server).put(new PlayerSpawnState(
                        player.m_20148_(),
                        session.id(),
                        SpawnLifeState.WAITING,
                        delay,
                        previousGameMode,
                        "convoy_reconnect",
                        now()));
                PlayerNotificationService.actionBar(
                        player,
                        "convoy_reconnect_wave",
                        60,
                        80,
                        "§eВозвращение в бой через ближайшую волну: §f"
                                + formatSeconds(delay));
                return;
            }
        }
        if (session.mode().roundBased()) {
            // Only a round state tagged with this match is used; a state from another match counts
            // as absent.
            Optional<RoundState> optionalRound = RoundManager.get().state(server)
                    .filter(round -> round.matchId().equals(session.id()));
            if (optionalRound.isPresent()
                    && optionalRound.get().phase() == RoundPhase.RESTORING) {
                beginRoundRestoreSpectating(server, session);
                return;
            }
            // A player already eliminated this round stays a spectator until the round changes.
            if (optionalRound.isPresent()
                    && optionalRound.get().eliminated().contains(player.m_20148_())) {
                teleportSpectator(server, session, player);
                String previousGameMode = state == null
                        ? currentGameModeName(player)
                        : state.previousGameMode();
                SpawnSavedData.get(server).put(new PlayerSpawnState(
                        player.m_20148_(),
                        session.id(),
                        SpawnLifeState.SPECTATING,
                        0,
                        previousGameMode,
                        "spectator",
                        now()));
                return;
            }
            // During PREPARING a player still listed as alive is spawned without protection; on
            // failure they are parked at the spectator point with the error shown.
            if (optionalRound.isPresent()
                    && optionalRound.get().phase() == RoundPhase.PREPARING
                    && optionalRound.get().alive().contains(player.m_20148_())) {
                String previousGameMode = state == null
                        ? currentGameModeName(player)
                        : state.previousGameMode();
                MatchActionResult result = spawnParticipant(
                        server, session, member, player, previousGameMode, false);
                if (!result.success()) {
                    teleportSpectator(server, session, player);
                    PlayerNotificationService.actionBar(player, "spawn_error", 100, 80,
                            "§c" + result.message());
                }
                return;
            }
        }
        // A state for this match decides: waiting or spectating players go back to the spectator
        // point, where tick respawns the waiting ones; other states are re-spawned with protection
        // only in ACTIVE phase and otherwise left in place.
        if (state != null && state.matchId().equals(session.id())) {
            if (state.state() == SpawnLifeState.WAITING || state.state() == SpawnLifeState.SPECTATING) {
                teleportSpectator(server, session, player);
            } else if (session.phase() == MatchPhase.ACTIVE) {
                spawnParticipant(server, session, member, player, state.previousGameMode(), true);
            }
            return;
        }
        // Without a usable state, spawn in countdown, active or paused phases, with protection
        // only when ACTIVE.
        if (session.phase() == MatchPhase.COUNTDOWN
                || session.phase() == MatchPhase.ACTIVE || session.phase() == MatchPhase.PAUSED) {
            MatchActionResult result = spawnParticipant(server, session, member, player,
                    currentGameModeName(player), session.phase() == MatchPhase.ACTIVE);
            if (!result.success()) {
                teleportSpectator(server, session, player);
                PlayerNotificationService.actionBar(player, "spawn_error", 100, 80, "§c" + result.message());
            }
        }
    }

    /**
     * Finds compatible markers, picks one, teleports, sets survival, refills vitals and equips,
     * then writes the new state and stamps the marker's use tick. Any failure up to equipping
     * returns without writing a state; after a failed loadout the player has already been
     * teleported.
     */
    private MatchActionResult spawnParticipant(
            MinecraftServer server,
            MatchSession session,
            MatchMember member,
            ServerPlayer player,
            String previousGameMode,
            boolean applyProtection) {
        Optional<ArenaRuntime> optionalRuntime = ArenaRuntimeRegistry.get(session.arenaId());
        if (optionalRuntime.isEmpty()) return MatchActionResult.failure("Arena runtime is not prepared");
        ArenaRuntime runtime = optionalRuntime.get();
        ServerLevel level = server.m_129880_(runtime.dimension());
        if (level == null) return MatchActionResult.failure("Arena dimension is unavailable");

        // Markers come sorted by id, so the candidate list has a stable order.
        List<ResolvedMapMarker> candidates = compatibleMarkers(server, session, runtime, member.team());
        if (candidates.isEmpty()) {
            return MatchActionResult.failure("No compatible spawn marker for team " + member.team().commandName());
        }

        Optional<SpawnCandidate> optionalSelected = selectCandidate(server, session, member, player, level, candidates);
        if (optionalSelected.isEmpty()) return MatchActionResult.failure("Unable to select a spawn point");
        SpawnCandidate selected = optionalSelected.get();
        ResolvedMapMarker marker = selected.marker();

        teleport(player, level, marker.position(), marker.yaw(), marker.pitch());
        player.m_143403_(GameType.SURVIVAL);
        healAndStabilize(player);
        MatchActionResult loadoutResult = ModeEquipmentManager.get()
                .applyOnSpawn(server, session, member, player);
        if (!loadoutResult.success()) return loadoutResult;
        // Convoy always uses 60 ticks (3.0 seconds) of protection; other modes use the configured
        // value clamped to 0; applyProtection false means none.
        int protectionTicks = applyProtection
                ? ConvoyRules.supports(session.mode()) ? 60
                        : Math.max(0, FenvanexZeroConfig.SPAWN_PROTECTION_TICKS.get())
                : 0;
        SpawnLifeState lifeState = protectionTicks > 0 ? SpawnLifeState.PROTECTED : SpawnLifeState.ALIVE;
        SpawnSavedData.get(server).put(new PlayerSpawnState(player.m_20148_(), session.id(), lifeState,
                protectionTicks, previousGameMode, marker.marker().id(), now()));
        // The stamp feeds the ticks-since-use score that selectCandidate builds for this marker
        // next time.
        lastMarkerUse.put(markerKey(session.arenaId(), marker.marker().id()), tickCounter);
        PlayerNotificationService.actionBar(player, "spawn_point", 40, 40,
                "§aТочка появления: §f" + marker.marker().id()
                        + (selected.physicallySafe() ? "" : " §e(аварийная)"));
        return MatchActionResult.ok(player.m_36316_().getName() + " spawned at " + marker.marker().id());
    }

    /**
     * Scores each candidate marker for this player: safety at the player's own size, distance to
     * the nearest online enemy, number of enemies with a clear line to it, ticks since its last
     * use and objective risk. SpawnSelectionRules.choose makes the final pick with the configured
     * reuse cooldown and objective-risk penalty.
     */
    private Optional<SpawnCandidate> selectCandidate(
            MinecraftServer server,
            MatchSession session,
            MatchMember member,
            ServerPlayer player,
            ServerLevel level,
            List<ResolvedMapMarker> markers) {
        List<ServerPlayer> enemies = onlineEnemies(server, session, member, level);
        List<SpawnCandidate> scored = new ArrayList<>();
        for (ResolvedMapMarker marker : markers) {
            Vec3 position = marker.position();
            boolean safe = isPositionSafe(level, position, player.m_20205_(), player.m_20206_(), player);
            double nearestEnemy = enemies.stream()
                    .mapToDouble(enemy -> enemy.m_20182_().m_82554_(position))
                    .min()
                    .orElse(256.0D);

            int visibleEnemies = 0;
            for (ServerPlayer enemy : enemies) {
                if (hasLineOfSight(level, position, enemy, player)) visibleEnemies++;
            }

            // An unused marker defaults to Long.MIN_VALUE / 4 rather than Long.MIN_VALUE: with
            // tickCounter 100 the subtraction gives about 2.3e18, a very old use, whereas 100 -
            // Long.MIN_VALUE would overflow to a negative value that max turns into 0, as if just
            // used.
            long lastUse = lastMarkerUse.getOrDefault(markerKey(session.arenaId(), marker.marker().id()), Long.MIN_VALUE / 4L);
            long ticksSinceUse = Math.max(0L, tickCounter - lastUse);
            int objectiveRisk = objectiveRisk(server, session, member.team(), position);
            scored.add(new SpawnCandidate(marker, safe, nearestEnemy, visibleEnemies, ticksSinceUse,
                    objectiveRisk));
        }
        return SpawnSelectionRules.choose(
                scored,
                FenvanexZeroConfig.SPAWN_RECENT_USE_COOLDOWN_TICKS.get(),
                FenvanexZeroConfig.DOMINATION_SPAWN_OBJECTIVE_RISK_PENALTY.get());
    }

    /**
     * Rates from 0 to 3 how exposed a spawn position is to capture zones, only for mode id
     * domination or mode type domination, conquest or control_points; every other mode scores 0.
     * The highest rating over all zones is returned.
     */
    private int objectiveRisk(
            MinecraftServer server,
            MatchSession session,
            MatchTeam team,
            Vec3 position) {
        String modeId = session.mode().id() == null
                ? ""
                : session.mode().id().toLowerCase(Locale.ROOT);
        String modeType = session.mode().type() == null
                ? ""
                : session.mode().type().toLowerCase(Locale.ROOT);
        if (!"domination".equals(modeId)
                && !"domination".equals(modeType)
                && !"conquest".equals(modeType)
                && !"control_points".equals(modeType)) {
            return 0;
        }
        int risk = 0;
        for (ObjectiveZoneView zone : ObjectiveManager.get()
                .snapshot(server).zones()) {
            // Distance is horizontal only, while the inside test uses the zone's own contains
            // check on the full position.
            double dx = position.f_82479_ - zone.definition().center().f_82479_;
            double dz = position.f_82481_ - zone.definition().center().f_82481_;
            double distance = Math.sqrt(dx * dx + dz * dz);
            boolean inside = zone.definition().contains(position);
            // Enemy-owned means owned by a playable team other than this one; contested means the
            // zone phase is CONTESTED or another playable team is attacking with progress above 0.
            boolean enemyOwned = zone.owner().playable()
                    && zone.owner() != team;
            boolean contested = zone.state().phase()
                    == ObjectiveZonePhase.CONTESTED
                    || (zone.attacker().playable()
                    && zone.attacker() != team
                    && zone.progress() > 0.0D);
            // Example: zone radius 6, spawn outside it and 12 blocks from its centre. If an enemy
            // owns it, 12 <= 6 + 8 gives risk 2; if it is only contested, 12 > 6 + 5 gives 0 for
            // that zone.
            if (inside && (enemyOwned || contested)) {
                risk = Math.max(risk, 3);
            } else if (distance <= zone.definition().radius() + 8.0D
                    && enemyOwned) {
                risk = Math.max(risk, 2);
            } else if (distance <= zone.definition().radius() + 5.0D
                    && contested) {
                risk = Math.max(risk, 1);
            }
        }
        return risk;
    }

    /**
     * In modes with fewer than two teams every other participant is an enemy; otherwise only
     * participants of a different team count, and both teams must be playable. Candidates must be
     * online, not flagged as spectators and in the arena level.
     */
    private List<ServerPlayer> onlineEnemies(
            MinecraftServer server, MatchSession session, MatchMember member, ServerLevel arenaLevel) {
        List<ServerPlayer> enemies = new ArrayList<>();
        for (MatchMember other : session.roster()) {
            if (other.playerId().equals(member.playerId()) || other.role() != MatchRole.PARTICIPANT) continue;
            boolean enemy = session.mode().teamCount() < 2
                    || (member.team().playable() && other.team().playable() && member.team() != other.team());
            if (!enemy) continue;
            ServerPlayer candidate = server.m_6846_().m_11259_(other.playerId());
            if (candidate != null && !candidate.m_5833_() && candidate.m_9236_() == arenaLevel) {
                enemies.add(candidate);
            }
        }
        return enemies;
    }

    /**
     * True when any spawn marker fits the role and stage for this mode under
     * ConvoySpawnMarkerRules.
     */
    private boolean hasConvoyRoleMarkers(
            ArenaRuntime runtime, MatchSession session, String role, int stage) {
        return runtime.markers(MapMarkerType.PLAYER_SPAWN).stream()
                .map(ResolvedMapMarker::marker)
                .anyMatch(marker -> ConvoySpawnMarkerRules.matches(
                        marker, role, stage, session.mode().id()));
    }

    /**
     * Returns the spawn markers a team may use, sorted by marker id, after dropping markers that
     * are disabled or not enabled for the mode. Convoy picks by role and stage, round modes by
     * attacker or defender variant, and everything else, including round modes without role
     * markers, by team variant.
     */
    private List<ResolvedMapMarker> compatibleMarkers(
            MinecraftServer server,
            MatchSession session,
            ArenaRuntime runtime,
            MatchTeam team) {
        List<ResolvedMapMarker> enabled = runtime.markers(MapMarkerType.PLAYER_SPAWN).stream()
                .filter(marker -> markerEnabledForMode(marker.marker(), session.mode().id()))
                .toList();
        if (ConvoyRules.supports(session.mode()) && team.playable()) {
            ConvoyState convoy = ConvoyManager.get().state(server).orElse(null);
            // Without convoy state BLUE is taken as the escort team.
            MatchTeam escortTeam = convoy == null ? MatchTeam.BLUE : convoy.escortTeam();
            String role = team == escortTeam ? "escort" : "defense";
            // The wanted stage is one past the last locked checkpoint, e.g. index 2 asks for stage
            // 3; stages are tried in the order from ConvoySpawnMarkerRules and the first one with
            // any markers wins, or an empty list if none has.
            int requestedStage = convoy == null
                    ? 0
                    : Math.max(0, convoy.lockedCheckpointIndex() + 1);
            for (int stage : ConvoySpawnMarkerRules.stageSearchOrder(requestedStage)) {
                List<ResolvedMapMarker> stageMarkers = enabled.stream()
                        .filter(marker -> ConvoySpawnMarkerRules.matches(
                                marker.marker(), role, stage, session.mode().id()))
                        .sorted(Comparator.comparing(marker -> marker.marker().id()))
                        .toList();
                if (!stageMarkers.isEmpty()) return stageMarkers;
            }
            return List.of();
        }
        if (session.mode().roundBased() && team.playable()) {
            MatchTeam attackers = RoundManager.get().state(server)
                    .filter(round -> round.matchId().equals(session.id()))
                    .map(RoundState::attackers)
                    .orElseGet(() -> {
                        // Without a round state for this match, attackers follow the score: with
                        // no configured halftime and score limit 13, half is 12, so RED attacks
                        // until the red and blue scores together reach 12 and BLUE after that.
                        int configured = Math.max(
                                0, FenvanexZeroConfig.ROUND_HALFTIME_AFTER_ROUNDS.get());
                        int half = configured > 0
                                ? configured
                                : Math.max(1, session.mode().scoreLimit() - 1);
                        return session.redScore() + session.blueScore() >= half
                                ? MatchTeam.BLUE
                                : MatchTeam.RED;
                    });
            boolean attacking = team == attackers;
            List<ResolvedMapMarker> roleAware = enabled.stream()
                    .filter(marker -> roundRoleVariant(marker.marker().variant(), attacking))
                    .sorted(Comparator.comparing(marker -> marker.marker().id()))
                    .toList();
            // An empty role list falls through to the team variants below.
            if (!roleAware.isEmpty()) return roleAware;
        }
        return enabled.stream()
                .filter(marker -> variantMatches(marker.marker().variant(), team, session))
                .sorted(Comparator.comparing(marker -> marker.marker().id()))
                .toList();
    }

    /**
     * Matches round role variants after trimming and lower-casing; a null variant is read as
     * default, which matches neither role.
     */
    private boolean roundRoleVariant(String rawVariant, boolean attackers) {
        String variant = rawVariant == null
                ? "default"
                : rawVariant.trim().toLowerCase(Locale.ROOT);
        return attackers
                ? variant.equals("attackers") || variant.equals("attacker")
                || variant.equals("attack") || variant.equals("t")
                : variant.equals("defenders") || variant.equals("defender")
                || variant.equals("defense") || variant.equals("ct");
    }

    /**
     * A disabled marker never counts; an empty mode list means every mode; otherwise
     * ConvoySpawnMarkerRules decides whether the list covers this mode.
     */
    private boolean markerEnabledForMode(MapMarker marker, String modeId) {
        if (!marker.enabled) return false;
        List<String> modes = marker.safeModes();
        if (modes.isEmpty()) return true;
        return ConvoySpawnMarkerRules.enabledForMode(modes, modeId);
    }

    /**
     * Team modes with a real team accept that team's colour variants, and round modes also accept
     * attacker or defender variants, with the attacking side derived from the score only, not from
     * RoundManager state. Modes under two teams, or MatchTeam.NONE, accept ffa, default, all or
     * neutral, so a null variant matches there as default.
     */
    private boolean variantMatches(String rawVariant, MatchTeam team, MatchSession session) {
        String variant = rawVariant == null ? "default" : rawVariant.trim().toLowerCase(Locale.ROOT);
        if (session.mode().teamCount() >= 2 && team != MatchTeam.NONE) {
            if (session.mode().roundBased()) {
                int configured = Math.max(
                        0, FenvanexZeroConfig.ROUND_HALFTIME_AFTER_ROUNDS.get());
                int half = configured > 0
                        ? configured
                        : Math.max(1, session.mode().scoreLimit() - 1);
                MatchTeam attackers = session.redScore() + session.blueScore() >= half
                        ? MatchTeam.BLUE
                        : MatchTeam.RED;
                boolean attacking = team == attackers;
                if (attacking && (variant.equals("attackers") || variant.equals("attacker")
                        || variant.equals("attack") || variant.equals("t"))) {
                    return true;
                }
                if (!attacking && (variant.equals("defenders") || variant.equals("defender")
                        || variant.equals("defense") || variant.equals("ct"))) {
                    return true;
                }
            }
            return switch (team) {
                case RED -> variant.equals("red") || variant.equals("r") || variant.equals("team_red");
                case BLUE -> variant.equals("blue") || variant.equals("b") || variant.equals("team_blue");
                // Any other team never matches a variant in team modes.
                default -> false;
            };
        }
        return variant.equals("ffa") || variant.equals("default")
                || variant.equals("all") || variant.equals("neutral");
    }

    /**
     * Sends the player in spectator mode to the first enabled spectator marker by id; without
     * runtime, level or marker they go to the arena waiting point and are then switched to
     * spectator.
     */
    private void teleportSpectator(MinecraftServer server, MatchSession session, ServerPlayer player) {
        ArenaRuntime runtime = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        if (runtime != null) {
            ServerLevel level = server.m_129880_(runtime.dimension());
            if (level != null) {
                ResolvedMapMarker spectator = runtime.markers(MapMarkerType.SPECTATOR).stream()
                        .filter(marker -> markerEnabledForMode(marker.marker(), session.mode().id()))
                        .sorted(Comparator.comparing(marker -> marker.marker().id()))
                        .findFirst()
                        .orElse(null);
                if (spectator != null) {
                    player.m_143403_(GameType.SPECTATOR);
                    teleport(player, level, spectator.position(), spectator.yaw(), spectator.pitch());
                    return;
                }
            }
        }
        teleportWaiting(server, session, player);
        player.m_143403_(GameType.SPECTATOR);
    }

    /**
     * Uses the arena's stored waiting point, or ArenaWaitingPoint.fallback when the arena record
     * or its point is missing.
     */
    private void teleportWaiting(MinecraftServer server, MatchSession session, ServerPlayer player) {
        ArenaRecord arena = ArenaSavedData.get(server).get(session.arenaId()).orElse(null);
        ArenaWaitingPoint point = arena == null || arena.waitingPoint() == null
                ? ArenaWaitingPoint.fallback(server)
                : arena.waitingPoint();
        point.teleport(player, server);
    }

    /**
     * Gives every online roster member with a saved state back their stored game mode and refills
     * vitals, optionally sends all online members to the waiting point, then clears every saved
     * state, offline players' included.
     */
    private void restoreAll(MinecraftServer server, MatchSession session, boolean teleportToWaiting) {
        SpawnSavedData data = SpawnSavedData.get(server);
        for (MatchMember member : session.roster()) {
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
            PlayerSpawnState state = data.get(member.playerId()).orElse(null);
            if (player == null) continue;
            if (state != null) {
                restoreGameMode(player, state.previousGameMode());
                healAndStabilize(player);
            }
            if (teleportToWaiting) teleportWaiting(server, session, player);
        }
        data.clear();
    }

    /**
     * Tries the requested block, the one above it, then blocks around it at the same height, and
     * returns the first that passes isPositionSafe at the player's size. Candidates are
     * block-centred at the block's bottom: a request at (10.7, 64.2, -3.4) starts with (10.5, 64,
     * -3.5).
     */
    private Optional<Vec3> nearestSafeRevivePosition(
            ServerLevel level,
            Vec3 exactPosition,
            ServerPlayer player) {
        BlockPos origin = BlockPos.m_274561_(
                exactPosition.f_82479_,
                exactPosition.f_82480_,
                exactPosition.f_82481_);

        // Fourteen offsets: centre, one up, the four sides, the four diagonals, then the four
        // blocks two away in a straight line; none go below the requested height.
        int[][] offsets = new int[][] {
                {0, 0, 0}, {0, 1, 0}, {1, 0, 0}, {-1, 0, 0},
                {0, 0, 1}, {0, 0, -1}, {1, 0, 1}, {1, 0, -1},
                {-1, 0, 1}, {-1, 0, -1},
                {2, 0, 0}, {-2, 0, 0}, {0, 0, 2}, {0, 0, -2}
        };
        for (int[] offset : offsets) {
            BlockPos candidate = origin.m_7918_(
                    offset[0],
                    offset[1],
                    offset[2]);
            Vec3 position = new Vec3(
                    candidate.m_123341_() + 0.5D,
                    candidate.m_123342_(),
                    candidate.m_123343_() + 0.5D);
            if (isPositionSafe(
                    level,
                    position,
                    player.m_20205_(),
                    player.m_20206_(),
                    player)) {
                return Optional.of(position);
            }
        }
        return Optional.empty();
    }

    /**
     * A position is safe when a box of the given size standing on it, centred horizontally, is
     * free of collisions, with selfContext passed as the entity (null during validation), and the
     * block under the feet is neither air nor empty-shaped. Width and height are raised to at
     * least 0.4 and 1.0.
     */
    private boolean isPositionSafe(ServerLevel level, Vec3 position, double width, double height, ServerPlayer selfContext) {
        double safeWidth = Math.max(0.4D, width);
        double safeHeight = Math.max(1.0D, height);
        AABB box = new AABB(position.f_82479_ - safeWidth / 2.0D, position.f_82480_, position.f_82481_ - safeWidth / 2.0D,
                position.f_82479_ + safeWidth / 2.0D, position.f_82480_ + safeHeight, position.f_82481_ + safeWidth / 2.0D);
        if (!level.m_45756_(selfContext, box)) return false;
        // Sampling 0.1 below the feet finds the supporting block when the position sits exactly on
        // a block top, e.g. y 64.0 checks block y 63.
        BlockPos floor = BlockPos.m_274561_(position.f_82479_, position.f_82480_ - 0.1D, position.f_82481_);
        BlockState floorState = level.m_8055_(floor);
        return !floorState.m_60795_() && !floorState.m_60812_(level, floor).m_83281_();
    }

    /**
     * Casts a ray against block colliders, ignoring fluids, from 1.62 above the spawn to the
     * enemy's eye position; only a miss counts as a clear line.
     */
    private boolean hasLineOfSight(ServerLevel level, Vec3 spawn, ServerPlayer enemy, ServerPlayer context) {
        Vec3 from = spawn.m_82520_(0.0D, 1.62D, 0.0D);
        HitResult result = level.m_45547_(new ClipContext(from, enemy.m_146892_(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, context));
        return result.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Moves the player to the level and position with the given facing, then clears motion and the
     * accumulated fall value so nothing carries over from the old position.
     */
    private void teleport(ServerPlayer player, ServerLevel level, Vec3 position, float yaw, float pitch) {
        player.m_8999_(level, position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
    }

    /**
     * Sets health to its maximum (reviveParticipantAt lowers it afterwards), food to 20 and
     * saturation to 5, then resets further status and, like teleport, motion and the fall value.
     */
    private void healAndStabilize(ServerPlayer player) {
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(5.0F);
        player.m_21219_();
        player.m_20095_();
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
    }

    private void restoreGameMode(ServerPlayer player, String raw) {
        player.m_143403_(parseGameType(raw));
    }

    /**
     * Null or unknown names fall back to survival; matching is case-insensitive after trimming.
     */
    private GameType parseGameType(String raw) {
        if (raw == null) return GameType.SURVIVAL;
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "creative" -> GameType.CREATIVE;
            case "adventure" -> GameType.ADVENTURE;
            case "spectator" -> GameType.SPECTATOR;
            default -> GameType.SURVIVAL;
        };
    }

    /**
     * Stores the mode's name so parseGameType can read it back later; survival is assumed when no
     * mode is reported.
     */
    private String currentGameModeName(ServerPlayer player) {
        GameType gameType = player.f_8941_.m_9290_();
        return gameType == null ? "survival" : gameType.m_46405_();
    }

    /**
     * Prefixing the arena id keeps reuse times of equal marker ids in different arenas apart.
     */
    private String markerKey(String arenaId, String markerId) {
        return arenaId + ":" + markerId;
    }

    /**
     * Twenty ticks per second with one decimal: 30 ticks gives 1.5; negative ticks show as 0.0.
     */
    private String formatSeconds(int ticks) { return String.format(Locale.ROOT, "%.1f сек.", Math.max(0, ticks) / 20.0D); }
    /**
     * Epoch milliseconds stamped on every state write.
     */
    private long now() { return Instant.now().toEpochMilli(); }

    private SpawnManager() {
    }
}
