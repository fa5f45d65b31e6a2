/*
 * Turns a selected map region into a Convoy train setup, made of a route definition and a train
 * blueprint, and returns nothing extra when the region asks for no convoy. compile reads the
 * captured palette and index array once to find control cores, Create stations, bogeys and track
 * blocks. It then checks the world around them: the nearest station, Create glue entities grouped
 * into touching clusters, and bogeys inside the station's assembly zone. The glue clusters decide
 * which blocks belong to the train. compileDefinition checks the convoy markers and builds the
 * route, and compileBlueprint writes the chosen blocks as NBT relative to the map anchor.
 */
package com.fenvanex.zero.mode.convoy.map;

import com.fenvanex.zero.integration.IntegrationProbe;
import com.fenvanex.zero.map.marker.MapMarker;
import com.fenvanex.zero.map.marker.MapMarkerStore;
import com.fenvanex.zero.map.marker.MapMarkerType;
import com.fenvanex.zero.map.selection.SelectionBounds;
import com.fenvanex.zero.mode.convoy.ConvoyRules;
import com.fenvanex.zero.mode.convoy.block.FenvanexZeroBlocks;
import com.fenvanex.zero.mode.convoy.create.CreateRailGraphBridge;
import com.fenvanex.zero.mode.convoy.create.CreateTrainBridge;
import com.fenvanex.zero.mode.convoy.route.ConvoyCheckpoint;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Stateless holder of static methods, so calls need no set-up or ordering between them. Each
 * failed rule throws IllegalArgumentException with a message meant for the player.
 */
public final class ConvoyMapCompiler {

    /**
     * Tolerance in blocks for glue boxes. Both boxes in a comparison are inflated by this much, so
     * gaps up to 0.16 still count as touching.
     */
    private static final double GLUE_EPSILON = 0.08D;
    /**
     * Squared radius of 48 blocks. It is compared directly against squared block distances, so no
     * square root is needed.
     */
    private static final double MAX_STATION_DISTANCE_SQUARED = 48.0D * 48.0D;
    /**
     * Squared radius of 96 blocks, used only when the station's assembly zone cannot be read.
     */
    private static final double MAX_FALLBACK_BOGEY_DISTANCE_SQUARED = 96.0D * 96.0D;

