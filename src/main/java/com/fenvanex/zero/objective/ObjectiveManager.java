/*
 * Runs capture zones for the current match session. It builds zone definitions from the arena's
 * objective markers and, on every second call to tick, counts the eligible red and blue players
 * inside each zone. ObjectiveCaptureRules turns those counts into new state, which is stored in
 * ObjectiveSavedData keyed by marker id. The definitions and the id of the match they were built
 * for are cached here, and readers call refresh whenever the session id no longer matches that id.
 * Capture events become action-bar messages and are forwarded to ModeManager along with the
 * players who caused them. Apart from get, every public method is synchronized on the single
 * instance, so the cache and tick counter change under one lock.
 */
package com.fenvanex.zero.objective;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.arena.ArenaRecord;
import com.fenvanex.zero.arena.ArenaRuntime;
import com.fenvanex.zero.arena.ArenaRuntimeRegistry;
import com.fenvanex.zero.arena.ArenaSavedData;
import com.fenvanex.zero.arena.ArenaState;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.data.definition.GameModeDefinition;
import com.fenvanex.zero.map.marker.MapMarkerType;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSavedData;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.mode.runtime.ModeManager;
import com.fenvanex.zero.notification.PlayerNotificationService;
import com.fenvanex.zero.spawn.PlayerSpawnState;
import com.fenvanex.zero.spawn.SpawnLifeState;
import com.fenvanex.zero.spawn.SpawnManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side executor for capture zones.
 *
 * Zone geometry is derived from the arena's objective markers and the current
 * mode; only the capture state is persisted.
 */
public final class ObjectiveManager {
    /**
     * Single shared instance returned by get; the private constructor keeps it the only one.
     */
    private static final ObjectiveManager INSTANCE = new ObjectiveManager();
    /**
     * tick does real work on every second call, and the same value is passed to
     * ObjectiveCaptureRules.advance as the step size.
     */
    private static final int TICK_INTERVAL = 2;

    /**
     * Calls since the last working tick: the first call raises it to 1 and returns, and the second
     * reaches 2, runs the tick and sets it back to 0.
     */
    private int ticker;
    /**
     * Id of the session the cached definitions were built for; null means nothing is cached, so
     * the next reader with a session rebuilds.
     */
    private UUID activeMatchId;
    /**
     * Zones of the current match, sorted by objectiveId in discover; empty when there is no
     * session or no arena runtime.
     */
    private List<ObjectiveZoneDefinition> definitions = List.of();

    private ObjectiveManager() {
    }

    public static ObjectiveManager get() {
        return INSTANCE;
    }

    /**
     * Counter and cache are cleared before refresh so nothing from a previous start is reused.
     */
    public synchronized void initialize(MinecraftServer server) {
        ticker = 0;
        activeMatchId = null;
        definitions = List.of();
        refresh(server);
    }

    /**
     * Clears the cache and all visualizations but does not touch ObjectiveSavedData, so stored
     * capture state is still there for the next initialize.
     */
    public synchronized void shutdown(MinecraftServer server) {
        ticker = 0;
        activeMatchId = null;
        definitions = List.of();
        ObjectiveVisualizationManager.clearAll();
    }

