/*
 * Gives the convoy mode a way to find, bind, assemble, drive and remove Create trains through
 * reflection, so nothing here links against Create's classes at compile time. Most public entry
 * points first check available() and then scan the level's loaded entities, keeping those that
 * isCreateCarriage accepts. They read each carriage's train id with trainUuid and turn a chosen
 * carriage into a ConvoyTrainBinding through bindingFromEntity, bindingFromExpectedCore or
 * bindingFromKnownTrain. The drive methods (apply, recoverMotion, stop, inspect) locate one
 * carriage with findLoadedCarriage, reach its train object through getCarriage().train, pause
 * Create's navigation and write speed fields directly. All member access goes through findMethod
 * and findField, which walk the superclass chain, and most callers turn reflective or runtime
 * errors into empty results, false or failure records. No state is kept between calls; every call
 * rereads Create's live objects.
 */
package com.fenvanex.zero.mode.convoy.create;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.integration.IntegrationProbe;
import com.fenvanex.zero.mode.convoy.ConvoyDriveCommand;
import com.fenvanex.zero.mode.convoy.ConvoyState;
import com.fenvanex.zero.mode.convoy.block.FenvanexZeroBlocks;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reflective adapter around Create's internal train classes, so Fenvanex Zero can
 * run without Create on the classpath.
 */
public final class CreateTrainBridge {
    /**
     * Reach in blocks of the look ray in findLookedAtTrain. It is also compared squared (256) in
     * the fallback whole-level scan, clamps the projected point in fallback scoring, and is the
     * bound that bindingFromExpectedCore compares the squared distance of its nearest block
     * against.
     */
    private static final double BIND_REACH = 16.0D;
    /**
     * Margin added on every side of the eye-to-end box, so carriages beside the ray and not only
     * on it are collected as candidates.
     */
    private static final double SEARCH_INFLATE = 4.0D;
    /**
     * Half edge of the cube built around each contraption block center for ray tests; 0.62 gives a
     * cube 1.24 blocks wide, a little larger than a block.
     */
    private static final double BLOCK_RAY_HALF_SIZE = 0.62D;
    /**
     * Minimum cosine between the look direction and the direction to a box center in fallback
     * scoring; 0.90 allows roughly 25.8 degrees off the look axis.
     */
    private static final double FALLBACK_CONE_DOT = 0.90D;
    /**
     * Largest distance, in blocks, from a box center to its projection on the look ray that
     * fallback scoring still accepts.
     */
    private static final double FALLBACK_MAX_SIDE_DISTANCE = 4.0D;
    /**
     * Largest speed change per apply() call when approachTargetSpeed cannot be invoked; from 0
     * toward 0.1 the speed goes 0.035, 0.07, 0.1 over three calls.
     */
    private static final double SPEED_STEP = 0.035D;

    /**
     * Static helpers only; never instantiated.
     */
    private CreateTrainBridge() {
    }