    /**
     * Checks run in a fixed order: markers and the block scan first, then station, glue, bogeys
     * and train blocks, then the two outputs. sourceIndices must match the bounds volume in the
     * linear order that worldPos decodes, and each entry must be a valid index into sourcePalette.
     */
    public static ConvoyMapCompileResult compile(
        String mapId,
        ServerLevel level,
        SelectionBounds bounds,
        BlockPos anchor,
        List<BlockState> sourcePalette,
        int[] sourceIndices
    ) {
        // Only convoy markers whose engine property normalizes to the route token count. These
        // markers, or a control core block, are what turn a plain map into a Convoy map.
        List<MapMarker> markers = MapMarkerStore.list(mapId).stream()
            .filter(marker -> marker != null && marker.markerType().orElse(null) == MapMarkerType.CONVOY)
            .filter(marker -> "convoy_route".equals(MapMarkerStore.normalizeToken(marker.safeProperties().get("engine"))))
            .toList();

        ArrayList<BlockPos> controlCores = new ArrayList<>();
        ArrayList<BlockPos> stations = new ArrayList<>();
        ArrayList<BlockPos> bogeys = new ArrayList<>();
        int trackBlockCount = 0;
        int railConnectionCount = 0;

        // Single pass over every captured block, collecting positions in world coordinates for the
        // later checks.
        for (int index = 0; index < sourceIndices.length; index++) {
            BlockState state = sourcePalette.get(sourceIndices[index]);
            BlockPos worldPos = worldPos(bounds, index);
            if (state.m_60713_(FenvanexZeroBlocks.CONVOY_CONTROL_CORE.get())) {
                controlCores.add(worldPos);
            }
            if (isCreateStation(state)) {
                stations.add(worldPos);
            }
            if (isCreateBogey(state)) {
                bogeys.add(worldPos);
            }
            // Track is checked on every save, even for maps without a convoy. Any curve leading to
            // a point outside the bounds rejects the map before the convoy checks below run.
            if (CreateRailGraphBridge.isTrackBlock(state)) {
                trackBlockCount++;
                var trackBlockEntity = level.m_7702_(worldPos);
                // Each track block adds its own connection count, so the total is a plain sum over
                // the region.
                railConnectionCount += CreateRailGraphBridge.primaryCurveConnectionCount(trackBlockEntity);
                for (BlockPos target : CreateRailGraphBridge.connectionTargets(trackBlockEntity, worldPos)) {
                    if (!bounds.contains(target)) {
                        throw new IllegalArgumentException("Кривая рельсов Create выходит за границу карты: "
                            + worldPos.m_123344_() + " -> " + target.m_123344_());
                    }
                }
            }
        }

        // When neither markers nor a control core exist, the method returns an empty result before
        // the Create availability check, so ordinary maps save without Create installed.
        boolean convoyRequested = !markers.isEmpty() || !controlCores.isEmpty();
        if (!convoyRequested) {
            return ConvoyMapCompileResult.absent();
        }
        if (!IntegrationProbe.isLoaded("create") || !CreateTrainBridge.available()) {
            throw new IllegalArgumentException("Для сохранения Convoy-карты требуется совместимая версия Create");
        }
        if (controlCores.size() != 1) {
            throw new IllegalArgumentException(
                "Convoy-карта должна содержать ровно один управляющий модуль Convoy; найдено: "
                    + controlCores.size());
        }

        BlockPos controlCore = controlCores.get(0);
        // Picks the station nearest the control core among those within 48 blocks. A station 50
        // blocks away is ignored even when it is the only one.
        BlockPos station = stations.stream()
            .filter(position -> position.m_123331_(controlCore) <= MAX_STATION_DISTANCE_SQUARED)
            .min(Comparator.comparingDouble(position -> position.m_123331_(controlCore)))
            .orElseThrow(() -> new IllegalArgumentException(
                "В радиусе 48 блоков от управляющего модуля Convoy не найдена станция Create"));

        BlockEntity stationEntity = level.m_7702_(station);
        // The block entity's class name must end in the station suffix. Otherwise station data
        // cannot be read, and saving stops.
        if (stationEntity == null || !stationEntity.getClass().getName().endsWith("StationBlockEntity")) {
            throw new IllegalArgumentException("У выбранной станции Create не удалось прочитать данные блока станции");
        }

        List<GlueVolume> glueVolumes = collectGlue(level, bounds);
        if (glueVolumes.isEmpty()) {
            throw new IllegalArgumentException("Внутри выделенной карты не найден клей Create");
        }
        // Glue is grouped into touching clusters. The cluster holding the control core is the core
        // carriage, and the first match wins.
        List<List<GlueVolume>> glueComponents = glueComponents(glueVolumes);
        List<GlueVolume> controlGlue = glueComponents.stream()
            .filter(component -> insideAny(controlCore, component))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(
                "Управляющий модуль Convoy не входит ни в одну область клея Create"));

        // A missing assembly makes belongsToAssembly fall back to a plain radius around the
        // control core.
        CreateTrainBridge.StationAssemblyInfo assembly = CreateTrainBridge.inspectStationAssembly(level, station).orElse(null);
        List<BlockPos> assemblyBogeys = bogeys.stream()
            .filter(position -> belongsToAssembly(position, controlCore, assembly))
            .toList();
        if (assemblyBogeys.isEmpty()) {
            throw new IllegalArgumentException("В зоне сборки станции не найдена тележка Create");
        }

