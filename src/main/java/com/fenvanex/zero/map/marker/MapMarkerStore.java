/*
 * Stores and validates each map's markers as a pretty-printed JSON document named markers.json
 * inside the map's snapshot directory, or as an editor draft when only that file exists and no
 * snapshot does. Reads go through list, which fills a process-wide cache keyed by normalized map
 * ID. Every mutation takes the lock on the MapSnapshotStore class object, re-reads the file, edits
 * the document and calls writeDocument. writeDocument sorts markers by ID, writes a temporary
 * sibling file, moves it over the target and replaces the cache entry. validate reads the file
 * directly and collects format, ID, type, coordinate, objective-zone and convoy-route problems
 * into a MarkerValidationResult.
 */
package com.fenvanex.zero.map.marker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.map.snapshot.MapSnapshotInfo;
import com.fenvanex.zero.map.snapshot.MapSnapshotManifest;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.fenvanex.zero.mode.convoy.route.ConvoyCheckpoint;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Marker document stored inside one map snapshot directory. */
public final class MapMarkerStore {
    /**
     * Stamped onto every document by writeDocument; validate reports any document carrying another
     * value.
     */
    public static final int FORMAT_VERSION = 1;
    public static final String FILE_NAME = "markers.json";

    /**
     * Shared rule for marker IDs, variants, mode IDs, checkpoint IDs and objective IDs: a
     * lowercase letter or digit, then up to 63 more letters, digits, dots, underscores or hyphens,
     * so 1 to 64 characters in all. Uppercase never matches, so callers run normalizeToken first.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Holds immutable copies of each map's marker list by normalized map ID. list fills it lazily
     * and writeDocument overwrites it, so changes made to the file outside this class stay unseen
     * until invalidate or clearCache.
     */
    private static final Map<String, List<MapMarker>> CACHE = new ConcurrentHashMap<>();

    private MapMarkerStore() {
    }

    public static Path file(String rawMapId) {
        return MapSnapshotStore.directory(MapSnapshotStore.normalizeId(rawMapId)).resolve(FILE_NAME);
    }

    public static boolean validToken(String value) {
        return value != null && TOKEN_PATTERN.matcher(value).matches();
    }