    public synchronized void tick(MinecraftServer server) {
        ticker++;
        if (ticker < TICK_INTERVAL) {
            return;
        }
        ticker = 0;

        // Without a session the cache is emptied and no zone is ticked.
        MatchSession session = MatchSavedData.get(server).session().orElse(null);
        if (session == null) {
            activeMatchId = null;
            definitions = List.of();
            return;
        }

        // A different session id means the match changed since the cache was built, so zones are
        // rediscovered before counting.
        if (!session.id().equals(activeMatchId)) {
            refresh(server);
        }
        if (definitions.isEmpty()) {
            return;
        }

        ObjectiveSavedData data = ObjectiveSavedData.get(server);
        long now = System.currentTimeMillis();
        // Drops stored states for markers that are no longer zones; retain also wipes the store
        // first if it belongs to another match id.
        data.retain(session.id(), definitions.stream().map(ObjectiveZoneDefinition::markerId).toList());

        // Outside ACTIVE, owner, attacker and progressMilli are frozen: only the inside counts go
        // to zero and the phase is derived again, so a zone with red 2 and blue 1 becomes 0 and 0
        // with the same owner and progress.
        if (session.phase() != MatchPhase.ACTIVE) {
            for (ObjectiveZoneDefinition definition : definitions) {
                ObjectiveZoneState state = data.ensure(session.id(), definition, now);
                // States already at zero inside are skipped so they are not rewritten on every
                // paused tick.
                if (state.redInside() == 0 && state.blueInside() == 0) {
                    continue;
                }
                ObjectiveZoneState paused = new ObjectiveZoneState(
                        state.markerId(), state.objectiveId(), state.owner(), state.attacker(),
                        state.progressMilli(), 0, 0,
                        ObjectiveZonePhase.derive(state.owner(), state.attacker(), 0, 0),
                        now);
                data.put(session.id(), paused);
            }
            return;
        }

        // Without an arena runtime no player can be placed in a zone, so this tick changes
        // nothing.
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        if (arena == null) {
            return;
        }
        for (ObjectiveZoneDefinition definition : definitions) {
            List<UUID> redPlayers = new ArrayList<>();
            List<UUID> bluePlayers = new ArrayList<>();
            // Eligible members are split by team; any team other than RED or BLUE is not counted.
            for (MatchMember member : session.roster()) {
                if (!eligible(server, session, arena, definition, member)) {
                    continue;
                }
                if (member.team() == MatchTeam.RED) {
                    redPlayers.add(member.playerId());
                } else if (member.team() == MatchTeam.BLUE) {
                    bluePlayers.add(member.playerId());
                }
            }
            int red = redPlayers.size();
            int blue = bluePlayers.size();
            // ensure returns the stored state or creates and stores a fresh one, so advance always
            // has a previous state.
            ObjectiveZoneState previous = data.ensure(session.id(), definition, now);
            ObjectiveCaptureResult result = ObjectiveCaptureRules.advance(
                    definition, previous, red, blue, TICK_INTERVAL, now);
            // sameDynamicState ignores updatedAt, so a result that differs only in its timestamp
            // is not written back.
            if (!sameDynamicState(previous, result.state())) {
                data.put(session.id(), result.state());
            }
            if (result.event() != ObjectiveCaptureResult.Event.NONE) {
                announce(server, session, definition, result);
                // Actors are the players of the team named by the event; any other team gets an
                // empty list.
                List<UUID> actors = result.eventTeam() == MatchTeam.RED ? redPlayers
                        : result.eventTeam() == MatchTeam.BLUE ? bluePlayers : List.of();
                ModeManager.get().objectiveEvent(server, session, new ObjectiveZoneEvent(
                        session.id(), definition.objectiveId(), definition.displayName(),
                        result.event(), result.eventTeam(), actors, now));
            }
        }
    }

    /**
     * Rebuilds the cached zones for the current session and brings the stored states in line:
     * states of vanished markers are dropped and new markers get fresh states.
     */
    public synchronized void refresh(MinecraftServer server) {
        MatchSession session = MatchSavedData.get(server).session().orElse(null);
        if (session == null) {
            activeMatchId = null;
            definitions = List.of();
            return;
        }
        activeMatchId = session.id();
        definitions = discover(session);
        ObjectiveSavedData data = ObjectiveSavedData.get(server);
        long now = System.currentTimeMillis();
        data.retain(session.id(), definitions.stream().map(ObjectiveZoneDefinition::markerId).toList());
        for (ObjectiveZoneDefinition definition : definitions) {
            data.ensure(session.id(), definition, now);
        }
        // Each stored state whose marker and objectiveId still match a zone is kept by ensure.
        FenvanexZero.LOGGER.debug("Objective engine prepared {} zone(s) for match {}",
                definitions.size(), session.id());
    }

