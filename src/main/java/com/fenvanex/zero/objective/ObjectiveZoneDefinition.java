/*
 * Describes one objective zone built from a map marker. from filters the marker, parses its string
 * properties with defaults and upper caps, and passes them to the compact constructor, which
 * normalizes them again: lowercase ids, non-null shape and center, and minimum sizes. supports
 * decides whether the zone takes part in a match mode, and contains tests whether a position lies
 * in the zone's vertical span and its circular or square footprint.
 */
package com.fenvanex.zero.objective;

import com.fenvanex.zero.map.marker.MapMarker;
import com.fenvanex.zero.map.marker.MapMarkerStore;
import com.fenvanex.zero.map.marker.MapMarkerType;
import com.fenvanex.zero.map.marker.ResolvedMapMarker;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

public record ObjectiveZoneDefinition(
        String markerId,
        String objectiveId,
        String displayName,
        String shortLabel,
        Set<String> modes,
        ObjectiveShape shape,
        Vec3 center,
        double radius,
        double height,
        int captureTicks,
        int neutralizeTicks,
        boolean enabled) {
    /**
     * Only lower bounds apply here; the caps of 128, 64 and 72000 exist only in from, so directly
     * built instances can exceed them.
     */
    public ObjectiveZoneDefinition {
        markerId = normalize(markerId);
        objectiveId = normalize(objectiveId);
        // The short label is resolved first so that the display name can fall back on it.
        shortLabel = ObjectiveLabels.shortLabel(objectiveId, displayName, shortLabel);
        displayName = ObjectiveLabels.displayName(objectiveId, displayName, shortLabel);
        modes = Set.copyOf(modes == null ? Set.of() : modes);
        shape = shape == null ? ObjectiveShape.CYLINDER : shape;
        center = center == null ? Vec3.f_82478_ : center;
        // Example: radius 0.2 becomes 0.5, height 0 becomes 1, and tick counts below 1 become 1.
        radius = Math.max(0.5D, radius);
        height = Math.max(1.0D, height);
        captureTicks = Math.max(1, captureTicks);
        neutralizeTicks = Math.max(1, neutralizeTicks);
    }

    public static Optional<ObjectiveZoneDefinition> from(ResolvedMapMarker resolved) {
        if (resolved == null || resolved.marker() == null) {
            return Optional.empty();
        }
        MapMarker marker = resolved.marker();
        if (!marker.enabled || marker.markerType().orElse(null) != MapMarkerType.OBJECTIVE) {
            return Optional.empty();
        }
        Map<String, String> properties = marker.safeProperties();
        String engine = normalized(properties.get("engine"));
        // A marker counts as a zone if its engine property is zone (trimmed, any case) or if it
        // defines a radius.
        if (!"zone".equals(engine) && !properties.containsKey("radius")) {
            return Optional.empty();
        }
        String objectiveId = normalized(properties.get("objectiveId"));
        if (objectiveId.isBlank()) {
            objectiveId = deriveObjectiveId(marker.variant());
        }
        // Rejected ids, including derived ones, give empty rather than a zone.
        if (!MapMarkerStore.validToken(objectiveId)) {
            return Optional.empty();
        }
        // Keeps insertion order and silently drops invalid tokens; the single mode property is
        // merged in after the list.
        LinkedHashSet<String> modes = new LinkedHashSet<>();
        marker.safeModes().stream()
                .map(ObjectiveZoneDefinition::normalized)
                .filter(MapMarkerStore::validToken)
                .forEach(modes::add);
        String propertyMode = normalized(properties.get("mode"));
        if (MapMarkerStore.validToken(propertyMode)) {
            modes.add(propertyMode);
        }
        // Defaults are radius 5, height 4 and 200 capture ticks. Neutralize ticks default to
        // capture ticks, so captureTicks 300 alone gives 300 for both.
        double radius = positiveDouble(properties.get("radius"), 5.0D);
        double height = positiveDouble(properties.get("height"), 4.0D);
        int captureTicks = positiveInt(properties.get("captureTicks"), 200);
        int neutralizeTicks = positiveInt(properties.get("neutralizeTicks"), captureTicks);
        String configuredDisplayName = properties.getOrDefault("displayName", "");
        String shortLabel = ObjectiveLabels.shortLabel(
                objectiveId, configuredDisplayName, properties.get("shortLabel"));
        String displayName = ObjectiveLabels.displayName(objectiveId, configuredDisplayName, shortLabel);
        return Optional.of(new ObjectiveZoneDefinition(
                marker.id(),
                objectiveId,
                displayName,
                shortLabel,
                modes,
                ObjectiveShape.fromId(properties.get("shape")),
                resolved.position(),
                Math.min(128.0D, radius),
                Math.min(64.0D, height),
                Math.min(72000, captureTicks),
                Math.min(72000, neutralizeTicks),
                true));
    }

    /**
     * An empty mode set matches every mode; otherwise the normalized mode id or mode type must be
     * in the set.
     */
    public boolean supports(String modeId, String modeType) {
        if (modes.isEmpty()) {
            return true;
        }
        return modes.contains(normalized(modeId)) || modes.contains(normalized(modeType));
    }

    /**
     * The zone extends only upward from the center: points below it or more than height above it
     * are outside.
     */
    public boolean contains(Vec3 position) {
        if (position == null) {
            return false;
        }
        double relativeY = position.f_82480_ - center.f_82480_;
        if (relativeY < 0.0D || relativeY > height) {
            return false;
        }
        double dx = position.f_82479_ - center.f_82479_;
        double dz = position.f_82481_ - center.f_82481_;
        // BOX is a square of side 2 × radius. With radius 5, offset (4, 4) is inside the box but
        // outside the circle, since 32 > 25.
        if (shape == ObjectiveShape.BOX) {
            return Math.abs(dx) <= radius && Math.abs(dz) <= radius;
        }
        return dx * dx + dz * dz <= radius * radius;
    }

    /**
     * Examples: Alpha_B gives b, zone_ keeps zone_ whole, and a blank variant or default gives
     * objective.
     */
    private static String deriveObjectiveId(String variant) {
        String normalized = normalized(variant);
        if (normalized.isBlank() || "default".equals(normalized)) {
            return "objective";
        }
        int separator = normalized.lastIndexOf('_');
        return separator >= 0 && separator + 1 < normalized.length()
                ? normalized.substring(separator + 1)
                : normalized;
    }

    /**
     * Null, unparsable, NaN, infinite, zero or negative input returns the fallback; the exception
     * from parsing null is caught.
     */
    private static double positiveDouble(String raw, double fallback) {
        try {
            double parsed = Double.parseDouble(raw);
            return Double.isFinite(parsed) && parsed > 0.0D ? parsed : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int positiveInt(String raw, int fallback) {
        try {
            int parsed = Integer.parseInt(raw);
            return parsed > 0 ? parsed : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String normalized(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String normalize(String value) {
        return normalized(value);
    }
}