    /**
     * A null value becomes an empty string, which can never satisfy validToken because the pattern
     * needs at least one character.
     */
    public static String normalizeToken(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    public static List<MapMarker> list(String rawMapId) {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        // A map with neither a snapshot nor a draft file gets an empty list, and no cache entry is
        // created for it.
        if (!MapSnapshotStore.exists(mapId) && !Files.isRegularFile(file(mapId))) {
            return List.of();
        }
        // A read failure is logged and cached as an empty list, so callers keep seeing no markers
        // until invalidate or clearCache drops the entry. A snapshot without a markers file reads
        // as an empty document and is cached as empty too.
        return CACHE.computeIfAbsent(mapId, ignored -> {
            try {
                return List.copyOf(readDocument(mapId).markers);
            } catch (IOException | RuntimeException exception) {
                FenvanexZero.LOGGER.warn("Unable to read FenvanexZERO map markers: {}", mapId, exception);
                return List.of();
            }
        });
    }

    public static Optional<MapMarker> get(String rawMapId, String rawMarkerId) {
        String markerId = normalizeToken(rawMarkerId);
        // Only the first match is returned if a hand-edited file repeats an ID.
        return list(rawMapId).stream()
                .filter(marker -> markerId.equals(marker.id()))
                .findFirst();
    }

    public static int count(String rawMapId) {
        return list(rawMapId).size();
    }

    public static MapMarker addAuto(
            String rawMapId,
            MapMarkerType type,
            String rawVariant,
            double x,
            double y,
            double z,
            float yaw,
            float pitch
    ) throws IOException {
        // Convenience overload that supplies no modes and no extra properties.
        return addAuto(rawMapId, type, rawVariant, x, y, z, yaw, pitch, List.of(), Map.of());
    }

    public static MapMarker addAuto(
            String rawMapId,
            MapMarkerType type,
            String rawVariant,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            List<String> modes,
            Map<String, String> properties
    ) throws IOException {
        // Throws IllegalArgumentException when the map has neither a snapshot nor a draft file.
        String mapId = requireMap(rawMapId);
        String variant = normalizeToken(rawVariant);
        // The variant is trimmed and lowercased before checking, so " Long " is stored as "long".
        if (!validToken(variant)) {
            throw new IllegalArgumentException("Invalid marker variant");
        }
        MapMarker marker;
        // All writers in this class hold this same lock, so their read-modify-write cycles on the
        // document and the shared temporary file cannot interleave.
        synchronized (MapSnapshotStore.class) {
            MapMarkerDocument document = readDocument(mapId);
            // The ID comes from the freshly read document inside the lock, so two concurrent adds
            // cannot receive the same ID.
            String id = nextId(document.markers, type, variant);
            marker = new MapMarker(id, type, variant, x, y, z, yaw, pitch);
            // Modes are normalized, invalid ones are dropped and duplicates are removed in
            // first-seen order. For example, ["TDM", " tdm", "bad mode"] becomes ["tdm"], because
            // the space makes "bad mode" fail the token pattern.
            marker.modes = modes == null
                    ? new ArrayList<>()
                    : modes.stream()
                            .map(MapMarkerStore::normalizeToken)
                            .filter(MapMarkerStore::validToken)
                            .distinct()
                            .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
            // Properties are copied without any checking; only validate inspects them later.
            marker.properties = properties == null ? new LinkedHashMap<>() : new LinkedHashMap<>(properties);
            document.markers.add(marker);
            writeDocument(mapId, document);
        }
        return marker;
    }

    public static boolean remove(String rawMapId, String rawMarkerId) throws IOException {
        // A null ID removes nothing. The result is true only when exactly one stored marker was
        // removed.
        return removeAll(rawMapId, rawMarkerId == null ? List.of() : List.of(rawMarkerId)) == 1;
    }

    /** Removes the given markers in one document write and returns how many were removed. */
    public static int removeAll(String rawMapId, Collection<String> rawMarkerIds) throws IOException {
        String mapId = requireMap(rawMapId);
        // IDs are normalized, invalid ones are dropped and duplicates are removed. If nothing
        // usable is left, the method returns 0 without taking the lock, although requireMap has
        // already rejected unknown maps.
        Set<String> markerIds = new LinkedHashSet<>();
        if (rawMarkerIds != null) {
            rawMarkerIds.stream()
                    .map(MapMarkerStore::normalizeToken)
                    .filter(MapMarkerStore::validToken)
                    .forEach(markerIds::add);
        }
        if (markerIds.isEmpty()) {
            return 0;
        }
        int removed;
        synchronized (MapSnapshotStore.class) {
            MapMarkerDocument document = readDocument(mapId);
            int before = document.markers.size();
            // Null entries in the list are never removed here.
            document.markers.removeIf(marker -> marker != null && markerIds.contains(marker.id()));
            removed = before - document.markers.size();
            // When nothing matched, the file and its updatedAt stamp stay untouched.
            if (removed > 0) {
                writeDocument(mapId, document);
            }
        }
        return removed;
    }

    public static boolean isBombSite(MapMarker marker, String rawSite) {
        // Only OBJECTIVE markers whose engine property is "bomb_site" qualify, and the site must
        // normalize to "a" or "b". A matching siteId or an objectiveId of "site_" plus the site is
        // enough. For example, rawSite "A" with engine "Bomb_Site" and objectiveId "site_a" gives
        // true.
        if (marker == null || marker.markerType().orElse(null) != MapMarkerType.OBJECTIVE) {
            return false;
        }
        String site = normalizeToken(rawSite);
        if (!"a".equals(site) && !"b".equals(site)) {
            return false;
        }
        Map<String, String> properties = marker.safeProperties();
        return "bomb_site".equals(normalizeToken(properties.get("engine")))
                && (site.equals(normalizeToken(properties.get("siteId")))
                || ("site_" + site).equals(normalizeToken(properties.get("objectiveId"))));
    }

    /** Returns the marker nearest to the given point that lies within the maximum distance. */
    public static Optional<MapMarker> nearest(
            Collection<MapMarker> markers,
            double x,
            double y,
            double z,
            double maximumDistance
    ) {
        // A NaN, infinite or negative limit gives an empty result. A limit of zero matches only
        // markers exactly at the point.
        if (markers == null || !Double.isFinite(maximumDistance) || maximumDistance < 0.0D) {
            return Optional.empty();
        }
        // Squared distances are compared, so no square root is needed. With a limit of 3 the bound
        // is 9, and a marker offset by (2, 2, 0) scores 8 and is kept. Markers with NaN
        // coordinates fail the comparison and are skipped.
        double maximumSquared = maximumDistance * maximumDistance;
        return markers.stream()
                .filter(Objects::nonNull)
                .filter(marker -> {
                    double dx = marker.x - x;
                    double dy = marker.y - y;
                    double dz = marker.z - z;
                    return dx * dx + dy * dy + dz * dz <= maximumSquared;
                })
                .min(java.util.Comparator.comparingDouble(marker -> {
                    double dx = marker.x - x;
                    double dy = marker.y - y;
                    double dz = marker.z - z;
                    return dx * dx + dy * dy + dz * dz;
                }));
    }

    /**
     * The document is always rewritten, even when it was already empty, which refreshes updatedAt.
     * The count returned is the number of markers before clearing.
     */
    public static int clear(String rawMapId) throws IOException {
        String mapId = requireMap(rawMapId);
        int count;
        synchronized (MapSnapshotStore.class) {
            MapMarkerDocument document = readDocument(mapId);
            count = document.markers.size();
            document.markers.clear();
            writeDocument(mapId, document);
        }
        return count;
    }

    public static void invalidate(String rawMapId) {
        // The next list call for this map re-reads the file.
        CACHE.remove(MapSnapshotStore.normalizeId(rawMapId));
    }

    public static void clearCache() {
        CACHE.clear();
    }

    public static MarkerValidationResult validate(String rawMapId) {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        MapSnapshotInfo info = MapSnapshotStore.readInfo(mapId).orElse(null);
        if (info == null) {
            return MarkerValidationResult.failure(List.of("Snapshot or manifest is missing"), 0);
        }

        MapMarkerDocument document;
        try {
            // validate reads the file directly rather than the cache, so it checks what is
            // currently on disk. A missing markers file reads as an empty document.
            document = readDocument(mapId);
        } catch (IOException | RuntimeException exception) {
            return MarkerValidationResult.failure(
                    List.of("Unable to read " + FILE_NAME + ": " + safeMessage(exception)),
                    0
            );
        }

        List<String> issues = new ArrayList<>();
        if (document.formatVersion != FORMAT_VERSION) {
            issues.add("Unsupported marker format version: " + document.formatVersion);
        }
        if (!mapId.equals(document.mapId)) {
            issues.add("Marker document mapId does not match its snapshot directory");
        }

        MapSnapshotManifest manifest = info.manifest();
        // Only IDs that pass validToken are collected, so an invalid ID is reported once and never
        // also counted as a duplicate.
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < document.markers.size(); index++) {
            MapMarker marker = document.markers.get(index);
            String label = marker == null ? "marker #" + index : "marker " + marker.id();
            if (marker == null) {
                issues.add("Marker #" + index + " is null");
                continue;
            }
            if (!validToken(marker.id())) {
                issues.add(label + " has an invalid ID");
            } else if (!ids.add(marker.id())) {
                issues.add(label + " uses a duplicate ID");
            }
            if (marker.markerType().isEmpty()) {
                issues.add(label + " has unknown type: " + marker.type);
            }
            // The variant and mode IDs are normalized before checking, so a value such as "Long"
            // stored in the file still passes.
            if (!validToken(normalizeToken(marker.variant()))) {
                issues.add(label + " has an invalid variant");
            }
            // Bounds are checked only when all three coordinates are finite, because a NaN would
            // make every comparison fail.
            if (!Double.isFinite(marker.x) || !Double.isFinite(marker.y) || !Double.isFinite(marker.z)) {
                issues.add(label + " contains a non-finite coordinate");
            } else if (!insideSnapshot(marker, manifest)) {
                issues.add(label + " is outside the saved map bounds");
            }
            if (!Float.isFinite(marker.yaw) || !Float.isFinite(marker.pitch)) {
                issues.add(label + " contains a non-finite rotation");
            }
            if (marker.modes != null) {
                for (String mode : marker.modes) {
                    if (!validToken(normalizeToken(mode))) {
                        issues.add(label + " has an invalid mode ID: " + mode);
                    }
                }
            }
            // Zone rules apply to OBJECTIVE markers whose engine is "zone" or that carry a radius
            // key. A bomb_site objective without a radius skips them.
            if (marker.markerType().orElse(null) == MapMarkerType.OBJECTIVE
                    && marker.properties != null
                    && ("zone".equals(normalizeToken(marker.properties.get("engine")))
                    || marker.properties.containsKey("radius"))) {
                validateObjectiveZone(marker, label, issues);
            }
        }
        validateConvoyRouteMarkers(document.markers, issues);
        // markerCount includes null entries, since it is the raw list size.
        return issues.isEmpty()
                ? MarkerValidationResult.success(document.markers.size())
                : MarkerValidationResult.failure(issues, document.markers.size());
    }

