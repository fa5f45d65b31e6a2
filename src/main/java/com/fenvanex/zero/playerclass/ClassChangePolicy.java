/*
 * Whether a player may change class during a match, parsed from config text with LOCKED as the
 * fallback.
 */
package com.fenvanex.zero.playerclass;

import java.util.Locale;

public enum ClassChangePolicy {
    LOCKED,
    NEXT_RESPAWN;

    /**
     * Null, blank or unknown text gives LOCKED; "next_respawn", "respawn" and "next" all give
     * NEXT_RESPAWN.
     */
    public static ClassChangePolicy parse(String value) {
        if (value == null) {
            return LOCKED;
        } else {
            return switch (value.trim().toLowerCase(Locale.ROOT)) {
                case "next_respawn", "respawn", "next" -> NEXT_RESPAWN;
                default -> LOCKED;
            };
        }
    }

    /**
     * Gives "locked" or "next_respawn", both of which parse back to the same constant.
     */
    public String configName() {
        return this.name().toLowerCase(Locale.ROOT);
    }
}