    /**
     * Re-prepares every ready or active arena on the given map and refreshes the
     * zones of the current match if it uses that map. Capture state is kept for
     * markers that still exist and dropped for markers that were removed.
     */
    public synchronized void reloadMapMarkers(MinecraftServer server, String rawMapId) {
        // Map ids are compared trimmed and lower-cased, and a null id is treated as empty.
        String mapId = rawMapId == null ? "" : rawMapId.trim().toLowerCase(Locale.ROOT);
        for (ArenaRecord arena : ArenaSavedData.get(server).records()) {
            if (mapId.equals(arena.currentMapId())
                    && (arena.state() == ArenaState.READY || arena.state() == ArenaState.ACTIVE)) {
                // Arenas in any state other than READY or ACTIVE are left as they are.
                ArenaRuntimeRegistry.prepare(server, arena, false);
            }
        }
        MatchSession session = MatchSavedData.get(server).session().orElse(null);
        // This comes after the arenas are re-prepared, so discover in refresh reads the new
        // markers.
        if (session != null && mapId.equals(session.mapId())) {
            activeMatchId = null;
            refresh(server);
        }
    }

    /**
     * Without a session every stored state and the match id are cleared. Otherwise reset empties
     * the store under the current match id and refresh then writes a fresh state for each zone.
     */
    public synchronized void reset(MinecraftServer server) {
        MatchSession session = MatchSavedData.get(server).session().orElse(null);
        if (session == null) {
            ObjectiveSavedData.get(server).clear();
            definitions = List.of();
            activeMatchId = null;
            return;
        }
        ObjectiveSavedData.get(server).reset(session.id());
        activeMatchId = null;
        refresh(server);
    }

    /**
     * Builds a read-only view of every zone in objectiveId order, rebuilding the cache first if
     * the session changed.
     */
    public synchronized ObjectiveSnapshot snapshot(MinecraftServer server) {
        MatchSession session = MatchSavedData.get(server).session().orElse(null);
        if (session == null) {
            // A null match id with blank text fields stands for no session.
            return new ObjectiveSnapshot(null, "", "", "", List.of());
        }
        if (!session.id().equals(activeMatchId)) {
            refresh(server);
        }
        Map<String, ObjectiveZoneState> states = ObjectiveSavedData.get(server).states();
        List<ObjectiveZoneView> views = definitions.stream()
                .map(definition -> {
                    // A zone with no stored state is shown with a fresh state that is only used
                    // for the view and never saved.
                    ObjectiveZoneState state = states.getOrDefault(
                            definition.markerId(), ObjectiveZoneState.fresh(definition, System.currentTimeMillis()));
                    return new ObjectiveZoneView(definition, state, state.progressFraction(definition));
                })
                .sorted(Comparator.comparing(view -> view.definition().objectiveId()))
                .toList();
        return new ObjectiveSnapshot(session.id(), session.arenaId(), session.mapId(), session.mode().id(), views);
    }

    public synchronized Optional<ObjectiveZoneView> zone(
            MinecraftServer server, String rawId) {
        // The id is trimmed and lower-cased, then matched against either objectiveId or markerId;
        // the first hit in objectiveId order wins.
        String id = normalize(rawId);
        return snapshot(server).zones().stream()
                .filter(zone -> zone.definition().objectiveId().equals(id)
                        || zone.definition().markerId().equals(id))
                .findFirst();
    }

