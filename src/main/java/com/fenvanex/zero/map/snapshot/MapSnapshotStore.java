package com.fenvanex.zero.map.snapshot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.data.DataPaths;
import com.fenvanex.zero.map.metadata.MapMetadataStore;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapCompileResult;
import com.fenvanex.zero.mode.convoy.map.ConvoyMapStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Saved maps on disk, one directory per map id under root(). snapshot.lzmap holds the blocks as
 * gzip-compressed NBT and manifest.json describes them; markers.json, metadata.json and the modes
 * folder of the other stores sit beside them. Every change holds the MapSnapshotStore.class
 * monitor, the same one those stores take.
 */
public final class MapSnapshotStore {
	public static final int FORMAT_VERSION = 1;
	public static final String SNAPSHOT_FILE = "snapshot.lzmap";
	public static final String MANIFEST_FILE = "manifest.json";

	/**
	 * 1 to 64 characters: a lowercase letter or digit, then letters, digits, '.', '_' or '-'. The
	 * first character rules out "." and "..", and the store's own ".id.writing" folders.
	 */
	private static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * A sibling of the data categories rather than a folder inside maps/, because the data loader
	 * walks maps/ recursively and would read every manifest.json there as a map definition.
	 */
	public static Path root() {
		return DataPaths.root().resolve("snapshots");
	}

	/** Expects a normalized id; nothing is checked here. */
	public static Path directory(String mapId) {
		return root().resolve(mapId);
	}

	public static boolean validId(String mapId) {
		return mapId != null && ID_PATTERN.matcher(mapId).matches();
	}

