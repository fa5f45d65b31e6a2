/*
 * Locates, reads, validates and writes the convoy mode files, convoy.json and train.lztrain, kept
 * under modes/convoy in a map snapshot folder; paths come from MapSnapshotStore using the
 * normalized map id. readDefinition and readTrainBlueprint load one file each and reject format or
 * map id mismatches. validate gathers every problem it finds as text instead of stopping at the
 * first: it checks positions against the base snapshot manifest bounds and cross-checks the
 * definition with the decoded blueprint. prepareForSnapshotWrite and copyModeDirectory fill a
 * temporary snapshot directory while a snapshot is being written.
 */
package com.fenvanex.zero.mode.convoy.map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.map.snapshot.MapSnapshotManifest;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.fenvanex.zero.mode.convoy.block.FenvanexZeroBlocks;
import com.fenvanex.zero.mode.convoy.route.ConvoyCheckpoint;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.phys.AABB;

/** Файловый формат Convoy-данных внутри папки снимка карты. */
public final class ConvoyMapStore {
    /**
     * ConvoyMapDefinition uses this as its default version; the train blueprint check in
     * readTrainBlueprint uses its own literal 1.
     */
    public static final int FORMAT_VERSION = 1;
    public static final String MODE_DIRECTORY = "modes/convoy";
    public static final String DEFINITION_FILE = "convoy.json";
    public static final String TRAIN_FILE = "train.lztrain";
    /**
     * Pretty printing keeps convoy.json readable; a single Gson instance can be shared across
     * threads.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The id is normalized here, so every path helper accepts raw ids.
     */
    public static Path directory(String rawMapId) {
        return MapSnapshotStore.directory(MapSnapshotStore.normalizeId(rawMapId)).resolve(MODE_DIRECTORY);
    }

    public static Path definitionFile(String rawMapId) {
        return directory(rawMapId).resolve(DEFINITION_FILE);
    }

    public static Path trainFile(String rawMapId) {
        return directory(rawMapId).resolve(TRAIN_FILE);
    }

    /**
     * Only checks that both files exist as regular files; unlike readDefinition it ignores the
     * base snapshot and the file contents.
     */
    public static boolean exists(String rawMapId) {
        return Files.isRegularFile(definitionFile(rawMapId)) && Files.isRegularFile(trainFile(rawMapId));
    }

    /**
     * Returns empty when the snapshot or file is missing, when the JSON is empty (Gson gives
     * null), when the version differs, or when the stored mapId is not exactly the normalized id;
     * read and parse errors are logged and also give empty.
     */
    public static Optional<ConvoyMapDefinition> readDefinition(String rawMapId) {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        if (!MapSnapshotStore.exists(mapId) || !Files.isRegularFile(definitionFile(mapId))) {
            return Optional.empty();
        }
        try (Reader reader = Files.newBufferedReader(definitionFile(mapId))) {
            ConvoyMapDefinition definition = GSON.fromJson(reader, ConvoyMapDefinition.class);
            if (definition == null || definition.formatVersion != FORMAT_VERSION
                    || !mapId.equals(definition.mapId)) {
                return Optional.empty();
            }
            return Optional.of(definition);
        } catch (IOException | RuntimeException exception) {
            FenvanexZero.LOGGER.warn("Unable to read Convoy map definition for {}", mapId, exception);
            return Optional.empty();
        }
    }

    /**
     * Unlike readDefinition this throws IOException for a missing file, a FormatVersion other than
     * 1 or a MapId mismatch, and it does not check the base snapshot; validate passes the returned
     * root to ConvoyTrainBlueprint.decode.
     */
    public static CompoundTag readTrainBlueprint(String rawMapId) throws IOException {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        if (!Files.isRegularFile(trainFile(mapId))) {
            throw new IOException("Convoy train blueprint is missing: " + mapId);
        }
        CompoundTag root = NbtIo.m_128937_(trainFile(mapId).toFile());
        if (root.m_128451_("FormatVersion") != 1) {
            throw new IOException("Unsupported Convoy train blueprint format");
        }
        if (!mapId.equals(root.m_128461_("MapId"))) {
            throw new IOException("Convoy train blueprint map ID mismatch");
        }
        return root;
    }

