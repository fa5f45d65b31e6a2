package com.fenvanex.zero.rotation;

import java.util.Locale;

/** Immutable map + game-mode pairing considered by rotation selection. */
public record RotationCandidate(String mapId, String modeId) {
    /**
     * Both IDs are trimmed and lower-cased, so keys built from differently cased input compare
     * equal.
     */
    public RotationCandidate {
        mapId = normalize(mapId);
        modeId = normalize(modeId);
    }

    public String key() {
        return mapId + "@" + modeId;
    }

    public static RotationCandidate fromKey(String key) {
        if (key == null) {
            return new RotationCandidate("", "");
        }
        int separator = key.indexOf('@');
        if (separator < 1 || separator == key.length() - 1) {
            // Keys without a usable map@mode separator are treated as a bare map ID.
            return new RotationCandidate(key, "");
        }
        return new RotationCandidate(key.substring(0, separator), key.substring(separator + 1));
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
