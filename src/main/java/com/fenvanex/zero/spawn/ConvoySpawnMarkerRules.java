/*
 * Decides whether a map marker can serve as a player spawn for a Convoy role, stage and mode.
 * matches first rejects disabled markers, markers that are not player spawns, and markers whose
 * mode list excludes the mode. It then uses the marker's explicit "role" and "stage" properties
 * when a role property is present, and otherwise falls back to the marker's variant name. Role and
 * mode strings are trimmed, lowercased and folded to aliases. stageSearchOrder gives callers the
 * list of stages to try in turn.
 */
package com.fenvanex.zero.spawn;

import com.fenvanex.zero.map.marker.MapMarker;
import com.fenvanex.zero.map.marker.MapMarkerType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Matching rules that bind player spawn markers to Convoy spawn roles and stages.
 */
public final class ConvoySpawnMarkerRules {
    public static boolean matches(MapMarker marker, String rawRole, int requestedStage, String rawModeId) {
        if (marker == null || !marker.enabled || marker.markerType().orElse(null) != MapMarkerType.PLAYER_SPAWN
                || !enabledForMode(marker.safeModes(), rawModeId)) {
            return false;
        }
        String role = normalizeRole(rawRole);
        // An unrecognized role normalizes to the empty string, so it never matches any marker.
        if (role.isEmpty()) {
            return false;
        }
        // Negative requested stages are treated as stage 0.
        int stage = Math.max(0, requestedStage);

        Map<String, String> properties = marker.safeProperties();
        String propertyRole = normalizeRole(properties.get("role"));
        // When a role property is present it decides the match alone, and the variant is not
        // consulted.
        if (!propertyRole.isEmpty()) {
            if (!propertyRole.equals(role)) {
                return false;
            }
            int propertyStage = parseStage(properties.get("stage"));
            // A missing, blank, unparsable or negative stage property parses to -1 and matches
            // every stage. For example, role "defender" with no stage matches defense at stage 3.
            return propertyStage < 0 || propertyStage == stage;
        }

        // For role escort at stage 2, the accepted variants are "convoy_escort",
        // "convoy_escort_2", "escort" and "escort_2".
        String variant = normalize(marker.variant());
        return variant.equals("convoy_" + role)
                || variant.equals("convoy_" + role + "_" + stage)
                || variant.equals(role)
                || variant.equals(role + "_" + stage);
    }

    /** Stages from the requested one down to 0, so later stages can fall back to earlier spawn markers. */
    public static List<Integer> stageSearchOrder(int requestedStage) {
        int stage = Math.max(0, requestedStage);
        ArrayList<Integer> order = new ArrayList<>(stage + 1);
        for (int value = stage; value >= 0; value--) {
            order.add(value);
        }
        // For example, a request for stage 2 gives [2, 1, 0], and any negative request gives [0].
        // The returned list is unmodifiable.
        return List.copyOf(order);
    }

    public static boolean enabledForMode(List<String> modes, String rawModeId) {
        // A null or empty mode list means the marker is enabled for every mode.
        if (modes == null || modes.isEmpty()) {
            return true;
        }
        String modeId = normalize(rawModeId);
        boolean convoyMode = isConvoyAlias(modeId);
        return modes.stream()
                .map(ConvoySpawnMarkerRules::normalize)
                .anyMatch(value -> value.equals(modeId) || convoyMode && isConvoyAlias(value));
    }

    public static boolean isConvoyAlias(String raw) {
        String value = normalize(raw);
        return value.equals("convoy") || value.equals("payload") || value.equals("escort");
    }

    public static String normalizeRole(String raw) {
        return switch (normalize(raw)) {
            // Both attacking words and escorting words fold to the single role "escort".
            case "attack", "attacker", "attackers", "escort", "escorting" -> "escort";
            case "defense", "defender", "defenders", "defending", "defence" -> "defense";
            default -> "";
        };
    }

    private static int parseStage(String raw) {
        if (raw == null || raw.isBlank()) {
            return -1;
        }
        try {
            // Every negative number clamps to -1, so it behaves exactly like a missing stage.
            return Math.max(-1, Integer.parseInt(raw.trim()));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static String normalize(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }

    private ConvoySpawnMarkerRules() {
    }
}
