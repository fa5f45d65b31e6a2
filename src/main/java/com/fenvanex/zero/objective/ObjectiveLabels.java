/*
 * Derives the labels of up to three characters and the readable names shown for objectives,
 * falling back from a configured label to the id, then to the display name, then to "?".
 */
package com.fenvanex.zero.objective;

import java.util.Locale;

public final class ObjectiveLabels {
    private static final int MAX_SHORT_LABEL = 3;

    public static String shortLabel(String objectiveId, String displayName, String configured) {
        // A configured label keeps only letters and digits, so "a-1" becomes "A1".
        String explicit = sanitize(configured);
        if (!explicit.isBlank()) {
            return truncate(explicit.toUpperCase(Locale.ROOT));
        }
        String normalizedId = normalize(objectiveId);
        // Takes the last segment of the id after splitting on dots, underscores and hyphens, so
        // "arena.point_b" gives "B".
        String tail = tail(normalizedId);
        if (!tail.isBlank()) {
            return truncate(tail.toUpperCase(Locale.ROOT));
        }
        String normalizedDisplay = sanitize(displayName);
        if (!normalizedDisplay.isBlank()) {
            String displayTail = tail(normalizedDisplay.toLowerCase(Locale.ROOT));
            // A display-name tail of up to three characters is used as it is; a longer name is cut
            // to its first three characters, so "Harbor" gives "HAR".
            if (!displayTail.isBlank() && displayTail.length() <= MAX_SHORT_LABEL) {
                return truncate(displayTail.toUpperCase(Locale.ROOT));
            }
            return truncate(normalizedDisplay.toUpperCase(Locale.ROOT));
        }
        return normalizedId.isBlank() ? "?" : truncate(normalizedId.toUpperCase(Locale.ROOT));
    }

    public static String displayName(String objectiveId, String configuredDisplayName, String shortLabel) {
        String configured = configuredDisplayName == null ? "" : configuredDisplayName.trim();
        // A configured name that only restates the id, such as "Point B" for "point_b", counts as
        // unset and is replaced by the short label.
        if (!configured.isBlank() && !looksLikeRawId(configured, objectiveId)) {
            return configured;
        }
        // The configured name and label are passed to shortLabel as its display name and explicit
        // label.
        String shortValue = shortLabel(objectiveId, configured, shortLabel);
        return shortValue.isBlank() ? "?" : shortValue;
    }

    private static boolean looksLikeRawId(String displayName, String objectiveId) {
        String left = normalize(displayName).replace(' ', '_');
        String right = normalize(objectiveId);
        return left.equals(right);
    }

    private static String tail(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String[] parts = value.split("[._\\-]+");
        return parts.length == 0 ? value : parts[parts.length - 1];
    }

    private static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().replaceAll("[^\\p{L}\\p{N}]", "");
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String truncate(String value) {
        return value.length() <= MAX_SHORT_LABEL ? value : value.substring(0, MAX_SHORT_LABEL);
    }

    private ObjectiveLabels() {}
}