    private static void validateConvoyRouteMarkers(List<MapMarker> markers, List<String> issues) {
        // Convoy route checks cover only non-null CONVOY markers whose engine property is
        // "convoy_route". A map without such markers gets no convoy checks.
        List<MapMarker> route = markers.stream()
                .filter(Objects::nonNull)
                .filter(marker -> marker.markerType().orElse(null) == MapMarkerType.CONVOY)
                .filter(marker -> "convoy_route".equals(normalizeToken(marker.safeProperties().get("engine"))))
                .toList();
        if (route.isEmpty()) {
            return;
        }
        long finishes = route.stream()
                .filter(marker -> "finish".equals(normalizeToken(marker.safeProperties().get("kind"))))
                .count();
        // Any route at all must have exactly one finish marker; zero or two or more are both
        // reported.
        if (finishes != 1L) {
            issues.add("Convoy route must contain exactly one finish marker");
        }
        Set<String> checkpointIds = new HashSet<>();
        Set<Integer> orders = new HashSet<>();
        for (MapMarker marker : route) {
            String label = "marker " + marker.id();
            String kind = normalizeToken(marker.safeProperties().get("kind"));
            if ("finish".equals(kind)) {
                continue;
            }
            if (!"checkpoint".equals(kind)) {
                issues.add(label + " has an unknown Convoy route kind: " + kind);
                continue;
            }
            // When checkpointId is absent, the variant is used instead, and the normalized value
            // must be unique among the route's checkpoints.
            String checkpointId = ConvoyCheckpoint.normalizeId(
                    marker.safeProperties().getOrDefault("checkpointId", marker.variant())
            );
            if (!validToken(checkpointId) || !checkpointIds.add(checkpointId)) {
                issues.add(label + " has a duplicate or invalid checkpointId");
            }
            try {
                // A missing order defaults to -1, which is then reported as invalid. Non-numeric
                // text throws NumberFormatException, which the catch below reports.
                int order = Integer.parseInt(marker.safeProperties().getOrDefault("order", "-1"));
                if (order < 0 || !orders.add(order)) {
                    issues.add(label + " has a duplicate or invalid order");
                }
            } catch (RuntimeException exception) {
                issues.add(label + " has a non-integer order");
            }
            // bonusSeconds defaults to 90 and may range from 0 to 900 inclusive.
            validatePositiveInteger(
                    marker.safeProperties().getOrDefault("bonusSeconds", "90"),
                    0,
                    900,
                    label + " bonusSeconds",
                    issues
            );
        }
        // Orders must run without gaps from 0 to the highest one. For example, {0, 1, 3} reports a
        // gap at 2, and only the first gap is reported.
        if (!orders.isEmpty()) {
            int maximum = orders.stream().mapToInt(Integer::intValue).max().orElse(-1);
            for (int expected = 0; expected <= maximum; expected++) {
                if (!orders.contains(expected)) {
                    issues.add("Convoy checkpoint order has a gap at " + expected);
                    break;
                }
            }
        }
    }

