/*
 * Reads and writes each map's metadata.json inside its snapshot directory, using Gson. read,
 * update, reset and ensure all lock on MapSnapshotStore.class. update reads the file, applies a
 * caller's mutator, normalizes, stamps updatedAt, validates, and only then writes atomically. The
 * two prepare methods work on a temporary snapshot directory without taking that lock.
 */
package com.fenvanex.zero.map.metadata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

public final class MapMetadataStore {
	public static final int FORMAT_VERSION = 1;
	public static final String FILE_NAME = "metadata.json";

	/**
	 * Gson builds the object through the no-arg constructor, so keys missing from the file keep
	 * the field defaults.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	public static Path file(String rawMapId) {
		String mapId = MapSnapshotStore.normalizeId(rawMapId);
		return MapSnapshotStore.directory(mapId).resolve(FILE_NAME);
	}

	/**
	 * Builds defaults in memory only; displayName comes from humanize and the one supported mode
	 * is team_deathmatch.
	 */
	public static MapMetadata defaults(String rawMapId) {
		String mapId = MapSnapshotStore.normalizeId(rawMapId);
		MapMetadata metadata = new MapMetadata();
		metadata.mapId = mapId;
		metadata.displayName = humanize(mapId);
		metadata.updatedAt = Instant.now().toString();
		metadata.supportedModes.add("team_deathmatch");
		return metadata;
	}

	/**
	 * A missing snapshot or a file holding JSON null gives empty. A read or parse failure is
	 * logged and also gives empty. A snapshot with no file gives defaults that are not saved.
	 */
	public static Optional<MapMetadata> read(String rawMapId) {
		synchronized (MapSnapshotStore.class) {
			String mapId = MapSnapshotStore.normalizeId(rawMapId);
			if (!MapSnapshotStore.exists(mapId)) return Optional.empty();

			Path file = file(mapId);
			if (!Files.isRegularFile(file)) return Optional.of(defaults(mapId));

			try (Reader reader = Files.newBufferedReader(file)) {
				MapMetadata metadata = GSON.fromJson(reader, MapMetadata.class);
				return metadata == null ? Optional.empty() : Optional.of(metadata);
			} catch (IOException | RuntimeException exception) {
				FenvanexZero.LOGGER.warn("Unable to read FenvanexZERO map metadata: {}", mapId, exception);
				return Optional.empty();
			}
		}
	}

	/**
	 * Java monitors are reentrant, so the nested read takes the same lock. updatedAt is stamped
	 * after the mutator, so the mutator cannot set it. When validation fails, the errors are
	 * joined with "; " into an IllegalArgumentException and the file stays unchanged.
	 */
	public static MapMetadata update(String rawMapId, Consumer<MapMetadata> mutator) throws IOException {
		synchronized (MapSnapshotStore.class) {
			String mapId = requireMap(rawMapId);
			MapMetadata metadata = read(mapId).orElseGet(() -> defaults(mapId)).copy();
			mutator.accept(metadata);
			MapMetadataRules.normalize(metadata, mapId);
			metadata.updatedAt = Instant.now().toString();
			MapMetadataValidationResult validation = validateObject(metadata, mapId);
			if (!validation.valid()) {
				throw new IllegalArgumentException(String.join("; ", validation.errors()));
			}
			writeAtomic(file(mapId), metadata);
			return metadata.copy();
		}
	}

	/**
	 * Overwrites any existing file with fresh defaults and skips validation.
	 */
	public static MapMetadata reset(String rawMapId) throws IOException {
		synchronized (MapSnapshotStore.class) {
			String mapId = requireMap(rawMapId);
			MapMetadata metadata = defaults(mapId);
			writeAtomic(file(mapId), metadata);
			return metadata.copy();
		}
	}

	/**
	 * An existing file is never rewritten, even an invalid one.
	 */
	public static void ensure(String rawMapId) throws IOException {
		synchronized (MapSnapshotStore.class) {
			String mapId = requireMap(rawMapId);
			if (!Files.isRegularFile(file(mapId))) {
				writeAtomic(file(mapId), defaults(mapId));
			}
		}
	}

	/**
	 * Each map is handled separately, so a failure is logged and the loop moves on to the next
	 * map.
	 */
	public static void ensureAll() {
		for (String mapId : MapSnapshotStore.listIds()) {
			try {
				ensure(mapId);
			} catch (IOException | RuntimeException exception) {
				FenvanexZero.LOGGER.warn("Unable to create metadata for map {}", mapId, exception);
			}
		}
	}