    /**
     * Validates the objective zones of the current arena for a mode. A blank mode
     * id checks the mode of the current match.
     */
    public synchronized ObjectiveCheckResult check(MinecraftServer server, String rawMode) {
        // Returns errors and warnings for the zones the selected mode would use. Only errors make
        // the result invalid.
        MatchSession session = MatchSavedData.get(server).session().orElse(null);
        if (session == null) {
            return new ObjectiveCheckResult(false,
                    List.of("Матчевая сессия не создана"), List.of(), 0);
        }
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        if (arena == null) {
            return new ObjectiveCheckResult(false,
                    List.of("Runtime арены недоступен"), List.of(), 0);
        }
        String requestedMode = normalize(rawMode);
        // Mode type comes from the registry entry when one exists. Without one, the current
        // match's type is used if the mode is the match's own, and otherwise the mode id itself.
        String selectedMode = requestedMode.isBlank() ? session.mode().id() : requestedMode;
        GameModeDefinition selectedDefinition = FenvanexDataRegistry.snapshot().modes().get(selectedMode);
        String modeType = selectedDefinition != null ? normalize(selectedDefinition.type())
                : selectedMode.equals(session.mode().id()) ? normalize(session.mode().type()) : selectedMode;
        // Unlike discover, this counts every objective marker that parses, including ones with
        // engine=bomb_site.
        List<ObjectiveZoneDefinition> zones = arena.markers(MapMarkerType.OBJECTIVE).stream()
                .map(ObjectiveZoneDefinition::from)
                .flatMap(Optional::stream)
                .filter(zone -> zone.supports(selectedMode, modeType))
                .toList();
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        LinkedHashMap<String, Integer> ids = new LinkedHashMap<>();
        for (ObjectiveZoneDefinition zone : zones) {
            // Counts each objectiveId, so two zones both named a give a count of 2 and one
            // duplicate error below.
            ids.merge(zone.objectiveId(), 1, Integer::sum);
            if (zone.radius() < 1.0D) {
                // A radius below 1.0 is only a warning and does not fail the check.
                warnings.add("Зона " + zone.objectiveId() + " имеет очень малый радиус");
            }
        }
        ids.forEach((id, count) -> {
            if (count > 1) {
                errors.add("Повторяется objectiveId: " + id);
            }
        });
        // Required objectives are checked only when the mode has a registry entry that lists them;
        // each is normalized before lookup.
        if (selectedDefinition != null && selectedDefinition.requiredObjectives() != null) {
            Set<String> present = ids.keySet();
            for (String required : selectedDefinition.requiredObjectives()) {
                if (!present.contains(normalize(required))) {
                    errors.add("Отсутствует обязательная зона: " + normalize(required));
                }
            }
        }
        // No zones at all is a warning, not an error; it can still produce errors through missing
        // required zones.
        if (zones.isEmpty()) {
            warnings.add("Для режима " + selectedMode + " нет objective zone markers");
        }
        return new ObjectiveCheckResult(errors.isEmpty(), errors, warnings, zones.size());
    }