    /**
     * Coordinates are relative to the snapshot anchor; each axis runs from minus the anchor up to
     * size minus anchor, exclusive. For example, sizeX 32 with anchorX 16 allows x from -16 up to
     * but not including 16. The manifest must be non-null.
     */
    public static boolean insideSnapshot(MapMarker marker, MapSnapshotManifest manifest) {
        double minimumX = -manifest.anchorX;
        double minimumY = -manifest.anchorY;
        double minimumZ = -manifest.anchorZ;
        double maximumXExclusive = manifest.sizeX - manifest.anchorX;
        double maximumYExclusive = manifest.sizeY - manifest.anchorY;
        double maximumZExclusive = manifest.sizeZ - manifest.anchorZ;
        return marker.x >= minimumX && marker.x < maximumXExclusive
                && marker.y >= minimumY && marker.y < maximumYExclusive
                && marker.z >= minimumZ && marker.z < maximumZExclusive;
    }

    /**
     * The caller has already checked that properties is non-null.
     */
    private static void validateObjectiveZone(MapMarker marker, String label, List<String> issues) {
        String objectiveId = normalizeToken(marker.properties.get("objectiveId"));
        if (!validToken(objectiveId)) {
            issues.add(label + " has an invalid objectiveId property");
        }
        // Length is counted in code points after trimming, so a character outside the Basic
        // Multilingual Plane counts once. "ABCD" fails, while an empty label is allowed.
        String shortLabel = marker.properties.getOrDefault("shortLabel", "").trim();
        if (!shortLabel.isEmpty() && shortLabel.codePointCount(0, shortLabel.length()) > 3) {
            issues.add(label + " shortLabel must contain at most 3 characters");
        }
        // A missing shape counts as "cylinder".
        String shape = normalizeToken(marker.properties.getOrDefault("shape", "cylinder"));
        if (!"cylinder".equals(shape) && !"box".equals(shape)) {
            issues.add(label + " has an invalid objective shape: " + shape);
        }
        // radius has no default. A missing radius makes Double.parseDouble(null) throw
        // NullPointerException, which is reported as "is not a number".
        validatePositiveNumber(marker.properties.get("radius"), 0.5D, 128.0D, label + " radius", issues);
        // height defaults to 4 and must lie within 1 to 64. captureTicks and neutralizeTicks each
        // default to 200 and must lie within 1 to 72000.
        validatePositiveNumber(marker.properties.getOrDefault("height", "4"), 1.0D, 64.0D, label + " height", issues);
        validatePositiveInteger(marker.properties.getOrDefault("captureTicks", "200"), 1, 72000, label + " captureTicks", issues);
        validatePositiveInteger(marker.properties.getOrDefault("neutralizeTicks", "200"), 1, 72000, label + " neutralizeTicks", issues);
    }

