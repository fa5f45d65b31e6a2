/*
 * Life states a player can be in around spawning, with a lowercase id that SpawnSavedData writes
 * and parses back.
 */
package com.fenvanex.zero.spawn;

import java.util.Locale;

public enum SpawnLifeState {
    ALIVE,
    WAITING,
    PROTECTED,
    SPECTATING;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Parsing trims and ignores case, so " Waiting " gives WAITING, while null or unknown text
     * falls back to ALIVE.
     */
    public static SpawnLifeState fromId(String raw) {
        if (raw == null) {
            return ALIVE;
        }
        try {
            return SpawnLifeState.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return ALIVE;
        }
    }
}