    /**
     * Gives absent (which counts as valid) when neither file exists; otherwise present, and valid
     * only if no issue was recorded. Each failure only skips the checks that depend on it, so the
     * list names every problem found.
     */
    public static ConvoyMapValidationResult validate(String rawMapId) {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        boolean definitionPresent = Files.isRegularFile(definitionFile(mapId));
        boolean trainPresent = Files.isRegularFile(trainFile(mapId));
        if (!definitionPresent && !trainPresent) return ConvoyMapValidationResult.absent();
        ArrayList<String> issues = new ArrayList<>();
        // Checks go on after this; without a manifest the bounds checks below are skipped.
        if (!MapSnapshotStore.exists(mapId)) issues.add("Base snapshot or manifest is missing");
        if (!definitionPresent) issues.add("convoy.json is missing");
        if (!trainPresent) issues.add("train.lztrain is missing");
        ConvoyMapDefinition definition = null;
        ConvoyTrainBlueprint blueprint = null;
        if (definitionPresent) {
            try (Reader reader = Files.newBufferedReader(definitionFile(mapId))) {
                definition = GSON.fromJson(reader, ConvoyMapDefinition.class);
                if (definition == null) issues.add("convoy.json is empty");
                else {
                    if (definition.formatVersion != FORMAT_VERSION) {
                        issues.add("Unsupported Convoy definition format: " + definition.formatVersion);
                    }
                    if (!mapId.equals(definition.mapId)) issues.add("Convoy definition mapId mismatch");
                }
            } catch (IOException | RuntimeException exception) {
                issues.add("Unable to read convoy.json: " + safeMessage(exception));
            }
        }
        if (trainPresent) {
            try {
                blueprint = ConvoyTrainBlueprint.decode(readTrainBlueprint(mapId));
            } catch (IOException | RuntimeException exception) {
                issues.add("Unable to read train.lztrain: " + safeMessage(exception));
            }
        }
        // When readInfo is empty the manifest stays null and every validateInside call is skipped,
        // while the other checks still run.
        MapSnapshotManifest manifest = MapSnapshotStore.readInfo(mapId)
                .map(value -> value.manifest())
                .orElse(null);
        int checkpoints = 0;
        if (definition != null) {
            // One null required position skips all four bounds checks, since the accessors would
            // throw on it.
            if (definition.station == null || definition.controlCore == null
                    || definition.routeStart == null || definition.finish == null) {
                issues.add("Convoy definition contains missing required positions");
            } else if (manifest != null) {
                validateInside("station", definition.stationPos(), manifest, issues);
                validateInside("control core", definition.corePos(), manifest, issues);
                validateInside("route start", definition.startPos(), manifest, issues);
                validateInside("finish", definition.finishPos(), manifest, issues);
            }
            if (definition.trackBlockCount < 0) issues.add("Convoy definition has invalid trackBlockCount");
            if (definition.curveConnectionCount < 0) issues.add("Convoy definition has invalid curveConnectionCount");
            List<ConvoyMapDefinition.Checkpoint> values =
                    definition.checkpoints == null ? List.of() : definition.checkpoints;
            // Null entries count toward checkpointCount even though each is reported as an issue.
            checkpoints = values.size();
            Set<String> ids = new HashSet<>();
            // Each checkpoint's order must equal its list index, e.g. orders 0, 1, 3 flag the
            // third; ids are normalized and must be non-blank and unique; bonusSeconds must be
            // 0..900, the range the Checkpoint constructor clamps to.
            for (int index = 0; index < values.size(); index++) {
                ConvoyMapDefinition.Checkpoint checkpoint = values.get(index);
                if (checkpoint == null) {
                    issues.add("Checkpoint #" + index + " is null");
                    continue;
                }
                String id = ConvoyCheckpoint.normalizeId(checkpoint.id);
                // A blank id gets the same message as a duplicate and is never added to the set.
                if (id.isBlank() || !ids.add(id)) {
                    issues.add("Duplicate or invalid checkpoint ID: " + id);
                }
                if (checkpoint.order != index) {
                    issues.add("Checkpoint " + id + " has non-sequential order");
                }
                if (checkpoint.bonusSeconds < 0 || checkpoint.bonusSeconds > 900) {
                    issues.add("Checkpoint " + id + " has invalid bonusSeconds");
                }
                if (checkpoint.position == null) {
                    issues.add("Checkpoint " + id + " has no position");
                } else if (manifest != null) {
                    validateInside("checkpoint " + id, checkpoint.position.toBlockPos(), manifest, issues);
                }
            }
        }
        int trainBlocks = 0;
        int trainBlockEntities = 0;
        int glueVolumes = 0;
        if (blueprint != null) {
            trainBlocks = blueprint.blocks().size();
            trainBlockEntities = blueprint.blockEntities().size();
            glueVolumes = blueprint.glue().size();
            if (trainBlocks == 0) {
                issues.add("Шаблон поезда не содержит блоков");
            }
            if (glueVolumes == 0) {
                issues.add("Шаблон поезда не содержит областей клея Create");
            }
            // Each repeated position adds its own issue, e.g. three blocks at one position add two
            // identical messages.
            Set<BlockPos> positions = new HashSet<>();
            boolean controlCoreFound = false;
            for (ConvoyTrainBlueprint.BlockEntry entry : blueprint.blocks()) {
                if (!positions.add(entry.relativePos())) {
                    issues.add("В шаблоне поезда найдены повторяющиеся позиции блоков");
                }
                // Train block positions are checked against the same snapshot bounds as the
                // definition, so they share its anchor.
                if (manifest != null) {
                    validateInside("train block", entry.relativePos(), manifest, issues);
                }
                // One block whose palette state passes this check is enough; none adds the missing
                // control module issue below.
                if (blueprint.palette().get(entry.paletteIndex())
                        .m_60713_(FenvanexZeroBlocks.CONVOY_CONTROL_CORE.get())) {
                    controlCoreFound = true;
                }
            }
            if (!controlCoreFound) {
                issues.add("В шаблоне поезда нет управляющего модуля Convoy");
            }
            // All six coordinates must be finite and the three further values checked must be
            // positive; the first bad box adds a single issue and ends the loop, so later boxes go
            // unchecked.
            for (AABB glue : blueprint.glue()) {
                if (!Double.isFinite(glue.f_82288_) || !Double.isFinite(glue.f_82289_)
                        || !Double.isFinite(glue.f_82290_) || !Double.isFinite(glue.f_82291_)
                        || !Double.isFinite(glue.f_82292_) || !Double.isFinite(glue.f_82293_)
                        || glue.m_82362_() <= 0.0 || glue.m_82376_() <= 0.0 || glue.m_82385_() <= 0.0) {
                    issues.add("В шаблоне поезда найдена повреждённая область клея");
                    break;
                }
            }
            // Cross-checks run only when both files parsed; a null position skips its own
            // comparison, and counts must match exactly, e.g. a definition saying 120 blocks
            // against 118 blueprint blocks is a mismatch.
            if (definition != null) {
                if (definition.controlCore != null && !blueprint.controlCore().equals(definition.corePos())) {
                    issues.add("Положение управляющего модуля различается в convoy.json и train.lztrain");
                }
                if (definition.station != null && !blueprint.station().equals(definition.stationPos())) {
                    issues.add("Положение станции различается в convoy.json и train.lztrain");
                }
                if (definition.trainBlockCount != trainBlocks) {
                    issues.add("Количество блоков поезда не совпадает с метаданными");
                }
                if (definition.glueVolumeCount != glueVolumes) {
                    issues.add("Количество областей клея не совпадает с метаданными");
                }
            }
        }
        // present is true even when only one of the two files exists.
        return new ConvoyMapValidationResult(true, issues.isEmpty(), issues,
                trainBlocks, trainBlockEntities, glueVolumes, checkpoints);
    }