        // Builds the train glue from the core cluster plus every cluster carrying an assembly
        // bogey. The linked set drops shared volumes and keeps the first-seen order.
        LinkedHashSet<GlueVolume> selectedGlue = new LinkedHashSet<>(controlGlue);
        for (List<GlueVolume> component : glueComponents) {
            boolean carriesAssemblyBogey = assemblyBogeys.stream()
                .anyMatch(position -> insideAny(position, component));
            if (carriesAssemblyBogey) {
                selectedGlue.addAll(component);
            }
        }
        List<GlueVolume> trainGlue = List.copyOf(selectedGlue);
        AABB selectionBox = selectionBox(bounds);
        // Every chosen glue box must fit inside the selection, within the epsilon. Otherwise
        // blocks held by the glue could lie outside the captured data.
        for (GlueVolume volume : trainGlue) {
            if (!insideSelection(volume.box(), selectionBox)) {
                throw new IllegalArgumentException(
                    "Область клея поезда Convoy пересекает границу карты; увеличьте выделение");
            }
        }
        // The core carriage must itself sit on a bogey. A bogey found only on another glued car is
        // not enough.
        boolean hasCoreCarriageBogey = assemblyBogeys.stream()
            .anyMatch(position -> insideAny(position, controlGlue));
        if (!hasCoreCarriageBogey) {
            throw new IllegalArgumentException("Склеенная часть с управляющим модулем Convoy не соединена с тележкой Create");
        }

        // Second pass that picks the train's blocks, stored as linear indices in scan order.
        LinkedHashSet<Integer> trainIndices = new LinkedHashSet<>();
        boolean trainHasBogey = false;
        for (int index = 0; index < sourceIndices.length; index++) {
            BlockState state = sourcePalette.get(sourceIndices[index]);
            // Air is never part of the train.
            if (state.m_60795_()) {
                continue;
            }
            BlockPos worldPos = worldPos(bounds, index);
            boolean isCompiledStation = worldPos.equals(station);
            // Track and other stations stay in the map. Only the chosen station is taken into the
            // train.
            if (isRailOrStation(state) && !isCompiledStation) {
                continue;
            }
            // A block joins when it is the chosen station, a control core, or touches any train
            // glue volume. This is why the station is included even when it lies outside the glue.
            if (isCompiledStation
                || state.m_60713_(FenvanexZeroBlocks.CONVOY_CONTROL_CORE.get())
                || insideAny(worldPos, trainGlue)) {
                trainIndices.add(index);
                if (isCreateBogey(state)) {
                    trainHasBogey = true;
                }
            }
        }
        if (!trainHasBogey) {
            throw new IllegalArgumentException("The compiled Convoy train contains no Create bogey blocks");
        }
        // Needs at least two blocks, for example the station and the control core.
        if (trainIndices.size() < 2) {
            throw new IllegalArgumentException("The Convoy train blueprint contains too few blocks");
        }