    /**
     * Tests only the dimension and zone bounds for any player the lookup finds. Role, team, phase
     * and spawn state are not checked, so this can be true for players that eligible would reject.
     */
    public synchronized boolean playerInsideAnyZone(MinecraftServer server, UUID playerId) {
        if (playerId == null) {
            return false;
        }
        MatchSession session = MatchSavedData.get(server).session().orElse(null);
        if (session == null) {
            return false;
        }
        if (!session.id().equals(activeMatchId)) {
            refresh(server);
        }
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        if (player == null || arena == null || !player.m_9236_().m_46472_().equals(arena.dimension())) {
            return false;
        }
        for (ObjectiveZoneDefinition definition : definitions) {
            if (definition.contains(player.m_20182_())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first zone, in objectiveId order, for which the member passes eligible. Returns
     * empty outside ACTIVE, for players not in the roster, or when there is no arena runtime.
     */
    public synchronized Optional<ObjectiveZoneView> zoneForPlayer(
            MinecraftServer server, UUID playerId) {
        if (playerId == null) {
            return Optional.empty();
        }
        MatchSession session = MatchSavedData.get(server).session().orElse(null);
        if (session == null || session.phase() != MatchPhase.ACTIVE) {
            return Optional.empty();
        }
        if (!session.id().equals(activeMatchId)) {
            refresh(server);
        }
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        MatchMember member = session.member(playerId).orElse(null);
        if (arena == null || member == null) {
            return Optional.empty();
        }
        Map<String, ObjectiveZoneState> states = ObjectiveSavedData.get(server).states();
        for (ObjectiveZoneDefinition definition : definitions) {
            if (!eligible(server, session, arena, definition, member)) {
                continue;
            }
            // As in snapshot, a missing state is replaced by an unsaved fresh one.
            ObjectiveZoneState state = states.getOrDefault(
                    definition.markerId(), ObjectiveZoneState.fresh(definition, System.currentTimeMillis()));
            return Optional.of(new ObjectiveZoneView(
                    definition, state, state.progressFraction(definition)));
        }
        return Optional.empty();
    }

    /**
     * Returns a copy so callers cannot change the cache.
     */
    public synchronized List<ObjectiveZoneDefinition> definitions() {
        return List.copyOf(definitions);
    }

    /**
     * Turns the arena's objective markers into zone definitions for the session's mode. Markers
     * that do not parse or that the mode does not support are dropped, and the rest are sorted by
     * objectiveId.
     */
    private List<ObjectiveZoneDefinition> discover(MatchSession session) {
        ArenaRuntime arena = ArenaRuntimeRegistry.get(session.arenaId()).orElse(null);
        if (arena == null) {
            return List.of();
        }
        return arena.markers(MapMarkerType.OBJECTIVE).stream()
                // Markers with engine=bomb_site are not capture zones.
                .filter(marker -> !"bomb_site".equals(normalize(
                        marker.marker().safeProperties().get("engine"))))
                .map(ObjectiveZoneDefinition::from)
                .flatMap(Optional::stream)
                .filter(zone -> zone.supports(session.mode().id(), session.mode().type()))
                .sorted(Comparator.comparing(ObjectiveZoneDefinition::objectiveId))
                .toList();
    }

    /**
     * A member counts for a zone only if every check passes: participant role, connected, playable
     * team, player found and passing both player checks, in the arena's dimension, not WAITING or
     * SPECTATING, and inside the zone.
     */
    private boolean eligible(
            MinecraftServer server,
            MatchSession session,
            ArenaRuntime arena,
            ObjectiveZoneDefinition definition,
            MatchMember member) {
        if (member.role() != MatchRole.PARTICIPANT || !member.connected() || !member.team().playable()) {
            return false;
        }
        ServerPlayer player = server.m_6846_().m_11259_(member.playerId());
        // The player lookup must succeed and pass both checks on the player object.
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return false;
        }
        if (!player.m_9236_().m_46472_().equals(arena.dimension())) {
            return false;
        }
        PlayerSpawnState life = SpawnManager.get()
                .state(server, member.playerId()).orElse(null);
        // A player with no spawn state is not excluded; only the WAITING and SPECTATING states
        // are.
        if (life != null && (life.state() == SpawnLifeState.WAITING
                || life.state() == SpawnLifeState.SPECTATING)) {
            return false;
        }
        return definition.contains(player.m_20182_());
    }

    /**
     * Turns a capture event into one action-bar line for the match. The team-based cases read
     * eventTeam for its color and name.
     */
    private void announce(
            MinecraftServer server,
            MatchSession session,
            ObjectiveZoneDefinition definition,
            ObjectiveCaptureResult result) {
        String modeId = normalize(session.mode().id());
        String modeType = normalize(session.mode().type());
        // Mode id and type are compared after normalize, so letter case and spaces in their values
        // do not matter.
        if ("domination".equals(modeId) || "domination".equals(modeType)
                || "conquest".equals(modeType) || "control_points".equals(modeType)) {
            // Domination-style modes get no capture messages from here.
            return;
        }
        String message = switch (result.event()) {
            case CAPTURE_STARTED -> result.eventTeam().chatColor()
                    + result.eventTeam().displayName() + " §fначали захват точки §e"
                    + definition.displayName();
            case CAPTURED -> result.eventTeam().chatColor()
                    + result.eventTeam().displayName() + " §fзахватили точку §e"
                    + definition.displayName();
            case NEUTRALIZED -> result.eventTeam().chatColor()
                    + result.eventTeam().displayName() + " §fнейтрализовали точку §e"
                    + definition.displayName();
            case DEFENDED -> result.eventTeam().chatColor()
                    + result.eventTeam().displayName() + " §fотстояли точку §e"
                    + definition.displayName();
            // CONTESTED names no team, so its message does not use eventTeam.
            case CONTESTED -> "§fТочка §e" + definition.displayName() + " §fоспаривается";
            case NONE -> "";
        };
        // NONE yields a blank message and sends nothing.
        if (message.isBlank()) {
            return;
        }
        PlayerNotificationService.matchActionBar(server, session, "objective_zone", 80, 55, message);
    }

    /**
     * Compares every field of two states except updatedAt; tick uses it to skip writes that would
     * only change the timestamp.
     */
    private static boolean sameDynamicState(
            ObjectiveZoneState left, ObjectiveZoneState right) {
        return left.markerId().equals(right.markerId())
                && left.objectiveId().equals(right.objectiveId())
                && left.owner() == right.owner()
                && left.attacker() == right.attacker()
                && left.progressMilli() == right.progressMilli()
                && left.redInside() == right.redInside()
                && left.blueInside() == right.blueInside()
                && left.phase() == right.phase();
    }

    /**
     * Null becomes an empty string; other values are trimmed and lower-cased with the ROOT locale,
     * so matching does not depend on the server locale.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
