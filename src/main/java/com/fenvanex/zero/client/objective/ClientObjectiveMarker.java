/*
 * Normalizes one capture zone's HUD data into a value the client can render, and parses every such
 * zone out of a ModeHudState. from scans the state's string labels for keys shaped
 * zone.<key>.name. For each one it reads that zone's other labels and integer counters under the
 * same prefix and passes them to the compact constructor. The constructor trims, lowercases,
 * clamps and fills defaults. The normalized phase, owner and attacker fields then drive the
 * capturing, contested and neutralizing queries.
 */
package com.fenvanex.zero.client.objective;

import com.fenvanex.zero.mode.runtime.ModeHudState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public record ClientObjectiveMarker(
        String key,
        String objectiveId,
        String displayName,
        String shortLabel,
        String owner,
        String attacker,
        String phase,
        String shape,
        Vec3 center,
        double radius,
        double height,
        double progress,
        int redInside,
        int blueInside
) {
    /**
     * Each raw value is normalized here so callers can compare with equals: null tokens become
     * empty strings, teams collapse to red, blue or none, any shape but box becomes cylinder, and
     * numbers are clamped to at least 0.5 radius, 1.0 height and a 0..1 progress.
     */
    public ClientObjectiveMarker {
        key = token(key);
        objectiveId = token(objectiveId);
        // This runs before shortLabel is reassigned, so display gets the raw short label and does
        // its own trim and uppercase, e.g. a blank name with short label " b " yields "Point B".
        displayName = display(displayName, shortLabel);
        shortLabel = shortLabel == null || shortLabel.isBlank()
                ? "?"
                : shortLabel.trim().toUpperCase(Locale.ROOT);

        owner = safeTeam(owner);
        attacker = safeTeam(attacker);
        phase = token(phase);
        shape = "box".equalsIgnoreCase(shape) ? "box" : "cylinder";

        // A null center falls back to the Vec3 constant f_82478_, so later arithmetic on the
        // center never meets null.
        center = center == null ? Vec3.f_82478_ : center;
        radius = Math.max(0.5D, radius);
        height = Math.max(1.0D, height);
        progress = Math.max(0.0D, Math.min(1.0D, progress));

        redInside = Math.max(0, redInside);
        blueInside = Math.max(0, blueInside);
    }

    /**
     * Returns an empty list for a null state or empty labels. A zone is included only when its
     * name label and all three coordinate counters exist; every other field falls back to a
     * default.
     */
    public static List<ClientObjectiveMarker> from(ModeHudState state) {
        if (state == null || state.labels().isEmpty()) {
            return List.of();
        }

        Map<String, String> labels = state.labels();
        Map<String, Integer> counters = state.counters();

        List<String> keys = new ArrayList<>();

        // Takes the text between the prefix and the suffix as the zone key, e.g. zone.north.name
        // gives north.
        for (String name : labels.keySet()) {
            if (name.startsWith("zone.")
                    && name.endsWith(".name")) {
                keys.add(name.substring(
                        "zone.".length(),
                        name.length() - ".name".length()
                ));
            }
        }

        // Orders zones by short label, ignoring case, using the key when no short label exists,
        // then by the key itself so ties still get a fixed order.
        keys.sort(
                Comparator
                        .comparing(
                                (String key) -> labels.getOrDefault(
                                        "zone." + key + ".short",
                                        key
                                ),
                                String.CASE_INSENSITIVE_ORDER
                        )
                        .thenComparing(String::compareTo)
        );

        List<ClientObjectiveMarker> result = new ArrayList<>(keys.size());

        for (String key : keys) {
            String prefix = "zone." + key;

            // A zone without all of its x, y and z counters is skipped rather than placed at a
            // default position.
            if (!counters.containsKey(prefix + ".x100")
                    || !counters.containsKey(prefix + ".y100")
                    || !counters.containsKey(prefix + ".z100")) {
                continue;
            }

            // Counters are fixed-point: coordinates, radius and height are in hundredths, e.g.
            // x100 = 1250 gives 12.5, and the defaults 500 and 400 give radius 5.0 and height 4.0;
            // progress is in thousandths, so 750 gives 0.75.
            result.add(new ClientObjectiveMarker(
                    key,
                    labels.getOrDefault(
                            prefix + ".id",
                            key
                    ),
                    labels.getOrDefault(
                            prefix + ".name",
                            key
                    ),
                    labels.getOrDefault(
                            prefix + ".short",
                            key
                    ),
                    labels.getOrDefault(
                            prefix + ".owner",
                            "none"
                    ),
                    labels.getOrDefault(
                            prefix + ".attacker",
                            "none"
                    ),
                    labels.getOrDefault(
                            prefix + ".phase",
                            "neutral"
                    ),
                    labels.getOrDefault(
                            prefix + ".shape",
                            "cylinder"
                    ),
                    new Vec3(
                            hundredths(counters.get(prefix + ".x100")),
                            hundredths(counters.get(prefix + ".y100")),
                            hundredths(counters.get(prefix + ".z100"))
                    ),
                    hundredths(counters.getOrDefault(
                            prefix + ".radius100",
                            500
                    )),
                    hundredths(counters.getOrDefault(
                            prefix + ".height100",
                            400
                    )),
                    counters.getOrDefault(
                            prefix + ".progress",
                            0
                    ) / 1000.0D,
                    counters.getOrDefault(
                            prefix + ".red",
                            0
                    ),
                    counters.getOrDefault(
                            prefix + ".blue",
                            0
                    )
            ));
        }

        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    public boolean capturing() {
        return phase.startsWith("capturing_");
    }

    public boolean contested() {
        return "contested".equals(phase);
    }

    /**
     * True while a team-owned point is being captured by anything but its owner, e.g. owner red
     * and attacker blue; an owned point with attacker none also qualifies.
     */
    public boolean neutralizing() {
        return capturing()
                && !"none".equals(owner)
                && !owner.equals(attacker);
    }

    /**
     * Converts a hundredths counter to a double; a null value counts as 0.
     */
    private static double hundredths(Integer value) {
        return (value == null ? 0 : value) / 100.0D;
    }

    private static String token(String value) {
        return value == null
                ? ""
                : value.trim()
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the trimmed name when it has text; otherwise it builds Point plus the uppercased
     * fallback, or Point ? when the fallback is blank too.
     */
    private static String display(
            String value,
            String fallback
    ) {
        String text = value == null
                ? ""
                : value.trim();

        if (!text.isBlank()) {
            return text;
        }

        String shortValue = fallback == null
                || fallback.isBlank()
                ? "?"
                : fallback.trim()
                .toUpperCase(Locale.ROOT);

        return "Point " + shortValue;
    }

    /**
     * After trimming and lowercasing, any value except red or blue, null included, maps to none.
     */
    private static String safeTeam(String value) {
        String team = token(value);

        return "red".equals(team)
                        || "blue".equals(team)
                ? team
                : "none";
    }
}