    private static void validatePositiveNumber(
            String raw,
            double minimum,
            double maximum,
            String field,
            List<String> issues
    ) {
        // Bounds are inclusive. Text that parses to NaN or Infinity is rejected by the isFinite
        // check, and null or malformed text is reported through the catch.
        try {
            double value = Double.parseDouble(raw);
            if (!Double.isFinite(value) || value < minimum || value > maximum) {
                issues.add(field + " must be between " + minimum + " and " + maximum);
            }
        } catch (RuntimeException exception) {
            issues.add(field + " is not a number");
        }
    }

    private static void validatePositiveInteger(
            String raw,
            int minimum,
            int maximum,
            String field,
            List<String> issues
    ) {
        // Bounds are inclusive. Null, malformed and out-of-int-range text all throw
        // NumberFormatException and are reported as not an integer.
        try {
            int value = Integer.parseInt(raw);
            if (value < minimum || value > maximum) {
                issues.add(field + " must be between " + minimum + " and " + maximum);
            }
        } catch (RuntimeException exception) {
            issues.add(field + " is not an integer");
        }
    }

    /** Creates an empty editor marker document for a map that has no snapshot yet. */
    public static void createDraft(String rawMapId) throws IOException {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        // The ID is validated before the lock is taken. Inside the lock, an existing snapshot is
        // rejected, and an existing draft file is left as it is, so repeated calls do nothing.
        if (!MapSnapshotStore.validId(mapId)) {
            throw new IllegalArgumentException("Invalid map ID: " + mapId);
        }
        synchronized (MapSnapshotStore.class) {
            if (MapSnapshotStore.exists(mapId)) {
                throw new IllegalArgumentException("Map snapshot already exists: " + mapId);
            }
            if (!Files.isRegularFile(file(mapId))) {
                MapMarkerDocument document = new MapMarkerDocument();
                document.mapId = mapId;
                writeDocument(mapId, document);
            }
        }
    }