        ConvoyMapDefinition definition = compileDefinition(
            mapId, level, bounds, anchor, controlCore, station, markers, trainIndices.size(),
            trainGlue.size(), trackBlockCount, railConnectionCount);
        CompoundTag trainTemplate = compileBlueprint(
            mapId, level, bounds, anchor, sourcePalette, sourceIndices, trainIndices, trainGlue,
            controlCore, station);
        // Block entity count taken from the written blueprint's list of compound entries, type 10.
        int blockEntityCount = trainTemplate.m_128437_("BlockEntities", 10).size();
        return new ConvoyMapCompileResult(true, definition, trainTemplate, trainIndices, blockEntityCount);
    }

    /**
     * Builds the route from markers whose positions are relative to the map anchor. It enforces
     * one finish, unique checkpoint IDs, bonus limits and the spacing between route points.
     */
    private static ConvoyMapDefinition compileDefinition(
        String mapId,
        ServerLevel level,
        SelectionBounds bounds,
        BlockPos mapAnchor,
        BlockPos controlCore,
        BlockPos station,
        List<MapMarker> markers,
        int trainBlockCount,
        int glueVolumeCount,
        int trackBlockCount,
        int railConnectionCount
    ) {
        // Every marker, whatever its kind, must lie inside the bounds and on a Create track block.
        for (MapMarker marker : markers) {
            BlockPos markerPos = markerPos(marker);
            BlockPos worldPos = mapAnchor.m_121955_(markerPos);
            if (!bounds.contains(worldPos)) {
                throw new IllegalArgumentException("Convoy route marker is outside the selected map: " + marker.id());
            }
            if (!CreateRailGraphBridge.isTrackBlock(level.m_8055_(worldPos))) {
                throw new IllegalArgumentException("Convoy route marker is not attached to a Create track: " + marker.id());
            }
        }

        List<MapMarker> finishMarkers = markers.stream()
            .filter(marker -> "finish".equals(kind(marker)))
            .toList();
        // Zero or several finish markers both fail.
        if (finishMarkers.size() != 1) {
            throw new IllegalArgumentException(
                "Convoy map requires exactly one /lz mark convoy finish; found " + finishMarkers.size());
        }

        ArrayList<ConvoyMapDefinition.Checkpoint> checkpoints = new ArrayList<>();
        Set<String> checkpointIds = new HashSet<>();
        for (MapMarker marker : markers) {
            if (!"checkpoint".equals(kind(marker))) {
                continue;
            }
            var properties = marker.safeProperties();
            // Takes the ID from the checkpointId property, or from the marker variant when that
            // property is absent. The ID is then normalized, so two spellings that normalize alike
            // count as duplicates.
            String checkpointId = ConvoyCheckpoint.normalizeId(
                properties.getOrDefault("checkpointId", marker.variant()));
            if (checkpointId.isBlank() || !checkpointIds.add(checkpointId)) {
                throw new IllegalArgumentException("Duplicate or invalid Convoy checkpoint ID: " + checkpointId);
            }
            // A missing or non-numeric order defaults to the number of checkpoints already read,
            // which places the checkpoint after those.
            int order = parseInt(properties.get("order"), checkpoints.size());
            int bonusSeconds = parseInt(properties.get("bonusSeconds"), ConvoyRules.DEFAULT_CHECKPOINT_BONUS_SECONDS);
            // Bonus must lie within 0 to 900 seconds inclusive. A value that does not parse uses
            // the rules default instead.
            if (bonusSeconds < 0 || bonusSeconds > 900) {
                throw new IllegalArgumentException(
                    "Convoy checkpoint bonus must be between 0 and 900 seconds: " + checkpointId);
            }
            checkpoints.add(new ConvoyMapDefinition.Checkpoint(
                checkpointId, order, bonusSeconds, markerPos(marker)));
        }
        // The stable sort keeps marker order among equal order values. The loop below then
        // renumbers them 0..n-1, so orders 5, 2, 2 become positions 0, 1, 2 as 2, 2, 5.
        checkpoints.sort(Comparator.comparingInt(checkpoint -> checkpoint.order));
        for (int index = 0; index < checkpoints.size(); index++) {
            checkpoints.get(index).order = index;
        }

        BlockPos controlCoreRelative = controlCore.m_121996_(mapAnchor);
        // The route starts at the control core. Each point is compared with the one before it,
        // ending with the finish.
        BlockPos previous = controlCoreRelative;
        for (ConvoyMapDefinition.Checkpoint checkpoint : checkpoints) {
            BlockPos checkpointPos = checkpoint.position.toBlockPos();
            // Squared distance under 4 means closer than two blocks. A checkpoint one block from
            // the start (squared 1) fails, while one two blocks away (squared 4) passes.
            if (checkpointPos.m_123331_(previous) < 4.0D) {
                throw new IllegalArgumentException("Convoy checkpoint " + checkpoint.id
                    + " must be at least two blocks from the previous route point");
            }
            previous = checkpointPos;
        }
        BlockPos finishPos = markerPos(finishMarkers.get(0));
        if (finishPos.m_123331_(previous) < 4.0D) {
            throw new IllegalArgumentException(
                "Convoy finish must be at least two blocks from the previous route point");
        }

        ConvoyMapDefinition definition = new ConvoyMapDefinition();
        definition.mapId = mapId;
        definition.compiledAt = Instant.now().toString();
        definition.station = new ConvoyMapDefinition.RelativePos(station.m_121996_(mapAnchor));
        definition.controlCore = new ConvoyMapDefinition.RelativePos(controlCoreRelative);
        // The route start is the control core position, not a separate marker.
        definition.routeStart = new ConvoyMapDefinition.RelativePos(controlCoreRelative);
        definition.checkpoints = checkpoints;
        definition.finish = new ConvoyMapDefinition.RelativePos(finishPos);
        definition.trainBlockCount = trainBlockCount;
        definition.glueVolumeCount = glueVolumeCount;
        // Counts are clamped so a negative value from the rail bridge is never stored.
        definition.trackBlockCount = Math.max(0, trackBlockCount);
        definition.curveConnectionCount = Math.max(0, railConnectionCount);
        return definition;
    }

    /**
     * Writes the train as NBT: a palette of unique states, block entries pointing into it, block
     * entity data, glue boxes, and the control core and station positions. All positions are
     * relative to mapAnchor.
     */
    private static CompoundTag compileBlueprint(
        String mapId,
        ServerLevel level,
        SelectionBounds bounds,
        BlockPos mapAnchor,
        List<BlockState> sourcePalette,
        int[] sourceIndices,
        Set<Integer> trainIndices,
        List<GlueVolume> glueVolumes,
        BlockPos controlCore,
        BlockPos station
    ) {
        ArrayList<BlockState> palette = new ArrayList<>();
        Map<BlockState, Integer> paletteMap = new HashMap<>();
        ListTag blocks = new ListTag();
        ListTag blockEntities = new ListTag();

        for (int index : trainIndices) {
            BlockState sourceState = sourcePalette.get(sourceIndices[index]);
            // Gives each distinct state the next palette slot the first time it is seen. Repeats
            // reuse that slot, so the palette order follows the first appearance in trainIndices.
            int paletteIndex = paletteMap.computeIfAbsent(sourceState, state -> {
                int value = palette.size();
                palette.add(state);
                return value;
            });
            BlockPos worldPos = worldPos(bounds, index);
            BlockPos relative = worldPos.m_121996_(mapAnchor);
            CompoundTag blockNbt = new CompoundTag();
            blockNbt.m_128385_("Pos", new int[] {relative.m_123341_(), relative.m_123342_(), relative.m_123343_()});
            blockNbt.m_128405_("Palette", paletteIndex);
            blocks.add(blockNbt);

            BlockEntity sourceBlockEntity = level.m_7702_(worldPos);
            if (sourceBlockEntity != null) {
                // The block entity's saved data has its x, y and z entries removed, so its place
                // comes only from the relative Pos stored beside it.
                CompoundTag data = sourceBlockEntity.m_187480_();
                data.m_128473_("x");
                data.m_128473_("y");
                data.m_128473_("z");
                CompoundTag blockEntityNbt = new CompoundTag();
                blockEntityNbt.m_128385_("Pos", new int[] {relative.m_123341_(), relative.m_123342_(), relative.m_123343_()});
                blockEntityNbt.m_128365_("Data", data);
                blockEntities.add(blockEntityNbt);
            }
        }

        ListTag paletteTag = new ListTag();
        for (BlockState state : palette) {
            paletteTag.add(NbtUtils.m_129202_(state));
        }
        ListTag glueTag = new ListTag();
        for (GlueVolume volume : glueVolumes) {
            CompoundTag item = new CompoundTag();
            // Glue boxes keep fractional coordinates and are only shifted by the anchor.
            item.m_128347_("MinX", volume.box().f_82288_ - mapAnchor.m_123341_());
            item.m_128347_("MinY", volume.box().f_82289_ - mapAnchor.m_123342_());
            item.m_128347_("MinZ", volume.box().f_82290_ - mapAnchor.m_123343_());
            item.m_128347_("MaxX", volume.box().f_82291_ - mapAnchor.m_123341_());
            item.m_128347_("MaxY", volume.box().f_82292_ - mapAnchor.m_123342_());
            item.m_128347_("MaxZ", volume.box().f_82293_ - mapAnchor.m_123343_());
            glueTag.add(item);
        }

        CompoundTag root = new CompoundTag();
        // Format version 1 is written so the reader of the blueprint can recognise the layout.
        root.m_128405_("FormatVersion", 1);
        root.m_128359_("MapId", mapId);
        root.m_128365_("Palette", paletteTag);
        root.m_128365_("Blocks", blocks);
        root.m_128365_("BlockEntities", blockEntities);
        root.m_128365_("Glue", glueTag);
        BlockPos controlCoreRelative = controlCore.m_121996_(mapAnchor);
        BlockPos stationRelative = station.m_121996_(mapAnchor);
        root.m_128385_("ControlCore", new int[] {
            controlCoreRelative.m_123341_(),
            controlCoreRelative.m_123342_(),
            controlCoreRelative.m_123343_()
        });
        root.m_128385_("Station", new int[] {
            stationRelative.m_123341_(),
            stationRelative.m_123342_(),
            stationRelative.m_123343_()
        });
        return root;
    }

    /**
     * Scans every entity in the level, not just those near the selection. It keeps Create glue
     * whose box intersects the selection box.
     */
    private static List<GlueVolume> collectGlue(ServerLevel level, SelectionBounds bounds) {
        AABB selectionBox = selectionBox(bounds);
        ArrayList<GlueVolume> result = new ArrayList<>();
        for (var entity : level.m_8583_()) {
            if (selectionBox.m_82381_(entity.m_20191_()) && isCreateGlue(entity)) {
                result.add(new GlueVolume(entity.m_20191_()));
            }
        }
        return result;
    }

    /**
     * Bounds hold inclusive block coordinates, so the box extends one past max. Min 0 and max 9
     * give a box from 0 to 10.
     */
    private static AABB selectionBox(SelectionBounds bounds) {
        return new AABB(
            bounds.min().m_123341_(),
            bounds.min().m_123342_(),
            bounds.min().m_123343_(),
            bounds.max().m_123341_() + 1.0D,
            bounds.max().m_123342_() + 1.0D,
            bounds.max().m_123343_() + 1.0D);
    }

    /**
     * True when the candidate lies inside the selection, allowing the glue epsilon on each face.
     */
    private static boolean insideSelection(AABB candidate, AABB selection) {
        return candidate.f_82288_ >= selection.f_82288_ - GLUE_EPSILON
            && candidate.f_82289_ >= selection.f_82289_ - GLUE_EPSILON
            && candidate.f_82290_ >= selection.f_82290_ - GLUE_EPSILON
            && candidate.f_82291_ <= selection.f_82291_ + GLUE_EPSILON
            && candidate.f_82292_ <= selection.f_82292_ + GLUE_EPSILON
            && candidate.f_82293_ <= selection.f_82293_ + GLUE_EPSILON;
    }

    /**
     * Flood-fill over glue boxes. It takes a seed, then keeps adding remaining boxes that touch
     * any member, after inflating both by the epsilon, until a full pass adds nothing. Each volume
     * ends up in exactly one cluster.
     */
    private static List<List<GlueVolume>> glueComponents(List<GlueVolume> volumes) {
        ArrayList<List<GlueVolume>> components = new ArrayList<>();
        LinkedHashSet<GlueVolume> remaining = new LinkedHashSet<>(volumes);
        while (!remaining.isEmpty()) {
            GlueVolume seed = remaining.iterator().next();
            remaining.remove(seed);
            LinkedHashSet<GlueVolume> component = new LinkedHashSet<>();
            component.add(seed);
            boolean changed;
            do {
                changed = false;
                // Iterates over a copy, because matched candidates are removed from remaining
                // during the loop.
                for (GlueVolume candidate : List.copyOf(remaining)) {
                    boolean connected = component.stream().anyMatch(existing ->
                        existing.box().m_82400_(GLUE_EPSILON).m_82381_(candidate.box().m_82400_(GLUE_EPSILON)));
                    if (connected) {
                        component.add(candidate);
                        remaining.remove(candidate);
                        changed = true;
                    }
                }
            } while (changed);
            components.add(List.copyOf(component));
        }
        return List.copyOf(components);
    }

    /**
     * Tests whether a bogey lies in the station's assembly zone. The zone starts at the track
     * position and runs along the assembly direction for length plus 2 blocks, with a lateral
     * squared distance of at most 9.
     */
    private static boolean belongsToAssembly(BlockPos position, BlockPos controlCore,
        CreateTrainBridge.StationAssemblyInfo assembly) {
        if (assembly == null || assembly.direction() == null || assembly.length() <= 0) {
            return position.m_123331_(controlCore) <= MAX_FALLBACK_BOGEY_DISTANCE_SQUARED;
        }
        BlockPos delta = position.m_121996_(assembly.trackPos());
        // Projects the offset onto the direction's unit steps. With direction (1,0,0), track
        // (10,64,5) and bogey (13,65,6), the offset is (3,1,1), along is 3 and the lateral part is
        // (0,1,1), squared 2, so the bogey is inside when length is at least 1.
        int along = delta.m_123341_() * assembly.direction().m_122429_()
            + delta.m_123342_() * assembly.direction().m_122430_()
            + delta.m_123343_() * assembly.direction().m_122431_();
        int lateralX = delta.m_123341_() - along * assembly.direction().m_122429_();
        int lateralY = delta.m_123342_() - along * assembly.direction().m_122430_();
        int lateralZ = delta.m_123343_() - along * assembly.direction().m_122431_();
        int lateralSquared = lateralX * lateralX + lateralY * lateralY + lateralZ * lateralZ;
        return along >= 0 && along <= assembly.length() + 2 && lateralSquared <= 9;
    }

    /**
     * Treats the block as a unit cube inflated by the epsilon. It is a match when that cube
     * intersects any volume inflated the same way.
     */
    private static boolean insideAny(BlockPos position, List<GlueVolume> volumes) {
        AABB blockBox = new AABB(
            position.m_123341_(), position.m_123342_(), position.m_123343_(),
            position.m_123341_() + 1.0D, position.m_123342_() + 1.0D, position.m_123343_() + 1.0D)
            .m_82400_(GLUE_EPSILON);
        return volumes.stream().anyMatch(volume -> volume.box().m_82400_(GLUE_EPSILON).m_82381_(blockBox));
    }

    /**
     * Recognises glue by the class-name suffix, or by an entity type registered in the create
     * namespace with a path containing glue.
     */
    private static boolean isCreateGlue(Entity entity) {
        String className = entity.getClass().getName();
        if (className.endsWith("SuperGlueEntity")) {
            return true;
        }
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return key != null && "create".equals(key.m_135827_()) && key.m_135815_().contains("glue");
    }

    /**
     * Accepts a create block whose path contains track_station, or any block whose class name ends
     * in the station suffix.
     */
    private static boolean isCreateStation(BlockState state) {
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (key != null && "create".equals(key.m_135827_()) && key.m_135815_().contains("track_station")) {
            return true;
        }
        return state.m_60734_().getClass().getName().endsWith("StationBlock");
    }

    private static boolean isCreateBogey(BlockState state) {
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return key != null && "create".equals(key.m_135827_()) && key.m_135815_().contains("bogey");
    }

    /**
     * Used to keep track and station blocks out of the train. Unlike isCreateStation, it checks
     * only the registry path.
     */
    private static boolean isRailOrStation(BlockState state) {
        if (CreateRailGraphBridge.isTrackBlock(state)) {
            return true;
        }
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return key != null && "create".equals(key.m_135827_()) && key.m_135815_().contains("track_station");
    }

    // Linear indices run X first, then Z, then Y.
    private static BlockPos worldPos(SelectionBounds bounds, int linearIndex) {
        // Example with sizeX 4 and sizeZ 3: index 17 gives x = 1 and remainder 4, so z = 1 and y =
        // 1. The result is offset (1,1,1) from min.
        int sizeX = bounds.sizeX();
        int sizeZ = bounds.sizeZ();
        int x = linearIndex % sizeX;
        int value = linearIndex / sizeX;
        int z = value % sizeZ;
        int y = value / sizeZ;
        return bounds.min().m_7918_(x, y, z);
    }

    private static String kind(MapMarker marker) {
        return MapMarkerStore.normalizeToken(marker.safeProperties().get("kind"));
    }

    /**
     * Marker coordinates are relative to the map anchor. They become the block that contains them.
     */
    private static BlockPos markerPos(MapMarker marker) {
        return BlockPos.m_274561_(marker.x, marker.y, marker.z);
    }

    /**
     * A null or non-numeric value, both of which throw NumberFormatException, returns the
     * fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Wraps a glue entity's bounding box taken at collection time. Record equality by box lets the
     * linked sets drop identical volumes.
     */
    private record GlueVolume(AABB box) {
    }

    private ConvoyMapCompiler() {
    }

}
