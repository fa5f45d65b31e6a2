/*
 * Connects Convoy routes and restored blocks to Create's train track system by reflection alone:
 * Create classes are named as strings and resolved only after available() confirms the mod and
 * classes are present. Track detection (class hierarchy by name, or registry path) feeds
 * trackCandidates, which feeds nearestTrack and graphPointAt. validateConnectedRoute snaps each
 * requested point to its nearest track, asks Create which graph that track belongs to, and
 * requires every resolved point to share one graph id. The repair and rebuild entry points invoke
 * Create methods by name and turn reflective failures into result values or logged messages
 * instead of exceptions.
 */
package com.fenvanex.zero.mode.convoy.create;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.integration.IntegrationProbe;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public final class CreateRailGraphBridge {
    /**
     * Kept as strings so this class never links to Create at compile time; each name is resolved
     * with Class.forName or compared against class names.
     */
    private static final String TRACK_INTERFACE = "com.simibubi.create.content.trains.track.ITrackBlock";
    private static final String TRACK_BE = "com.simibubi.create.content.trains.track.TrackBlockEntity";
    private static final String GRAPH_HELPER = "com.simibubi.create.content.trains.graph.TrackGraphHelper";
    private static final String TRACK_PROPAGATOR = "com.simibubi.create.content.trains.track.TrackPropagator";

    private CreateRailGraphBridge() {
    }

    /**
     * Passing false to Class.forName loads the classes without running their static initializers;
     * the result is not cached, so each guarded entry point repeats the probe.
     */
    public static boolean available() {
        if (!IntegrationProbe.isLoaded("create")) return false;
        try {
            Class.forName(TRACK_INTERFACE, false, CreateRailGraphBridge.class.getClassLoader());
            Class.forName(TRACK_PROPAGATOR, false, CreateRailGraphBridge.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }

    /**
     * Two routes to true: the block's class hierarchy names the track interface, or its registry
     * path is exactly "track" or ends in "_track". The exclusion runs first, so a path like
     * "fake_track" or anything containing "station" is rejected even though it ends in "_track". A
     * null state returns false before any lookup.
     */
    public static boolean isTrackBlock(BlockState state) {
        if (state == null || state.m_60795_()) return false;
        if (implementsNamedType(state.m_60734_().getClass(), TRACK_INTERFACE)) return true;
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (id == null) return false;
        String path = id.m_135815_();
        if (path.contains("station") || path.contains("fake_track")) return false;
        return path.equals("track") || path.endsWith("_track");
    }

    /**
     * Matches by class name anywhere in the block entity's superclasses or interfaces, so no
     * Create class has to be loaded.
     */
    public static boolean isTrackBlockEntity(BlockEntity blockEntity) {
        return blockEntity != null && implementsNamedType(blockEntity.getClass(), TRACK_BE);
    }

    /**
     * Skipped results still report success; only a thrown reflective or runtime error yields a
     * failed result. The level calls after the block entity step run whether or not a track block
     * entity was found.
     */
    public static RepairResult repairRestoredTrack(ServerLevel level, BlockPos position) {
        if (!available() || level == null || position == null) {
            return RepairResult.skipped("Create rail integration is unavailable");
        }
        BlockState state = level.m_8055_(position);
        if (!isTrackBlock(state)) return RepairResult.skipped("Not a Create track");
        int connections = 0;
        BlockEntity blockEntity = level.m_7702_(position);
        try {
            if (isTrackBlockEntity(blockEntity)) {
                // Methods are looked up by name; a missing one ends up as a failed result.
                invokeNoArgs(blockEntity, "validateConnections");
                // Counted after validateConnections so the number reflects the validated map;
                // connectionCount returns 0 on any reflection problem instead of throwing.
                connections = connectionCount(blockEntity);
                invokeNoArgs(blockEntity, "lazyTick");
                blockEntity.m_6596_();
            }
            if (!level.m_183326_().m_183582_(position, state.m_60734_())) {
                level.m_186460_(position, state.m_60734_(), 1);
            }
            level.m_6289_(position, state.m_60734_());
            level.m_46672_(position, state.m_60734_());
            level.m_7260_(position, state, state, 2);
            return RepairResult.repaired(connections);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            FenvanexZero.LOGGER.warn("Unable to repair restored Create track at {}", position, exception);
            return RepairResult.failed(safeMessage(exception));
        }
    }

    /**
     * Calls Create's static TrackPropagator.onRailAdded(level, position, state) for the track
     * at the given position so that its rail graph is propagated again.
     */
    public static boolean forceGraphRebuildAt(ServerLevel level, BlockPos position) {
        if (!available() || level == null || position == null) return false;
        BlockState state = level.m_8055_(position);
        if (!isTrackBlock(state)) return false;
        try {
            Class<?> propagator = Class.forName(TRACK_PROPAGATOR, false, CreateRailGraphBridge.class.getClassLoader());
            // findMethod matches only name and parameter count, so argument types are not checked;
            // a non-static match is rejected because invoking it with a null target would fail.
            Method method = findMethod(propagator, "onRailAdded", 3);
            if (method == null || !Modifier.isStatic(method.getModifiers())) return false;
            method.setAccessible(true);
            method.invoke(null, level, position, state);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Logged at debug only; forceRouteRebuild counts only calls that returned true.
            FenvanexZero.LOGGER.debug("Unable to force Create graph propagation at {}", position, exception);
            return false;
        }
    }

    /**
     * Candidates arrive nearest first, and tracks not yet in any graph are skipped, so a farther
     * registered track can win over a nearer unregistered one. A negative radius is clamped to 0,
     * which checks only the requested position.
     */
    public static Optional<GraphPoint> graphPointAt(ServerLevel level, BlockPos requested, int searchRadius) {
        if (!available() || level == null || requested == null) return Optional.empty();
        for (BlockPos track : trackCandidates(level, requested, Math.max(0, searchRadius))) {
            UUID graphId = graphIdAtExactTrack(level, track).orElse(null);
            if (graphId != null) return Optional.of(new GraphPoint(track, graphId));
        }
        return Optional.empty();
    }

    /**
     * Needs no Create classes, since track detection can fall back to registry names; a null level
     * or position is not checked here.
     */
    public static Optional<BlockPos> nearestTrack(ServerLevel level, BlockPos requested, int searchRadius) {
        List<BlockPos> candidates = trackCandidates(level, requested, Math.max(0, searchRadius));
        return candidates.isEmpty() ? Optional.empty() : Optional.of(candidates.get(0));
    }

    /**
     * Points are walked in order and the walk stops at the first problem: no track nearby gives
     * FAILED, a track with no graph gives PENDING, and a graph id differing from the first one
     * gives FAILED. For points A and B on graph X and C on graph Y, the result is FAILED at C,
     * with A, B and C in the resolved list.
     */
    public static RouteValidation validateConnectedRoute(ServerLevel level, List<RequestedPoint> requestedPoints) {
        if (!available()) {
            return RouteValidation.failed("Интеграция с Create недоступна", List.of());
        }
        if (requestedPoints == null || requestedPoints.isEmpty()) {
            return RouteValidation.failed("Маршрут Convoy не содержит точек", List.of());
        }
        ArrayList<ResolvedPoint> resolved = new ArrayList<>();
        UUID expectedGraph = null;
        for (RequestedPoint requested : requestedPoints) {
            // RequestedPoint's constructor never leaves position null, so this mainly skips null
            // list entries; if every entry is skipped the method ends PENDING.
            if (requested == null || requested.position() == null) continue;
            Optional<BlockPos> nearest = nearestTrack(level, requested.position(), requested.searchRadius());
            if (nearest.isEmpty()) {
                return RouteValidation.failed(
                        "Не найден рельс Create для точки " + requested.label()
                                + " около " + requested.position().m_123344_(),
                        resolved
                );
            }
            // Radius 0 makes graphPointAt test exactly the track already chosen instead of
            // searching again.
            Optional<GraphPoint> graphPoint = graphPointAt(level, nearest.get(), 0);
            if (graphPoint.isEmpty()) {
                // A null graph id marks the point that found a track which is not yet registered
                // in a graph.
                resolved.add(new ResolvedPoint(requested.label(), nearest.get(), null));
                return RouteValidation.pending(
                        "Рельс точки " + requested.label() + " ещё не зарегистрирован в графе Create: "
                                + nearest.get().m_123344_(),
                        resolved
                );
            }
            UUID graphId = graphPoint.get().graphId();
            resolved.add(new ResolvedPoint(requested.label(), graphPoint.get().trackPos(), graphId));
            if (expectedGraph == null) {
                expectedGraph = graphId;
            } else if (!expectedGraph.equals(graphId)) {
                return RouteValidation.failed(
                        "Маршрут Convoy разорван перед точкой " + requested.label()
                                + " у " + graphPoint.get().trackPos().m_123344_(),
                        resolved
                );
            }
        }
        return expectedGraph == null
                ? RouteValidation.pending("Граф рельсов Create ещё не опубликован", resolved)
                : RouteValidation.ready(expectedGraph, resolved);
    }

    /**
     * The LinkedHashSet drops duplicates when several points snap to the same track and keeps
     * request order; the return value counts only successful propagations, so it is 0 when Create
     * is unavailable.
     */
    public static int forceRouteRebuild(ServerLevel level, List<RequestedPoint> requestedPoints) {
        if (requestedPoints == null) return 0;
        Set<BlockPos> unique = new LinkedHashSet<>();
        for (RequestedPoint point : requestedPoints) {
            if (point == null || point.position() == null) continue;
            nearestTrack(level, point.position(), point.searchRadius()).ifPresent(unique::add);
        }
        int rebuilt = 0;
        for (BlockPos position : unique) {
            if (forceGraphRebuildAt(level, position)) rebuilt++;
        }
        return rebuilt;
    }

    /**
     * Asks the block for its track axes, then for each Vec3 axis tries both axis directions
     * against Create's graph lookup, reading location.graph.id; the first UUID found wins.
     * Non-Vec3 axes are skipped, and a missing field or method ends in an empty result after a
     * debug log.
     */
    private static Optional<UUID> graphIdAtExactTrack(ServerLevel level, BlockPos position) {
        BlockState state = level.m_8055_(position);
        if (!isTrackBlock(state)) return Optional.empty();
        try {
            Object block = state.m_60734_();
            Method axesMethod = findMethod(block.getClass(), "getTrackAxes", 3);
            if (axesMethod == null) return Optional.empty();
            axesMethod.setAccessible(true);
            Object rawAxes = axesMethod.invoke(block, level, position, state);
            if (!(rawAxes instanceof Iterable<?> axes)) return Optional.empty();
            Class<?> helper = Class.forName(GRAPH_HELPER, false, CreateRailGraphBridge.class.getClassLoader());
            Method locate = findMethod(helper, "getGraphLocationAt", 4);
            if (locate == null || !Modifier.isStatic(locate.getModifiers())) return Optional.empty();
            locate.setAccessible(true);
            for (Object rawAxis : axes) {
                if (!(rawAxis instanceof Vec3 axis)) continue;
                // AxisDirection has two values, so each axis costs at most two lookups.
                for (Direction.AxisDirection direction : Direction.AxisDirection.values()) {
                    Object location = locate.invoke(null, level, position, direction, axis);
                    if (location == null) continue;
                    Object graph = readField(location, "graph");
                    Object id = graph == null ? null : readField(graph, "id");
                    if (id instanceof UUID graphId) return Optional.of(graphId);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            FenvanexZero.LOGGER.debug("Unable to locate Create TrackGraph at {}", position, exception);
        }
        return Optional.empty();
    }

    /**
     * The requested position is tested first, then every other position in the cube of side 2r+1
     * around it; radius 2 scans 125 positions, and the 16 cap from RequestedPoint allows 35937.
     * List.sort is stable, so candidates at equal distance keep their scan order.
     */
    private static List<BlockPos> trackCandidates(ServerLevel level, BlockPos requested, int radius) {
        ArrayList<BlockPos> values = new ArrayList<>();
        if (isTrackBlock(level.m_8055_(requested))) values.add(requested.m_7949_());
        if (radius > 0) {
            for (BlockPos candidate : BlockPos.m_121940_(
                    requested.m_7918_(-radius, -radius, -radius),
                    requested.m_7918_(radius, radius, radius)
            )) {
                if (candidate.equals(requested)) continue;
                if (isTrackBlock(level.m_8055_(candidate))) values.add(candidate.m_7949_());
            }
        }
        // Orders by requested.m_123331_ to each candidate, smallest first.
        values.sort(Comparator.comparingDouble(candidate -> requested.m_123331_(candidate)));
        return List.copyOf(values);
    }

    /**
     * Compares names rather than Class objects so no Create class must be loaded; checks the type,
     * then each interface recursively (covering superinterfaces), then the superclass chain until
     * null.
     */
    private static boolean implementsNamedType(Class<?> type, String expectedName) {
        if (type == null) return false;
        if (expectedName.equals(type.getName())) return true;
        for (Class<?> iface : type.getInterfaces()) {
            if (implementsNamedType(iface, expectedName)) return true;
        }
        return implementsNamedType(type.getSuperclass(), expectedName);
    }

    /**
     * Public methods, inherited ones included, are searched first; then declared methods up the
     * superclass chain, which finds non-public ones. The first name-and-count match is returned,
     * so overloads with equal counts depend on the order reflection lists them.
     */
    private static Method findMethod(Class<?> type, String name, int parameterCount) {
        if (type == null) return null;
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) return method;
        }
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            for (Method method : cursor.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterCount) return method;
            }
        }
        return null;
    }

    /**
     * Throws instead of returning null so repairRestoredTrack reports a missing method as a failed
     * result.
     */
    private static Object invokeNoArgs(Object target, String name) throws ReflectiveOperationException {
        Method method = findMethod(target.getClass(), name, 0);
        if (method == null) throw new NoSuchMethodException(target.getClass().getName() + "#" + name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    /**
     * Walks superclasses because getDeclaredField sees only the exact class; a null target yields
     * null, and a field absent from the whole chain raises NoSuchFieldException.
     */
    private static Object readField(Object target, String name) throws ReflectiveOperationException {
        if (target == null) return null;
        Class<?> cursor = target.getClass();
        while (cursor != null) {
            try {
                Field field = cursor.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        throw new NoSuchFieldException(target.getClass().getName() + "#" + name);
    }

    /**
     * Reads the block entity's tag rather than live fields; 10 is the NBT compound type id, so
     * non-compound entries are not listed and a missing "Connections" key gives an empty list and
     * a count of 0.
     */
    public static int primaryCurveConnectionCount(BlockEntity blockEntity) {
        if (!isTrackBlockEntity(blockEntity)) return 0;
        CompoundTag tag = blockEntity.m_187480_();
        ListTag connections = tag.m_128437_("Connections", 10);
        int count = 0;
        for (int index = 0; index < connections.size(); index++) {
            if (connections.m_128728_(index).m_128471_("Primary")) count++;
        }
        return count;
    }

    /**
     * Entry 1 of each connection's "Positions" list is decoded with NbtUtils and combined with
     * localTo through m_121955_; connections with fewer than two positions are skipped.
     */
    public static List<BlockPos> connectionTargets(BlockEntity blockEntity, BlockPos localTo) {
        if (!isTrackBlockEntity(blockEntity) || localTo == null) return List.of();
        CompoundTag tag = blockEntity.m_187480_();
        ListTag connections = tag.m_128437_("Connections", 10);
        ArrayList<BlockPos> targets = new ArrayList<>();
        for (int index = 0; index < connections.size(); index++) {
            CompoundTag connection = connections.m_128728_(index);
            ListTag positions = connection.m_128437_("Positions", 10);
            if (positions.size() < 2) continue;
            BlockPos relativeTarget = NbtUtils.m_129239_(positions.m_128728_(1));
            targets.add(localTo.m_121955_(relativeTarget));
        }
        return List.copyOf(targets);
    }

    /**
     * Counts entries in the live "connections" field; returns 0 when the entity is not a track,
     * the field is missing, or the value is not a Map.
     */
    public static int connectionCount(BlockEntity blockEntity) {
        if (!isTrackBlockEntity(blockEntity)) return 0;
        try {
            Object connections = readField(blockEntity, "connections");
            return connections instanceof Map<?, ?> map ? map.size() : 0;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Falls back to the simple class name so failed results never carry a null message.
     */
    private static String safeMessage(Throwable throwable) {
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }

    /**
     * success is true for both repaired and skipped results, so callers tell them apart with
     * repaired; the connection count is clamped to at least 0.
     */
    public record RepairResult(boolean repaired, boolean success, int connectionCount, String message) {
        public static RepairResult repaired(int connectionCount) {
            return new RepairResult(true, true, Math.max(0, connectionCount), "Рельс восстановлен");
        }

        public static RepairResult skipped(String message) {
            return new RepairResult(false, true, 0, message);
        }

        public static RepairResult failed(String message) {
            return new RepairResult(false, false, 0, message);
        }
    }

    public record GraphPoint(BlockPos trackPos, UUID graphId) {
        public GraphPoint {
            trackPos = trackPos.m_7949_();
        }
    }

    /**
     * A blank or null label becomes "route", a null position becomes BlockPos.f_121853_, and the
     * radius is clamped to 0..16, so 40 becomes 16 and -3 becomes 0.
     */
    public record RequestedPoint(String label, BlockPos position, int searchRadius) {
        public RequestedPoint {
            label = label == null || label.isBlank() ? "route" : label;
            position = position == null ? BlockPos.f_121853_ : position.m_7949_();
            searchRadius = Math.max(0, Math.min(16, searchRadius));
        }
    }

    /**
     * Unlike RequestedPoint, only a null label is replaced; a blank label is kept.
     */
    public record ResolvedPoint(String label, BlockPos trackPos, UUID graphId) {
        public ResolvedPoint {
            label = label == null ? "route" : label;
            trackPos = trackPos == null ? BlockPos.f_121853_ : trackPos.m_7949_();
        }
    }

    /**
     * graphId is non-null only in READY results; List.copyOf makes the stored points list
     * unmodifiable.
     */
    public record RouteValidation(
            Status status,
            UUID graphId,
            String message,
            List<ResolvedPoint> points
    ) {
        public RouteValidation {
            message = message == null ? "" : message;
            points = points == null ? List.of() : List.copyOf(points);
        }

        /**
         * A PENDING result returns false from both ready() and failed().
         */
        public boolean ready() {
            return status == Status.READY;
        }

        public boolean failed() {
            return status == Status.FAILED;
        }

        public static RouteValidation ready(UUID graphId, List<ResolvedPoint> points) {
            return new RouteValidation(Status.READY, graphId,
                    "Маршрут подключён к одному графу Create", points);
        }

        public static RouteValidation pending(String message, List<ResolvedPoint> points) {
            return new RouteValidation(Status.PENDING, null, message, points);
        }

        public static RouteValidation failed(String message, List<ResolvedPoint> points) {
            return new RouteValidation(Status.FAILED, null, message, points);
        }
    }

    /**
     * PENDING covers a track found but not yet in a graph, or a route where no point resolved at
     * all.
     */
    public enum Status {
        PENDING,
        READY,
        FAILED
    }
}