    public static boolean draftExists(String rawMapId) {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        // A draft means a markers file with no snapshot alongside it.
        return !MapSnapshotStore.exists(mapId) && Files.isRegularFile(file(mapId));
    }

    private static String requireMap(String rawMapId) {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        // Either a real snapshot or a draft file is accepted as an existing map.
        if (!MapSnapshotStore.exists(mapId) && !Files.isRegularFile(file(mapId))) {
            throw new IllegalArgumentException("Unknown map snapshot or editor draft: " + mapId);
        }
        return mapId;
    }

    private static MapMarkerDocument readDocument(String mapId) throws IOException {
        Path file = file(mapId);
        // A missing file gives an empty in-memory document stamped with the epoch time; nothing is
        // written to disk.
        if (!Files.isRegularFile(file)) {
            MapMarkerDocument empty = new MapMarkerDocument();
            empty.mapId = mapId;
            empty.updatedAt = Instant.EPOCH.toString();
            return empty;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            // Gson returns null for empty input, which is turned into an IOException. Malformed
            // JSON throws Gson's unchecked JsonSyntaxException, which is why callers also catch
            // RuntimeException.
            MapMarkerDocument document = GSON.fromJson(reader, MapMarkerDocument.class);
            if (document == null) {
                throw new IOException("markers.json is empty");
            }
            // A document without a markers array gets an empty mutable list, so callers can add to
            // it.
            if (document.markers == null) {
                document.markers = new ArrayList<>();
            }
            return document;
        }
    }

    private static void writeDocument(String mapId, MapMarkerDocument document) throws IOException {
        document.formatVersion = FORMAT_VERSION;
        document.mapId = mapId;
        document.updatedAt = Instant.now().toString();
        // Markers are sorted by ID in plain string order with null IDs last. As a result,
        // "spawn_100" sorts before "spawn_11".
        document.markers.sort(java.util.Comparator.comparing(
                MapMarker::id, java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder())));
        Path target = file(mapId);
        Files.createDirectories(target.getParent());
        // The document is first written to a ".writing" sibling and then moved over markers.json,
        // so a failed write leaves the previous file in place.
        Path temporary = target.resolveSibling(FILE_NAME + ".writing");
        try (Writer writer = Files.newBufferedWriter(temporary)) {
            GSON.toJson(document, writer);
        }
        move(temporary, target);
        // The cache is updated only after the move succeeds; if writing throws, the cached list
        // stays as it was.
        CACHE.put(mapId, List.copyOf(document.markers));
    }

    /**
     * IDs are the type prefix, plus "_" and the variant unless the variant is "default", plus the
     * first free index padded to at least two digits. For example, OBJECTIVE with variant "a"
     * gives "objective_a_01", and a freed "_01" is reused by the next add.
     */
    private static String nextId(List<MapMarker> markers, MapMarkerType type, String variant) {
        Set<String> existing = new HashSet<>();
        for (MapMarker marker : markers) {
            if (marker != null && marker.id() != null) {
                existing.add(marker.id());
            }
        }
        String base = type.idPrefix();
        if (!"default".equals(variant)) {
            base += "_" + variant;
        }
        // Capping the base at 58 characters keeps base, underscore and up to four digits within
        // the 64-character token limit.
        if (base.length() > 58) {
            base = base.substring(0, 58);
        }
        for (int index = 1; index <= 9_999; index++) {
            String candidate = base + "_" + String.format(Locale.ROOT, "%02d", index);
            if (!existing.contains(candidate)) {
                return candidate;
            }
        }
        // Reached only when all 9,999 indexes for this base are already taken.
        throw new IllegalStateException("Unable to allocate a unique marker ID");
    }

    private static void move(Path source, Path target) throws IOException {
        try {
            // Prefers an atomic replace and falls back to a plain replace on file systems that do
            // not support atomic moves.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String safeMessage(Throwable throwable) {
        // Uses the exception's simple class name when it carries no message.
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }
}
