package com.fenvanex.zero.mode.round;

import java.util.Locale;

/**
 * Phases of one round-based match. The id is the lowercase constant name, as stored by
 * RoundSavedData and shown in the HUD.
 */
public enum RoundPhase {
    WAITING,
    PREPARING,
    ACTIVE,
    POST_ROUND,
    HALFTIME,
    RESTORING,
    PAUSED,
    MATCH_FINISHED,
    ERROR;

    /** For example POST_ROUND gives "post_round". */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching ignores case and surrounding whitespace. A null, blank or unknown id gives ERROR,
     * the same phase RoundState substitutes for a missing one, so damaged saved data never looks
     * like a healthy round.
     */
    public static RoundPhase fromId(String raw) {
        String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        for (RoundPhase phase : values()) {
            if (phase.id().equals(normalized)) {
                return phase;
            }
        }
        return ERROR;
    }
}