    /**
     * Each axis of relative plus anchor must lie in 0..size-1, e.g. anchorX 10 and sizeX 64:
     * relative x -10 gives 0, inside; x 54 gives 64, outside.
     */
    private static void validateInside(String label, BlockPos relative,
            MapSnapshotManifest manifest, List<String> issues) {
        int x = relative.m_123341_() + manifest.anchorX;
        int y = relative.m_123342_() + manifest.anchorY;
        int z = relative.m_123343_() + manifest.anchorZ;
        if (x < 0 || x >= manifest.sizeX || y < 0 || y >= manifest.sizeY || z < 0 || z >= manifest.sizeZ) {
            issues.add(label + " is outside the base snapshot bounds");
        }
    }

    /**
     * Falls back to the exception's class name when it has no message, so the issue text never
     * ends with a bare null.
     */
    private static String safeMessage(Throwable throwable) {
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }

    /** Записывает modes/convoy во временную директорию базового снимка. */
    public static void prepareForSnapshotWrite(
            String mapId,
            Path temporarySnapshotDirectory,
            ConvoyMapCompileResult result) throws IOException {
        // The old modes/convoy is deleted first, so an absent or null result leaves no convoy
        // files in the temporary directory, including any that copyModeDirectory copied there
        // before this call.
        Path target = temporarySnapshotDirectory.resolve(MODE_DIRECTORY);
        deleteRecursively(target);
        if (result == null || !result.present()) return;
        Files.createDirectories(target);
        try (Writer writer = Files.newBufferedWriter(target.resolve(DEFINITION_FILE))) {
            GSON.toJson(result.definition(), writer);
        }
        NbtIo.m_128944_(result.trainBlueprint(), target.resolve(TRAIN_FILE).toFile());
    }

    /** Копирует папку modes текущего снимка во временную директорию снимка. */
    public static void copyModeDirectory(Path currentSnapshotDirectory, Path temporarySnapshotDirectory)
            throws IOException {
        // Copies the whole modes tree, other modes included; when the source has no modes folder
        // nothing happens, existing target files are overwritten and files found only in the
        // target are kept.
        Path currentModes = currentSnapshotDirectory.resolve("modes");
        if (!Files.isDirectory(currentModes)) return;
        Path temporaryModes = temporarySnapshotDirectory.resolve("modes");
        // Files.walk lists a directory before its contents, and each file's parent is created
        // anyway, so targets always have a folder to land in.
        try (var stream = Files.walk(currentModes)) {
            for (Path source : stream.toList()) {
                Path relative = currentModes.relativize(source);
                Path target = temporaryModes.resolve(relative);
                if (Files.isDirectory(source)) Files.createDirectories(target);
                else {
                    Files.createDirectories(target.getParent());
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (var stream = Files.walk(path)) {
            // Reverse order puts every path after its prefix first, so children are deleted before
            // their directory and each directory is empty when removed.
            for (Path entry : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(entry);
            }
        }
    }

    private ConvoyMapStore() {
    }
}