	/** Trims and lowercases with Locale.ROOT. Null becomes "", which is never valid. */
	public static String normalizeId(String rawId) {
		return rawId == null ? "" : rawId.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * True only when both the snapshot and its manifest are there. An editor draft, a directory
	 * holding only markers.json, does not count.
	 */
	public static boolean exists(String rawId) {
		String mapId = normalizeId(rawId);
		return validId(mapId)
				&& Files.isRegularFile(directory(mapId).resolve(SNAPSHOT_FILE))
				&& Files.isRegularFile(directory(mapId).resolve(MANIFEST_FILE));
	}

	/** Ids of every existing snapshot, sorted. A missing root gives an empty list. */
	public static List<String> listIds() {
		Path root = root();
		if (!Files.isDirectory(root)) return List.of();
		try (Stream<Path> stream = Files.list(root)) {
			return stream
					.map(path -> path.getFileName().toString())
					.filter(MapSnapshotStore::exists)
					.sorted()
					.toList();
		} catch (IOException exception) {
			FenvanexZero.LOGGER.warn("Unable to list FenvanexZERO map snapshots in {}", root, exception);
			return List.of();
		}
	}

	/** Snapshots whose manifest cannot be read are left out. */
	public static List<MapSnapshotInfo> list() {
		return listIds().stream()
				.map(MapSnapshotStore::readInfo)
				.flatMap(Optional::stream)
				.toList();
	}

	/**
	 * Empty when the snapshot does not exist or its manifest is empty or unreadable (logged). The
	 * manifest is not checked against the snapshot here; validate does that.
	 */
	public static Optional<MapSnapshotInfo> readInfo(String rawId) {
		String mapId = normalizeId(rawId);
		if (!exists(mapId)) return Optional.empty();
		Path directory = directory(mapId);
		Path manifestFile = directory.resolve(MANIFEST_FILE);
		try (Reader reader = Files.newBufferedReader(manifestFile)) {
			MapSnapshotManifest manifest = GSON.fromJson(reader, MapSnapshotManifest.class);
			if (manifest == null) return Optional.empty();
			return Optional.of(new MapSnapshotInfo(mapId, manifest, directory,
					directory.resolve(SNAPSHOT_FILE), manifestFile));
		} catch (IOException | RuntimeException exception) {
			FenvanexZero.LOGGER.warn("Unable to read FenvanexZERO map manifest: {}", mapId, exception);
			return Optional.empty();
		}
	}

	/**
	 * The sha256 is left empty; write fills it in from the bytes it actually stores. volume is the
	 * product of the three sizes, computed as a long.
	 */
	public static MapSnapshotManifest createManifest(String mapId, String sourceDimension,
			int sizeX, int sizeY, int sizeZ, int anchorX, int anchorY, int anchorZ,
			int paletteSize, int blockEntityCount) {
		MapSnapshotManifest manifest = new MapSnapshotManifest();
		manifest.formatVersion = FORMAT_VERSION;
		manifest.id = normalizeId(mapId);
		manifest.savedAt = Instant.now().toString();
		manifest.sourceDimension = sourceDimension;
		manifest.sizeX = sizeX;
		manifest.sizeY = sizeY;
		manifest.sizeZ = sizeZ;
		manifest.volume = (long) sizeX * sizeY * sizeZ;
		manifest.anchorX = anchorX;
		manifest.anchorY = anchorY;
		manifest.anchorZ = anchorZ;
		manifest.paletteSize = paletteSize;
		manifest.blockEntityCount = blockEntityCount;
		manifest.sha256 = "";
		return manifest;
	}

	/**
	 * Builds the whole map directory in a temporary ".id.writing" sibling and then swaps it in, so
	 * readers see either the old map or the new one. Files that belong to the other stores
	 * (markers, metadata, mode layers) are carried over from the current directory, or from an
	 * editor draft; the Convoy layer is replaced by convoyCompile. On failure the temporary
	 * directory is removed and the current map stays as it was.
	 */
	public static void write(String rawId, CompoundTag root, MapSnapshotManifest manifest,
			ConvoyMapCompileResult convoyCompile) throws IOException {
		String mapId = normalizeId(rawId);
		if (!validId(mapId)) throw new IOException("Invalid map ID: " + mapId);
		synchronized (MapSnapshotStore.class) {
			Path current = directory(mapId);
			Path temporary = root().resolve("." + mapId + ".writing");
			Path previous = root().resolve("." + mapId + ".previous");
			deleteRecursively(temporary);
			Files.createDirectories(temporary);
			try {
				Path snapshotFile = temporary.resolve(SNAPSHOT_FILE);
				NbtIo.m_128944_(root, snapshotFile.toFile());
				// The checksum covers the compressed file as stored, and load checks it the same way.
				manifest.id = mapId;
				manifest.sha256 = sha256(Files.readAllBytes(snapshotFile));
				try (Writer writer = Files.newBufferedWriter(temporary.resolve(MANIFEST_FILE))) {
					GSON.toJson(manifest, writer);
				}

				copyStoreFiles(current, temporary);
				MapMetadataStore.prepareForSnapshotWrite(mapId, current, temporary);
				ConvoyMapStore.copyModeDirectory(current, temporary);
				ConvoyMapStore.prepareForSnapshotWrite(mapId, temporary, convoyCompile);
				if (convoyCompile != null && convoyCompile.present()) {
					MapMetadataStore.addModeToPrepared(temporary, mapId, "convoy");
				}

				deleteRecursively(previous);
				boolean replacing = Files.exists(current);
				if (replacing) Files.move(current, previous);
				try {
					Files.move(temporary, current);
				} catch (IOException exception) {
					// Puts the old map back, so a failed swap loses nothing.
					if (replacing) Files.move(previous, current);
					throw exception;
				}
			} catch (IOException | RuntimeException exception) {
				deleteRecursively(temporary);
				throw exception;
			}
			// The new map is in place; a leftover old copy is only logged, never reported as a
			// failed save.
			try {
				deleteRecursively(previous);
			} catch (IOException exception) {
				FenvanexZero.LOGGER.warn("Unable to remove the previous copy of map snapshot {}", mapId, exception);
			}
		}
	}

	/**
	 * Reads the snapshot whose checksum matches its manifest. The NBT is returned undecoded;
	 * LoadedMapSnapshot.decode checks its structure.
	 */
	public static RawMapSnapshot load(String rawId) throws IOException {
		String mapId = normalizeId(rawId);
		MapSnapshotInfo info;
		byte[] bytes;
		// Manifest and snapshot are read under the lock, so a concurrent write cannot pair an old
		// manifest with a new snapshot.
		synchronized (MapSnapshotStore.class) {
			info = readInfo(mapId).orElseThrow(() -> new IOException("Unknown map snapshot: " + mapId));
			bytes = Files.readAllBytes(info.snapshotFile());
		}
		String expected = info.manifest().sha256;
		if (expected == null || !expected.equalsIgnoreCase(sha256(bytes))) {
			throw new IOException("Snapshot checksum does not match its manifest");
		}
		return new RawMapSnapshot(info, NbtIo.m_128939_(new ByteArrayInputStream(bytes)));
	}

	/**
	 * Removes the whole map directory, markers, metadata and mode layers included. False when no
	 * snapshot exists. The directory is first renamed aside, so the map disappears at once even if
	 * deleting its files fails part way.
	 */
	public static boolean delete(String rawId) throws IOException {
		String mapId = normalizeId(rawId);
		synchronized (MapSnapshotStore.class) {
			if (!exists(mapId)) return false;
			Path deleting = root().resolve("." + mapId + ".deleting");
			deleteRecursively(deleting);
			Files.move(directory(mapId), deleting);
			deleteRecursively(deleting);
			return true;
		}
	}

	/**
	 * Collects every problem found instead of stopping at the first, except that a missing or
	 * unreadable manifest ends the check. The snapshot is fully decoded, so this reads the whole
	 * file.
	 */
	public static SnapshotValidationResult validate(String rawId) {
		String mapId = normalizeId(rawId);
		if (!validId(mapId)) return SnapshotValidationResult.failure(List.of("Invalid map ID: " + mapId));
		if (!exists(mapId)) return SnapshotValidationResult.failure(List.of("Snapshot or manifest is missing"));
		MapSnapshotInfo info = readInfo(mapId).orElse(null);
		if (info == null) return SnapshotValidationResult.failure(List.of("Unable to read " + MANIFEST_FILE));

		List<String> issues = new ArrayList<>();
		MapSnapshotManifest manifest = info.manifest();
		if (manifest.formatVersion != FORMAT_VERSION) {
			issues.add("Unsupported snapshot format version: " + manifest.formatVersion);
		}
		if (!mapId.equals(manifest.id)) {
			issues.add("Manifest id does not match its snapshot directory");
		}
		if (manifest.sizeX <= 0 || manifest.sizeY <= 0 || manifest.sizeZ <= 0) {
			issues.add("Manifest size must be positive on every axis");
		} else {
			if ((long) manifest.sizeX * manifest.sizeY * manifest.sizeZ != manifest.volume) {
				issues.add("Manifest volume does not match its size");
			}
			// The anchor is stored relative to the minimum corner and must be one of the cells.
			if (manifest.anchorX < 0 || manifest.anchorX >= manifest.sizeX
					|| manifest.anchorY < 0 || manifest.anchorY >= manifest.sizeY
					|| manifest.anchorZ < 0 || manifest.anchorZ >= manifest.sizeZ) {
				issues.add("Manifest anchor is outside the snapshot bounds");
			}
		}
		try {
			LoadedMapSnapshot loaded = LoadedMapSnapshot.decode(load(mapId));
			if (loaded.palette().size() != manifest.paletteSize) {
				issues.add("Palette size does not match the manifest");
			}
			if (loaded.blockEntities().size() != manifest.blockEntityCount) {
				issues.add("Block entity count does not match the manifest");
			}
		} catch (IOException | RuntimeException exception) {
			issues.add("Unable to load snapshot: " + safeMessage(exception));
		}
		return issues.isEmpty() ? SnapshotValidationResult.success() : SnapshotValidationResult.failure(issues);
	}

	/**
	 * Copies the top-level files the other stores keep in the map directory, such as markers.json.
	 * The snapshot and manifest are new, metadata.json is handled by MapMetadataStore and folders
	 * by ConvoyMapStore.copyModeDirectory.
	 */
	private static void copyStoreFiles(Path current, Path temporary) throws IOException {
		if (!Files.isDirectory(current)) return;
		try (Stream<Path> stream = Files.list(current)) {
			for (Path source : stream.filter(Files::isRegularFile).toList()) {
				String name = source.getFileName().toString();
				if (name.equals(SNAPSHOT_FILE) || name.equals(MANIFEST_FILE)
						|| name.equals(MapMetadataStore.FILE_NAME) || name.endsWith(".writing")) {
					continue;
				}
				Files.copy(source, temporary.resolve(name), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static void deleteRecursively(Path path) throws IOException {
		if (!Files.exists(path)) return;
		try (Stream<Path> stream = Files.walk(path)) {
			// Reverse order visits children before their parent, so each directory is empty when
			// it is deleted.
			for (Path entry : stream.sorted(Comparator.reverseOrder()).toList()) {
				Files.deleteIfExists(entry);
			}
		}
	}

	private static String sha256(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException exception) {
			// Every Java runtime is required to provide SHA-256.
			throw new IllegalStateException(exception);
		}
	}

	private static String safeMessage(Throwable throwable) {
		return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
	}

	private MapSnapshotStore() {
	}
}