    /**
     * Needs both the integration probe to report the "create" mod and the carriage entity class to
     * resolve. Passing false to Class.forName checks that the class is present without running its
     * static initializers. Nearly every public method calls this, so both checks repeat on each
     * call.
     */
    public static boolean available() {
        if (!IntegrationProbe.isLoaded("create")) {
            return false;
        }
        try {
            Class.forName("com.simibubi.create.content.trains.entity.CarriageContraptionEntity", false,
                    CreateTrainBridge.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Ids of every Create carriage in the level's entity list at call time. This set fits the
     * knownBefore parameter of discardNewCarriagesNear, findAssembledTrainBinding and
     * findFreshTrainBindingNear, which skip every id it contains. Empty when Create is missing or
     * the level is null.
     */
    public static Set<UUID> loadedCarriageIds(ServerLevel level) {
        if (!available() || level == null) {
            return Set.of();
        }
        Set<UUID> result = new LinkedHashSet<>();
        for (Entity entity : level.m_8583_()) {
            if (isCreateCarriage(entity)) {
                result.add(entity.m_20148_());
            }
        }
        // Set.copyOf returns an unmodifiable set, so callers cannot change the snapshot.
        return Set.copyOf(result);
    }

    public static boolean trainRegistered(MinecraftServer server, UUID trainId) {
        if (!available() || server == null || trainId == null) {
            return false;
        }
        try {
            // Goes through Create's static RAILWAYS object to its "trains" map and only checks for
            // the key. A missing class or field, or a value that is not a Map, all yield false, so
            // false means either absent or not verifiable.
            Class<?> createClass = Class.forName("com.simibubi.create.Create", false,
                    CreateTrainBridge.class.getClassLoader());
            Field railwaysField = createClass.getDeclaredField("RAILWAYS");
            railwaysField.setAccessible(true);
            Object railways = railwaysField.get(null);
            Object trains = readField(railways, "trains");
            return trains instanceof Map<?, ?> map && map.containsKey(trainId);
        } catch (ReflectiveOperationException | RuntimeException error) {
            FenvanexZero.LOGGER.debug("Unable to verify Create train registry entry {}", trainId, error);
            return false;
        }
    }

    /**
     * Removes carriages that are not in knownBefore and lie within radius of the
     * expected core, skipping those whose readable train id belongs to another train.
     */
    public static int discardNewCarriagesNear(ServerLevel level, UUID trainId, Vec3 expectedCore,
                                              double radius, Set<UUID> knownBefore) {
        if (!available() || level == null || expectedCore == null) {
            return 0;
        }
        // A null knownBefore is treated as empty, so every carriage in range counts as new.
        Set<UUID> knownIds = knownBefore == null ? Set.of() : knownBefore;
        double radiusSqr = radius * radius;
        List<Entity> toDiscard = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (!isCreateCarriage(entity) || knownIds.contains(entity.m_20148_())) {
                continue;
            }
            // A carriage whose train id cannot be read stays a candidate; only a readable id
            // different from trainId excludes it. With a null trainId the id filter is off
            // entirely.
            UUID entityTrainId = trainUuidQuietly(entity);
            if (entityTrainId != null && trainId != null && !trainId.equals(entityTrainId)) {
                continue;
            }
            // Distance is measured to the nearest point of the carriage's bounding box, not its
            // center, so a long carriage whose box reaches within radius qualifies even when its
            // center is far away.
            if (distanceToBoxSqr(entity.m_20191_(), expectedCore) <= radiusSqr) {
                toDiscard.add(entity);
            }
        }
        // Discarding happens after the scan, so the level's entity iteration is not changed while
        // it runs; the count returned is the number of carriages passed to the discard call.
        for (Entity entity : toDiscard) {
            entity.m_146870_();
        }
        return toDiscard.size();
    }

    public static Optional<ConvoyTrainBinding> findLookedAtTrain(ServerPlayer player, boolean requireCore) {
        if (!available()) {
            return Optional.empty();
        }

        // The player is dereferenced without a null check. Eye, unit look vector and ray end 16
        // blocks ahead feed both the candidate box and carriageLookScore.
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 end = eye.m_82549_(look.m_82490_(BIND_REACH));
        // Box spanning eye to end, widened 4 blocks on each side; looking along +X from (0,64,0)
        // gives x -4..20, y 60..68, z -4..4.
        AABB search = new AABB(eye, end).m_82400_(SEARCH_INFLATE);
        // LinkedHashSet keeps encounter order, so when scores tie, the strict comparison below
        // keeps the first carriage found.
        Set<Entity> candidates = new LinkedHashSet<>(player.m_284548_().m_6249_(player, search, CreateTrainBridge::isCreateCarriage));
        if (candidates.isEmpty()) {
            // Nothing in the ray box: consider every loaded carriage within reach.
            for (Entity entity : player.m_284548_().m_8583_()) {
                // Squared distance against 256, so the fallback takes carriages within 16 blocks
                // in any direction, including behind the player; scoring then rejects those out of
                // view.
                if (!isCreateCarriage(entity) || entity.m_20280_(player) > BIND_REACH * BIND_REACH) {
                    continue;
                }
                candidates.add(entity);
            }
        }

        Entity best = null;
        double bestScore = Double.MAX_VALUE;
        for (Entity entity : candidates) {
            double score = carriageLookScore(entity, eye, look, end);
            if (score < bestScore) {
                best = entity;
                bestScore = score;
            }
        }
        // A candidate set where every score is infinite leaves best null, because infinity is
        // never below Double.MAX_VALUE; the finite check guards the same case.
        if (best == null || !Double.isFinite(bestScore)) {
            return Optional.empty();
        }
        // With requireCore true, the chosen carriage gives an empty result when its contraption
        // has no Control Core, even if it is clearly looked at; no other candidate is tried.
        return bindingFromEntity(best, requireCore);
    }

    /**
     * Ranks a carriage by how directly the player looks at it: first by the ray hit
     * on its contraption blocks, then on its inflated bounding box, and finally by a
     * projected cone check. Lower is better; infinity means not looked at.
     */
    private static double carriageLookScore(Entity entity, Vec3 eye, Vec3 look, Vec3 end) {
        // Block hits return the squared distance from the eye to the entry point, so scores from
        // different carriages compare directly.
        double blockHit = contraptionBlockHitDistance(entity, eye, end);
        if (Double.isFinite(blockHit)) {
            return blockHit;
        }

        // The box pass uses the bounding box widened by 0.65. Its squared hit distance gets 0.05
        // added, so at an equal distance a block hit on another carriage ranks ahead of a box hit.
        AABB inflatedBox = entity.m_20191_().m_82400_(0.65D);
        Optional<Vec3> boxHit = inflatedBox.m_82371_(eye, end);
        if (boxHit.isPresent()) {
            return eye.m_82557_(boxHit.get()) + 0.05D;
        }

        // Fallback only uses the real projected point. It avoids selecting an entity
        // that merely sits close to the inflated front ray while the player is looking elsewhere.
        Vec3 center = inflatedBox.m_82399_();
        // Because look is unit length, along is the signed distance of the center along the view
        // direction.
        Vec3 toCenter = center.m_82546_(eye);
        double along = toCenter.m_82526_(look);
        // A center more than 1 block behind the eye, or more than 18 blocks ahead, cannot be
        // selected by the fallback.
        if (along < -1.0D || along > BIND_REACH + 2.0D) {
            return Double.POSITIVE_INFINITY;
        }
        double length = toCenter.m_82553_();
        // An eye practically at the box center gets a fixed small score instead of dividing by a
        // near-zero length.
        if (length < 1.0E-5D) {
            return 0.10D;
        }
        double dot = toCenter.m_82490_(1.0D / length).m_82526_(look);
        // Projects the center onto the ray, with along clamped to 0..16; side is the distance from
        // the center to that projected point.
        Vec3 projected = eye.m_82549_(look.m_82490_(Math.max(0.0D, Math.min(BIND_REACH, along))));
        double side = center.m_82554_(projected);
        // Outside the cone, or too far to the side, is rejected unless the eye is inside the
        // widened box.
        if (!inflatedBox.m_82390_(eye) && (dot < FALLBACK_CONE_DOT || side > FALLBACK_MAX_SIDE_DISTANCE)) {
            return Double.POSITIVE_INFINITY;
        }
        // Example: a center 10 blocks ahead and 2 blocks off the ray gives a dot of about 0.98,
        // side 2, and a score of 100 + 4 + 1 = 105; the added 1 puts a fallback pick behind a
        // direct block hit at the same distance.
        return Math.max(0.0D, along * along) + side * side + 1.0D;
    }

    /**
     * Converts each BlockPos key of the contraption's block map to world space with worldCore and
     * clips the eye-to-end segment against a 1.24-block cube there. Returns the smallest squared
     * entry distance, 0 when the eye is inside any cube, and infinity with no hits, no blocks or
     * any error. The cost grows with the contraption's block count.
     */
    private static double contraptionBlockHitDistance(Entity entity, Vec3 eye, Vec3 end) {
        try {
            Map<?, ?> blocks = contraptionBlocks(entity);
            if (blocks == null || blocks.isEmpty()) {
                return Double.POSITIVE_INFINITY;
            }
            double best = Double.POSITIVE_INFINITY;
            for (Object key : blocks.keySet()) {
                if (!(key instanceof BlockPos localPos)) {
                    continue;
                }
                // When toGlobalVector cannot be found, worldCore returns the entity's m_20182_()
                // for every block, so all cubes then sit on that single point.
                Vec3 center = worldCore(entity, localPos, true);
                AABB blockBox = new AABB(
                        center.f_82479_ - BLOCK_RAY_HALF_SIZE, center.f_82480_ - BLOCK_RAY_HALF_SIZE, center.f_82481_ - BLOCK_RAY_HALF_SIZE,
                        center.f_82479_ + BLOCK_RAY_HALF_SIZE, center.f_82480_ + BLOCK_RAY_HALF_SIZE, center.f_82481_ + BLOCK_RAY_HALF_SIZE);
                // The eye inside a cube is the best possible score; later blocks cannot lower it,
                // but the loop still runs to the end.
                if (blockBox.m_82390_(eye)) {
                    best = Math.min(best, 0.0D);
                    continue;
                }
                Optional<Vec3> hit = blockBox.m_82371_(eye, end);
                if (hit.isPresent()) {
                    best = Math.min(best, eye.m_82557_(hit.get()));
                }
            }
            return best;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Double.POSITIVE_INFINITY;
        }
    }

    public static Optional<ConvoyTrainBinding> findTrainByCoreNear(ServerLevel level,
                                                                   Vec3 expectedCore,
                                                                   double radius) {
        // Only carriages whose contraption holds a Control Core qualify, because requireCore is
        // true. The squared distance from that core's world position to expectedCore must be
        // within radius squared; the nearest wins, and ties keep the first found.
        if (!available() || level == null || expectedCore == null) {
            return Optional.empty();
        }
        double radiusSqr = radius * radius;
        ConvoyTrainBinding best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : level.m_8583_()) {
            if (!isCreateCarriage(entity)) {
                continue;
            }
            Optional<ConvoyTrainBinding> binding = bindingFromEntity(entity, true);
            if (binding.isEmpty()) {
                continue;
            }
            double distance = binding.get().worldCore().m_82557_(expectedCore);
            if (distance <= radiusSqr && distance < bestDistance) {
                best = binding.get();
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    public static Optional<ConvoyTrainBinding> findTrainByIdNear(ServerLevel level,
                                                                 UUID trainId,
                                                                 Vec3 expectedCore,
                                                                 double radius) {
        if (!available() || level == null || trainId == null || expectedCore == null) {
            return Optional.empty();
        }
        // Unlike findTrainByCoreNear, only carriages of trainId are considered, and a carriage
        // without a core can still bind through the block nearest expectedCore. Distance is
        // measured from whichever core position the binding ends up with.
        double radiusSqr = radius * radius;
        ConvoyTrainBinding best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : level.m_8583_()) {
            if (!belongsToTrain(entity, trainId)) {
                continue;
            }
            Optional<ConvoyTrainBinding> binding = bindingFromEntity(entity, true)
                    .or(() -> bindingFromExpectedCore(entity, expectedCore));
            if (binding.isEmpty()) {
                continue;
            }
            double distance = binding.get().worldCore().m_82557_(expectedCore);
            if (distance <= radiusSqr && distance < bestDistance) {
                best = binding.get();
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    /** Same as the five-argument form with no carriages excluded. */
    public static Optional<ConvoyTrainBinding> findAssembledTrainBinding(ServerLevel level,
                                                                         UUID trainId,
                                                                         Vec3 expectedCore,
                                                                         double radius) {
        // Set.of() excludes no carriage from the looser second pass.
        return findAssembledTrainBinding(level, trainId, expectedCore, radius, Set.of());
    }

    /**
     * Looks the train up by id first, then falls back to the nearest carriage not in
     * knownBefore whose train id is unreadable or matches, bound under trainId.
     */
    public static Optional<ConvoyTrainBinding> findAssembledTrainBinding(ServerLevel level,
                                                                         UUID trainId,
                                                                         Vec3 expectedCore,
                                                                         double radius,
                                                                         Set<UUID> knownBefore) {
        // The strict pass already returns empty for a null level, trainId or expectedCore, so the
        // checks below repeat before the looser scan reads them.
        Optional<ConvoyTrainBinding> strict = findTrainByIdNear(level, trainId, expectedCore, radius);
        if (strict.isPresent()) {
            return strict;
        }
        if (!available() || level == null || trainId == null || expectedCore == null) {
            return Optional.empty();
        }

        Set<UUID> excluded = knownBefore == null ? Set.of() : knownBefore;
        // The loose pass caps the radius at 32 blocks whatever is requested: a radius of 50 gives
        // 1024, not 2500.
        double radiusSqr = Math.min(radius * radius, 32.0D * 32.0D);
        Entity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Entity entity : level.m_8583_()) {
            if (!isCreateCarriage(entity) || excluded.contains(entity.m_20148_())) {
                continue;
            }
            // An unreadable train id lets the carriage through, because a carriage from a fresh
            // assembly may not yet report its id.
            UUID entityTrainId = trainUuidQuietly(entity);
            if (entityTrainId != null && !trainId.equals(entityTrainId)) {
                continue;
            }
            // Ranked by distance to the carriage's bounding box, not to any core, so the carriage
            // box nearest expectedCore wins.
            double distance = distanceToBoxSqr(entity.m_20191_(), expectedCore);
            if (distance <= radiusSqr && distance < nearestDistance) {
                nearest = entity;
                nearestDistance = distance;
            }
        }
        if (nearest == null) {
            return Optional.empty();
        }
        // bindingFromKnownTrain labels the result with trainId even when the carriage's own id
        // could not be read, and uses expectedCore when no core position can be computed.
        return bindingFromKnownTrain(nearest, trainId, expectedCore);
    }

    public static Optional<ConvoyTrainBinding> findFreshTrainBindingNear(ServerLevel level,
                                                                         Vec3 expectedCore,
                                                                         double radius,
                                                                         Set<UUID> knownBefore) {
        if (!available() || level == null || expectedCore == null) {
            return Optional.empty();
        }
        // Like the loose pass of findAssembledTrainBinding but with no train id filter: any
        // carriage not in knownBefore that yields a binding counts. bindingFromEntity is called
        // with requireCore false, so a readable train id is enough there.
        Set<UUID> excluded = knownBefore == null ? Set.of() : knownBefore;
        double radiusSqr = Math.min(radius * radius, 32.0D * 32.0D);
        ConvoyTrainBinding best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : level.m_8583_()) {
            if (!isCreateCarriage(entity) || excluded.contains(entity.m_20148_())) {
                continue;
            }
            Optional<ConvoyTrainBinding> binding = bindingFromEntity(entity, false)
                    .or(() -> bindingFromExpectedCore(entity, expectedCore));
            if (binding.isEmpty()) {
                continue;
            }
            // Ranking uses the carriage's box distance, not the binding's core position, and the
            // radius is capped at 32 blocks.
            double distance = distanceToBoxSqr(entity.m_20191_(), expectedCore);
            if (distance <= radiusSqr && distance < bestDistance) {
                best = binding.get();
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    /** Reads the id of the train currently present at the station block entity. */
    public static Optional<UUID> findPresentTrainIdAtStation(ServerLevel level, BlockPos stationPos) {
        if (!available() || level == null || stationPos == null) {
            return Optional.empty();
        }
        Object station = level.m_7702_(stationPos);
        // The station is recognised by the class name suffix, so no Create type is needed at
        // compile time; any other block entity gives an empty result.
        if (station == null || !station.getClass().getName().endsWith("StationBlockEntity")) {
            return Optional.empty();
        }
        try {
            // Chain getStation, getPresentTrain, id; a null at any link, including a missing
            // method, ends in an empty result.
            Object global = invokeNoArgs(station, "getStation");
            Object train = global == null ? null : invokeNoArgs(global, "getPresentTrain");
            Object id = train == null ? null : readField(train, "id");
            return id instanceof UUID trainId ? Optional.of(trainId) : Optional.empty();
        } catch (ReflectiveOperationException | RuntimeException error) {
            FenvanexZero.LOGGER.debug("Unable to read the train reserved at copied Create station {}", stationPos, error);
            return Optional.empty();
        }
    }

    /** Finds the carriage whose Control Core, or nearest block, is closest to the expected core. */
    public static Optional<ConvoyTrainBinding> findTrainNearExpectedCore(ServerLevel level,
                                                                         Vec3 expectedCore,
                                                                         double radius) {
        if (!available() || level == null || expectedCore == null) {
            return Optional.empty();
        }
        double radiusSqr = radius * radius;
        ConvoyTrainBinding best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : level.m_8583_()) {
            if (!isCreateCarriage(entity)) {
                continue;
            }
            // Differs from findTrainByIdNear only in skipping the train id filter, and from
            // findTrainByCoreNear only in the nearest-block fallback.
            Optional<ConvoyTrainBinding> binding = bindingFromEntity(entity, true)
                    .or(() -> bindingFromExpectedCore(entity, expectedCore));
            if (binding.isEmpty()) {
                continue;
            }
            double distance = binding.get().worldCore().m_82557_(expectedCore);
            if (distance <= radiusSqr && distance < bestDistance) {
                best = binding.get();
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    /** Reads the track position, direction and length of the station's assembly area. */
    public static Optional<StationAssemblyInfo> inspectStationAssembly(ServerLevel level, BlockPos stationPos) {
        if (!available() || level == null || stationPos == null) {
            return Optional.empty();
        }
        Object station = level.m_7702_(stationPos);
        if (station == null || !station.getClass().getName().endsWith("StationBlockEntity")) {
            return Optional.empty();
        }
        try {
            // refreshAssemblyInfo runs before the reads, so the edge position, direction and
            // length read below come after that refresh.
            invokeNoArgs(station, "refreshAssemblyInfo");
            Object edgePoint = readField(station, "edgePoint");
            // A null edgePoint makes invokeNoArgs return null, which fails the BlockPos pattern
            // below and gives an empty result.
            Object globalTrackPos = invokeNoArgs(edgePoint, "getGlobalPosition");
            Object direction = invokeNoArgs(station, "getAssemblyDirection");
            // A missing or non-numeric assemblyLength reads as 0 and is rejected, as is any length
            // of 0 or less.
            int length = intField(station, "assemblyLength", 0);
            if (!(globalTrackPos instanceof BlockPos trackPos)
                    || !(direction instanceof Direction facing)
                    || length <= 0) {
                return Optional.empty();
            }
            return Optional.of(new StationAssemblyInfo(trackPos.m_7949_(), facing, length));
        } catch (ReflectiveOperationException | RuntimeException error) {
            FenvanexZero.LOGGER.debug("Unable to inspect Create station assembly corridor", error);
            return Optional.empty();
        }
    }

    /**
     * Gives a copied station block entity a fresh edge point id and clears its track
     * binding, migration data and assembly info.
     */
    public static BridgeActionResult prepareCopiedStationBlockEntity(Object station) {
        if (!available()) {
            return BridgeActionResult.failure("Интеграция с Create недоступна");
        }
        if (station == null || !station.getClass().getName().endsWith("StationBlockEntity")) {
            return BridgeActionResult.failure("Данные блока станции Create недоступны");
        }
        // writeRequiredField throws on a missing field, so the whole call reports failure instead
        // of skipping it silently as writeField would. Writes are not rolled back, so fields set
        // before a failing write keep their new values.
        try {
            Object edgePoint = readField(station, "edgePoint");
            if (edgePoint == null) {
                return BridgeActionResult.failure("Механизм привязки станции Create к рельсам недоступен");
            }
            // A fresh random id means the copied edge point no longer carries the id it was copied
            // with.
            writeRequiredField(edgePoint, "id", UUID.randomUUID());
            // The inner field named edgePoint on the edge point object is cleared, as distinct
            // from the station's own edgePoint field read above.
            writeRequiredField(edgePoint, "edgePoint", null);
            writeRequiredField(edgePoint, "migrationData", null);
            writeRequiredField(station, "assemblyDirection", null);
            // Goes through the int branch of writeRequiredField, which calls setInt.
            writeRequiredField(station, "assemblyLength", 0);
            return BridgeActionResult.ok("Идентификатор станции Create обновлён");
        } catch (ReflectiveOperationException | RuntimeException error) {
            FenvanexZero.LOGGER.warn("Unable to prepare copied Create station block entity", error);
            // The failure message is the exception message, or the exception's simple class name
            // when the message is null.
            return BridgeActionResult.failure(error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage());
        }
    }

    public static BridgeActionResult prepareCopiedStation(ServerLevel level, BlockPos stationPos) {
        if (!available()) {
            return BridgeActionResult.failure("Интеграция с Create недоступна");
        }
        if (level == null || stationPos == null) {
            return BridgeActionResult.failure("Позиция станции недоступна");
        }
        Object station = level.m_7702_(stationPos);
        if (station == null || !station.getClass().getName().endsWith("StationBlockEntity")) {
            return BridgeActionResult.failure("Станция Create не найдена в " + stationPos.m_123344_());
        }
        // Marks the station changed and sends a block update to clients.
        try {
            // setChanged is skipped without error when the method is not found, since invokeNoArgs
            // then returns null.
            invokeNoArgs(station, "setChanged");
            BlockState state = level.m_8055_(stationPos);
            // The old and new block state are the same object, so the update carries no state
            // change; the flag value 2 is passed as given.
            level.m_7260_(stationPos, state, state, 2);
            return BridgeActionResult.ok("Станция Create активирована");
        } catch (ReflectiveOperationException | RuntimeException error) {
            FenvanexZero.LOGGER.warn("Unable to wake copied Create station at {}", stationPos, error);
            return BridgeActionResult.failure(error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage());
        }
    }

    public static TrainAssemblyResult assembleStation(ServerLevel level, BlockPos stationPos) {
        if (!available()) {
            return TrainAssemblyResult.failure("Интеграция с Create недоступна");
        }
        if (level == null || stationPos == null) {
            return TrainAssemblyResult.failure("Позиция станции недоступна");
        }

        Object station = level.m_7702_(stationPos);
        if (station == null || !station.getClass().getName().endsWith("StationBlockEntity")) {
            return TrainAssemblyResult.failure("Станция Create не найдена в " + stationPos.m_123344_());
        }

        try {
            // A station that already has a present train returns that train's id as success, and
            // no new assembly is attempted.
            Object existingGlobal = invokeNoArgs(station, "getStation");
            Object existingTrain = existingGlobal == null ? null : invokeNoArgs(existingGlobal, "getPresentTrain");
            Object existingId = existingTrain == null ? null : readField(existingTrain, "id");
            if (existingId instanceof UUID existingTrainId) {
                return TrainAssemblyResult.ok("Поезд Create уже зарегистрирован станцией", existingTrainId);
            }

            // Entering assembly mode is optional: when no one-argument enterAssemblyMode exists,
            // the steps go straight to the refresh and assembly.
            Method enterAssembly = findMethod(station.getClass(), "enterAssemblyMode", 1);
            if (enterAssembly != null) {
                enterAssembly.setAccessible(true);
                // Wrapping null in an Object array makes it the single argument, rather than a
                // null argument array.
                Object entered = enterAssembly.invoke(station, new Object[] { null });
                Object assembling = invokeNoArgs(station, "isAssembling");
                // Failure is reported only when the call returned Boolean false and isAssembling
                // is not true. A void or non-boolean return, or a station already assembling,
                // carries on.
                if (entered instanceof Boolean value && !value && !Boolean.TRUE.equals(assembling)) {
                    return TrainAssemblyResult.failure("Станция Create не смогла перейти в режим сборки");
                }
            }

            invokeNoArgs(station, "refreshAssemblyInfo");

            Method assemble = findMethod(station.getClass(), "assemble", 1);
            if (assemble == null) {
                return TrainAssemblyResult.failure("Метод сборки поезда Create недоступен");
            }
            assemble.setAccessible(true);
            // The UUID passed here is generated locally; the train's actual id is read back from
            // the present train afterwards instead of being taken to be this value.
            assemble.invoke(station, UUID.randomUUID());

            Object global = invokeNoArgs(station, "getStation");
            Object train = global == null ? null : invokeNoArgs(global, "getPresentTrain");
            if (train == null) {
                // With no present train after assembly, the reason comes from the station's
                // lastException; an empty reason selects the generic message.
                String reason = stationAssemblyFailure(station);
                return TrainAssemblyResult.failure(reason.isBlank()
                        ? "Create не создал поезд из сохранённой конструкции"
                        : "Create отклонил сборку: " + reason);
            }

            // A train without a UUID id is reported as failure even though Create built a train.
            Object idValue = readField(train, "id");
            if (!(idValue instanceof UUID trainId)) {
                return TrainAssemblyResult.failure("Create создал поезд, но не сообщил его идентификатор");
            }
            // exitAssemblyMode is called only on this success path, after the id is confirmed.
            invokeNoArgs(station, "exitAssemblyMode");
            return TrainAssemblyResult.ok("Поезд Create собран", trainId);
        } catch (ReflectiveOperationException | RuntimeException error) {
            FenvanexZero.LOGGER.warn("Unable to assemble Convoy train at station {}", stationPos, error);
            return TrainAssemblyResult.failure(error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage());
        }
    }

    /**
     * Prefers the text of the exception's "component" field, then the exception's toString.
     * Returns an empty string when nothing is recorded or a reflective error occurs, which
     * assembleStation treats as no known reason.
     */
    private static String stationAssemblyFailure(Object station) {
        try {
            Object exception = readField(station, "lastException");
            if (exception == null) {
                return "";
            }
            Object component = readField(exception, "component");
            if (component instanceof net.minecraft.network.chat.Component text) {
                return text.getString();
            }
            return exception.toString();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    /** Spawns a Create super glue entity covering the box and returns its UUID. */
    public static Optional<UUID> spawnSuperGlue(ServerLevel level, AABB box) {
        if (!available() || level == null || box == null) {
            return Optional.empty();
        }
        try {
            // Initialisation is requested here, unlike in available(), because an instance is
            // constructed.
            Class<?> glueType = Class.forName("com.simibubi.create.content.contraptions.glue.SuperGlueEntity", true,
                    CreateTrainBridge.class.getClassLoader());
            Object created = null;
            // Takes the first two-argument constructor whose first parameter accepts this level's
            // class and whose second is AABB or a subtype; getDeclaredConstructors has no fixed
            // order, so with several matches the pick is not defined.
            for (Constructor<?> constructor : glueType.getDeclaredConstructors()) {
                if (constructor.getParameterCount() != 2) {
                    continue;
                }
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters[0].isAssignableFrom(level.getClass()) && AABB.class.isAssignableFrom(parameters[1])) {
                    constructor.setAccessible(true);
                    created = constructor.newInstance(level, box);
                    break;
                }
            }
            if (!(created instanceof Entity glue)) {
                return Optional.empty();
            }
            // If the level does not accept the entity, the result is empty even though the glue
            // object was built.
            return level.m_7967_(glue) ? Optional.of(glue.m_20148_()) : Optional.empty();
        } catch (ReflectiveOperationException | RuntimeException error) {
            FenvanexZero.LOGGER.warn("Unable to restore Create super glue for Convoy", error);
            return Optional.empty();
        }
    }

    /**
     * Stops and invalidates the train in Create's railway registry and discards its
     * loaded carriages in every level.
     */
    public static boolean removeTrain(MinecraftServer server, UUID trainId) {
        if (!available() || server == null || trainId == null) {
            return false;
        }
        // changed is true if any of the three phases did something: registry invalidation,
        // carriage discard, or key removal.
        boolean changed = false;
        Object railways = null;
        Object train = null;
        try {
            Class<?> createClass = Class.forName("com.simibubi.create.Create", false,
                    CreateTrainBridge.class.getClassLoader());
            Field railwaysField = createClass.getDeclaredField("RAILWAYS");
            railwaysField.setAccessible(true);
            railways = railwaysField.get(null);
            Object trains = readField(railways, "trains");
            if (trains instanceof Map<?, ?> map) {
                train = map.get(trainId);
            }
            // The train is stopped and flagged invalid rather than removed from the map, then
            // markTracksDirty is called on the registry.
            if (train != null) {
                pauseCreateAutomation(train);
                writeField(train, "targetSpeed", 0.0D);
                writeField(train, "speed", 0.0D);
                writeField(train, "manualTick", true);
                writeField(train, "invalid", true);
                invokeNoArgs(railways, "markTracksDirty");
                changed = true;
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            FenvanexZero.LOGGER.debug("Unable to invalidate Convoy train in Create railway registry", error);
        }

        // Carriage discard runs in every level even when the registry step failed or was skipped.
        for (ServerLevel level : server.m_129785_()) {
            // Carriages are collected first and discarded afterwards, so each level's entity
            // iteration is not changed while it runs.
            List<Entity> entities = new ArrayList<>();
            for (Entity entity : level.m_8583_()) {
                if (belongsToTrain(entity, trainId)) {
                    entities.add(entity);
                }
            }
            for (Entity entity : entities) {
                entity.m_146870_();
                changed = true;
            }
        }

        // Train object not found: ask the registry to remove the key for this UUID.
        if (train == null && railways != null) {
            try {
                // The return value of removeTrain is ignored, so changed becomes true whenever the
                // method exists and does not throw, even if the key was absent.
                Method removeTrain = findMethod(railways.getClass(), "removeTrain", 1);
                if (removeTrain != null) {
                    removeTrain.setAccessible(true);
                    removeTrain.invoke(railways, trainId);
                    invokeNoArgs(railways, "markTracksDirty");
                    changed = true;
                }
            } catch (ReflectiveOperationException | RuntimeException error) {
                FenvanexZero.LOGGER.debug("Unable to remove Convoy train from Create railway registry", error);
            }
        }
        return changed;
    }

    public static ConvoyTrainTelemetry inspect(MinecraftServer server, ConvoyState state) {
        if (!available()) {
            return ConvoyTrainTelemetry.missing("Интеграция с Create недоступна");
        }
        // A null state is handled here and reported as having no stored train UUID.
        UUID trainId = state == null ? null : state.trainUuid().orElse(null);
        if (trainId == null) {
            return ConvoyTrainTelemetry.missing("No train UUID stored");
        }
        // findLoadedCarriage tries the stored carriage entity UUID first, then any carriage of the
        // train with a matching index.
        Entity carriage = findLoadedCarriage(server, trainId,
                state.carriageEntityUuid().orElse(null), state.carriageIndex());
        // When the carriage is not loaded, stored dimension, object center, speed, name and entity
        // id are reported, with the second flag false; the loaded branches pass true.
        if (carriage == null) {
            return new ConvoyTrainTelemetry(true, false, state.objectDimension(),
                    objectCenter(state), state.actualSpeed(), state.trainName(),
                    state.carriageEntityId(), "Train carriage is not loaded");
        }
        try {
            Object train = trainObject(carriage);
            if (train == null) {
                throw new ReflectiveOperationException("Create carriage has no train object");
            }
            // Core position comes from the stored local position, or the carriage's m_20182_()
            // when coreLocated is false.
            Vec3 core = worldCore(carriage, state.coreLocalPos(), state.coreLocated());
            // The stored actualSpeed is used when the train's speed field cannot be read.
            double speed = numberField(train, "speed", state.actualSpeed());
            String name = trainName(train, state.trainName());
            return new ConvoyTrainTelemetry(true, true, carriage.m_9236_().m_46472_().m_135782_().toString(),
                    core, speed, name, carriage.m_20148_().toString(), "ok");
        } catch (ReflectiveOperationException | RuntimeException error) {
            // On error the report keeps the loaded flags but uses the carriage's m_20182_() and
            // the stored speed and name, with the error text as status.
            return new ConvoyTrainTelemetry(true, true, carriage.m_9236_().m_46472_().m_135782_().toString(),
                    carriage.m_20182_(), state.actualSpeed(), state.trainName(),
                    carriage.m_20148_().toString(),
                    error.getMessage() == null ? error.toString() : error.getMessage());
        }
    }

    /**
     * Loads the expected chunk, takes the bound train out of any station or stall
     * and sets it moving toward the requested speed again.
     */
    public static ConvoyTrainTelemetry recoverMotion(MinecraftServer server, ConvoyState state) {
        if (!available()) {
            return ConvoyTrainTelemetry.missing("Интеграция с Create недоступна");
        }
        UUID trainId = state == null ? null : state.trainUuid().orElse(null);
        if (trainId == null) {
            return ConvoyTrainTelemetry.missing("No train UUID stored");
        }
        // Chunk loading is attempted first, so the carriage search below can find a carriage in
        // that chunk.
        wakeExpectedTrainChunk(server, state);
        Entity carriage = findLoadedCarriage(server, trainId,
                state.carriageEntityUuid().orElse(null), state.carriageIndex());
        if (carriage == null) {
            // With no carriage, the result comes from inspect, which repeats the search and
            // reports the carriage as not loaded.
            return inspect(server, state);
        }
        try {
            Object train = trainObject(carriage);
            if (train == null) {
                throw new ReflectiveOperationException("Create carriage has no train object");
            }
            pauseCreateAutomation(train);
            // cancelStall and leaveStation are each skipped without error when Create does not
            // have them.
            invokeNoArgs(train, "cancelStall");
            invokeNoArgs(train, "leaveStation");
            // Target is direction times effective speed; a direction of -1 with speed 0.2 gives
            // -0.2.
            double target = state.driveCommand().direction() * state.effectiveRequestedSpeed();
            writeField(train, "targetSpeed", target);
            writeField(train, "throttle", 1.0D);
            writeField(train, "manualTick", true);
            if (state.driveCommand() == ConvoyDriveCommand.STOP) {
                writeField(train, "speed", 0.0D);
            } else {
                double current = numberField(train, "speed", 0.0D);
                // Below 0.02 in either direction the train counts as standing.
                if (Math.abs(current) < 0.02D) {
                    // Give a standing train a small initial speed in the target direction.
                    double kick = Math.copySign(Math.min(Math.abs(target), ConvoyReliabilityBridgeRules.RECOVERY_SEED_SPEED), target);
                    // The kick has the sign of target and a magnitude of at most
                    // RECOVERY_SEED_SPEED; a target of zero gives a kick of zero.
                    writeField(train, "speed", kick);
                }
                // Whether approachTargetSpeed exists is not checked here; a missing method leaves
                // the kicked speed as it is.
                invokeOneArg(train, "approachTargetSpeed", 1.0F);
            }
            // The returned telemetry comes from inspect, which finds the carriage again and
            // rereads speed and core.
            return inspect(server, state);
        } catch (ReflectiveOperationException | RuntimeException error) {
            FenvanexZero.LOGGER.warn("Convoy Create bridge could not recover train {}: {}", state.trainId(), error.toString());
            return new ConvoyTrainTelemetry(true, true,
                    carriage.m_9236_().m_46472_().m_135782_().toString(), carriage.m_20182_(),
                    state.actualSpeed(), state.trainName(), carriage.m_20148_().toString(),
                    error.getMessage() == null ? error.toString() : error.getMessage());
        }
    }

    public static ConvoyTrainTelemetry apply(MinecraftServer server, ConvoyState state) {
        if (!available()) {
            return ConvoyTrainTelemetry.missing("Интеграция с Create недоступна");
        }
        // Unlike inspect, state is dereferenced without a null check.
        UUID trainId = state.trainUuid().orElse(null);
        if (trainId == null) {
            return ConvoyTrainTelemetry.missing("No train UUID stored");
        }
        Entity carriage = findLoadedCarriage(server, trainId,
                state.carriageEntityUuid().orElse(null), state.carriageIndex());
        if (carriage == null) {
            return new ConvoyTrainTelemetry(true, false, state.objectDimension(),
                    objectCenter(state), state.actualSpeed(), state.trainName(),
                    state.carriageEntityId(), "Train carriage is not loaded");
        }
        try {
            Object train = trainObject(carriage);
            if (train == null) {
                throw new ReflectiveOperationException("Create carriage has no train object");
            }
            pauseCreateAutomation(train);
            double target = state.driveCommand().direction() * state.effectiveRequestedSpeed();
            // The previous speed is read before any write, so the manual stepping fallback starts
            // from the speed Create last had.
            double previous = numberField(train, "speed", 0.0D);
            writeField(train, "targetSpeed", target);
            writeField(train, "throttle", 1.0D);
            writeField(train, "manualTick", true);
            double speed;
            // STOP zeroes the speed at once and does not call cancelStall or leaveStation.
            if (state.driveCommand() == ConvoyDriveCommand.STOP) {
                writeField(train, "speed", 0.0D);
                speed = 0.0D;
            } else {
                // Let Create accelerate the train; step the speed manually when
                // approachTargetSpeed is not available.
                invokeNoArgs(train, "cancelStall");
                invokeNoArgs(train, "leaveStation");
                // invokeOneArg returns false only when the train is null or has no one-argument
                // approachTargetSpeed; in that case approach() moves the speed manually.
                boolean invoked = invokeOneArg(train, "approachTargetSpeed", 1.0F);
                if (!invoked) {
                    // Example: previous 0.1 and target -0.2 give 0.065, so a reversal takes
                    // several calls and passes through zero.
                    double next = approach(previous, target, SPEED_STEP);
                    writeField(train, "speed", next);
                }
                // The reported speed is reread after the changes, falling back to previous when it
                // cannot be read.
                speed = numberField(train, "speed", previous);
            }
            Vec3 core = worldCore(carriage, state.coreLocalPos(), state.coreLocated());
            String name = trainName(train, state.trainName());
            return new ConvoyTrainTelemetry(true, true,
                    carriage.m_9236_().m_46472_().m_135782_().toString(), core, speed, name,
                    carriage.m_20148_().toString(), "ok");
        } catch (ReflectiveOperationException | RuntimeException error) {
            FenvanexZero.LOGGER.warn("Convoy Create bridge could not update train {}: {}", state.trainId(), error.toString());
            return new ConvoyTrainTelemetry(true, true,
                    carriage.m_9236_().m_46472_().m_135782_().toString(), carriage.m_20182_(),
                    state.actualSpeed(), state.trainName(), carriage.m_20148_().toString(),
                    error.getMessage());
        }
    }

    /**
     * True when the point is horizontally within horizontalRadius and vertically
     * within verticalTolerance of a loaded carriage of the bound train. When no such
     * carriage is loaded, the saved object center is used instead.
     *
     * @param horizontalRadius horizontal distance allowed from a carriage's box
     * @param verticalTolerance vertical distance allowed from a carriage's box
     */
    public static boolean isWithinControlZone(MinecraftServer server, ConvoyState state, Vec3 point,
                                              double horizontalRadius, double verticalTolerance) {
        // No available() check here; without Create, belongsToTrain matches no entity, so the
        // saved-center fallback decides.
        if (server == null || state == null || point == null || !state.hasTrainBinding()) {
            return false;
        }
        UUID trainId = state.trainUuid().orElse(null);
        if (trainId == null) {
            return false;
        }
        double radiusSqr = horizontalRadius * horizontalRadius;
        boolean sawCarriage = false;
        for (ServerLevel level : server.m_129785_()) {
            // Only levels whose dimension id string equals the stored objectDimension are
            // searched.
            if (!level.m_46472_().m_135782_().toString().equals(state.objectDimension())) {
                continue;
            }
            for (Entity entity : level.m_8583_()) {
                if (!belongsToTrain(entity, trainId)) {
                    continue;
                }
                sawCarriage = true;
                // Each box is widened by 0.25 on every side before measuring.
                AABB box = entity.m_20191_().m_82400_(0.25D);
                // Per-axis gap is 0 inside the box's range, otherwise the distance to the nearer
                // face; a box spanning x 10..20 with a point at x 23 gives dx 3.
                double dx = Math.max(Math.max(box.f_82288_ - point.f_82479_, 0.0D), point.f_82479_ - box.f_82291_);
                double dz = Math.max(Math.max(box.f_82290_ - point.f_82481_, 0.0D), point.f_82481_ - box.f_82293_);
                // Horizontal distance is Euclidean in X and Z only; height is checked separately
                // against verticalTolerance.
                if (dx * dx + dz * dz > radiusSqr) {
                    continue;
                }
                double dy = Math.max(Math.max(box.f_82289_ - point.f_82480_, 0.0D), point.f_82480_ - box.f_82292_);
                if (dy <= verticalTolerance) {
                    return true;
                }
            }
        }
        // If some carriage of the train is loaded but none is close enough, the answer is false
        // and the saved center is not consulted.
        if (sawCarriage) {
            return false;
        }
        // No carriage loaded: measure against the saved object center.
        Vec3 fallback = objectCenter(state);
        double dx = point.f_82479_ - fallback.f_82479_;
        double dz = point.f_82481_ - fallback.f_82481_;
        // The fallback measures to a single point, not a box, so it is stricter than the carriage
        // check by the carriage's size.
        return dx * dx + dz * dz <= radiusSqr
                && Math.abs(point.f_82480_ - fallback.f_82480_) <= verticalTolerance;
    }

    /** Pauses Create's automation for the bound train and brings it to a standstill. */
    public static void stop(MinecraftServer server, ConvoyState state) {
        if (state == null || !state.hasTrainBinding() || !available()) {
            return;
        }
        // findLoadedCarriage returns null for a null server or train id, so those cases end
        // silently here, as does a carriage that is not loaded.
        Entity carriage = findLoadedCarriage(server,
                state.trainUuid().orElse(null), state.carriageEntityUuid().orElse(null), state.carriageIndex());
        if (carriage == null) {
            return;
        }
        try {
            Object train = trainObject(carriage);
            if (train == null) {
                return;
            }
            pauseCreateAutomation(train);
            writeField(train, "targetSpeed", 0.0D);
            writeField(train, "speed", 0.0D);
            writeField(train, "manualTick", true);
        } catch (ReflectiveOperationException | RuntimeException error) {
            FenvanexZero.LOGGER.debug("Could not stop bound Create train during Convoy cleanup", error);
        }
    }

    private static Optional<ConvoyTrainBinding> bindingFromKnownTrain(Entity entity,
                                                                     UUID authoritativeTrainId,
                                                                     Vec3 expectedCore) {
        // Each lookup below is caught on its own, so a failure in the train, core, world position
        // or name degrades to a default instead of dropping the binding. With non-null inputs a
        // binding is always returned.
        if (entity == null || authoritativeTrainId == null || expectedCore == null) {
            return Optional.empty();
        }
        Object train = null;
        try {
            train = trainObject(entity);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        CoreLookup core = CoreLookup.missing();
        try {
            core = findControlCore(entity);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        // expectedCore stands in as the world core when no Control Core is found or its position
        // cannot be computed.
        Vec3 worldCore = expectedCore;
        if (core.found()) {
            try {
                worldCore = worldCore(entity, core.localPos(), true);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                worldCore = expectedCore;
            }
        }
        // A missing or unreadable carriageIndex reads as -1.
        int carriageIndex = intField(entity, "carriageIndex", -1);
        String name = "";
        if (train != null) {
            try {
                name = trainName(train, "");
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        // The binding's train id is always authoritativeTrainId, never the id read from the
        // carriage.
        return Optional.of(new ConvoyTrainBinding(authoritativeTrainId, entity.m_20148_(),
                entity.m_9236_().m_46472_().m_135782_().toString(), carriageIndex, name,
                core.found() ? core.localPos() : BlockPos.f_121853_,
                worldCore, core.found()));
    }

    /**
     * Returns null on any reflective or runtime error; the loose searches treat null as an unknown
     * id and let the carriage through.
     */
    private static UUID trainUuidQuietly(Entity entity) {
        try {
            return trainUuid(entity);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Squared distance from the point to the nearest point of the box, 0 inside it. A box spanning
     * 0..2 on every axis and the point (5,1,-1) give gaps of 3, 0 and 1, so the result is 10.
     */
    private static double distanceToBoxSqr(AABB box, Vec3 point) {
        double dx = Math.max(Math.max(box.f_82288_ - point.f_82479_, 0.0D), point.f_82479_ - box.f_82291_);
        double dy = Math.max(Math.max(box.f_82289_ - point.f_82480_, 0.0D), point.f_82480_ - box.f_82292_);
        double dz = Math.max(Math.max(box.f_82290_ - point.f_82481_, 0.0D), point.f_82481_ - box.f_82293_);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Needs a readable train id. Without a core, an empty result comes only when requireCore is
     * true; otherwise the world core is the entity's m_20182_() and the local position is the
     * placeholder from CoreLookup.missing(). Errors are logged at warn level and give an empty
     * result.
     */
    private static Optional<ConvoyTrainBinding> bindingFromEntity(Entity entity, boolean requireCore) {
        try {
            UUID trainId = trainUuid(entity);
            if (trainId == null) {
                return Optional.empty();
            }
            Object train = trainObject(entity);
            CoreLookup core = findControlCore(entity);
            if (requireCore && !core.found()) {
                return Optional.empty();
            }
            Vec3 worldCore = core.found()
                    ? worldCore(entity, core.localPos(), true)
                    : entity.m_20182_();
            int carriageIndex = intField(entity, "carriageIndex", -1);
            String name = train == null ? "" : trainName(train, "");
            return Optional.of(new ConvoyTrainBinding(trainId, entity.m_20148_(),
                    entity.m_9236_().m_46472_().m_135782_().toString(), carriageIndex, name,
                    core.localPos(), worldCore, core.found()));
        } catch (ReflectiveOperationException | RuntimeException error) {
            FenvanexZero.LOGGER.warn("Could not inspect Create carriage for Convoy binding", error);
            return Optional.empty();
        }
    }

    /**
     * Binds to the contraption block whose world position is nearest the expected
     * core, treating that block as the Control Core.
     */
    private static Optional<ConvoyTrainBinding> bindingFromExpectedCore(Entity entity, Vec3 expectedCore) {
        try {
            UUID trainId = trainUuid(entity);
            if (trainId == null) {
                return Optional.empty();
            }
            Map<?, ?> blocks = contraptionBlocks(entity);
            if (blocks == null || blocks.isEmpty()) {
                return Optional.empty();
            }
            BlockPos nearestLocal = null;
            Vec3 nearestWorld = null;
            double nearestDistance = Double.MAX_VALUE;
            for (Object key : blocks.keySet()) {
                if (!(key instanceof BlockPos local)) {
                    continue;
                }
                Vec3 world = worldCore(entity, local, true);
                // Squared distance from each block's world position to expectedCore; the first of
                // equal distances is kept.
                double distance = world.m_82557_(expectedCore);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestLocal = local.m_7949_();
                    nearestWorld = world;
                }
            }
            // nearestDistance is squared, so against BIND_REACH of 16 this accepts a nearest block
            // up to 4 blocks from expectedCore.
            if (nearestLocal == null || nearestWorld == null || nearestDistance > BIND_REACH) {
                return Optional.empty();
            }
            Object train = trainObject(entity);
            int carriageIndex = intField(entity, "carriageIndex", -1);
            String name = train == null ? "" : trainName(train, "");
            return Optional.of(new ConvoyTrainBinding(trainId, entity.m_20148_(),
                    entity.m_9236_().m_46472_().m_135782_().toString(), carriageIndex, name,
                    nearestLocal, nearestWorld, true));
        } catch (ReflectiveOperationException | RuntimeException error) {
            FenvanexZero.LOGGER.debug("Could not resolve copied Convoy Control Core by coordinates", error);
            return Optional.empty();
        }
    }

    private static void wakeExpectedTrainChunk(MinecraftServer server, ConvoyState state) {
        // Does nothing without a server, state or stored object. Only the first level whose
        // dimension id matches is used; the chunk holding the object center is requested there.
        if (server == null || state == null || !state.hasObject()) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            if (!level.m_46472_().m_135782_().toString().equals(state.objectDimension())) {
                continue;
            }
            Vec3 center = objectCenter(state);
            level.m_46745_(BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_));
            return;
        }
    }

    private static Entity findLoadedCarriage(MinecraftServer server, UUID trainId,
                                             UUID preferredEntityId, int carriageIndex) {
        if (server == null || trainId == null) {
            return null;
        }
        // The direct lookup by entity UUID in each level comes first and avoids a full entity scan
        // when it succeeds.
        if (preferredEntityId != null) {
            for (ServerLevel level : server.m_129785_()) {
                Entity candidate = level.m_8791_(preferredEntityId);
                if (candidate != null && belongsToTrain(candidate, trainId)
                        && matchesCarriageIndex(candidate, carriageIndex)) {
                    return candidate;
                }
            }
        }
        // Full scan fallback: the first carriage of the train with a matching index, in level and
        // entity iteration order, is returned.
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (belongsToTrain(entity, trainId)
                        && matchesCarriageIndex(entity, carriageIndex)) {
                    return entity;
                }
            }
        }
        return null;
    }

    private static boolean matchesCarriageIndex(Entity entity, int expectedIndex) {
        // A negative expected index matches any carriage. Otherwise an unreadable index reads as
        // -1 and never matches.
        return expectedIndex < 0 || intField(entity, "carriageIndex", -1) == expectedIndex;
    }

    private static boolean isCreateCarriage(Entity entity) {
        if (entity == null) {
            return false;
        }
        // A class name ending in CarriageContraptionEntity is enough. Otherwise the entity type
        // must be registered under the "create" namespace with "carriage" somewhere in its path.
        String className = entity.getClass().getName();
        if (className.endsWith("CarriageContraptionEntity")) {
            return true;
        }
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id != null && "create".equals(id.m_135827_()) && id.m_135815_().contains("carriage");
    }

    public static boolean belongsToTrain(Entity entity, UUID trainId) {
        if (entity == null || trainId == null || !isCreateCarriage(entity)) {
            return false;
        }
        // Only ReflectiveOperationException is caught here; runtime errors from trainUuid reach
        // the caller.
        try {
            return trainId.equals(trainUuid(entity));
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static UUID trainUuid(Entity entity) throws ReflectiveOperationException {
        // A trainId field on the entity is preferred; otherwise the id comes from entity,
        // getCarriage(), train, id. Anything that is not a UUID gives null.
        Object direct = readField(entity, "trainId");
        if (direct instanceof UUID id) {
            return id;
        }
        Object train = trainObject(entity);
        Object id = train == null ? null : readField(train, "id");
        return id instanceof UUID trainId ? trainId : null;
    }

    private static Object trainObject(Entity entity) throws ReflectiveOperationException {
        // Returns null when getCarriage is missing or returns null, as well as when the train
        // field is absent.
        Object carriage = invokeNoArgs(entity, "getCarriage");
        if (carriage == null) {
            return null;
        }
        return readField(carriage, "train");
    }

    /**
     * Returns the first entry, in the map's iteration order, whose block state is a Control Core;
     * with several cores, which one is found depends on that order. A missing block map gives the
     * same result as a map without a core.
     */
    private static CoreLookup findControlCore(Entity entity) throws ReflectiveOperationException {
        Map<?, ?> blocks = contraptionBlocks(entity);
        if (blocks == null) {
            return CoreLookup.missing();
        }
        for (Map.Entry<?, ?> entry : blocks.entrySet()) {
            if (!(entry.getKey() instanceof BlockPos pos)) {
                continue;
            }
            BlockState state = structureState(entry.getValue());
            if (isControlCoreState(state)) {
                return new CoreLookup(true, pos.m_7949_());
            }
        }
        return CoreLookup.missing();
    }

    private static boolean isControlCoreState(BlockState state) {
        if (state == null) {
            return false;
        }
        // Matches the registered block object, or any block registered under the namespace and
        // path below.
        if (state.m_60713_(FenvanexZeroBlocks.CONVOY_CONTROL_CORE.get())) {
            return true;
        }
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return id != null && "lozariszero".equals(id.m_135827_())
                && "convoy_control_core".equals(id.m_135815_());
    }

    private static Map<?, ?> contraptionBlocks(Entity entity) throws ReflectiveOperationException {
        // Tries a getContraption() method, then a "contraption" field; for the block map, a
        // getBlocks() method, then a "blocks" field. Any value that is not a Map gives null.
        Object contraption = invokeNoArgs(entity, "getContraption");
        if (contraption == null) {
            contraption = readField(entity, "contraption");
        }
        if (contraption == null) {
            return null;
        }
        Object blocks = invokeNoArgs(contraption, "getBlocks");
        if (blocks instanceof Map<?, ?> map) {
            return map;
        }
        Object field = readField(contraption, "blocks");
        return field instanceof Map<?, ?> map ? map : null;
    }

    private static BlockState structureState(Object info) throws ReflectiveOperationException {
        if (info == null) {
            return null;
        }
        // Tries a no-argument state() method first, then a "state" field, and keeps only a
        // BlockState.
        Object value = invokeNoArgs(info, "state");
        if (!(value instanceof BlockState)) {
            value = readField(info, "state");
        }
        return value instanceof BlockState state ? state : null;
    }

    /**
     * With located false, or when no two-argument toGlobalVector exists or it returns something
     * else, the result is the entity's m_20182_(). Otherwise the local position goes through
     * Vec3.m_82512_ and is passed with 1.0F as the second argument.
     */
    private static Vec3 worldCore(Entity entity, BlockPos localCore, boolean located) throws ReflectiveOperationException {
        if (!located) {
            return entity.m_20182_();
        }
        Method method = findMethod(entity.getClass(), "toGlobalVector", 2);
        if (method != null) {
            method.setAccessible(true);
            Object value = method.invoke(entity, Vec3.m_82512_(localCore), 1.0F);
            if (value instanceof Vec3 vec) {
                return vec;
            }
        }
        return entity.m_20182_();
    }

    private static void pauseCreateAutomation(Object train) throws ReflectiveOperationException {
        // A missing navigation field makes invokeNoArgs a no-op; a missing runtime leaves
        // automation running.
        Object navigation = readField(train, "navigation");
        invokeNoArgs(navigation, "cancelNavigation");
        Object runtime = readField(train, "runtime");
        if (runtime != null) {
            writeField(runtime, "paused", true);
        }
    }

    private static String trainName(Object train, String fallback) throws ReflectiveOperationException {
        // Only a Component name is used; any other value, or none, gives the fallback, and a null
        // fallback becomes "".
        Object name = readField(train, "name");
        if (name instanceof Component component) {
            return component.getString();
        }
        return fallback == null ? "" : fallback;
    }

    private static Vec3 objectCenter(ConvoyState state) {
        // Adds 0.5 on each axis to reach the middle of the stored block; (10,64,-3) becomes
        // (10.5,64.5,-2.5).
        return new Vec3(state.objectX() + 0.5D, state.objectY() + 0.5D, state.objectZ() + 0.5D);
    }

    /**
     * Moves value toward target by at most maxStep without overshooting: 0.1 toward 0.12 with step
     * 0.035 lands exactly on 0.12.
     */
    private static double approach(double value, double target, double maxStep) {
        if (value < target) {
            return Math.min(target, value + maxStep);
        }
        if (value > target) {
            return Math.max(target, value - maxStep);
        }
        return target;
    }

    /**
     * A missing field, or a value that is not a Number, gives fallback; runtime errors from the
     * field read are not caught here.
     */
    private static double numberField(Object owner, String name, double fallback) {
        try {
            Object value = readField(owner, name);
            return value instanceof Number number ? number.doubleValue() : fallback;
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }

    /**
     * Same as numberField, but intValue truncates fractional values.
     */
    private static int intField(Object owner, String name, int fallback) {
        try {
            Object value = readField(owner, name);
            return value instanceof Number number ? number.intValue() : fallback;
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }

    /**
     * A null owner or a missing method returns null, which callers cannot tell apart from a method
     * that returns null. An exception thrown by the method arrives wrapped in
     * InvocationTargetException, a ReflectiveOperationException.
     */
    private static Object invokeNoArgs(Object owner, String name) throws ReflectiveOperationException {
        if (owner == null) {
            return null;
        }
        Method method = findMethod(owner.getClass(), name, 0);
        if (method == null) {
            return null;
        }
        method.setAccessible(true);
        return method.invoke(owner);
    }

    /**
     * Returns true once the method was invoked and false when it could not be found. The Number
     * conversion matches primitive float, double and int parameters, since reflective invocation
     * only widens and would reject, for example, a Float for an int.
     */
    private static boolean invokeOneArg(Object owner, String name, Object argument) throws ReflectiveOperationException {
        if (owner == null) {
            return false;
        }
        Method method = findMethod(owner.getClass(), name, 1);
        if (method == null) {
            return false;
        }
        method.setAccessible(true);
        Class<?> parameter = method.getParameterTypes()[0];
        Object value = argument;
        if (parameter == float.class && argument instanceof Number number) {
            value = number.floatValue();
        } else if (parameter == double.class && argument instanceof Number number) {
            value = number.doubleValue();
        } else if (parameter == int.class && argument instanceof Number number) {
            value = number.intValue();
        }
        method.invoke(owner, value);
        return true;
    }

    /**
     * Walks superclasses only, so interface default methods are not found. It returns the first
     * match by name and parameter count; with overloads of equal arity the pick follows
     * getDeclaredMethods order, which is not fixed.
     */
    private static Method findMethod(Class<?> type, String name, int arity) {
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            for (Method method : cursor.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == arity) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * A missing field and a field holding null both return null.
     */
    private static Object readField(Object owner, String name) throws ReflectiveOperationException {
        if (owner == null) {
            return null;
        }
        Field field = findField(owner.getClass(), name);
        if (field == null) {
            return null;
        }
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Same coercions as writeField, plus an int branch, but a null owner or missing field throws
     * NoSuchFieldException instead of returning silently.
     */
    private static void writeRequiredField(Object owner, String name, Object value)
            throws ReflectiveOperationException {
        if (owner == null) {
            throw new NoSuchFieldException(name);
        }
        Field field = findField(owner.getClass(), name);
        if (field == null) {
            throw new NoSuchFieldException(owner.getClass().getName() + '.' + name);
        }
        field.setAccessible(true);
        Class<?> type = field.getType();
        if (type == double.class && value instanceof Number number) {
            field.setDouble(owner, number.doubleValue());
        } else if (type == float.class && value instanceof Number number) {
            field.setFloat(owner, number.floatValue());
        } else if (type == int.class && value instanceof Number number) {
            field.setInt(owner, number.intValue());
        } else if (type == boolean.class && value instanceof Boolean bool) {
            field.setBoolean(owner, bool);
        } else {
            field.set(owner, value);
        }
    }

    /**
     * A null owner or missing field makes the write silently do nothing. Types without a branch go
     * through Field.set, which unboxes and widens as the language allows.
     */
    private static void writeField(Object owner, String name, Object value) throws ReflectiveOperationException {
        if (owner == null) {
            return;
        }
        Field field = findField(owner.getClass(), name);
        if (field == null) {
            return;
        }
        field.setAccessible(true);
        Class<?> type = field.getType();
        if (type == double.class && value instanceof Number number) {
            field.setDouble(owner, number.doubleValue());
        } else if (type == float.class && value instanceof Number number) {
            field.setFloat(owner, number.floatValue());
        } else if (type == boolean.class && value instanceof Boolean bool) {
            field.setBoolean(owner, bool);
        } else {
            field.set(owner, value);
        }
    }

    /**
     * The first field with that name from the runtime class upward wins, so a subclass field hides
     * a superclass field with the same name.
     */
    private static Field findField(Class<?> type, String name) {
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            try {
                return cursor.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /**
     * Null messages become empty strings in both factories.
     */
    public record BridgeActionResult(boolean success, String message) {
        public static BridgeActionResult ok(String message) {
            return new BridgeActionResult(true, message == null ? "" : message);
        }

        public static BridgeActionResult failure(String message) {
            return new BridgeActionResult(false, message == null ? "" : message);
        }
    }

    public record StationAssemblyInfo(BlockPos trackPos, Direction direction, int length) {
        /**
         * A null trackPos becomes BlockPos.f_121853_, and a negative length is raised to 0.
         */
        public StationAssemblyInfo {
            trackPos = trackPos == null ? BlockPos.f_121853_ : trackPos.m_7949_();
            length = Math.max(0, length);
        }
    }

    public record TrainAssemblyResult(boolean success, String message, UUID trainId) {
        public static TrainAssemblyResult ok(String message, UUID trainId) {
            return new TrainAssemblyResult(true, message == null ? "" : message, trainId);
        }

        public static TrainAssemblyResult failure(String message) {
            // A failure result always has a null trainId.
            return new TrainAssemblyResult(false, message == null ? "" : message, null);
        }
    }

    private record CoreLookup(boolean found, BlockPos localPos) {
        /**
         * The placeholder position comes with found false; callers must check found before
         * trusting localPos.
         */
        private static CoreLookup missing() {
            return new CoreLookup(false, BlockPos.f_121853_);
        }
    }
}
