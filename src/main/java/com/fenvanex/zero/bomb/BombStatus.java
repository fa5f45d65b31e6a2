/*
 * Lists the bomb's lifecycle states, each with a lowercase id used for text lookup. fromId trims
 * and lowercases its input and falls back to UNASSIGNED for null or unknown text, so " Planted "
 * gives PLANTED and "armed" gives UNASSIGNED.
 */
package com.fenvanex.zero.bomb;

import java.util.Locale;

public enum BombStatus {
    UNASSIGNED("unassigned"),
    CARRIED("carried"),
    DROPPED("dropped"),
    PLANTING("planting"),
    PLANTED("planted"),
    DEFUSING("defusing"),
    DEFUSED("defused"),
    EXPLODED("exploded");

    private final String id;

    BombStatus(String id) {
        this.id = id;
    }

    public String id() {
        return this.id;
    }

    public static BombStatus fromId(String raw) {
        String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        for (BombStatus status : values()) {
            if (status.id.equals(normalized)) {
                return status;
            }
        }
        return UNASSIGNED;
    }
}
