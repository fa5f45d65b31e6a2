/*
 * Builds plant sites from map markers and tests positions against them. from accepts only enabled
 * objective markers that name the bomb_site engine or a bomb mode and resolve to site a or b. It
 * reads radius, height and plant time from string properties with fallbacks, and the compact
 * constructor then normalizes names and enforces minimum sizes. contains treats a site as an
 * upright cylinder that rises from its center.
 */
package com.fenvanex.zero.bomb;

import com.fenvanex.zero.map.marker.MapMarker;
import com.fenvanex.zero.map.marker.MapMarkerType;
import com.fenvanex.zero.map.marker.ResolvedMapMarker;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.phys.Vec3;

/** Immutable plant site normalized from an authored objective marker. */
public record BombSiteDefinition(String markerId, String siteId, String shortLabel, String displayName,
                                  Vec3 center, double radius, double height,
                                  int plantTicks, boolean enabled) {
    /**
     * These limits hold for every instance, not only those built by from: radius at least 0.5,
     * height at least 1 and plant ticks at least 0, where 0 means the marker gave no plant time.
     */
    public BombSiteDefinition {
        markerId = normalize(markerId);
        siteId = normalizeSite(siteId);
        // shortLabel is fixed before displayName, because the default display name is built from
        // it.
        shortLabel = shortLabel == null || shortLabel.isBlank() ? siteId.toUpperCase(Locale.ROOT)
                : shortLabel.trim().toUpperCase(Locale.ROOT);
        displayName = displayName == null || displayName.isBlank()
                ? "Площадка " + shortLabel : displayName.trim();
        // A null center is replaced by Vec3.f_82478_, so contains never dereferences null.
        center = center == null ? Vec3.f_82478_ : center;
        radius = Math.max(0.5, radius);
        height = Math.max(1.0, height);
        plantTicks = Math.max(0, plantTicks);
    }

    public static Optional<BombSiteDefinition> from(ResolvedMapMarker resolved) {
        if (resolved == null || resolved.marker() == null) return Optional.empty();
        MapMarker marker = resolved.marker();
        // A marker with no type fails this check just like one of another type.
        if (!marker.enabled || marker.markerType().orElse(null) != MapMarkerType.OBJECTIVE) return Optional.empty();
        Map<String, String> properties = marker.safeProperties();
        String engine = normalize(properties.get("engine"));
        String mode = normalize(properties.get("mode"));
        boolean bombEngine = "bomb_site".equals(engine);
        // Modes are normalized first, so " SND " and "snd" both count.
        boolean bombMode = marker.safeModes().stream().map(BombSiteDefinition::normalize)
                .anyMatch(BombSiteDefinition::isBombMode) || isBombMode(mode);
        if (!bombEngine && !bombMode) return Optional.empty();
        // The site name falls back from siteId to objectiveId to the marker variant.
        String rawSite = properties.getOrDefault("siteId", properties.getOrDefault("objectiveId", marker.variant()));
        String site = normalizeSite(rawSite);
        // Only names that normalize to a or b survive; for example "zone_b" is accepted as b,
        // while "c" rejects the marker.
        if (!"a".equals(site) && !"b".equals(site)) return Optional.empty();
        // Missing, unparsable, zero, negative or non-finite values fall back to 4 blocks of radius
        // and 3 of height.
        double radius = positiveDouble(properties.get("radius"), 4.0);
        double height = positiveDouble(properties.get("height"), 3.0);
        int plantTicks = positiveInt(properties.get("plantTicks"), 0);
        if (plantTicks <= 0) {
            double seconds = positiveDouble(properties.get("plantSeconds"), 0.0);
            // Seconds convert at 20 ticks each: 2.5 seconds give 50 ticks, and 0.01 seconds round
            // to 0 but are raised to 1.
            if (seconds > 0.0) plantTicks = Math.max(1, (int) Math.round(seconds * 20.0));
        }
        // Reached only when neither plantTicks nor plantSeconds gave a positive value.
        if (plantTicks <= 0 && Boolean.parseBoolean(properties.getOrDefault("quickPlant", "false")))
            plantTicks = 60; // Quick plant only when the marker explicitly asks for it.
        // The label is taken as written here; the constructor later trims and uppercases it.
        String label = properties.getOrDefault("shortLabel", site.toUpperCase(Locale.ROOT));
        String name = properties.getOrDefault("displayName", "Площадка " + label.toUpperCase(Locale.ROOT));
        return Optional.of(new BombSiteDefinition(marker.id(), site, label, name, resolved.position(),
                Math.min(128.0, radius), Math.min(64.0, height), plantTicks, true));
    }

    public boolean contains(Vec3 position) {
        if (position == null) return false;
        double relativeY = position.f_82480_ - center.f_82480_;
        // Only points from the center's height up to height above it count; with center y 64 and
        // height 3, y 64 to 67 is inside and y 63.9 is not.
        if (relativeY < 0.0 || relativeY > height) return false;
        double dx = position.f_82479_ - center.f_82479_;
        double dz = position.f_82481_ - center.f_82481_;
        // Squared distances avoid a square root: with radius 4, dx 3 and dz 3 give 18 > 16, so the
        // point is outside.
        return dx * dx + dz * dz <= radius * radius;
    }

    public static String normalizeSite(String raw) {
        String value = normalize(raw);
        // Only an exact a or b, or an "_a" or "_b" suffix, maps to a site; "data" stays "data"
        // because it lacks the underscore.
        if (value.endsWith("_a") || "a".equals(value)) return "a";
        if (value.endsWith("_b") || "b".equals(value)) return "b";
        return value;
    }

    private static boolean isBombMode(String value) {
        return "search_destroy".equals(value) || "search_and_destroy".equals(value)
                || "snd".equals(value) || "bomb".equals(value);
    }

    /**
     * A null raw value also lands in the catch, since Double.parseDouble throws for null.
     */
    private static double positiveDouble(String raw, double fallback) {
        try {
            double value = Double.parseDouble(raw);
            return Double.isFinite(value) && value > 0.0 ? value : fallback;
        } catch (RuntimeException ignored) { return fallback; }
    }

    private static int positiveInt(String raw, int fallback) {
        try {
            // Integer.parseInt rejects null, decimals and out-of-range text, and each of these
            // returns the fallback.
            int value = Integer.parseInt(raw);
            return value > 0 ? value : fallback;
        } catch (RuntimeException ignored) { return fallback; }
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
