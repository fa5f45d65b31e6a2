/*
 * Zone shape whose id is the lower-cased name; fromId trims and upper-cases its input, so " box "
 * gives BOX, and it falls back to CYLINDER for null or unknown names.
 */
package com.fenvanex.zero.objective;

import java.util.Locale;

public enum ObjectiveShape {
    CYLINDER,
    BOX;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static ObjectiveShape fromId(String raw) {
        if (raw == null) {
            return CYLINDER;
        }
        try {
            return ObjectiveShape.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return CYLINDER;
        }
    }
}