	/**
	 * A snapshot without metadata.json is validated against the defaults that read returns.
	 */
	public static MapMetadataValidationResult validate(String rawMapId) {
		String mapId = MapSnapshotStore.normalizeId(rawMapId);
		if (!MapSnapshotStore.exists(mapId)) {
			return new MapMetadataValidationResult(false, List.of("Snapshot or manifest is missing"), List.of());
		}
		Optional<MapMetadata> metadata = read(mapId);
		if (metadata.isEmpty()) {
			return new MapMetadataValidationResult(false, List.of("Unable to read metadata.json"), List.of());
		}
		return validateObject(metadata.get(), mapId);
	}

	/**
	 * Copies the current metadata.json into the temporary directory, replacing any file there, or
	 * writes defaults when none exists; nothing is validated.
	 */
	public static void prepareForSnapshotWrite(String mapId, Path currentDirectory, Path temporaryDirectory) throws IOException {
		Path current = currentDirectory.resolve(FILE_NAME);
		Path temporary = temporaryDirectory.resolve(FILE_NAME);
		if (Files.isRegularFile(current)) {
			Files.copy(current, temporary, StandardCopyOption.REPLACE_EXISTING);
		} else {
			writeDirect(temporary, defaults(mapId));
		}
	}

	/**
	 * Unlike read, read errors here propagate to the caller. The mode is only trimmed and
	 * lowercased, and it is appended after normalize, so it lands at the end of the sorted list
	 * and is not validated.
	 */
	public static void addModeToPrepared(Path temporarySnapshotDirectory, String mapId, String rawMode) throws IOException {
		Path target = temporarySnapshotDirectory.resolve(FILE_NAME);
		MapMetadata metadata;
		if (Files.isRegularFile(target)) {
			try (Reader reader = Files.newBufferedReader(target)) {
				metadata = GSON.fromJson(reader, MapMetadata.class);
			}
		} else {
			metadata = defaults(mapId);
		}
		if (metadata == null) metadata = defaults(mapId);
		MapMetadataRules.normalize(metadata, mapId);
		String mode = rawMode == null ? "" : rawMode.trim().toLowerCase(Locale.ROOT);
		if (!mode.isBlank() && !metadata.supportedModes.contains(mode)) metadata.supportedModes.add(mode);
		metadata.updatedAt = Instant.now().toString();
		writeDirect(target, metadata);
	}

	private static MapMetadataValidationResult validateObject(MapMetadata metadata, String mapId) {
		Set<String> knownModes = FenvanexDataRegistry.snapshot().modes().keySet();
		return MapMetadataRules.validate(metadata, mapId, knownModes);
	}

	private static String requireMap(String rawMapId) {
		String mapId = MapSnapshotStore.normalizeId(rawMapId);
		if (!MapSnapshotStore.exists(mapId)) throw new IllegalArgumentException("Unknown map snapshot: " + mapId);
		return mapId;
	}

	/**
	 * Writes a sibling metadata.json.writing first and then moves it over the target. With an
	 * atomic move, readers see either the old file or the complete new one. Where atomic moves are
	 * unsupported, it falls back to a plain replacing move.
	 */
	private static void writeAtomic(Path target, MapMetadata metadata) throws IOException {
		Files.createDirectories(target.getParent());
		Path temporary = target.resolveSibling(target.getFileName() + ".writing");
		writeDirect(temporary, metadata);
		try {
			Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException exception) {
			Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static void writeDirect(Path target, MapMetadata metadata) throws IOException {
		try (Writer writer = Files.newBufferedWriter(target)) {
			GSON.toJson(metadata, writer);
		}
	}

	/**
	 * Replaces underscores and hyphens with spaces and capitalizes only the first letter, so
	 * dust_two becomes Dust two. An ID made only of separators trims to empty and is returned
	 * unchanged.
	 */
	private static String humanize(String mapId) {
		if (mapId == null || mapId.isBlank()) return "Unnamed map";
		String text = mapId.replace('_', ' ').replace('-', ' ').trim();
		if (text.isEmpty()) return mapId;
		return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
	}

	private MapMetadataStore() {
	}
}
